/*
 * Contract for a player control panel: callers switch the button layout for each playback phase,
 * push progress, duration and info text, and read back the chosen duration.
 */
package com.welrelia.onatoucha.deepsleeplight;

interface ButtonControls {

    public void setButtonCallbacks();
    public void showButtonsForGeneration();
    public void showButtonsForPlay();
    public void showButtonsForPause();
    public void showButtonsForStop();
    public void setInfo(String text);

    public int getDuration();

    void setPlayerProgress(int position);

    void setEditable(boolean editing);

    void setDuration(int duration);

    void setVisible(boolean visible);
}
