/*
 * Each screen test creates this once. The constructor registers binds with Robolectric's
 * ShadowApplication, so that binding to PlayerService, to NameOfDownloaderService or with the
 * billing intent reaches objects the test holds, and then it starts PackServer. launch builds an
 * activity through its whole startup and waits for the models, idle advances the main looper in
 * 100 ms steps, and close must be called, usually in a finally block, to wait out the model
 * loading and stop the server.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.packserver.PackServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as the device and the store would do it: every sound decodes to a minute of
 * audio, the services bind to the app's own PlayerService and NameOfDownloaderService, the billing
 * intent binds to the billing stand-in, and the pack server serves stubs/packs on localhost.
 */
public final class AppHost {
	/**
	 * Length in ms that every MediaPlayer source reports; tests idle this long to let a sound end.
	 */
	public static final int SOUND_DURATION = 60000;

	public final BillingStandIn billing = new BillingStandIn();
	public final PackServer packServer = new PackServer();
	public PlayerService playerService;
	public NameOfDownloaderService downloaderService;

	public AppHost() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(SOUND_DURATION, 0));
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// The binder that this instance's onBind returns is handed to every bind with this intent,
		// so clients reach the very service the test reads through the field.
		playerService = Robolectric.buildService(PlayerService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), playerService.onBind(null));
		downloaderService = Robolectric.buildService(NameOfDownloaderService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NameOfDownloaderService.class),
				new ComponentName(app, NameOfDownloaderService.class), downloaderService.onBind(null));
		// Matched on action and package together, as the billing client's bind intent carries
		// both.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		packServer.start();
	}

	/** Launches the screen as Android does and waits until the models are loaded. */
	public <T extends MainActivity> ActivityController<T> launch(Class<T> activity) throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		awaitModels();
		// Runs what was posted to the main looper after the models turned loaded.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Lets the main thread run for this much time, and background threads post to it. */
	public static void idle(long ms) throws InterruptedException {
		// Each step sleeps 5 ms of real time so background threads can post, then advances the
		// looper clock 100 ms; idle(250) takes the steps at 0, 100 and 200, so 300 ms in all.
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** Lets the models' loading end first, so that it doesn't run on into the next test. */
	public void close() throws InterruptedException {
		awaitModels();
		packServer.stop();
	}

	private static void awaitModels() throws InterruptedException {
		PlayerApplication app = (PlayerApplication) RuntimeEnvironment.getApplication();
		// Up to 600 polls of 50 ms, about 30 s. The looper is idled each time because modelLoaded
		// is set by a runnable posted to it. On timeout it returns without failing.
		for (int i = 0; i < 600 && !app.isModelLoaded(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
