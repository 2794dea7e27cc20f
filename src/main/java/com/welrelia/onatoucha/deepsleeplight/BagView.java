/*
 * Draws a circular duration dial and lets the user drag a knob around it to pick a playlist
 * duration. Layout sizes the knob ring and loads bitmaps from the view width. Drawing paints the
 * background, then a wedge for the chosen duration, then a wedge for the player position on top,
 * then the knob. Durations map linearly onto the circle after a fixed gap at twelve o'clock, and
 * touch positions map back the same way. Accepted drags update playlistDuration and notify the
 * registered listener, as setPlaylistDuration does too.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vue that shows a sphere, with animating lines
 * and allows user action, generates an event when
 * duration change (finger touch)
 *
 */
public class BagView extends View {

    private final static double KNOB_RADIUS_FACTOR = 0.41;
    private final static double KNOB_SIZE_FACTOR = 0.07;
    /**
     * Canvas arcs measure degrees clockwise from three o'clock, so 270 starts each wedge at twelve
     * o'clock, the same zero that the knob's sin/cos placement uses.
     */
    private static final int ARC_DRAW_ANGLE_START = 270;
    private static final double TOUCH_TOLERANCE_FACTOR = 0.1;
    /**
     * Radians skipped before a zero duration; durations use the rest of the circle, ANGLE_COURSE,
     * about 5.883 rad.
     */
    private static final double DEAD_ANGLE = 0.2;
    private static final double ANGLE_COURSE = Math.PI * 2 - DEAD_ANGLE * 2;
    private RectF boundsF = new RectF();
    /**
     * True between an ACTION_DOWN that landed on the knob ring and the next UP or CANCEL; only
     * while it is true do moves change the duration.
     */
    private boolean pointerGrabbed;

    /**
     * Receives each accepted duration change in milliseconds, whether it comes from a drag or from
     * setPlaylistDuration.
     */
    interface  OnBagViewDurationChange{
        public abstract void onBagViewDurationChange(BagView sender, int duration);
    }

    /**
     * Initial (and current duration of playlist in msec)
     */
    private int playlistDuration;

    private Bitmap background;
    private Paint sliderBackPaint;
    private Paint sliderOnPaint;
    private Bitmap knobImage;


    private int playerPosition;
    private boolean editablePlaylistDuration = true;
    private OnBagViewDurationChange durationChangeListener;
    private double knobRadius;
    private int knobSize;

    /**
     * A single Point rewritten on every draw; getKnobPosition hands out this same instance, so it
     * reflects the last frame.
     */
    private Point knobPosition = new Point();
    private int durationMinimum;
    /**
     * durationMaximum scales both angle conversions and is the duration reached at the end of the
     * course.
     */
    private int durationMaximum;

    public BagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public BagView(Context context) {
        this(context, null);
    }

    public BagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are in view-local coordinates, so arcs and the background both start at 0,0.
        boundsF.left = boundsF.top = 0;
        boundsF.right = right - left;
        boundsF.bottom = bottom - top;

        int width = right - left;
        // The knob centre rides a circle of 0.41 × width; e.g. a 1000 px wide view puts it 410 px
        // from the centre and uses a 70 px knob image.
        knobRadius = width * KNOB_RADIUS_FACTOR;
        knobSize = (int)(width * KNOB_SIZE_FACTOR);

        // Passing the width twice makes every bitmap square, whatever the view height.
        changeBagSize(width, width);

        // The knob image is loaded on first layout and reloaded only when its target size changes.
        if(knobImage == null || knobImage.getWidth() != knobSize){
            knobImage = ViewUtils.getImage(getResources(),R.drawable.curs,
                    R.drawable.curs_s,knobSize,knobSize);
        }

    }

    /**
     * A CLAMP bitmap shader paints each wedge with the matching pixels of a full-size slider
     * image, so drawArc reveals just that sector of the image.
     */
    private Paint createBitmapShader(Bitmap b) {
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private void changeBagSize(int width, int height) {
        // Bitmaps are loaded on first layout and reloaded only when the cached background's width
        // and height both differ from the new size.
        if(background == null || (background.getWidth() != width && background.getHeight() != height)) {
            background = ViewUtils.getImage(getResources(),R.drawable.sphere,R.drawable.sphere_s,
                    width, height);

            sliderBackPaint = createBitmapShader(ViewUtils.getImage(getResources(),
                    R.drawable.slider_bleu,R.drawable.slider_bleu_s,
                    width, height));
            sliderOnPaint = createBitmapShader(ViewUtils.getImage(getResources(),
                    R.drawable.slider_on,R.drawable.slider_on_s,
                    width, height));


        }
    }

    private void drawArcImage(Canvas canvas,  double angle, Paint paint){
        // useCenter=true fills a pie wedge from the centre; the sweep is the whole angle, so even
        // a zero duration sweeps DEAD_ANGLE, about 11.5 degrees.
        canvas.drawArc(boundsF, ARC_DRAW_ANGLE_START, (float)Math.toDegrees(angle), true, paint);
    }

    private void drawKnob(Canvas canvas,  double angle){
        float centerX = getWidth()/2;
        float centerY = getHeight()/2;
        // The angle is measured clockwise from twelve o'clock: sin gives x, and y subtracts cos
        // because screen y grows downward.
        int knobX = (int)(centerX + knobRadius * Math.sin(angle));
        int knobY = (int)(centerY - knobRadius * Math.cos(angle));
        int halfKnobSize = knobSize / 2;
        knobPosition.x = knobX;
        knobPosition.y = knobY;
        // Offsetting by half the size centres the bitmap on the computed point.
        canvas.drawBitmap(knobImage, knobX-halfKnobSize, knobY-halfKnobSize, null);
    }

    private void drawSphere(Canvas canvas) {
        canvas.drawBitmap(background, 0,0, null);
        double radianAngle = durationToRadian(playlistDuration);
        drawArcImage(canvas, radianAngle, sliderBackPaint);
        // The position wedge is drawn after the playlist wedge so it covers it; the knob goes
        // last, at the playlist angle.
        drawArcImage(canvas, durationToRadian(playerPosition), sliderOnPaint);
        drawKnob(canvas, radianAngle);
    }

    /**
     * Converts msec duration to radian angle
     * @param duration duration in msec
     * @return angle (0 to '2Pi')
     */
    private double durationToRadian(int duration){
        // Linear map after the gap; e.g. with a 3600000 ms maximum, 1800000 ms gives 0.2 + 5.883 ×
        // 0.5 ≈ 3.14 rad, which is six o'clock.
        return (DEAD_ANGLE + ANGLE_COURSE * duration/ durationMaximum);
    }

    /**
     * Converts radian angle to msec duration
     * @param radian angle in radian
     * @return duration in msec
     */
    private int radianToDuration(double radian){
        // Inverse of durationToRadian: 3.14 rad gives (3.14 − 0.2) / 5.883 × 3600000 ≈ 1800000 ms.
        // Angles in the gap map below zero near the start and above the maximum near the end, and
        // the bounds check in onTouchEvent drops both when the minimum is zero or more.
        return (int) ((radian - DEAD_ANGLE)/ ANGLE_COURSE * durationMaximum);
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        
        int action = event.getAction();

        // From the center
        int deltaX = x - getWidth()/2;
        int deltaY = y - getHeight()/2;

        // Dist pointer to center
        double r = Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        // A grab needs an ACTION_DOWN within 10% of knobRadius of the ring, anywhere around it and
        // not only on the knob; e.g. radius 410 accepts distances between 369 and 451 px.
        if(action == MotionEvent.ACTION_DOWN
                && Math.abs(r - knobRadius) < knobRadius * TOUCH_TOLERANCE_FACTOR){
            pointerGrabbed = true;
        }
        else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
            // Cleared before the angle step, so the UP position itself is not applied and the
            // method returns false.
            pointerGrabbed = false;
        }

        if(pointerGrabbed) {
            // acos of the upward component gives 0..π measured from twelve o'clock, and the left
            // half is mirrored to π..2π; e.g. a touch straight to the right has deltaY 0 and
            // yields π/2.
            double radian = Math.acos(-deltaY / r);
            if (deltaX < 0) {
                radian = Math.PI * 2 - radian;
            }
            int duration = radianToDuration(radian);
            // Bounds are strict, so a value equal to the minimum or maximum is dropped, as is
            // every drag while editing is off; the grab itself stays active.
            if (editablePlaylistDuration && durationMaximum > duration &&
                    duration > durationMinimum ) {
                playlistDuration = duration;
                if (durationChangeListener != null) {
                    durationChangeListener.onBagViewDurationChange(this,duration);
                }
                invalidate();
            }
        }
        // Returning false for an ACTION_DOWN off the ring tells Android this view does not want
        // the rest of that gesture.
        return pointerGrabbed ;
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSphere(canvas);
    }

    public final int getPlaylistDuration() {
        return playlistDuration;
    }

    public final void setPlaylistDuration(int duration) {
        this.playlistDuration = duration;
        if (durationChangeListener != null) {
            durationChangeListener.onBagViewDurationChange(this, duration);
        }
        // postInvalidate lets callers outside the UI thread set the duration; the listener still
        // runs synchronously on the caller's thread.
        postInvalidate();
    }

    public final int getPlayerPosition() {
        return playerPosition;
    }

    public final void setPlayerPosition(int playerDate) {
        this.playerPosition = playerDate;
        postInvalidate();
    }

    public final boolean isEditablePlaylistDuration() {
        return editablePlaylistDuration;
    }

    public final void setEditablePlaylistDuration(boolean editablePlaylistDuration) {
        // This flag only gates touch edits: setPlaylistDuration still applies, and nothing is
        // redrawn.
        this.editablePlaylistDuration = editablePlaylistDuration;
    }

    public final OnBagViewDurationChange getDurationChangeListener() {
        return durationChangeListener;
    }

    public final void setDurationChangeListener(OnBagViewDurationChange durationChangeListener) {
        this.durationChangeListener = durationChangeListener;
    }

    /**
     * @return actual knob position
     */
    public final Point getKnobPosition() {
        return knobPosition;
    }

    public final int getKnobSize() {
        return knobSize;
    }

    public final int getDurationMinimum() {
        return durationMinimum;
    }

    public final void setDurationMinimum(int durationMinimum) {
        this.durationMinimum = durationMinimum;
    }

    public final int getDurationMaximum() {
        return durationMaximum;
    }

    public final void setDurationMaximum(int durationMaximum) {
        this.durationMaximum = durationMaximum;
    }
}
