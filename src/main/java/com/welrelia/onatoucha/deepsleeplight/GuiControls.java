/*
 * Drives the player's main controls: a centre button whose action follows a small state machine,
 * two side buttons shown only while paused, an info text and the BagView duration dial. The
 * activity calls the showButtonsFor methods to switch phases, and clicks go to the
 * ButtonControlsDelegate according to the current state. Dial drags and setDuration both reach the
 * delegate as durationChanged, which carries no value, while getDuration returns the dial's
 * current one. The dial accepts drags only while the panel is editable and the duration is not
 * locked.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.UserModel;

/**
 * Creates GUI for begin/pause/end control
 * 
 */
final class GuiControls extends ControlHolder implements ButtonControls,
        BagView.OnBagViewDurationChange {

    /**
     * Max playlist duration in msec
     */
    private static final int PLAYLIST_DURATION_MAXIMUM = 3600000;
    /**
     * Min playlist duration in msec
     */
    private static final int PLAYLIST_DURATION_MINIMUM = 600000/2;

    private final ImageButton mainButton;
    private final ImageButton button0;
    private final ImageButton button1;
    private final TextView infoText;
    private final BagView bagView;

    private boolean editable;
    /**
     * Set through setLockedDuration; together with editable it decides whether the dial accepts
     * drags.
     */
    private boolean lockedDuration;

    private ButtonControlsDelegate delegate;

    /**
     * PLAYING_FOLDING and PLAYING_FOLDED route a centre click the same way, to pauseClicked.
     */
    private enum State {
        STOPPED,
        PLAYING_FOLDING,
        PLAYING_FOLDED,
        PREPARING,
        PAUSE
    }

    private State currentState;

    public GuiControls(MainActivity topActivity, ButtonControlsDelegate delegate) {
        super(topActivity);
        mainButton = findImageButton(R.id.buttonCenter);
        button0 = findImageButton(R.id.button0);
        button1 = findImageButton(R.id.button1);
        infoText = findText(R.id.duration);
        
        // Order matters here. The listener is registered first, so the initial default duration
        // (20 minutes) fires onBagViewDurationChange. The delegate is still null at that point, so
        // nothing is forwarded.
        bagView = (BagView) topActivity.findViewById(R.id.bag);
        bagView.setDurationChangeListener(this);
        bagView.setPlaylistDuration(UserModel.PLAYLIST_DURATION_DEFAULT);
        bagView.setDurationMaximum(PLAYLIST_DURATION_MAXIMUM);
        // Debug builds accept any positive duration; other builds keep drags strictly between
        // 300000 ms (five minutes) and 3600000 ms (one hour).
        bagView.setDurationMinimum(PlayerApplication.isDebug() ?  0: PLAYLIST_DURATION_MINIMUM);

        currentState = State.STOPPED;
        this.delegate = delegate;
        // The listeners are registered only once, here; each reads currentState and delegate when
        // clicked, so a later state change needs no re-registration.
        setButtonCallbacks();
        showButtonsForStop();
    }

    @Override
    public void setButtonCallbacks() {

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As the showButtonsFor methods change the state, the same button cycles play,
                // pause, stop; a click while preparing is ignored.
                switch (currentState) {
                    case STOPPED:
                        delegate.playClicked();
                        break;
                    case PLAYING_FOLDING:
                    case PLAYING_FOLDED:
                        delegate.pauseClicked();
                        break;
                    case PREPARING:
                        // Ignore Clicks
                        break;
                    case PAUSE:
                        delegate.stopClicked();
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        });


        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.rewindClicked();
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.resumeClicked();
            }
        });
    }

    public void showButtonsForPreparing() {
        setState(State.PREPARING);
        // Alpha is left as it was, so a button dimmed by showButtonsForGeneration stays dimmed
        // here.
        mainButton.setImageResource(R.drawable.play);
        hideView(button0);
        hideView(button1);
    }

    @Override
    public void showButtonsForGeneration() {
        // Generation uses a playing state, so a click while generating calls pauseClicked; the
        // button is dimmed to 20% where View.setAlpha exists (API 11+).
        setState(State.PLAYING_FOLDED);
        mainButton.setImageResource(R.drawable.play);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainButton.setAlpha(0.2f);
        }
        hideView(button0);
        hideView(button1);
    }

    @Override
    public void showButtonsForPlay() {
        setState(State.PLAYING_FOLDED);
        mainButton.setImageResource(R.drawable.pause);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainButton.setAlpha(1.0f);
        }
        hideView(button0);
        hideView(button1);
    }

    private void setState(State state) {
        currentState = state;
    }

    @Override
    public void showButtonsForPause() {
        // Only the pause layout shows the rewind and resume buttons, and the centre button becomes
        // stop.
        setState(State.PAUSE);
        mainButton.setImageResource(R.drawable.stop);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainButton.setAlpha(1.0f);
        }
        showView(button0);
        showView(button1);
    }

    @Override
    public void showButtonsForStop() {
        setState(State.STOPPED);
        mainButton.setImageResource(R.drawable.play);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainButton.setAlpha(1.0f);
        }
        hideView(button0);
        hideView(button1);
    }

    private void showView(View button) {
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the hidden button's layout space, unlike GONE.
     */
    private void hideView(View button) {
        button.setEnabled(false);
        button.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void setInfo(final String info) {
    	((Activity)infoText.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				infoText.setText(info);
			}
		});   	
    }

    private boolean isPaused() {
        return currentState == State.PAUSE;
    }

    @Override
    public int getDuration() {
        return bagView.getPlaylistDuration();
    }

    @Override
    public void setPlayerProgress(int playerDate) {
        // The position uses the same scale as the duration, so a position equal to the duration
        // fills the whole playlist wedge.
        bagView.setPlayerPosition(playerDate);
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        updateBagViewEditable();
    }

    public void setLockedDuration(boolean locked){
        this.lockedDuration = locked;
        updateBagViewEditable();
    }

    private void updateBagViewEditable(){
        // Either flag blocks edits: dragging is off when editable is false or when the duration is
        // locked.
        this.bagView.setEditablePlaylistDuration(editable && !lockedDuration);
    }

    @Override
    public void setDuration(int duration) {
        // This goes through BagView.setPlaylistDuration, so it also triggers durationChanged on
        // the delegate.
        bagView.setPlaylistDuration(duration);
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        throw new RuntimeException("not implemented");
    }

    @Override
    protected int getFrameTopViewId() {
        return 0;
    }

    @Override
    protected int getMenuDrawable() {
        return 0;
    }

    @Override
    protected int getMenuStringResource() {
        return 0;
    }

    @Override
    public void onBagViewDurationChange(BagView sender, int duration) {
        // The duration argument is dropped; getDuration returns the same value from the dial.
        if(delegate != null){
            delegate.durationChanged();
        }
    }

    public BagView getBagView() {
        return this.bagView;
    }

    public ImageButton getPlayButton(){
        return button0;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

}
