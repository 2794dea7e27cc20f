package com.welrelia.onatoucha.deepsleeplight;

/**
 * Generic delegate to wrap user interaction with player
 */
interface ButtonControlsDelegate {

    public void playClicked();
    public void pauseClicked();
    public void stopClicked();
    public void resumeClicked();
    public void rewindClicked();
    /**
     * Carries no value; the new duration is read through ButtonControls.getDuration.
     */
    public void durationChanged();
}
