/*
 * Plays random tracks from the playlist sounds of the music categories, at low volume on the music
 * stream. The first call to start builds the track list on a worker thread. After that, next picks
 * a random entry and replaces the current player. The playing flag gates every path that could
 * start a track, so after stop no new track starts from the list loader, the INFO_STOP broadcast
 * or a finished player.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class BackgroundPlayer implements SimplePlayer.Listener {

	private static final float VOLUME = 0.2f;
	private List<String> musicList;
	private Context context;
	private Random r;
	private boolean playing;
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// Any PlayerService stop broadcast moves on to another random track while playback is
			// wanted.
			if(playing) {
				next();
			}
		}
	};

	private SimplePlayer player;
	
	public BackgroundPlayer(Context context) {
		context.registerReceiver(stopReceiver, new IntentFilter(PlayerService.INFO_STOP));
		r = new Random();
		this.context = context;
	}
	
	private void initMusicList() {

		new Thread() {
			@Override
			public void run() {
				// Built off the UI thread; if start was called and stop was not, playback begins
				// as soon as the list is ready.
				musicList = fetchMusicList(context);
				if( playing) {
					next();
				}
			}
		}.start();
	}

	private static List<String> fetchMusicList(Context context) {
		ArrayList<String> musicDirs = new ArrayList<String>();

		// Collects every base directory of every music category, then every playlist file path in
		// those directories.
		String[] musicCategories = CategoryModel.getCategoriesForVolumeCode(CategoryModel.VOLUME_MUSIC);
		for(int i=0;i<musicCategories.length;i++) {
			musicDirs.addAll(CategoryModel.baseDirsForCategory(musicCategories[i]));
		}
		ArrayList<String> list = new ArrayList<String>();
		for(String dir : musicDirs) {
			list.addAll(Arrays.asList(ModelFactory.getSoundBank().getFilePathList(dir, SoundBankModel.SoundType.PLAYLIST)));
		}
		return list;
	}
	
	private synchronized void next() {
		// Does nothing until the sound bank's playlist sounds are ready and the list is loaded; an
		// empty list plays nothing either.
		if( ModelFactory.getSoundBank().isReady(SoundBankModel.SoundType.PLAYLIST) && musicList!=null && playing) {
			int size = musicList.size();
			if( size>0) {
				// Select an entry in random from the list
				try {
					String m = musicList.get(r.nextInt(size));
					if( player!=null) {
						// Stops the previous track before the replacement starts.
						player.stop(true);
					}
					player = new SimplePlayer(context, ModelFactory.getSoundBank().getPlayerSynchronous(m, SoundBankModel.SoundType.PLAYLIST), true, VOLUME, AudioManager.STREAM_MUSIC);
					player.setListener(this);
					player.startAndIfNoPlaylistPlayer();
				} catch (Throwable e) {
					// Playback errors are only logged
					e.printStackTrace();
				}
			}
		}
	}

	public void start() {
		if( !isPlaying()) {
			playing = true;
			if( musicList==null) {
				initMusicList();
			}
			else next();
		}
	}
	
	public boolean isPlaying() {
		return playing && player!=null && player.isPlaying();		
	}
	
	public synchronized void stop() {
		playing = false;
		if( player!=null) {
			player.stop(true);
			player = null;
		}
	}
	
	@Override
	public void onSimplePlayerFinished(SimplePlayer p, boolean lastLoopCompleted) {
		// Ignores callbacks from players that next or stop has already replaced.
		if( p==player) {
			if( lastLoopCompleted) {
				next();
			}
		}
	}

	@Override
	public void onSimplePlayerStarted(SimplePlayer player) {
	}

	public void destroy() {
		try {
			context.unregisterReceiver(stopReceiver);
		} catch (Throwable t) {
			Log.e("ALARM","Failed to unbind from the service", t);
		}		
	}
}
