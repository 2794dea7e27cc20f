/*
 * A view that draws a gray ring whose center and radius can be set at once or animated toward a
 * target. Each onDraw advances the animation by the real time since the previous frame and calls
 * invalidate until both targets are reached. When a position delegate is set, it decides the
 * center and radius on every frame instead, and the view redraws without end. A touch-stop
 * delegate can consume touches, and in debug builds a text line shows the current values.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class HighlightView extends View {
    interface PositionDelegate {
        void getHighlightPosition(HighlightView view, int[] position);
    }
    interface TouchStopDelegate {
        boolean onTouch(HighlightView view);
    }
    /**
     * Speeds are in pixels per second; animate multiplies them by the frame period in seconds to
     * get pixels per frame.
     */
    private static final double RADIUS_SPEED_FACTOR = 1;
    private static final double POINT_SPEED_FACTOR = 3;
    private static final double MS_IN_SECOND = 1000;
    private static final int MAX_POINT_SPEED = 1000;
    private static final int MIN_POINT_SPEED = 50;
    private static final int MAX_RADIUS_SPEED = 500;
    private static final int MIN_RADIUS_SPEED = 50;
    private static final double BASE_ANIMATION_PERIOD = 0.05;   // 50 ms

    private static final int CIRCLE_STROKE_WIDTH = 10;
    private static final int DEBUG_TEXT_X = 50;
    private static final int DEBUG_TEXT_Y = 50;
    private static final int DEBUG_FONT_SIZE = 25;
    /**
     * This buffer is shared by every instance and refilled on each call; its values are read
     * straight after getLocationInWindow fills them.
     */
    private static int[] absoluteLocations = new int[2];

    private Rect bounds;
	private Point center;
    private Point targetCenter;
    private int radius;
    private long lastAnimationDate;
    /**
     * A value of -1 means no radius animation is pending, so -1 itself cannot be an animation
     * target.
     */
    private int targetRadius = -1;
    private Paint fillPaint;
	private Paint circlePaint;
	private PositionDelegate positionDelegate;
	private String debugText;
	private Paint debugTextPaint;
	private TouchStopDelegate touchStopDelegate;

    public HighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        circlePaint.setColor(Color.GRAY);
        circlePaint.setAntiAlias(true);
        if (PlayerApplication.isDebug()) {
            debugTextPaint = new Paint();
            debugTextPaint.setTextSize(DEBUG_FONT_SIZE);
            debugTextPaint.setTypeface(Typeface.MONOSPACE);
            debugTextPaint.setColor(Color.RED);
        }
        center = new Point();
        bounds = new Rect();
	}
	
	public void setCenter(int x, int y, boolean animated) {
	    // An animated call only records the target, and onDraw moves the center there; an instant
	    // call also cancels any pending center animation.
	    if (animated) {
	        targetCenter = new Point();
	        targetCenter.x = x;
	        targetCenter.y = y;
	    } else {
	        targetCenter = null;
	        center.x = x;
	        center.y = y;
	    }
		invalidate();
	}

	public void setCenter(View view, boolean animated) {
		// Window coordinates are drawn unchanged in this view's own coordinates, so they match
		// only when this view starts at the window's top-left corner.
		view.getLocationInWindow(absoluteLocations);
        int x = absoluteLocations[0] + view.getWidth() / 2;
        int y = absoluteLocations[1] + view.getHeight() / 2;
        setCenter(x, y, animated);
	}
	
	public void setRadius(int value, boolean animated) {
	    if (animated) {
	        targetRadius = value;
	    } else {
	        targetRadius = -1;
	        radius = value;
	    }
		invalidate();
	}

    /**
     * The return value tells onDraw whether anything moved and so whether to keep the frame
     * timestamp.
     */
    private boolean animate(double animationPeriod) {
        boolean update = false;
	    if (targetCenter != null) {
            double dx = targetCenter.x - center.x;
            double dy = targetCenter.y - center.y;
            double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            // At least a pixel a frame, so that a short frame still moves the center.
            double speed = Math.max(1, Math.min(MAX_POINT_SPEED, Math.max(MIN_POINT_SPEED,dist * POINT_SPEED_FACTOR)) * animationPeriod);
            // When the remaining distance is shorter than one step, the center snaps to the target
            // and the target is cleared, which ends the center animation.
            if (dist < speed) {
                center.x = targetCenter.x;
                center.y = targetCenter.y;
                targetCenter = null;
            } else {
                // The step is rounded to whole pixels on each axis.
                center.x += Math.round(dx * speed / dist);
                center.y += Math.round(dy * speed / dist);
            }
            update = true;
	    }
        if (targetRadius != -1) {
            int delta = targetRadius - radius;
            int absDelta = Math.abs(delta);
            // Example: a radius change of 200 gives 200 × 1 = 200, which is inside the 50 to 500
            // range, and 200 × 0.05 gives a step of 10 px.
            double speedDelta = Math.max(1, Math.min(MAX_RADIUS_SPEED, Math.max(MIN_RADIUS_SPEED, absDelta * RADIUS_SPEED_FACTOR)) * animationPeriod);
            if (absDelta < speedDelta) {
                radius = targetRadius;
                targetRadius = -1;
            } else {
                // The compound assignment narrows the double sum back to an int, so 100 + 10.7
                // gives 110 and 100 − 10.7 gives 89.
                radius += (delta > 0) ? speedDelta : -speedDelta;
            }
            update = true;
        }
        if (update) {
            // Invalidating schedules the next onDraw, which takes the next step; the loop stops
            // once both targets are cleared.
            invalidate();
        }
        return update;
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bounds.left = 0;
        bounds.right = right - left;
        bounds.top = 0;
        bounds.bottom = bottom - top;
    }

    private static final int XYR_ARRAY_LENGTH = 3;
    // x, y and radius exchanged with the position delegate
    private int[] positionArray = new int[XYR_ARRAY_LENGTH];

    @Override
	protected void onDraw(Canvas canvas) {
	    // While a delegate is set, pending targets are not advanced. The delegate's values replace
	    // center and radius, and invalidate keeps frames coming. Clearing the timestamp makes
	    // animation restart from the base period once the delegate is removed.
	    if (positionDelegate != null) {
    	    positionArray[0] = center.x;
            positionArray[1] = center.y;
            positionArray[2] = radius;
            positionDelegate.getHighlightPosition(this, positionArray);
            center.x = positionArray[0];
            center.y = positionArray[1];
            radius = positionArray[2];
            lastAnimationDate = 0;
            invalidate();
	    } else {
    		long date = System.currentTimeMillis();
    		double animationPeriod;
    		// A zero timestamp marks the first frame after an idle spell, which uses the fixed 50
    		// ms period.
    		if (lastAnimationDate == 0) {
       		    animationPeriod = BASE_ANIMATION_PERIOD;
    		} else {
    		    animationPeriod = (date - lastAnimationDate) / MS_IN_SECOND;
    		}
    		// Once nothing moves, the timestamp is cleared, so the next animation starts with the
    		// base period instead of the whole idle gap.
    		lastAnimationDate = animate(animationPeriod) ? date : 0;
	    }
	    // debugTextPaint exists only if debug mode was on when the view was built; the ring is
	    // drawn afterwards, on top of the text.
	    if (PlayerApplication.isDebug() && debugText != null) {
            canvas.drawText(debugText + " " + center.x + "," + center.y + " " + radius,
                    DEBUG_TEXT_X, DEBUG_TEXT_Y, debugTextPaint);
	    }
        canvas.drawCircle(center.x, center.y, radius, circlePaint);
	}

	public void setAlpha(int alpha) {
        fillPaint.setColor(Color.argb(alpha, 0, 0, 0));
    }
    
    public PositionDelegate getPositionDelegate() {
        return positionDelegate;
    }

    public void setPositionDelegate(PositionDelegate positionDelegate) {
        this.positionDelegate = positionDelegate;
        // Invalidating starts the redraw loop in which the delegate supplies positions.
        invalidate();
    }

    public String getDebugText() {
        return debugText;
    }

    public void setDebugText(String debugText) {
        this.debugText = debugText;
    }

    public TouchStopDelegate getTouchStopDelegate() {
        return touchStopDelegate;
    }

    public void setTouchStopDelegate(TouchStopDelegate touchStopDelegate) {
        this.touchStopDelegate = touchStopDelegate;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A delegate that returns true consumes the touch; otherwise the normal View handling
        // runs.
        if (touchStopDelegate != null && touchStopDelegate.onTouch(this)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
