/*
 * Plays a narrated tutorial track and drives on-screen demonstrations in step with it. start picks
 * a narration file and hands it to a SimplePlayer. Once playback begins, onSimplePlayerStarted
 * schedules a timer that posts run to the UI thread every 100 ms. run turns the player position
 * into tenths of a second and feeds each elapsed step to animateTutorial, which moves the shared
 * HighlightView and drives the activity's tabs, menus, bag and icon layer. When playback ends,
 * onSimplePlayerFinished restores the interface and, if the track completed, starts the next
 * tutorial in the list.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleep.model.UserModel;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;

import java.util.Timer;
import java.util.TimerTask;

public final class TutorialEngine implements HighlightView.PositionDelegate, Runnable, SimplePlayer.Listener, HighlightView.TouchStopDelegate, IconLayerActivity.FullFrameController {
	/**
	 * Tells the activity what getHighlightPosition should track while the highlight follows a
	 * target; highlightObject supplies the detail, and TUTORIAL_HIGHLIGHT_NONE is not assigned
	 * anywhere in this class.
	 */
	public enum TutorialHighlight {
		TUTORIAL_HIGHLIGHT_BAG_KNOB,
		TUTORIAL_HIGHLIGHT_ICON_OBJECT,
		TUTORIAL_HIGHLIGHT_VOLUME,
		TUTORIAL_HIGHLIGHT_VIEW_ID,
		TUTORIAL_HIGHLIGHT_NONE
	};	

	/**
	 * Playback volume given to SimplePlayer for the narration.
	 */
	private static final float VOLUME = 0.4f;
	
	/**
	 * Highlight radius for the bag knob in density-independent pixels; getTouchSize converts it,
	 * so 30 dp becomes 60 px at a density of 2.0.
	 */
	private static final int TOUCH_SIZE_IN_DP = 30;
	/**
	 * Length of one time code: the timer fires this often and the player position is divided by
	 * it, so 12,345 ms is time code 123 and every case label in animateTutorial counts tenths of a
	 * second.
	 */
	private static final int TIMECODE_IN_MS = 100;
	
	private String[] tutorialNames = new String[] { "presentation_@mode@", "automatique", "manuel", "descriptif", "conseils" };
	private IconLayerActivity activity;
	private SimplePlayer player;
	private boolean tabletMode;
	/**
	 * currentTutorial selects the script in animateTutorial and becomes -1 after the last one
	 * finishes; currentTimeCode is the next time code not yet animated.
	 */
	private int currentTutorial, currentTimeCode;
	private TutorialHighlight highlightType;
	/**
	 * Target for getHighlightPosition: an Integer view id, an icon name String or an Integer
	 * volume bar index, matching highlightType.
	 */
	private Object highlightObject;
	/**
	 * Created for each playback in onSimplePlayerStarted and cancelled in onSimplePlayerFinished.
	 */
	private Timer animationTimer;
	/**
	 * Temporary category set built at time code 0 of tutorial 2 and edited by its later steps; the
	 * activity's own categories go back on the icon layer when playback ends.
	 */
	private CategoryModel categories;
	
	public TutorialEngine(IconLayerActivity activity) {
		this.activity = activity;
		tabletMode = activity.isTabletMode();		
	}
		
	/**
	 * Returns true only when the tutorial sounds are ready and a media player is found for the
	 * file; the tutorial counter is incremented on every call, even one that returns false. code
	 * must be a valid index into tutorialNames; code 0 on a phone loads getLang() +
	 * "/presentation_phone".
	 */
	public boolean start(int code) {
		boolean result = false;
		ModelFactory.getUserModel().inc(UserModel.Stat.TUTORIAL);
		SoundBankModel soundBank = ModelFactory.getSoundBank();
		if (soundBank.isReady(SoundBankModel.SoundType.TUTORIAL)) {
			activity.getBackgroundPlayer().stop();
			
			currentTutorial = code;	
			
			String tutorialName = tutorialNames[code];
			tutorialName = tutorialName.replace("@mode@", tabletMode ? "tablet" : "phone");

			String filename = PlayerApplication.getLang() + "/" + tutorialName; 

			MediaPlayer mediaPlayer = soundBank.getPlayerSynchronous(filename, SoundBankModel.SoundType.TUTORIAL);
			// A null media player leaves result false and creates no SimplePlayer.
			if (mediaPlayer!=null) {
				player = new SimplePlayer(activity, mediaPlayer, false, VOLUME, AudioManager.STREAM_MUSIC);
				player.setListener(this);
				player.startAndIfNoPlaylistPlayer();
				
				// Resets the highlight to a fixed, zero-radius circle so no tracked target from an
				// earlier tutorial carries over.
				HighlightView highlight = activity.getTutorialHighlight();
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, false);
				
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public void run() {
		// Catches up on every time code the player has passed since the last tick, in order, so a
		// late tick skips nothing. Example: currentTimeCode 9 and position 1,234 ms (1234/100 =
		// 12) animate codes 9, 10 and 11 and leave currentTimeCode at 12; code t fires once the
		// position reaches (t+1)*100 ms.
		while (currentTimeCode < (player.getCurrentPosition()/TIMECODE_IN_MS)) {
			animateTutorial(currentTimeCode);
			currentTimeCode++;
		}
	}
	
	/**
	 * Keyed on currentTutorial, then on the time code; a code with no case does nothing. Steps
	 * build on earlier ones and rely on run delivering every code once in increasing order, as
	 * tutorial 2 creates categories at code 0 before later codes use it.
	 */
	private void animateTutorial(final int timeCode) {
		HighlightView highlight = activity.getTutorialHighlight();
		if (PlayerApplication.isDebug()) { 
			activity.getTutorialHighlight().setDebugText("t " + currentTimeCode);
		}
		LinearLayout tabletMenu = null;
		if (tabletMode) { tabletMenu = activity.getTabletMenu(); }
		int tabletMenuIconRadius = 0;
		// Radius for tablet menu icons, 70% of the first menu child's width (100 px gives 70). It
		// is computed only in tablet mode, where tabletMenu is not null.
		if (tabletMode) { tabletMenuIconRadius = (int)(tabletMenu.getChildAt(0).getWidth()*0.7); }
		GuiControls guiControls = (GuiControls)activity.getGuiControls();
		
		switch (currentTutorial) {
		case 0:
			switch(timeCode) {
			case 30: 
				activity.hideAllTabs();
				break;
			case 107:
				highlight.setCenter(activity.getBagView(), false);
				highlight.setRadius(0, false);
				break;

			case 120: 
				//Mise en avant du bouton play
				highlight.setRadius(activity.getBagView().getWidth()/2, true);
				break;
				
			case 145: 
				highlight.setRadius(0, true);
				break;
				
			//Mise en avant du bouton cristaux
			case 261:
				highlight.setRadius(activity.getPlayButtonSize(), true);
				break;
			case 286:
				highlight.setRadius(0, true);
				break;
				
			//On montre le menu
			case 310:
				// On a tablet the highlight moves across the menu's children; on a phone the
				// options menu opens instead and closes at the matching later step.
				if (tabletMode) {					
					highlight.setCenter(tabletMenu.getChildAt(0), false);
					highlight.setRadius(0, false);
					highlight.setRadius(tabletMenuIconRadius, true);
				}
				break;
			case 320:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(1), true);
				} else {
					activity.openOptionsMenu();
				}
				break;
			case 330:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(2), true);
				}
				break;
			case 340:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(3), true);
				}
				break;
			case 360:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(1), true);
				}
				break;
				
			case 365:
				if (tabletMode) {
					highlight.setRadius(0, true);
				} else {
					activity.closeOptionsMenu();
				}
				activity.showTab(IconLayerActivity.Tabs.TAB_ICONS);
			break;

			case 455:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(2), false);
					highlight.setRadius(tabletMenuIconRadius, true);
				} else {
					activity.openOptionsMenu();
				}
				break;
			case 470:
				if (tabletMode) {
					highlight.setRadius(0, true);
				} else {
					activity.closeOptionsMenu();
				}
				activity.showTab(IconLayerActivity.Tabs.TAB_VOLUMES);
				break;

			case 505:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(0), false);
					highlight.setRadius(tabletMenuIconRadius, true);
				} else {
					activity.openOptionsMenu();
				}
				break;
			case 520:
				if (tabletMode) {
					highlight.setRadius(0, true);
				} else {
					activity.closeOptionsMenu();
				}
				activity.hideAllTabs();
				break;

			case 555:
				if (tabletMode) {
					highlight.setCenter(tabletMenu.getChildAt(3), false);
					highlight.setRadius(tabletMenuIconRadius, true);
				} else {
					activity.openOptionsMenu();
				}
				break;
			case 565:
				if (tabletMode) {
					highlight.setRadius(0, true);
				} else {
					activity.closeOptionsMenu();
				}
				activity.showTab(IconLayerActivity.Tabs.TAB_HELP);
				break;

			default:
				break;
			}
			break;
			
		case 1:
			if (timeCode>=195 && timeCode<=248) {
				// Sweeps the playlist duration linearly across time codes 195 to 248: 195 gives
				// 300,000 ms, 248 gives 3,600,000 ms, and 221 gives 300,000 + 26*3,300,000/53 =
				// 1,918,867 ms by integer division. The product stays under 175 million, inside
				// int range.
				activity.getBagView().setPlaylistDuration(300000 + ((timeCode-195)*3300000/(248-195)));
			}
			switch(timeCode) {
			case 0:
				// 15 minutes, 900,000 ms.
				activity.getBagView().setPlaylistDuration(15*60*1000);
				break;
			case 30: 
				activity.hideAllTabs();
				break;
			case 100: 
				activity.showTab(IconLayerActivity.Tabs.TAB_ICONS);
				break;
			case 125:
				activity.hideAllTabs();
				break;

			case 140: 
				//Mise en avant du bouton randomize
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_BAG_KNOB;			
				// With this as position delegate, the highlight asks getHighlightPosition for its
				// center and follows the bag knob instead of a fixed view.
				highlight.setPositionDelegate(this);
				highlight.setRadius(getTouchSize(), true);
				break;
				
			case 270: 
				//Mise en avant du bouton play
				highlight.setPositionDelegate(null);
				highlight.setCenter(activity.getBagView(), false);
				highlight.setRadius(0, false);
				highlight.setRadius(activity.getPlayButtonSize(), true);
				break;
			case 290: 
				highlight.setRadius(0, true);
				break;
				
			//Clique sur randomize
			case 295:
				activity.getIconLayer().startRandomizeAnimation();
				break;
			case 325:
				activity.getIconLayer().stopRandomizeAnimation();
				activity.getGuiControls().showButtonsForPlay();
				break;

			case 390:
				//Cristaux #1
				highlight.setCenter(activity.getBagView(), false);
				highlight.setRadius(0, false);
				highlight.setRadius(activity.getPlayButtonSize(), true);
				break;
			case 422:
				//Bouton Pause de la hifi
				highlight.setRadius(0, true);
				guiControls.showButtonsForPause();
				break;
				
			case 450:
				highlight.setPositionDelegate(this);
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_VIEW_ID;
				// Later steps change only highlightObject, moving the highlight from one view id
				// to the next while the delegate stays set until code 505.
				highlightObject = R.id.button1;
				break;
			case 465:
				highlightObject = R.id.button0;
				break;
			case 485:
				highlightObject = R.id.buttonCenter;
				break;
			case 505:
				//Bouton stop
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				activity.getGuiControls().showButtonsForStop();
				break;
				
			case 530:
				//Volume
				activity.showTab(IconLayerActivity.Tabs.TAB_VOLUMES);
				break;
				
			case 577:
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_VOLUME;
				// Volume bar index, stepped to 1, 2 and 3 at codes 593, 610 and 625.
				highlightObject = 0;
				highlight.setPositionDelegate(this);
				break;
				
			case 593:
				highlightObject = 1;
				break;
			case 610:
				highlightObject = 2;
				break;
			case 625:
				highlightObject = 3;
				break;
				
			case 630:
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
				
			default:
				break;
			}
			break;

		case 2: 
			switch(timeCode) {
			case 0:
				// Built here because every later step of this tutorial reads or edits categories.
				categories = new CategoryModel();
				categories.fillWithDefaultCategories();
				categories.allToList();
				activity.getIconLayer().setCategories(categories, false);
				activity.getBagView().setPlaylistDuration(20*60*1000);
				break;
			case 32: 
				//Montre l'icon Layer
				activity.showTab(IconLayerActivity.Tabs.TAB_ICONS);
				
				break;
			//Scroll à gauche
			case 140: {
				IconLayer iconLayer = activity.getIconLayer();
				iconLayer.tutorialScroll(-3000);
				break;
			}
			case 160: {
				IconLayer iconLayer = activity.getIconLayer();
				iconLayer.tutorialScroll(3000);
				break;
			}
			//organic pour pointer à balle
			case 197: {
				//Scroll à droite arrivé sur organic
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_ICON_OBJECT;			
				highlightObject = "organic";
				highlight.setPositionDelegate(this);
				IconLayer iconLayer = activity.getIconLayer();
				iconLayer.setTutorialPrelisten("organic");
				break;
			}
			case 247: {
				//stop organic icon layer
				IconLayer iconLayer = activity.getIconLayer();
				iconLayer.setTutorialPrelisten(null);
				highlightObject = "null";
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
			}
				
			//Organic pour pointer au bag
			case 273: {
				//Scroll à droite arrivé sur organic
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_ICON_OBJECT;			
				highlightObject = "organic";
				highlight.setPositionDelegate(this);
				break;
			}
			case 285:
				categories.setCategorySelection("organic", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 295:
				highlightObject = "atmo";				
				break;
			case 300:
				//Click organic et atmo
				categories.setCategorySelection("atmo", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 330:
				//On arrive sur le bag
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
			//Retire atmo, remonte sur le bag
			case 432: {
				highlight.setPositionDelegate(this);
				categories.setCategorySelection("atmo", false);
				activity.getIconLayer().updateCategories(true);
				break;
			}
			case 460:
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
				
			//pointe reset puis change de categorie puis reset !
			case 500: {
				//On left sur reset		
				highlight.setPositionDelegate(this);
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_VIEW_ID;
				highlightObject = R.id.iconsReset;				
				break;
			}
			case 520: {
				categories.allToList();
				activity.getIconLayer().updateCategories(true);
				break;
			}
			case 540:
				//On est plus sur reset
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
				
			//Randomize l'icon layer et on montre le bag après
			case 570:
				activity.getIconLayer().startRandomizeAnimation();
				break;
						
			case 640:
				activity.getIconLayer().stopRandomizeAnimation();
				break;
			
			//Pointe vers les cristaux pour lancer le random bag
			case 690: {
				highlight.setCenter(activity.getBagView(), false);
				highlight.setRadius(0, false);
				highlight.setRadius(activity.getPlayButtonSize(), true);
				break;
			}
			case 700: {
				//On animate le random bag
				highlight.setRadius(0, true);
				activity.getIconLayer().startRandomizeAnimation();
				break;
			}
			case 740:
				activity.getIconLayer().stopRandomizeAnimation();
				activity.getGuiControls().showButtonsForPlay();
				break;
				
			case 755:
				activity.getIconLayer().setRandomBag(false, true);
				activity.getGuiControls().showButtonsForStop();
				categories.allToBag();
				activity.getIconLayer().updateCategories(true);
				break;
				
			//Pointe sur le rappel de bag
			case 880: {
				//On left sur reset		
				highlight.setCenter(activity.getResetButton(), false);
				highlight.setRadius((int)(activity.getResetButton().getWidth()*0.7), false);
				break;
			}
			case 916: {
				highlight.setRadius(0, true);
				categories.allToList();
				activity.getIconLayer().updateCategories(true);
				break;
			}
				
			case 934:
				//On revient sur le bag
				highlightType = TutorialHighlight.TUTORIAL_HIGHLIGHT_ICON_OBJECT;			
				highlightObject = "organic";
				highlight.setPositionDelegate(this);
				break;
			case 940:
				//On clique sur organic et ether
				categories.setCategorySelection("organic", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 945:
				highlightObject = "ether";
				categories.setCategorySelection("ether", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 950:
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
			

			case 985:
				highlightObject = "pluie";				
				break;
			case 990:
				//On clique sur pluie
				categories.setCategorySelection("pluie", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 1010:
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
				
			case 1050:
				highlightObject = "bin1";
				break;
			case 1060:
				categories.setCategorySelection("bin1", true);
				activity.getIconLayer().updateCategories(true);
				break;

			case 1065:
				highlightObject = "bin2";
				break;
			case 1075:
				categories.setCategorySelection("bin2", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 1079:
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;

			case 1080:
				highlightObject = "voice_m_r";
				break;
			case 1085:
				categories.setCategorySelection("voice_m_r", true);
				activity.getIconLayer().updateCategories(true);
				break;
			case 1090:
				highlight.setPositionDelegate(null);
				highlight.setRadius(0, true);
				break;
				
				
				
			case 1110:
				highlight.setCenter(activity.getBagView(), false);
				highlight.setRadius(0, false);
				highlight.setRadius(activity.getPlayButtonSize(), true);
				break;
			case 1130:
				highlight.setRadius(0, true);
				activity.getIconLayer().startRandomizeAnimation();
				break;
						
			case 1180:
				activity.getIconLayer().stopRandomizeAnimation();
				activity.getGuiControls().showButtonsForPlay();
				break;
			case 1410:
				//Montre le menu de mixage
				activity.showTab(IconLayerActivity.Tabs.TAB_VOLUMES);
				break;
			}
			break;
			
		case 3:
		case 4:
			switch(timeCode) {
			case 0: 
				// Tutorials 3 and 4 share one script that centers the highlight in its own view at
				// zero radius.
				highlight.setCenter(highlight.getWidth()/2, highlight.getHeight()/2, true);
				highlight.setRadius(0, true);
				break;
			case 30:
				activity.hideAllTabs();
				break;
			}
			break;
		}
	}
		
	@Override
	public void getHighlightPosition(HighlightView view, int[] xySize) {
		activity.getTutorialHighlightPosition(highlightType, highlightObject, xySize);		
	}
	
	@Override
	public void onSimplePlayerStarted(SimplePlayer simplePlayer) {
		// A new Timer and time code 0 for each track, so a chained tutorial plays its script from
		// the start.
		animationTimer = new Timer();
		currentTimeCode = 0;

		// View work is posted to the UI thread, as the timer task below does with run, because a
		// java.util.Timer task runs on the timer's own thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HighlightView highlight = activity.getTutorialHighlight();				
				highlight.setVisibility(View.VISIBLE);
				highlight.setTouchStopDelegate(TutorialEngine.this);
				highlight.setRadius(0, false);
				activity.setFullFrameController(TutorialEngine.this);
			}
		});
		
		// Fires at once and then every 100 ms; each tick only posts run, which does the catching
		// up.
		animationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(TutorialEngine.this);
			}
		}, 0, TIMECODE_IN_MS);
	}
	
	@Override
	public void onSimplePlayerFinished(SimplePlayer simplePlayer, final boolean completed) {
		// Cleanup runs on the UI thread: the timer is cancelled, the highlight hidden, and the
		// icon layer gets the activity's categories back in place of the tutorial's.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.stopFullFrameController(TutorialEngine.this);
				
				animationTimer.cancel();

				HighlightView highlight = activity.getTutorialHighlight();
				highlight.setVisibility(View.INVISIBLE);
				highlight.setTouchStopDelegate(null);
				
				activity.getGuiControls().showButtonsForStop();
				activity.getIconLayer().setRandomBag(false, true);
				activity.getIconLayer().setCategories(activity.getCategories(), true);
				activity.getIconLayer().updateCategories(true);

				activity.triggerPlayerStateUpdate();
				activity.showTab(IconLayerActivity.Tabs.TAB_HELP);
				
				// Only a completed track chains on: finishing tutorial 0 calls start(1), and
				// finishing index 4, the last of the five names, sets currentTutorial to -1.
				if (completed) {
					int nextTutorial = currentTutorial+1;
					if (nextTutorial < tutorialNames.length) {					
						start(nextTutorial);
					} else {
						currentTutorial = -1;
					}
				}
			}
		});
	}

	@Override
	public void onPause() {
		stop(true);
	}

	@Override
	public void onResume() {
		//Ne fait rien
	}

	@Override
	public void disconnectedFromActivity() {
		stop(true);
	}

	public void stop(boolean fade) {
		// Does nothing when no player exists or it is not playing.
		if (isPlaying()) {
			player.stop(fade);
		}
	}

	public boolean isPlaying() {
		return player!=null && player.isPlaying();
	}

	private int getTouchSize() {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCH_SIZE_IN_DP, activity.getResources().getDisplayMetrics());
	}

	/* A touch on the highlight stops the tutorial */	
	@Override
	public boolean onTouch(HighlightView view) {
		// player is set here, since the touch delegate is installed only after a player starts;
		// returning true marks the touch as handled.
		player.stop(true);		
		activity.showTab(IconLayerActivity.Tabs.TAB_HELP);
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed while the tutorial holds the full frame, and the narration stops with a
		// fade.
		player.stop(true);
		return true;
	}
}
