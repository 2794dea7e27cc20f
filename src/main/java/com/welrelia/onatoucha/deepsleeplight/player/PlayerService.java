/*
 * Runs a sticky, bound service that plays sound playlists on command from clients over a Messenger
 * and reports play, pause and stop as broadcasts. MessengerHandler dispatches incoming commands to
 * play, pause, resume, stop and rewind, which drive one PlaylistPlayer at a time. That player
 * reports back through playlistPrepared and playlistStopped, and only callbacks from the current
 * player are acted on. Playback starts asynchronously: play builds and prepares the player, and
 * the play broadcast and foreground notification come only once preparation completes. Audio focus
 * changes pause and resume playback, and stopBroadcastSent lets at most one stop broadcast through
 * between two play broadcasts.
 */
package com.welrelia.onatoucha.deepsleeplight.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dd.plist.PropertyListParser;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleeplight.IconLayerActivity;
import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onatoucha.deepsleeplight.R;
import com.welrelia.onetouch.playlist.Playlist;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

public final class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
	PlaylistPlayer.Listener {

	/**
	 * Intent actions for the broadcasts; sendBroadcastWithInfo uses them as the action and adds
	 * the player's reference date as an extra.
	 */
	public static final String INFO_PLAY = "play";
	public static final String INFO_STOP = "stop";
	public static final String INFO_PAUSE = "pause";

	/**
	 * Extra key for the stop reason, which is sent only with INFO_STOP broadcasts; the STOP_
	 * values below are its possible values and are also the messages passed to
	 * PlaylistPlayer.stop.
	 */
	public static final String EXTRA_REASON = "reason";
	public static final String STOP_ERROR = "error";
	public static final String STOP_SERVICE_KILLED = "killed";
	public static final String STOP_COMPLETED = "completed";
	public static final String STOP_USER = "user";
	public static final String STOP_EMPTY_PLAYLIST = "empty_playlist";
	public static final String STOP_OTHER_STARTING = "other_starting";

	/**
	 * Message.what codes accepted by MessengerHandler; MSG_SET_PLAYING_STATE is only sent back to
	 * clients, with the state in arg1.
	 */
	public static final int MSG_PAUSE = 2;
	public static final int MSG_RESUME = 3;
	public static final int MSG_STOP = 4;
	public static final int MSG_GET_PLAYING_STATE = 5;
	public static final int MSG_SET_PLAYING_STATE = 6;
	public static final int MSG_REWIND = 9;
	public static final int MSG_PLAY_APP_PLAYLIST = 10;
	public static final int MSG_PLAY_FILE = 11;

	/**
	 * Values carried in arg1 of an MSG_SET_PLAYING_STATE reply.
	 */
	public static final int PLAYING_STATE_PLAY = 0;
	public static final int PLAYING_STATE_PAUSE = 1;
	public static final int PLAYING_STATE_STOP = 2;

	private static final int ONGOING_NOTIFICATION_ID = 42;

    private Messenger messenger;
	private AudioManager audioManager;

	/**
	 * Set once a stop has been broadcast and cleared by the next play broadcast, so when a stop is
	 * reported more than once only the first report produces a broadcast.
	 */
	private boolean stopBroadcastSent;

	private PlaylistPlayer player;
	/**
	 * True from play until a pause or stop; onAudioFocusChange reads it to decide whether there is
	 * anything to pause.
	 */
	private boolean playing;
	/**
	 * Set when focus is lost only for a while during playback, so that regaining focus resumes; a
	 * permanent loss clears it.
	 */
	private boolean restartOnFocusGain;

	@Override
	public void onCreate() {
		Log.v("PLY", "PlayerS onCreate");
		PlayerApplication application = (PlayerApplication)getApplication();
		application.startModelInitIfNecessary();
		this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// The handler holds the service through a weak reference, so the Messenger handed out in
		// onBind does not itself keep the service reachable.
		MessengerHandler messengerHandler = new MessengerHandler();
		messengerHandler.setService(this);
		messenger = new Messenger(messengerHandler);

        ModelFactory.setContext(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Commands arrive only through the bound Messenger, so the intent is ignored; START_STICKY
		// asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("PLY", "service destroyed");
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d("PLY", "focus change: " + focusChange);
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// Resumes only after a pause caused by a transient loss, never after a pause the
				// user asked for.
				if (!playing && restartOnFocusGain) {
					restartOnFocusGain = false;
					resume();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				restartOnFocusGain = false;
				if (playing) {
					pause();
				}
				break;
			// Ducking is handled like a transient loss: playback pauses instead of lowering its
			// volume.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (playing) {
					restartOnFocusGain = true;
					pause();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("PLY", "service binding");
		return messenger.getBinder();
	}

	/**
	 * Shows an ongoing notification that opens IconLayerActivity with the play action; it runs on
	 * every play broadcast and reuses the same id, so it updates the existing notification.
	 */
	private void startForeground(String notificationText) {
		Log.d("PLY", "service going foreground");
		Intent notificationIntent = new Intent(this, IconLayerActivity.class);
		notificationIntent.setAction("com.welrelia.onatoucha.deepsleep.play");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		long when = System.currentTimeMillis();
		int icon = R.drawable.ic_notification;
		Notification notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(notificationText).setWhen(when)
				.setContentTitle(getText(R.string.app_name)).setContentText(notificationText).setContentIntent(contentIntent).getNotification();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		this.startForeground(ONGOING_NOTIFICATION_ID, notification);
	}

    private void stopForeground() {
		Log.d("PLY", "service going background");
        // Passing true also removes the notification.
        this.stopForeground(true);
	}


	/**
	 * Loads an app asset, parses it as a property list and plays the result; if reading or parsing
	 * fails, the error is only printed and nothing is started or stopped.
	 */
	private void play(String file) {
        Playlist playlist;

        try (InputStream in = getAssets().open(file)) {
            playlist = new Playlist(PropertyListParser.parse(IOUtils.toByteArray(in)));
            this.play(playlist);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void play(Playlist playlist) {
        // A player that is still playing is stopped with STOP_OTHER_STARTING while it is still the
        // current player, so its playlistStopped callback broadcasts the stop before the new
        // playlist takes over.
        if (player != null && player.isPlaying()) {
            player.stop(STOP_OTHER_STARTING);
        }
		if (playlist.isEmpty()) {
			Log.e("PLY", "Empty playlist in play");
            // The play broadcast comes first so that stopBroadcastSent is cleared and the stop
            // broadcast that follows is not swallowed.
            broadcastPlayState();
			broadcastStopState(STOP_EMPTY_PLAYLIST);
			return;
		}

        // Nothing is broadcast here; playlistPrepared starts playback and broadcasts play once
        // every segment player is ready, or at once if no segment needs a player at offset 0.
        this.player = new PlaylistPlayer(playlist);
        player.setListener(this);
        player.setContext(this);
        player.setVolumes(ModelFactory.getVolumeModel());
        player.prepare();

		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		this.playing = true;
    }

    private void resume() {
        if (player == null) {
            Log.e("PLY", "resume w/o player");
            // With no player, resume falls back to stop, which then only broadcasts a user stop.
            this.stop();
        }
        else {
            player.resume();
            this.playing = true;
            broadcastPlayState();
        }
    }

    private void pause() {
        player.pause();
        this.playing = false;
        broadcastPauseState();
    }

    /**
     * With a player, the stop broadcast arrives through playlistStopped; PlaylistPlayer.stop does
     * nothing if the player is already inactive.
     */
    private void stop() {
        if (player == null) {
            broadcastStopState(STOP_USER);
        }
        else {
            player.stop(STOP_USER);
        }
    }

    /**
     * Restarts the current playlist from offset 0; if it was paused, backFromPause makes the first
     * tick seek each running segment to its new offset.
     */
    private void rewind() {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.play();
		this.playing = true;
		broadcastPlayState();
	}

	/**
	 * Replies on the client's replyTo messenger: a missing or inactive player counts as stopped,
	 * and an active one whose reference date is 0 counts as paused.
	 */
	void sendPlayingState(Messenger messenger) {
		try {
			int pPlayingState;

			if (player == null || !player.isActive()) {
				pPlayingState = PLAYING_STATE_STOP;
			}
			else if (player.isPaused()) {
                pPlayingState = PLAYING_STATE_PAUSE;
			}
			else {
                pPlayingState = PLAYING_STATE_PLAY;
			}
			Log.d("PLY", "service sent playing state message " + pPlayingState);
			messenger.send(constructPlayingStateMessage(pPlayingState));
		} catch (RemoteException e) {
			Log.e("PLY", e.getMessage(), e);
		}
	}

	private Message constructPlayingStateMessage(int state) {
		// For PLAY, obj carries the reference date, the wall-clock time in ms that playlist offset
		// 0 maps to.
		Message msg = Message.obtain(null, MSG_SET_PLAYING_STATE, state, 0);
		if (state == PLAYING_STATE_PLAY) {
            msg.obj = player.getReferenceDate();
		}
		return msg;
	}

	void broadcastPlayState() {
		Log.d("PLY", "service broadcasting play");
		startForeground(getString(R.string.playing_notification));
		sendBroadcastWithInfo(INFO_PLAY);
		// Re-arms the stop broadcast for the next stop.
		this.stopBroadcastSent = false;
	}

	private void broadcastPauseState() {
		Log.d("PLY", "service broadcasting pause");
		sendBroadcastWithInfo(INFO_PAUSE);
	}

    void broadcastStopState(String reason) {
		if (!this.stopBroadcastSent) {
			Log.d("PLY", "service broadcasting stop");
			stopForeground();
			sendBroadcastWithInfo(INFO_STOP, reason);
			this.stopBroadcastSent = true;
		}
	}

	private void sendBroadcastWithInfo(String info) {
		sendBroadcastWithInfo(info, null);
	}

	private void sendBroadcastWithInfo(String info, String reason) {
		Intent intent = new Intent(info);
		// The reference date is 0 when there is no player or it is not playing; pause and stop
		// both clear it before their broadcast is sent.
		long referenceDate = player != null ? player.getReferenceDate() : 0L;
		Log.d("PLY", "Broadcast: " + info + " " + referenceDate);
		intent.putExtra("referenceDate", referenceDate);
		if (reason != null) {
			intent.putExtra(EXTRA_REASON, reason);
		}
		sendBroadcast(intent);
	}

	@Override
	public void playlistStopped(PlaylistPlayer p, String message) {
        // Callbacks from a player that has since been replaced are ignored, so they cannot stop or
        // broadcast for the current one.
        if (p == player) {
            playing = false;
            audioManager.abandonAudioFocus(this);
            broadcastStopState(message);
        }
	}

	@Override
	public void playlistPrepared(PlaylistPlayer p) {
        if (p == player) {
            // play sets a nonzero reference date, so the isPlaying check passes and the play
            // broadcast follows.
            player.play();
            if (player.isPlaying()) {
                broadcastPlayState();
            }
        }
    }

	/**
	 * Service-bound classes
	 */

	private static final class MessengerHandler extends Handler {

		private WeakReference<PlayerService> serviceReference;

		public void setService(PlayerService service) {
			serviceReference = new WeakReference<PlayerService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("PLY", "service got a message " + msg.what);
			PlayerService service = serviceReference.get();
			try {
				switch (msg.what) {
					case MSG_PAUSE:
						service.pause();
						break;
					case MSG_RESUME:
						service.resume();
                        break;
					case MSG_STOP:
						service.stop();
						break;
                    case MSG_REWIND:
                        service.rewind();
                        break;
					case MSG_PLAY_FILE:
						// The asset name is read from the message's Bundle under the key "name".
						service.play(msg.getData().getString("name"));
						break;
					case MSG_GET_PLAYING_STATE:
						service.sendPlayingState(msg.replyTo);
						break;
					case MSG_PLAY_APP_PLAYLIST:
						// Plays the playlist currently held by PlayerApplication.
						service.play(((PlayerApplication) service.getApplication()).getCurrentPlaylist());
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
			catch (Throwable t) {
				// Failures are logged and swallowed so the handler keeps serving later messages.
				Log.e("PLY", "Handle message " + msg.what, t);
			}
		}
	};

}
