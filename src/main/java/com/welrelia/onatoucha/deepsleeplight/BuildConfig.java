package com.welrelia.onatoucha.deepsleeplight;

public final class BuildConfig {

	public static final boolean DEBUG = true;

}
