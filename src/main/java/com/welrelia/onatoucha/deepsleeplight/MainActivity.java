package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.ProductModel;
import com.welrelia.onatoucha.deepsleep.model.UserModel;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onatoucha.generator.config.ConfigParserFactory;
import com.welrelia.onatoucha.generator.config.item.GeneratorConfig;
import com.welrelia.onetouch.playlist.Playlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the player screens: makes a session from the chosen categories and has PlayerService
 * play it, and keeps the controls in step with the service's play, pause and stop broadcasts.
 */
public abstract class MainActivity extends Activity implements ButtonControlsDelegate, VolumeControls.Delegate {

	/**
	 * The asset that lays out a session.
	 */
	private static final String GENERATOR_CONFIG = "generator-config.xml";

	private static final int PROGRESS_PERIOD = 1000;

	private ButtonControls guiControls;
	private VolumeControls volumeControls;
	private final List<ControlHolder> controlHolders = new ArrayList<ControlHolder>();
	private final CategoryModel categories = new CategoryModel();

	private Messenger serviceMessenger;
	private Messenger replyMessenger;
	private boolean generating;
	private boolean automaticSession;
	private long referenceDate;

	private final Handler progressHandler = new Handler();
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			guiControls.setPlayerProgress((int) (System.currentTimeMillis() - referenceDate));
			progressHandler.postDelayed(this, PROGRESS_PERIOD);
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("ACT", "service connected");
			if (binder != null) {
				serviceMessenger = new Messenger(binder);
				triggerPlayerStateUpdate();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("ACT", "service disconnected");
			serviceMessenger = null;
		}
	};

	private final BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String info = intent.getAction();
			Log.d("ACT", "activity got broadcast " + info);
			if (PlayerService.INFO_PLAY.equals(info)) {
				showPlaying(intent.getLongExtra("referenceDate", 0L));
			} else if (PlayerService.INFO_PAUSE.equals(info)) {
				showPaused();
			} else if (PlayerService.INFO_STOP.equals(info)) {
				showStopped();
			}
		}
	};

	/**
	 * Notified from any thread: a downloaded or removed product changes the available categories.
	 */
	private final ProductModel.Listener productListener = new ProductModel.Listener() {
		@Override
		public void onProductModelChanged(ProductModel model, int changed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					categories.setAvailable(ModelFactory.getProductModel().getAvailableCategories());
					updateCategories();
				}
			});
		}
	};

	/**
	 * Sets the layout and creates the controls (setGuiControls, setVolumeControls,
	 * addControlHolder).
	 */
	protected abstract void initGui();

	/**
	 * The available or chosen categories changed.
	 */
	protected abstract void updateCategories();

	protected abstract void onPlaylistWillGenerate();

	/**
	 * Null when the generation failed.
	 */
	protected abstract void onPlaylistDidGenerate(Playlist playlist);

	protected abstract void onPlaylistGenerated(Playlist playlist);

	protected abstract void onPlaylistWillPlay();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayerApplication app = (PlayerApplication) getApplication();
		app.startModelInitIfNecessary();

		initGui();

		replyMessenger = new Messenger(new ReplyHandler(this));
		IntentFilter filter = new IntentFilter(PlayerService.INFO_PLAY);
		filter.addAction(PlayerService.INFO_PAUSE);
		filter.addAction(PlayerService.INFO_STOP);
		registerReceiver(playerStateReceiver, filter);

		// Started as well as bound, so a session goes on once the activity is gone.
		Intent intent = new Intent(this, PlayerService.class);
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		app.addModelLoadListener(this);
	}

	/**
	 * Called on the UI thread once the models are loaded.
	 */
	protected void onModelsLoaded() {
		Log.v("ACT", "models loaded");
		categories.setAvailable(ModelFactory.getProductModel().getAvailableCategories());
		ModelFactory.getProductModel().addListener(productListener);
		guiControls.setDuration(ModelFactory.getUserModel().getPlaylistDuration());
		for (ControlHolder controlHolder : controlHolders) {
			controlHolder.onModelsLoaded();
		}
		updateCategories();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (((PlayerApplication) getApplication()).isModelLoaded()) {
			ModelFactory.save();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ControlHolder controlHolder : controlHolders) {
			if (controlHolder.handleActivityResult(requestCode, resultCode, data)) {
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		for (ControlHolder controlHolder : controlHolders) {
			controlHolder.onDestroy();
		}
		PlayerApplication app = (PlayerApplication) getApplication();
		app.removeModelLoadListener(this);
		if (app.isModelLoaded()) {
			ModelFactory.getProductModel().removeListener(productListener);
		}
		progressHandler.removeCallbacks(progressUpdater);
		unregisterReceiver(playerStateReceiver);
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/* Controls */

	/**
	 * The play, pause and stop controls, the delegate's getDuration source.
	 */
	protected void setGuiControls(ButtonControls guiControls) {
		this.guiControls = guiControls;
		if (guiControls instanceof ControlHolder) {
			addControlHolder((ControlHolder) guiControls);
		}
	}

	protected ButtonControls getGuiControls() {
		return guiControls;
	}

	protected void setVolumeControls(VolumeControls volumeControls) {
		this.volumeControls = volumeControls;
		addControlHolder(volumeControls);
	}

	protected VolumeControls getVolumeControls() {
		return volumeControls;
	}

	/**
	 * Every control added here is told of the loaded models, activity results and the
	 * activity's end.
	 */
	protected void addControlHolder(ControlHolder controlHolder) {
		controlHolders.add(controlHolder);
	}

	/**
	 * The categories a session is made from: the available ones and the bag.
	 */
	public CategoryModel getCategories() {
		return categories;
	}

	/**
	 * True from a play click on an empty bag until the next play click.
	 */
	protected boolean isAutomaticSession() {
		return automaticSession;
	}

	/* ButtonControlsDelegate */

	@Override
	public void playClicked() {
		if (generating) {
			Toast.makeText(this, R.string.toast_still_generating, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!((PlayerApplication) getApplication()).isModelLoaded()) {
			Toast.makeText(this, R.string.toast_soundbank_initializing, Toast.LENGTH_SHORT).show();
			return;
		}
		generating = true;
		guiControls.showButtonsForGeneration();

		// No selectable category chosen: the session is made of all the available ones.
		automaticSession = categories.selectableCategorySelectedCount() == 0;
		if (automaticSession) {
			categories.allToBag();
			ModelFactory.getUserModel().inc(UserModel.Stat.PLAY);
			updateCategories();
		} else {
			ModelFactory.getUserModel().inc(UserModel.Stat.PLAY_CUSTOM);
		}
		onPlaylistWillGenerate();

		final int duration = guiControls.getDuration();
		new Thread() {
			@Override
			public void run() {
				Playlist generated = null;
				try {
					GeneratorConfig config = (GeneratorConfig) ConfigParserFactory.getConfigParser(MainActivity.this)
							.parseAsset(GENERATOR_CONFIG);
					config.expand();
					generated = config.generate(duration, categories);
				} catch (Exception e) {
					Log.e("ACT", "generation", e);
				}
				final Playlist playlist = generated;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						generating = false;
						if (playlist == null) {
							onPlaylistDidGenerate(null);
							guiControls.showButtonsForStop();
							return;
						}
						onPlaylistDidGenerate(playlist);
						((PlayerApplication) getApplication()).setCurrentPlaylist(playlist);
						onPlaylistGenerated(playlist);
						onPlaylistWillPlay();
						if (!sendToService(PlayerService.MSG_PLAY_APP_PLAYLIST)) {
							guiControls.showButtonsForStop();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void pauseClicked() {
		if (generating) {
			Toast.makeText(this, R.string.toast_still_generating, Toast.LENGTH_SHORT).show();
		} else {
			sendToService(PlayerService.MSG_PAUSE);
		}
	}

	/**
	 * May be called from any thread.
	 */
	@Override
	public void stopClicked() {
		sendToService(PlayerService.MSG_STOP);
	}

	@Override
	public void resumeClicked() {
		sendToService(PlayerService.MSG_RESUME);
	}

	@Override
	public void rewindClicked() {
		sendToService(PlayerService.MSG_REWIND);
	}

	/**
	 * Keeps the new duration in UserModel and shows it in minutes.
	 */
	@Override
	public void durationChanged() {
		int duration = guiControls.getDuration();
		if (((PlayerApplication) getApplication()).isModelLoaded()) {
			ModelFactory.getUserModel().setPlaylistDuration(duration);
		}
		guiControls.setInfo(String.valueOf(duration / 60000));
	}

	/* VolumeControls.Delegate */

	@Override
	public void volumeChanged(int volumeCode, int value) {
		if (((PlayerApplication) getApplication()).isModelLoaded()) {
			ModelFactory.getVolumeModel().setVolume(volumeCode, value);
		}
	}

	/* Service */

	/**
	 * Asks the service for its state; the reply sets the controls.
	 */
	public void triggerPlayerStateUpdate() {
		Message msg = Message.obtain(null, PlayerService.MSG_GET_PLAYING_STATE);
		msg.replyTo = replyMessenger;
		send(msg);
	}

	private boolean sendToService(int what) {
		return send(Message.obtain(null, what));
	}

	private boolean send(Message msg) {
		boolean sent = false;
		Messenger messenger = serviceMessenger;
		if (messenger != null) {
			try {
				messenger.send(msg);
				sent = true;
			} catch (RemoteException e) {
				Log.e("ACT", "send " + msg.what, e);
			}
		} else {
			Log.w("ACT", "service not bound, message " + msg.what + " dropped");
		}
		return sent;
	}

	private void showPlaying(long referenceDate) {
		this.referenceDate = referenceDate;
		guiControls.showButtonsForPlay();
		guiControls.setEditable(false);
		progressHandler.removeCallbacks(progressUpdater);
		progressHandler.post(progressUpdater);
	}

	private void showPaused() {
		progressHandler.removeCallbacks(progressUpdater);
		if (referenceDate != 0) {
			guiControls.setPlayerProgress((int) (System.currentTimeMillis() - referenceDate));
			referenceDate = 0;
		}
		guiControls.showButtonsForPause();
		guiControls.setEditable(false);
	}

	private void showStopped() {
		progressHandler.removeCallbacks(progressUpdater);
		referenceDate = 0;
		guiControls.setPlayerProgress(0);
		guiControls.showButtonsForStop();
		guiControls.setEditable(true);
	}

	private void setPlayingState(int state, Object obj) {
		Log.d("ACT", "playing state " + state);
		switch (state) {
			case PlayerService.PLAYING_STATE_PLAY:
				showPlaying((Long) obj);
				break;
			case PlayerService.PLAYING_STATE_PAUSE:
				showPaused();
				break;
			default:
				if (!generating) {
					showStopped();
				}
				break;
		}
	}

	/**
	 * Receives the service's MSG_SET_PLAYING_STATE replies.
	 */
	private static final class ReplyHandler extends Handler {
		private final WeakReference<MainActivity> activityReference;

		ReplyHandler(MainActivity activity) {
			activityReference = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityReference.get();
			if (msg.what == PlayerService.MSG_SET_PLAYING_STATE && activity != null) {
				activity.setPlayingState(msg.arg1, msg.obj);
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
