package com.welrelia.onatoucha.deepsleeplight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onatoucha.deepsleeplight.player.PlaylistPlayer;
import com.welrelia.onetouch.playlist.Playlist;

/**
 * The launcher: the bag, the icon list and the tabs (mixer, help, alarm, store), switched by the
 * options menu on phones and by the tablet menu on large screens.
 */
public final class IconLayerActivity extends MainActivity {

	public enum Tabs {
		TAB_ICONS,
		TAB_VOLUMES,
		TAB_HELP,
		TAB_ALARM,
		TAB_PRODUCTS
	}

	/**
	 * Takes the activity's pause, resume and back press while it is held (a playing tutorial).
	 */
	public interface FullFrameController {
		void onPause();
		void onResume();
		void disconnectedFromActivity();
		/**
		 * Returns true when the back press was consumed.
		 */
		boolean onBackPressed();
	}

	/**
	 * Width of the icon list band, left of the bag in icon_layer.xml.
	 */
	private static final int ICON_LIST_WIDTH_DP = 100;
	private static final float HIGHLIGHT_RADIUS_FACTOR = 0.7f;
	private static final int MENU_PLAY = Menu.FIRST + Tabs.values().length;
	private static final int MENU_DEBUG = MENU_PLAY + 1;

	private IconLayer iconLayer;
	private HighlightView tutorialHighlight;
	private LinearLayout tabletMenu;
	private View resetButton;
	private HelpControls helpControls;
	/**
	 * The control of each tab, by Tabs ordinal; TAB_ICONS has none.
	 */
	private ControlHolder[] tabControls;
	private BackgroundPlayer backgroundPlayer;
	private FullFrameController fullFrameController;
	/**
	 * Between onResume and onPause.
	 */
	private boolean resumed;

	/**
	 * The bag can be edited only while no session plays or is paused.
	 */
	private final BroadcastReceiver sessionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean stopped = PlayerService.INFO_STOP.equals(intent.getAction());
			iconLayer.setEditable(stopped);
			// An automatic session's shuffled bag ends with the session.
			if (stopped) {
				iconLayer.setRandomBag(false, true);
			}
		}
	};

	@Override
	protected void initGui() {
		setContentView(R.layout.icon_layer);
		final GuiControls guiControls = new GuiControls(this, this);
		setGuiControls(guiControls);
		setVolumeControls(new VolumeControls(this, this));
		helpControls = new HelpControls(this);
		AlarmControls alarmControls = new AlarmControls(this);
		ProductsControls productsControls = new ProductsControls(this);
		addControlHolder(helpControls);
		addControlHolder(alarmControls);
		addControlHolder(productsControls);
		tabControls = new ControlHolder[] { null, getVolumeControls(), helpControls, alarmControls, productsControls };

		iconLayer = (IconLayer) findViewById(R.id.icons);
		iconLayer.setIconListWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				ICON_LIST_WIDTH_DP, getResources().getDisplayMetrics()));
		iconLayer.setEditable(!PlaylistPlayer.isAnyPlaylistPlaying());
		iconLayer.setCategories(getCategories(), false);
		// The bag's place is known only once laid out; IconLayer draws the chosen icons in it.
		final BagView bagView = guiControls.getBagView();
		bagView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int[] bagLocation = new int[2];
				int[] iconsLocation = new int[2];
				bagView.getLocationInWindow(bagLocation);
				iconLayer.getLocationInWindow(iconsLocation);
				iconLayer.setBagDimensions(bagLocation[0] - iconsLocation[0] + bagView.getWidth() / 2,
						bagLocation[1] - iconsLocation[1] + bagView.getHeight() / 2, bagView.getWidth() / 2);
			}
		});

		resetButton = findViewById(R.id.iconsReset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iconLayer.isEditable()) {
					getCategories().allToList();
					iconLayer.updateCategories(true);
				}
			}
		});

		tutorialHighlight = (HighlightView) findViewById(R.id.tutorialHighlight);
		tabletMenu = (LinearLayout) findViewById(R.id.tabletMenu);
		if (isTabletMode()) {
			tabletMenu.setVisibility(View.VISIBLE);
			View.OnClickListener menuListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.menubutton_play:
						hideAllTabs();
						break;
					case R.id.menubutton_configure:
						showTab(Tabs.TAB_ICONS);
						break;
					case R.id.menubutton_mix:
						showTab(Tabs.TAB_VOLUMES);
						break;
					case R.id.menubutton_help:
						showTab(Tabs.TAB_HELP);
						break;
					case R.id.menubutton_alarm:
						showTab(Tabs.TAB_ALARM);
						break;
					case R.id.menubutton_products:
						showTab(Tabs.TAB_PRODUCTS);
						break;
					case R.id.menubutton_debug:
						startDebugActivity();
						break;
					default:
						break;
					}
				}
			};
			int[] menuButtons = { R.id.menubutton_play, R.id.menubutton_configure, R.id.menubutton_mix,
					R.id.menubutton_help, R.id.menubutton_alarm, R.id.menubutton_products, R.id.menubutton_debug };
			for (int id : menuButtons) {
				findViewById(id).setOnClickListener(menuListener);
			}
			if (PlayerApplication.isDebug()) {
				findViewById(R.id.menubutton_debug).setVisibility(View.VISIBLE);
			}
		}

		backgroundPlayer = new BackgroundPlayer(this);
		IntentFilter filter = new IntentFilter(PlayerService.INFO_PLAY);
		filter.addAction(PlayerService.INFO_PAUSE);
		filter.addAction(PlayerService.INFO_STOP);
		registerReceiver(sessionStateReceiver, filter);

		showTab(Tabs.TAB_ICONS);
	}

	/**
	 * Also called once the models are loaded and whenever a product changes: the bag's knob is
	 * locked unless a bought product unlocks the session's length.
	 */
	@Override
	protected void updateCategories() {
		iconLayer.setCategories(getCategories(), true);
		((GuiControls) getGuiControls()).setLockedDuration(!ModelFactory.getProductModel().isDurationChangeAllowed());
	}

	/**
	 * An automatic session (empty bag) shuffles the bag while it is made.
	 */
	@Override
	protected void onPlaylistWillGenerate() {
		if (isAutomaticSession()) {
			iconLayer.startRandomizeAnimation();
		}
	}

	/**
	 * A null playlist: the generation failed, and the session ends before it starts.
	 */
	@Override
	protected void onPlaylistDidGenerate(Playlist playlist) {
		iconLayer.stopRandomizeAnimation();
		if (playlist == null) {
			iconLayer.setRandomBag(false, true);
		}
	}

	@Override
	protected void onPlaylistGenerated(Playlist playlist) {
	}

	@Override
	protected void onPlaylistWillPlay() {
	}

	@Override
	protected void onModelsLoaded() {
		super.onModelsLoaded();
		if (resumed) {
			startBackgroundPlayerIfIdle();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (fullFrameController != null) {
			fullFrameController.onResume();
		}
		startBackgroundPlayerIfIdle();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (fullFrameController != null) {
			fullFrameController.onPause();
		}
		backgroundPlayer.stop();
		iconLayer.stopPrelisten();
	}

	@Override
	protected void onDestroy() {
		backgroundPlayer.destroy();
		unregisterReceiver(sessionStateReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (fullFrameController == null || !fullFrameController.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Background music plays while neither a session nor a tutorial does, once the sound bank is
	 * loaded.
	 */
	private void startBackgroundPlayerIfIdle() {
		if (((PlayerApplication) getApplication()).isModelLoaded() && !PlaylistPlayer.isAnyPlaylistPlaying()
				&& !helpControls.isPlaying()) {
			backgroundPlayer.start();
		}
	}

	/* Tabs and menus */

	/**
	 * Shows the given tab and hides the others; null hides them all.
	 */
	public void showTab(Tabs tab) {
		for (Tabs t : Tabs.values()) {
			if (t == Tabs.TAB_ICONS) {
				iconLayer.setListVisible(t == tab, true);
			} else {
				tabControls[t.ordinal()].setVisible(t == tab);
			}
		}
	}

	public void hideAllTabs() {
		showTab(null);
	}

	public boolean isTabletMode() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isTabletMode()) {
			return false;
		}
		menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.menu_play).setIcon(R.drawable.menu_play);
		menu.add(Menu.NONE, Menu.FIRST + Tabs.TAB_ICONS.ordinal(), Menu.NONE, R.string.control_icons)
				.setIcon(R.drawable.menu_icon_list);
		for (Tabs t : Tabs.values()) {
			ControlHolder controlHolder = tabControls[t.ordinal()];
			if (controlHolder != null && controlHolder.isEnabled()) {
				menu.add(Menu.NONE, Menu.FIRST + t.ordinal(), Menu.NONE, controlHolder.getMenuStringResource())
						.setIcon(controlHolder.getMenuDrawable());
			}
		}
		if (PlayerApplication.isDebug()) {
			menu.add(Menu.NONE, MENU_DEBUG, Menu.NONE, "Debug");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENU_PLAY) {
			hideAllTabs();
		} else if (id == MENU_DEBUG) {
			startDebugActivity();
		} else if (id >= Menu.FIRST && id < MENU_PLAY) {
			showTab(Tabs.values()[id - Menu.FIRST]);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void startDebugActivity() {
		startActivity(new Intent(this, DebugActivity.class));
	}

	/* Full frame controller */

	/**
	 * A controller that is replaced is told so.
	 */
	public void setFullFrameController(FullFrameController controller) {
		if (fullFrameController != null && fullFrameController != controller) {
			fullFrameController.disconnectedFromActivity();
		}
		fullFrameController = controller;
	}

	/**
	 * Drops the controller if it is the one held; background music comes back.
	 */
	public void stopFullFrameController(FullFrameController controller) {
		if (fullFrameController == controller) {
			fullFrameController = null;
			if (resumed) {
				startBackgroundPlayerIfIdle();
			}
		}
	}

	/* For the tutorials */

	public BagView getBagView() {
		return ((GuiControls) getGuiControls()).getBagView();
	}

	public IconLayer getIconLayer() {
		return iconLayer;
	}

	public HighlightView getTutorialHighlight() {
		return tutorialHighlight;
	}

	public LinearLayout getTabletMenu() {
		return tabletMenu;
	}

	public View getResetButton() {
		return resetButton;
	}

	/**
	 * The play button's radius.
	 */
	public int getPlayButtonSize() {
		return findViewById(R.id.buttonCenter).getWidth() / 2;
	}

	public BackgroundPlayer getBackgroundPlayer() {
		return backgroundPlayer;
	}

	/**
	 * Sets xySize to the window x, y and radius of the thing to highlight: the bag's knob, the
	 * icon of category object, volume bar object (its thumb) or the view of id object. NONE, or a
	 * category without icon, leaves them as they are.
	 */
	public void getTutorialHighlightPosition(TutorialEngine.TutorialHighlight type, Object object, int[] xySize) {
		int[] location = new int[2];
		switch (type) {
		case TUTORIAL_HIGHLIGHT_BAG_KNOB: {
			BagView bagView = getBagView();
			Point knob = bagView.getKnobPosition();
			bagView.getLocationInWindow(location);
			setHighlight(xySize, location[0] + knob.x, location[1] + knob.y, bagView.getKnobSize());
			break;
		}
		case TUTORIAL_HIGHLIGHT_ICON_OBJECT: {
			PointF icon = iconLayer.getIconPosition((String) object);
			if (icon != null) {
				iconLayer.getLocationInWindow(location);
				setHighlight(xySize, location[0] + (int) icon.x, location[1] + (int) icon.y,
						iconLayer.getIconSize((String) object));
			}
			break;
		}
		case TUTORIAL_HIGHLIGHT_VOLUME: {
			SeekBar bar = getVolumeControls().getSeekbar((Integer) object);
			bar.getLocationInWindow(location);
			int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
			setHighlight(xySize, location[0] + bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax(),
					location[1] + bar.getHeight() / 2, bar.getHeight());
			break;
		}
		case TUTORIAL_HIGHLIGHT_VIEW_ID: {
			View view = findViewById((Integer) object);
			view.getLocationInWindow(location);
			setHighlight(xySize, location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2, view.getWidth());
			break;
		}
		default:
			break;
		}
	}

	private static void setHighlight(int[] xySize, int x, int y, int size) {
		xySize[0] = x;
		xySize[1] = y;
		xySize[2] = (int) (size * HIGHLIGHT_RADIUS_FACTOR);
	}
}
