/*
 * Plays one MediaPlayer as a standalone sound that gives way to playlist playback, with optional
 * volume fades and a listener told when it starts and ends. The constructor starts async
 * preparation. startAndIfNoPlaylistPlayer either starts at once or marks the start pending until
 * onPrepared, and both paths refuse while any playlist is playing. Once started, a receiver for
 * PlayerService.INFO_PLAY fades this player out when a playlist begins. Volume changes go through
 * setVolume; reaching volume 0, directly or at the end of a fade, tears the player down through
 * stopAndNotify, as does natural completion.
 */
package com.welrelia.onatoucha.deepsleeplight.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.util.Log;

import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;

import java.util.Timer;
import java.util.TimerTask;

public final class SimplePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Fade tuning: each tick moves the volume a quarter of the way to the target, ticks begin 500
	 * ms after the fade starts and repeat every 50 ms.
	 */
	private final static int FADE_STEP_COUNT = 10;
	private final static int FADE_FRICTION = 3;
	private final static int FADE_DELAY = 500;
	private final static int FADE_PERIOD = 50;

	public interface Listener
	{
		void onSimplePlayerStarted(SimplePlayer player);
		void onSimplePlayerFinished(SimplePlayer player, boolean timeLimit);
	}

	private MediaPlayer player;
	private float nominalVolume;
	private float currentVolume;
	private boolean fadeIn;
	private Context context;
	private Timer fadeTimer;
	private BroadcastReceiver playlistPlayReceiver;
	private boolean prepared;
	private boolean startPending;
	private boolean started;
	private boolean finishNotified;
	private Listener listener;
	private Object dataObject;

	public SimplePlayer()
	{
	}

	public SimplePlayer(Context context, MediaPlayer player, boolean fadeIn, float maxVolume, int streamtype)
	{
		this.player = player;
		if (this.player != null)
		{
			Throwable exception = null;
			try
			{
				this.player.setAudioStreamType(streamtype);
				this.player.prepareAsync();
				this.player.setOnPreparedListener(this);
				this.player.setOnCompletionListener(this);
			}
			catch (Throwable e)
			{
				if (PlayerApplication.isDebug())
					Log.e("SimplePlayer", "init", e);
				exception = e;
			}
			// On a failed setup the player is released and left null, so setVolume, isPlaying and
			// getCurrentPosition then act as if there were no player; fadeIn and maxVolume are
			// still stored.
			if (exception != null)
			{
				this.player.release();
				this.player = null;
			}
		}
		this.fadeIn = fadeIn;
		this.nominalVolume = maxVolume;
		this.context = context;
	}

	/**
	 * Returns false only when a playlist is playing; true means the start happened or is pending
	 * until preparation finishes.
	 */
	public boolean startAndIfNoPlaylistPlayer()
	{
		boolean success = false;
		if (!PlaylistPlayer.isAnyPlaylistPlaying())
		{
			success = true;
			if (!prepared)
				startPending = true;
			else
				startPlayer();
		}
		return success;
	}

	public void stop(boolean fade)
	{
		setVolume(0, fade);
		if (playlistPlayReceiver != null)
		{
			try
			{
				context.unregisterReceiver(playlistPlayReceiver);
			}
			catch (IllegalArgumentException e)
			{
				Log.v("SimplePlayer", "unregister", e);
			}
			playlistPlayReceiver = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (startPending)
		{
			if (!PlaylistPlayer.isAnyPlaylistPlaying())
				startPlayer();
		}
	}

	private void startPlayer()
	{
		setVolume(nominalVolume, fadeIn);
		if (player != null)
		{
			player.start();
			if (player != null)
			{
				// Registered only after a start and removed in stop; a playlist PLAY broadcast
				// fades this player out if it is playing, otherwise releases it and clears
				// prepared.
				playlistPlayReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						Log.d("ACT", "activity got PLAY broadcast");
						if ((player != null) && player.isPlaying())
							stop(true);
						else
						{
							try
							{
								player.release();
								player = null;
								prepared = false;
							}
							catch (Exception e)
							{
								player = null;
							}
						}
					}
				};
				context.registerReceiver(playlistPlayReceiver, new IntentFilter(PlayerService.INFO_PLAY));
			}
			started = true;
			if (listener != null)
				listener.onSimplePlayerStarted(this);
		}
	}

	private void setVolume(float volume, boolean fade)
	{
		if (player != null)
		{
			if (fade)
				startFade(volume);
			else
			{
				currentVolume = volume;
				try
				{
					player.setVolume(volume, volume);
				}
				catch (IllegalStateException e)
				{
					// A player in the wrong state is treated as a request for silence, so it is
					// torn down just below.
					volume = 0;
				}
				if (volume == 0)
					stopAndNotify(false);
			}
		}
	}

	private void startFade(final float targetVolume)
	{
		stopFade();
		try
		{
			player.setVolume(currentVolume, currentVolume);
		}
		catch (Throwable t)
		{
			return;
		}

		fadeTimer = new Timer();
		fadeTimer.schedule(new TimerTask()
		{
			private int count = 0;

			@Override
			public void run()
			{
				// Example rising from 0 to 1: 0.25, 0.44, 0.58 and so on; the twelfth tick, about
				// 1050 ms in, ends the fade near 0.97, so a fade never lands exactly on its
				// target, yet a fade to 0 still ends in stopAndNotify.
				currentVolume = (currentVolume * FADE_FRICTION + targetVolume) / (FADE_FRICTION + 1);
				try
				{
					player.setVolume(currentVolume, currentVolume);
				}
				catch (Throwable t)
				{
					// A failing setVolume pushes the count to its limit so the following tick ends
					// the fade.
					count = FADE_STEP_COUNT;
				}
				if (count++ > FADE_STEP_COUNT)
				{
					stopFade();
					if (targetVolume == 0)
						stopAndNotify(false);
				}
			}
		}, FADE_DELAY, FADE_PERIOD);
	}

	private void stopFade()
	{
		if (fadeTimer != null)
		{
			fadeTimer.cancel();
			fadeTimer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stopAndNotify(true);
	}

	/**
	 * The listener hears of the end at most once and only if the player had started; timeLimit is
	 * true when the media completed by itself and false when stopped through volume 0.
	 */
	private void stopAndNotify(boolean timeLimit)
	{
		player.stop();
		player.release();
		player = null;
		if (started)
		{
			if (listener != null && !finishNotified)
			{
				listener.onSimplePlayerFinished(this, timeLimit);
				finishNotified = true;
			}
		}
	}

	public Listener getListener()
	{
		return listener;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public Object getDataObjectPlaying()
	{
		return isPlaying() ? dataObject : null;
	}

	public Object getDataObject()
	{
		return dataObject;
	}

	public void setDataObject(Object dataObject)
	{
		this.dataObject = dataObject;
	}

	public boolean isPlaying()
	{
		boolean playing = false;
		try
		{
			playing = (player != null) && player.isPlaying(); 
		}
		catch (IllegalStateException e) {}
		return playing;
	}

	public int getCurrentPosition()
	{
		int pos = -1;
		try
		{
			if (player != null)
				pos = player.getCurrentPosition();
		}
		catch (IllegalStateException e) {}
		return pos;
	}

}
