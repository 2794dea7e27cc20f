/*
 * A panel of play, pause and stop buttons plus an info label that forwards each click to a
 * ButtonControlsDelegate. The show* methods are the only code that changes the remembered state
 * and the button layout. That state is read in just one place: to decide whether the play button
 * resumes or starts playback. setInfo can be called from any thread because it posts the text
 * change to the UI thread, and the panel reports 0 for its frame and menu resources.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

final class GuiControlsDebug extends ControlHolder implements ButtonControls {
    /**
     * Only PAUSE is ever tested, through isPaused, so the other values matter only in that they
     * are not PAUSE.
     */
    private enum State {STOPPED, PLAYING_FOLDING, PLAYING_FOLDED, PREPARING, PAUSE}
    private ButtonControlsDelegate delegate;
    private final Button playButton;
    private final Button pauseButton;
    private final Button stopButton;
    private final TextView infoText;
    private State currentState;
	
	public GuiControlsDebug(MainActivity topActivity, ButtonControlsDelegate delegate) {
        super(topActivity);
        playButton = findButton(R.id.centerButton0);
        pauseButton = findButton(R.id.centerButton1);
        stopButton = findButton(R.id.centerButton2);
        infoText = findText(R.id.durationView);
        currentState = State.STOPPED;
        this.delegate = delegate;
        // Listeners are attached before the first layout call, which starts the panel with play
        // visible, pause gone and stop disabled.
        setButtonCallbacks();
        showButtonsForStop();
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
    protected boolean isEnabled() {
        return true;
    }

	@Override
	public void setButtonCallbacks() {
	    playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking does not change currentState, so play resumes only if
                // showButtonsForPause was the last show* call to run.
                if (isPaused()) {
                    delegate.resumeClicked();
                } else {
                    delegate.playClicked();
                }
            }
        });	    
	    pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.pauseClicked();
            }
        });	    
	    stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.stopClicked();
            }
        });	    
	}

	@Override
	public void showButtonsForGeneration() {
	    // Generation reuses the play layout, which also sets the state to a non-paused value, so a
	    // later play click calls playClicked.
	    showButtonsForPlay();
	}

	@Override
	public void showButtonsForPlay() {
	    setState(State.PLAYING_FOLDED);
	    hideButton(playButton);
	    showButton(pauseButton);
	    // Stop is disabled rather than hidden, so its space stays taken in every state.
	    stopButton.setEnabled(true);
	}

    private void setState(State state) {
        currentState = state;
    }

    @Override
	public void showButtonsForPause() {
	    setState(State.PAUSE);
	    showButton(playButton);
	    hideButton(pauseButton);
	    stopButton.setEnabled(true);
	}

	@Override
	public void showButtonsForStop() {
        setState(State.STOPPED);
        showButton(playButton);
        hideButton(pauseButton);
        stopButton.setEnabled(false);
	}

    private void showButton(Button button) {
        button.setEnabled(true);
        button.setVisibility(View.VISIBLE);
    }

    private void hideButton(Button button) {
        // A hidden button is also disabled, and GONE lets the remaining buttons take its space.
        button.setEnabled(false);
        button.setVisibility(View.GONE);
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

    @Override
    public void onVisibilityChange(boolean newVisibility) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void setPlayerProgress(int playerDate) {
    }

    @Override
    public void setDuration(int playlistDuration) {
    }

    @Override
    public int getDuration() {
        // The duration is read live from the slider's progress each time; setDuration stores
        // nothing, so it does not affect this value.
        return ((SeekBar)getTopActivity().findViewById(R.id.durationSlider)).getProgress();
    }

    private boolean isPaused() {
        return currentState == State.PAUSE;
    }
}
