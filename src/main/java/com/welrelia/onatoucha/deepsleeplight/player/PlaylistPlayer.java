/*
 * Plays a playlist of timed, overlapping sound segments by giving each segment its own MediaPlayer
 * and driving them all from a timer. prepare creates players for the segments due at offset 0 and
 * tells the listener playlistPrepared once every pooled player has finished async preparation;
 * play then records a reference date and schedules a PlayerUpdater every UPDATE_PERIOD ms. Each
 * tick works out the offset from the reference date, grows and shrinks the player pool around it,
 * starts and fades the segments in range, and ends the playlist when no segment is playing or
 * still to come. Pause stores the elapsed offset and cancels the timer, and resume restarts it
 * shifted back by that offset. The timer thread and callers share the pool and the reference date,
 * and the methods that tear down or rebuild them synchronize on this object.
 */
package com.welrelia.onatoucha.deepsleeplight.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleep.model.VolumeModel;
import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.onetouch.playlist.Segment;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class PlaylistPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {

	/**
	 * How many ms before a segment's start its player is created; at 0 the player is created on
	 * the first tick at or after the start.
	 */
	private static final int PREFETCH_TIME = 0;
	/**
	 * Timer period in ms, which is the granularity of segment starts and volume ramps.
	 */
	private static final int UPDATE_PERIOD = 50;

    /**
     * In debug builds, a start later than these ms raises the log level from verbose to debug to
     * info.
     */
    private static final int TIMING_LOG_DEBUG_THRESHOLD = 10;
    private static final int TIMING_LOG_INFO_THRESHOLD = 500;

	/**
	 * Number of running timers across all instances, read by isAnyPlaylistPlaying; incremented in
	 * doPlay and decremented wherever a timer is cancelled.
	 */
	private static int playlistPlayerPlaying;

    private Playlist playlist;
    private VolumeModel volumes;
	/**
	 * Players of the segments currently in the pool; set to null by cleanTimerAndPlayers.
	 */
	private Map<Segment, PlayerStatus> segmentPlayer;

	private Context context;
	private Timer timer;
	private PlayerUpdater updater;
    /**
     * Wall-clock ms that playlist offset 0 maps to; 0 means not playing.
     */
    private long referenceDate;

	/**
	 * Ensures playlistPrepared is reported at most once per instance.
	 */
	private boolean preparedSent;

	/**
	 * True until the first tick after a resume, so that players started on that tick seek to their
	 * segment offset instead of starting at the beginning.
	 */
	private boolean backFromPause;
	/**
	 * Reference date minus the time of pausing, that is minus the elapsed ms; being paused 30000
	 * ms in gives -30000.
	 */
	private long pauseOffset;

	private Listener listener;

	public PlaylistPlayer(Playlist playlist) {
        this.playlist = playlist;
		this.segmentPlayer = new HashMap<Segment, PlayerStatus>();
	}

	/**
	 * Play
	 */
	void play() {
		this.doPlay(0);
	}

	/**
	 * dateOffset shifts the reference date: 0 starts from the top, and a negative pauseOffset puts
	 * it in the past so timing continues; resuming with -30000 gives offset 30000 on the first
	 * tick.
	 */
	void doPlay(long dateOffset) {
		// Must be read before referenceDate is set, since a nonzero reference date makes isPaused
		// false.
		backFromPause = isPaused();
		Log.v("PLY", "doPlay " + dateOffset + " fromPause: " + backFromPause);

        referenceDate = System.currentTimeMillis() + dateOffset;

		updater = new PlayerUpdater();
        // A running timer is replaced, and the count is lowered first so each instance counts
        // once.
        if (timer != null) {
            playlistPlayerPlaying--;
            timer.cancel();
        }
		timer = new Timer();
		// The first tick runs at once, then every UPDATE_PERIOD ms on the timer thread.
		timer.scheduleAtFixedRate(updater, 0, UPDATE_PERIOD);

		playlistPlayerPlaying++;
	}

	/**
	 * Get a MediaPlayer for each relevant segment of the playlist
	 */
	synchronized void managePlayerPool(int offset) {
		for (Segment segment: playlist.getSegments()) {
			if (!segment.isEmpty()) {
				PlayerStatus playerStatus = segmentPlayer.get(segment);
				MediaPlayer player = playerStatus == null ? null : playerStatus.player;
				// A segment from 1000 to 5000 gets its player on the first tick with offset of
				// 1000 or more and keeps it until offset exceeds 5000.
				if (player == null && segment.getStopDate() > offset && segment.getStartDate() <= offset + PREFETCH_TIME) {
					try {
						SoundBankModel soundBank = ModelFactory.getSoundBank();
                        player = soundBank.getPlayerSynchronous(segment.getFilePath(), SoundBankModel.SoundType.PLAYLIST);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        player.setOnPreparedListener(this);
                        if (PlayerApplication.isDebug()) {
                            // The error listener is attached only in debug builds, and it only
                            // logs.
                            player.setOnErrorListener(this);
                        }
						player.prepareAsync();

						playerStatus = new PlayerStatus(player, segment.getFilePath());
						segmentPlayer.put(segment, playerStatus);
					}
					catch(Throwable t) {
						// The segment stays out of the pool, so creation is tried again on the
						// next tick.
						Log.e("PLY", "player from pool creation", t);
					}
				}
				else if (player != null && segment.getStopDate() < offset) {
					Log.v("PLY", "Player " + segment.getFilePath() + " removed, (" + segmentPlayer.size() +" in memory)");
					segmentPlayer.remove(segment);
					player.release();
					playerStatus.prepared = false;
				}
			}
		}
	}

	/**
	 * Creates the players needed at offset 0 and then checks readiness at once: if none were
	 * needed, the empty pool counts as prepared and the listener is told immediately.
	 */
	void prepare() {
		this.managePlayerPool(0);
		this.notifyIfPlaylistPrepared(null);
	}

	/**
	 * Marks the pool entry that owns playerPrepared as prepared (null marks none), then reports
	 * the playlist prepared once every entry in the pool is ready.
	 */
	private synchronized void notifyIfPlaylistPrepared(MediaPlayer playerPrepared) {
		boolean allPrepared = true;
		for (Segment segment: segmentPlayer.keySet()) {
			PlayerStatus playerStatus = segmentPlayer.get(segment);
            if (playerStatus.player == playerPrepared) {
                Log.v("PLY", "Prepared " + playerStatus.filePath);
                playerStatus.prepared = true;
            }
			allPrepared &= playerStatus.prepared;
		}
		if (allPrepared && !preparedSent) {
			listener.playlistPrepared(this);
			preparedSent = true;
		}
	}

	/**
	 * Reset
	 */

	void stop(String message) {
        // Stopping an inactive player does nothing, so the listener hears of each stop once.
        if (this.isActive()) {
            cleanTimerAndPlayers();
            listener.playlistStopped(this, message);
        }
	}

	/**
	 * The pool field is nulled before its players are released, which makes isActive false; a
	 * player that is still preparing or has failed may throw on stop and is released anyway.
	 */
	private synchronized void cleanTimerAndPlayers() {
        Log.v("PLY", "cleanTimerAndPlayers");
        if (timer != null) {
            playlistPlayerPlaying--;
            timer.cancel();
            timer = null;
        }
        Map<Segment, PlayerStatus> previousMap = segmentPlayer;
        segmentPlayer = null;
		if (previousMap != null) {
			for (Segment segment: previousMap.keySet()) {
                MediaPlayer player = previousMap.get(segment).player;
                try {
                    player.stop();
                }
                catch (IllegalStateException e) {
                    // still preparing, or in error: released all the same
                    Log.v("PLY", "stop", e);
                }
				player.release();
			}
		}
        // Clearing the reference date makes isPlaying false, so a tick waiting on the lock returns
        // without doing anything.
        referenceDate = 0;
	}

	/**
	 * Pause
	 */

	synchronized void pause() {
		if (timer != null) {

            // Taken before the reference date is cleared.
            this.pauseOffset = referenceDate - System.currentTimeMillis();

			timer.cancel();
			timer = null;
			playlistPlayerPlaying--;

			for (Segment segment: segmentPlayer.keySet()) {
				MediaPlayer player = segmentPlayer.get(segment).player;
                if (player.isPlaying()) {
                    player.pause();
                }
			}

            referenceDate = 0;
            Log.i("PLY", "Paused at offset: " + pauseOffset);
		}
		else {
			// With no timer running, a pause is treated as an error: the players are released and
			// the listener gets STOP_ERROR.
			Log.i("PLY", "Player paused while not in pause state");
			cleanTimerAndPlayers();
			listener.playlistStopped(this, PlayerService.STOP_ERROR);
		}
	}

	void resume() {
		this.doPlay(pauseOffset);
	}

	/**
	 * Status
	 */

	boolean isPlaying() {
        return referenceDate != 0;
	}

	boolean isActive() {
        // Also true while paused, when the timer is gone but pooled players remain.
        return timer != null || segmentPlayer != null && segmentPlayer.size() > 0;
	}

	boolean isPaused() {
		return this.isActive() && !this.isPlaying();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public long getReferenceDate() {
		return referenceDate;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * MediaPlayer.OnPreparedListener interface
	 */

	@Override
	public void onPrepared(MediaPlayer mp) {
        // Each finished async preparation marks its segment ready and may complete the playlist's
        // preparation.
        notifyIfPlaylistPrepared(mp);
	}

	/**
	 * Runs on the timer thread, so the listener receives STOP_COMPLETED on that thread.
	 */
	void endOfPlaylistReached() {
		Log.d("PLY", "endOfPlaylistReached");
		this.stop(PlayerService.STOP_COMPLETED);
	}

    public Playlist getPlaylist() {
        return playlist;
    }

    public VolumeModel getVolumes() {
        return volumes;
    }

    public void setVolumes(VolumeModel volumes) {
        this.volumes = volumes;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // An instance collected while still active releases its players and reports
        // STOP_SERVICE_KILLED to its listener.
        this.stop(PlayerService.STOP_SERVICE_KILLED);
    }

    public static boolean isAnyPlaylistPlaying() {
		return playlistPlayerPlaying > 0;
	}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("PLY", "Error: " + what + " / " + extra);
        // Returning false lets MediaPlayer go on to call its completion listener.
        return false;
    }

    class PlayerUpdater extends TimerTask {

		@Override
		public void run() {
			// Uses the same monitor as pause, cleanup and pool management, so a tick runs either
			// wholly before or wholly after them.
			synchronized (PlaylistPlayer.this) {
				// A pause or stop that came first has cleared the reference date.
				if (!isPlaying()) {
					return;
				}
				int offset;
				boolean playlistEnded = true;

				// Elapsed playlist time in ms; 3200 ms after a fresh play gives 3200.
				offset = (int)(System.currentTimeMillis() - referenceDate);

	            try {
	                // playlistEnded starts true and is cleared by any segment that is playing or
	                // still to come.
	                playlistEnded = playerIteration(offset, playlistEnded);
	            }
	            catch (Throwable t) {
	                // A failed iteration is not the end of the playlist.
	                playlistEnded = false;
	                Log.i("PLY", "Player iteration failed", t);
	            }

				// Only the first tick after a resume seeks; later starts begin at the start of the
				// file.
				backFromPause = false;

				if (playlistEnded) {
					endOfPlaylistReached();
				}
			}
		}

        /**
         * Returns true only if no non-empty segment is both in range with a player and not yet
         * past its stop date; segments in range start and follow their fades, and segments past
         * their stop date are stopped.
         */
        public boolean playerIteration(int offset, boolean playlistEnded) {
            PlayerStatus playerStatus;

            managePlayerPool(offset);

            for (Segment segment: playlist.getSegments()) {
                if (!segment.isEmpty()) {
                    int segmentOffset = offset - segment.getStartDate();
                    playerStatus = segmentPlayer.get(segment);
                    // In range from the start date through the stop date inclusive; a segment from
                    // 1000 to 5000 at offset 3000 gives segmentOffset 2000.
                    if (segmentOffset >= 0 && segment.getStopDate() >= offset) {
                        if (playerStatus != null) {
                            MediaPlayer mp = playerStatus.player;
                            if (mp != null) {
                                startPlayerIfNecessaryAtOffset(playerStatus, segmentOffset);

                                // Volume is reapplied on every tick to follow the fade ramps;
                                // PlayerStatus skips values that have not changed.
                                playerStatus.adjustPlayerVolume(segment, segmentOffset);

                                playlistEnded = false;
                            }
                            else {
                                Log.i("PLY", "Segment without player: " + segment);
                            }
                        }
                    }
                    else if (segment.getStopDate() < offset) {
                        if (playerStatus != null) {
                            MediaPlayer mp = playerStatus.player;
                            if (mp != null && mp.isPlaying()) {
                                mp.stop();
                            }
                        }
                    }
                    else {
                        // A segment not yet started keeps the playlist going.
                        playlistEnded = false;
                    }
                }
            }
            return playlistEnded;
        }

        /**
         * Starts only prepared players; one that is still preparing is tried again on later ticks,
         * so segmentOffset measures how late the start is.
         */
        public void startPlayerIfNecessaryAtOffset(PlayerStatus playerStatus, int segmentOffset) {
            MediaPlayer mp = playerStatus.player;
            if (playerStatus.prepared && !mp.isPlaying()) {
                if (backFromPause) {
                    // After a resume, segmentOffset 2000 seeks 2000 ms into the file.
                    mp.seekTo(segmentOffset);
                }
                mp.start();
                if (PlayerApplication.isDebug()) {
                    int logLevel;
                    // A start 600 ms late logs at info, 50 ms at debug, and 5 ms at verbose.
                    if (segmentOffset > TIMING_LOG_INFO_THRESHOLD) {
                        logLevel = Log.INFO;
                    }
                    else if (segmentOffset > TIMING_LOG_DEBUG_THRESHOLD) {
                        logLevel = Log.DEBUG;
                    }
                    else {
                        logLevel = Log.VERBOSE;
                    }
                    Log.println(logLevel, "PLY", "Segment " + playerStatus.filePath + " off by: " + segmentOffset);
                }
            }
        }
	}

	/**
	 * Per-segment state: the MediaPlayer, its file path for logs, whether preparation has
	 * finished, and the last volume set.
	 */
	private class PlayerStatus {
        public float volLeft, volRight;
		public MediaPlayer player;
        public String filePath;
		private boolean prepared;

		public PlayerStatus(MediaPlayer player, String filePath) {
			this.player = player;
    		this.filePath = filePath;
		}

        public void setVolume(float volume) {
            this.setVolume(volume, volume);
        }

        /**
         * Calls the MediaPlayer only when the volume has changed since the last call.
         */
        public void setVolume(float volLeft, float volRight) {
            if (volLeft != this.volLeft || volRight != this.volRight) {
                player.setVolume(volLeft, volRight);
                this.volLeft = volLeft;
                this.volRight = volRight;
            }
        }

		/**
		 * Linear fade gain: it rises from 0 during the fade-in, falls to 0 during the last
		 * fade-out ms and is 1 otherwise; a fade-in of 2000 at segmentOffset 500 gives 0.25.
		 */
		private void adjustPlayerVolume(Segment segment, int segmentOffset) {
			float inOutGain = 1;
			if (segmentOffset < segment.getFadeInDuration()) {
				inOutGain = (float) segmentOffset / segment.getFadeInDuration();
			}
			else if (segmentOffset > segment.getDuration() - segment.getFadeOutDuration()) {
				// With duration 10000 and fade-out 2000, segmentOffset 9000 gives 1000 / 2000 =
				// 0.5.
				inOutGain = (float) (segment.getDuration() - segmentOffset) / segment.getFadeOutDuration();
			}

            // TODO - to extract in the model
            int volumeCode = CategoryModel.determineVolumeCode(segment);
            // un-categorized segments are summoned to be playing at 100%
            float categoryVol;
            if (volumeCode == -1) {
                categoryVol = 1;
            }
            else {
                categoryVol = volumes.getFloat(volumeCode);
            }
            // TODO - optimize - tabularize ?
            setVolume((float)(Math.pow(100, segment.getVolume() * inOutGain * categoryVol) / 100));
		}
    }

	/**
	 * Callbacks can arrive on the timer thread as well as on the thread that calls into the
	 * player.
	 */
	public interface Listener {

		void playlistPrepared(PlaylistPlayer playlistPlayer);

		void playlistStopped(PlaylistPlayer playlistPlayer, String reason);
	}

}
