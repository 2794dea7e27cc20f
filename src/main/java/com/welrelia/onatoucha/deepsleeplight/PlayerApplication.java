/*
 * Holds the state shared by the whole process. ACRA starts at creation. The models load once, on a
 * background thread, and waiting MainActivity instances are told on the UI thread. The current
 * Playlist is kept for other components to read. The model flags and the listener list are only
 * touched on the UI thread: startModelInitIfNecessary sets modelInitStarted there, and the worker
 * posts back to the main looper before it sets modelLoaded and drains the listeners, so
 * addModelLoadListener either calls back at once or queues, never both.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: loads the models once per process, holds the playlist the service plays, and
 * reports crashes through ACRA's dialog.
 */
@ReportsCrashes(
		mode = ReportingInteractionMode.DIALOG,
		resDialogText = R.string.crash_dialog_text,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogOkToast = R.string.crash_dialog_ok_toast)
public class PlayerApplication extends Application {

	/**
	 * The variables of the generator config and of the category paths: "lang" is the language the
	 * voices are recorded in.
	 */
	private static final StringUtils.VariableProvider MAIN_VARIABLE_PROVIDER = new StringUtils.VariableProvider() {
		@Override
		public String getVariableValue(String var) {
			// Any variable other than "lang" resolves to null; "lang" follows getLang, so it
			// changes with the default locale.
			return "lang".equals(var) ? getLang() : null;
		}
	};

	private Playlist currentPlaylist;
	/**
	 * Set before the thread starts, so a second call, even one made before loading ends, never
	 * starts a second load.
	 */
	private boolean modelInitStarted;
	private boolean modelLoaded;
	/**
	 * Activities waiting for the models, told on the UI thread once they are loaded.
	 */
	private final List<MainActivity> modelListeners = new ArrayList<MainActivity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	/**
	 * The voices are recorded in French and English: "fr" for a French locale, else "en".
	 */
	public static String getLang() {
		return "fr".equals(Locale.getDefault().getLanguage()) ? "fr" : "en";
	}

	public static StringUtils.VariableProvider getMainVariableProvider() {
		return MAIN_VARIABLE_PROVIDER;
	}

	/**
	 * Starts loading the models on a background thread, once per process. Must be called on the UI
	 * thread; isModelLoaded() turns true on the UI thread when the models are ready.
	 */
	public void startModelInitIfNecessary() {
		if (!modelInitStarted) {
			modelInitStarted = true;
			// Bound to the main looper here, so the worker can hand the result back to the UI
			// thread.
			final Handler uiHandler = new Handler(Looper.getMainLooper());
			new Thread() {
				@Override
				public void run() {
					Log.v("APP", "model init");
					ModelFactory.setContext(PlayerApplication.this);
					ModelFactory.staticInit();
					ModelFactory.load();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							modelLoaded = true;
							// Copied before clearing and iterating, because a listener's
							// onModelsLoaded may add or remove listeners, which would otherwise
							// break the loop with a ConcurrentModificationException.
							List<MainActivity> listeners = new ArrayList<MainActivity>(modelListeners);
							modelListeners.clear();
							for (MainActivity activity : listeners) {
								activity.onModelsLoaded();
							}
						}
					});
				}
			}.start();
		}
	}

	public boolean isModelLoaded() {
		return modelLoaded;
	}

	/**
	 * UI thread only. An activity added once the models are loaded is told at once.
	 */
	void addModelLoadListener(MainActivity activity) {
		if (modelLoaded) {
			activity.onModelsLoaded();
		} else {
			modelListeners.add(activity);
		}
	}

	void removeModelLoadListener(MainActivity activity) {
		// Removing an activity that is not queued, for example after the list was drained, changes
		// nothing.
		modelListeners.remove(activity);
	}

	public Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void setCurrentPlaylist(Playlist currentPlaylist) {
		this.currentPlaylist = currentPlaylist;
	}
}
