/*
 * Binds four seek bars and four mute buttons to volume levels. Each bar change goes to the
 * Delegate, a mute button toggles its bar between 0 and 95, and the bars are refilled from the
 * VolumeModel when models load and whenever the panel becomes visible. The constructor tags every
 * view with its index so the shared listeners can tell which control fired.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.VolumeModel;

/**
 * Controller class for the volume controls of the application.
 */
public final class VolumeControls extends ControlHolder implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
		
	/* Resource id's */
	private static final int[] BAR_IDS = {R.id.volume1, R.id.volume2, R.id.volume3, R.id.volume4};	
	/**
	 * Parallel to BAR_IDS: the mute button at index i acts on bar i.
	 */
	private static final int[] MUTE_IDS = {R.id.muteVolume1, R.id.muteVolume2, R.id.muteVolume3, R.id.muteVolume4};
	
	/**
	 * volumeCode is the bar index, 0 to 3, and value is the progress, 0 to 100.
	 */
	interface Delegate {
		void volumeChanged(int volumeCode, int value);
	}
	
	private static final int ANIMATION_DURATION = 500;
	
	private SeekBar[] bar;
	private Button[] mute;
	private Delegate delegate;

	public VolumeControls(MainActivity topActivity, Delegate delegate) {
		super(topActivity);
		this.delegate = delegate;
		
		//Volumes
		bar = new SeekBar[BAR_IDS.length];
		for (int i=0; i<BAR_IDS.length; i++) {			
			bar[i] = findSeekBar(BAR_IDS[i]);
			// onProgressChanged and onClick read this index tag back; setMax limits progress to 0
			// to 100.
			bar[i].setTag(Integer.valueOf(i));
			bar[i].setOnSeekBarChangeListener(this);
			bar[i].setMax(100);
		}
				
		//Volumes mute
		mute = new Button[MUTE_IDS.length];
		for (int i=0; i<MUTE_IDS.length; i++) {
			mute[i] = findButton(MUTE_IDS[i]);
			mute[i].setOnClickListener(this);
			mute[i].setTag(Integer.valueOf(i));
		}
		
	}
	
	void setVolume(int volumeControl, int value) {
		// Setting progress fires onProgressChanged, so the value also reaches the delegate.
		bar[volumeControl].setProgress(value);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Forwards every change, from the user, setVolume or the mute animation alike; fromUser is
		// not checked.
		int index = (Integer)seekBar.getTag();
		delegate.volumeChanged(index, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//Ne fait rien
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//Ne fait rien
	}

	@Override
	protected int getFrameTopViewId() {
		return R.id.volumes;		
	}

	@Override
	protected int getMenuDrawable() {
		return R.drawable.menu_mix;
	}

	@Override
	protected int getMenuStringResource() {
		return R.string.control_mixer;
	}

	@Override
	public void onClick(View v) {
		
		int volume = 0;
		int index = ((Integer)v.getTag());
		// Toggle: a bar at 0 goes to 95, any other level goes to 0. The delegate gets the target
		// at once, and the bar then moves there through intermediate values that onProgressChanged
		// also forwards.
		if (bar[index].getProgress()==0) {
			volume = 95;
		}
		
		//Callback
		delegate.volumeChanged(index, volume);
		
		/* Animate through reflection when ObjectAnimator is available, otherwise set directly */
		try {
			Class<?> objectAnimator = this.getClass().getClassLoader().loadClass("android.animation.ObjectAnimator");
			
			// ObjectAnimator moves the progress property from the current level to the target over
			// 500 ms; if the class or a method can't be loaded or invoked, the catch sets the bar
			// directly.
			Object anim = objectAnimator.getMethod("ofInt", Object.class, String.class, int[].class).invoke(null, bar[index], "progress", new int[] { bar[index].getProgress(), volume });
			objectAnimator.getMethod("setDuration", long.class).invoke(anim, ANIMATION_DURATION);
			objectAnimator.getMethod("start").invoke(anim);
		} catch (Exception e) {			
			setVolume(index, volume);
		}
	}

	public SeekBar getSeekbar(int i) {
		return bar[i];
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected void onModelsLoaded() {
		updateVolumes();
	}

	@Override
	protected void onVisibilityChange(boolean v) {
		super.onVisibilityChange(v);
		if (v) {
			updateVolumes();
		}
	}
	
	/**
	 * Runs on model load and each time the panel is shown; bar i gets volumeModel.getVolume(i).
	 */
	private void updateVolumes() {
		VolumeModel volumeModel = ModelFactory.getVolumeModel();
		for (int i=0; i<BAR_IDS.length; i++) {
			setVolume(i, volumeModel.getVolume(i));
		}
	}

}
