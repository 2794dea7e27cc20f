/*
 * Base for a panel of controls inside MainActivity. Subclasses look up their widgets through the
 * typed finders, name the frame view that shows or hides them, and override the empty lifecycle
 * hooks they need. setVisible toggles that frame and then informs the subclass.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class ControlHolder {

    protected static final int TOAST_DELAY = 2000;
    private boolean visible;
    private MainActivity topActivity;

    protected abstract int getMenuDrawable();
    protected abstract int getMenuStringResource();
    protected abstract boolean isEnabled();
    protected abstract int getFrameTopViewId();

    public ControlHolder(MainActivity topActivity) {
        this.topActivity = topActivity;
    }

    /**
     * Each finder casts the result of findViewById, so an id bound to another widget type throws
     * ClassCastException.
     */
    protected final Button findButton(int resId) {
        return (Button) topActivity.findViewById(resId);
    }

    protected final ImageButton findImageButton(int resId) {
        return (ImageButton) topActivity.findViewById(resId);
    }

    protected final SeekBar findSeekBar(int resId) {
        return (SeekBar) topActivity.findViewById(resId);
    }

    protected final TextView findText(int resId) {
        return (TextView) topActivity.findViewById(resId);
    }

    public final void setVisible(boolean visible) {
        // Repeated calls with the same value do nothing, so onVisibilityChange fires once per real
        // change, after the frame's visibility is set; a hidden frame uses GONE and gives up its
        // layout space.
        if (visible != this.visible) {
            this.visible = visible;
            topActivity.findViewById(getFrameTopViewId()).setVisibility(visible ? View.VISIBLE : View.GONE);
            onVisibilityChange(visible);
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final MainActivity getTopActivity() {
        return topActivity;
    }

    public final void setTopActivity(MainActivity topActivity) {
        this.topActivity = topActivity;
    }

    protected void onVisibilityChange(boolean visible) {
    }

    protected void onDestroy() {
    }

    protected void onModelsLoaded() {
    }

    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
