/*
 * Helpers that let the session tests observe PlayerService from outside. They read the broadcasts
 * recorded by the shadow application and poll until a condition holds. Through reflection, they
 * reach the service's player field and that player's segmentPlayer map, whose entries lead to the
 * MediaPlayers in use. Every reflective read goes through get, so a renamed field fails the test
 * with an AssertionError.
 */
package com.welrelia.onatoucha.deepsleeplight.player;

import android.content.Intent;
import android.media.MediaPlayer;

import com.welrelia.onatoucha.deepsleeplight.AppHost;
import com.welrelia.onetouch.playlist.Segment;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the session tests look at: the service's broadcasts, and the sounds that its session (its
 * PlaylistPlayer) plays.
 */
public final class SessionProbe {
	private SessionProbe() {
	}

	/**
	 * Keeps send order, so an index into the result counts broadcasts of this action from the
	 * start of the test.
	 */
	public static List<Intent> broadcasts(String action) {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				list.add(intent);
			}
		}
		return list;
	}

	/**
	 * Lets the app run until the condition holds, at most 20 s of the main looper's clock. The
	 * session player's timer runs on real time, so real time passes too, half as fast.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Each pass advances the looper by 100 ms and sleeps 50 ms; 200 passes bound the wait.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			AppHost.idle(100);
			Thread.sleep(50);
		}
		// The last check decides, so a condition that becomes true during the final pass still
		// passes.
		Assert.assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Runs the cause and returns the broadcast of this action that follows it. */
	public static Intent awaitBroadcast(String action, Runnable cause) throws InterruptedException {
		// The count is taken before the cause runs, so an older broadcast of the same action is
		// never mistaken for the new one.
		final int before = broadcasts(action).size();
		cause.run();
		waitFor("broadcast " + action, () -> broadcasts(action).size() > before);
		// Index before is the first broadcast after the cause; later ones, if any, are ignored.
		return broadcasts(action).get(before);
	}

	public static PlaylistPlayer player(PlayerService service) {
		return (PlaylistPlayer) get(service, "player");
	}

	/** True while the service holds a session that plays or is paused. */
	public static boolean active(PlayerService service) {
		return player(service) != null && player(service).isActive();
	}

	/** The category and volume of each sound that the service's session plays now. */
	public static Map<String, Float> playing(PlayerService service) {
		Map<String, Float> playing = new HashMap<String, Float>();
		// The map's keys are playlist Segments, and each value holds its MediaPlayer in a field
		// named player.
		Map<?, ?> statuses = player(service) == null ? null : (Map<?, ?>) get(player(service), "segmentPlayer");
		while (statuses != null) {
			try {
				for (Map.Entry<?, ?> e : statuses.entrySet()) {
					ShadowMediaPlayer sound = shadowOf((MediaPlayer) get(e.getValue(), "player"));
					if (sound.getState() == ShadowMediaPlayer.State.STARTED) {
						// The key is the category, so two sounds of one category playing together
						// leave only the last one read in the result.
						playing.put(((Segment) e.getKey()).getCategory(), sound.getLeftVolume());
					}
				}
				// Ends the loop only after a whole pass ran without the map changing underneath
				// it.
				statuses = null;
			} catch (ConcurrentModificationException e) {
				// the player's timer thread took on a sound meanwhile: look again
			}
		}
		return playing;
	}

	private static Object get(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared by the object's own class, not those it
			// inherits.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
