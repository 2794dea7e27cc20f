/*
 * Tracks which sound categories exist (available) and which the user has put into the selection
 * (bag), and maps category names to icons, volume channels, sound-bank folders and prelisten
 * players. The static tables are indexed by volume code (music, nature, voice, binaural) and by
 * position within the row, so CATEGORIES, CATEGORY_ICON and CATEGORY_PRELISTEN must keep the same
 * entry at the same row and column. When "voxdemo" is available it is mandatory: it cannot be
 * deselected and allToList keeps it. At most one of the two voice categories stays in the bag.
 */
package com.welrelia.onatoucha.deepsleep.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onatoucha.deepsleeplight.R;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;
import com.welrelia.onetouch.playlist.Segment;
import com.welrelia.xml.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class CategoryModel {
	
	/**
	 * Selected category names; setCategorySelection adds a name only if it is absent.
	 */
	private List<String> bag;
	/**
	 * setAvailable stores the caller's list itself, so later changes to that list show up here.
	 */
	private List<String> available;
	
	public CategoryModel() {
		bag = new ArrayList<String>();
		available = new ArrayList<String>();
	}
	
	/**
	 * Flattens every row into one list: 5 music + 6 nature + 1 voice + 7 binaural = 19 names.
	 */
	public void fillWithDefaultCategories() {
		ArrayList<String> ar = new ArrayList<String>();
		for (int i = 0; i < CATEGORIES.length; i++) {
			ar.addAll(Arrays.asList(CATEGORIES[i]));
		}
		setAvailable(ar);
	}

	/**
	 * Each code equals a row index of the category tables and of the folder names in
	 * baseDirsForCategory.
	 */
	public static final int VOLUME_MUSIC = 0;
	public static final int VOLUME_NATURE = 1;
	public static final int VOLUME_VOICE = 2;
	public static final int VOLUME_BINAURAL = 3;
	
	private static final String[][] CATEGORIES = {
		{"atmo","deep","ether","organic","minimal"},
		{
			"eaux",
			"grenouilles",
			"mer",
			"pluie",
			"pluie2",
			"bird",
		},
		{"voice_m_r"},
		{
			"bin1","bin2","bin3","bin4",
			"alt1","alt2","alt3"
		}
	};	
	private static final int[][] CATEGORY_ICON = {
		{
			R.drawable.icon_cd_bleu,
			R.drawable.icon_cd_rose,
			R.drawable.icon_cd_vert,
			R.drawable.icon_cd_gris,
			R.drawable.icon_cd_rouge,
		},
		{
			R.drawable.icon_nat_stream,
			R.drawable.icon_nat_frog,
			R.drawable.icon_nat_ocean,
			R.drawable.icon_nat_rain,
			R.drawable.icon_nat_rain,	
			R.drawable.icon_nat_bird,	
		},
		{R.drawable.icon_voice_m_s},
		{
			R.drawable.icon_bin_bleu,
			R.drawable.icon_bin_jaune,
			R.drawable.icon_bin_orange,
			R.drawable.icon_bin_vert,
			R.drawable.icon_bin_bleu,
			R.drawable.icon_bin_jaune,
			R.drawable.icon_bin_orange,
			R.drawable.icon_bin_vert,
		},
	};
	
	private static final String CATEGORY_PRELISTEN[][] = {
		{	
			"music/atmo/1",
			"music/deep/1",
			"music/ether/1",
			"music/organic/1",
			"music/minimal/4",
		},
		{
			"nature/eaux/1",
			"nature/grenouilles/1",
			"nature/mer/1",
			"nature/pluie/1",
			"nature/pluie2/1",
			"nature/bird/1",
		},
		{"voice/reverb/@lang@/intro/1"},
		{
			"binaural/intro/1",
			"binaural/intro/2",
			"binaural/milieu/1",
			"binaural/fin/1",
			"alternophonie/pinknoise/intro/1",
			"alternophonie/sinus/intro/1",
			"alternophonie/whitenoise/intro/1",
		}
	};
	
	public List<String> getCategoryList(){ return available; }
	
	/**
	 * Scans both table levels and returns the icon at the same row and column as the first exact
	 * match.
	 */
	public int getDrawableIdForCategory(String categoryName){
		for (int i = 0; i < CATEGORIES.length; i++) {
			for (int j = 0; j < CATEGORIES[i].length; j++) {
				if (CATEGORIES[i][j].equals(categoryName)) {
					return CATEGORY_ICON[i][j];
				}
			}
		}
		
		// not found
		if (PlayerApplication.isDebug() && !categoryName.equals("voxdemo")) {
			// Debug fallback picks a random row, then a random icon in it; Math.abs is needed
			// because the remainder of a negative int is negative, e.g. -7 % 4 = -3 becomes index
			// 3.
			Random r = new Random();
			int cat = Math.abs(r.nextInt()%CATEGORIES.length);
			int[] icons = CATEGORY_ICON[cat];
			int id = Math.abs(r.nextInt()%icons.length);
			return icons[id];
		} else {
			// Release builds, and "voxdemo" in any build, get 0 for an unknown name.
			return 0;
		}
	}
	
	public boolean isCategoryAvailable(String cat) {
		return available.contains(cat);
	}
	
	public boolean isCategorySelected(String cat) {
		return bag.contains(cat);
	}
	
	// categories that are not mandatory
	public int selectableCategorySelectedCount() {
		// Works on a copy so the bag is untouched; e.g. bag [voxdemo, mer] with voxdemo available
		// gives 1.
		List<String> sel = new ArrayList<String>();
		sel.addAll(bag);
		sel.removeAll(getMandatoryCategories());
		return sel.size();
	}
	
	public int categoryNonSelectedCount() {
		// Correct only while every bag entry is also in the available list.
		return available.size() - bag.size();
	}
	
	public void setCategorySelection(String cat, boolean select) {
		if (select) {
			// An icon moved within the bag is selected again: it stays a single copy.
			if (!bag.contains(cat)) {
				bag.add(cat);
			}
			// Checked after the add, so the newly chosen voice wins: selecting voice_m_s while
			// voice_m_r is in the bag removes voice_m_r.
			if (bag.contains("voice_m_r") && bag.contains("voice_m_s")) {
				// select only one voice type
				bag.remove(cat.equals("voice_m_r") ? "voice_m_s" : "voice_m_r");
			}
		} else {
			// Deselecting a mandatory category is ignored.
			if (!getMandatoryCategories().contains(cat)) {
				bag.remove(cat);
			}
		}
	}
	
	/**
	 * Case-insensitive, unlike the exact equals used by the icon and prelisten lookups.
	 */
	private static boolean contains(String[] array, String name) {
		for (int j = 0; j < array.length; j++) {
			if (array[j].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	public static int determineVolumeCode(Segment track) {
		return determineVolumeCode(track.getCategory());
	}	
	
	/**
	 * Returns the row holding the name, or -1 if none; e.g. "Mer" matches row 1, nature.
	 */
	private static int determineVolumeCode(String category) {
		for (int i = 0; i < CATEGORIES.length; i++) {
			if (contains(CATEGORIES[i], category)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * No bounds check: -1 or a code above 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] getCategoriesForVolumeCode(int volCode) {
		return CATEGORIES[volCode];
	}
	
	private List<String> getMandatoryCategories() {
		ArrayList<String> mandat = new ArrayList<String>();
		if (available.contains("voxdemo")) {
			mandat.add("voxdemo");
		}
		return mandat;
	}
	
	public void allToBag(){
		bag.clear();
		// Puts every available category in the bag, mandatory ones included.
		bag.addAll(available);
	}
	
	public void allToList(){
		bag.clear();
		// Clears the selection down to the mandatory categories.
		bag.addAll(getMandatoryCategories());
	}
	
	public void setAvailable(List<String> available) {
		this.available = available;
	}
	
	public static List<String> baseDirsForCategory(String categoryName) {
		List<String> dirs = new ArrayList<String>();
		// Folder names in the same order as the volume codes.
		String[] volDirs = new String[]{"music", "nature", "voice", "binaural"};
		int volCode = determineVolumeCode(categoryName);
		// Used only for music and nature; voice and binaural build their own paths. A category in
		// no row (-1) has no folders.
		String path = volCode < 0 ? null : volDirs[volCode]+"/"+categoryName+"/";
		// A code of -1 matches no case, so an unknown category gets an empty list.
		switch (volCode) {
		case VOLUME_MUSIC: 
		case VOLUME_NATURE: 
			dirs.add(path);
			break; 
		case VOLUME_VOICE:
			// Resolves the @lang@ variable in the voice base path, then adds its intro and
			// sceances subfolders.
			String baseVoice = StringUtils.getStringValueWithVariable(
					"voice/reverb/@lang@/", PlayerApplication.getMainVariableProvider());
			dirs.add(baseVoice+"intro/");
			dirs.add(baseVoice+"sceances/");
			break;
		case VOLUME_BINAURAL: 
			// composite dirs:
			dirs.add("binaural/fin/");
			dirs.add("binaural/intro/");
			dirs.add("binaural/milieu/");
			break;
		}
		return dirs;
	}
	
	/**
	 * Returns null unless both prelisten and playlist sounds are ready; otherwise wraps mp, which
	 * can still be null when neither lookup finds a sound.
	 */
	public SimplePlayer getPrelistenPlayerForCategory(Context c, String catName) {
		SimplePlayer sp;
		
		// a dedicated prelisten sound is tried first, then the category's playlist sound
		MediaPlayer mp = null;
		String plName = catName;
		
		if (plName.startsWith("voice")){
			// Voice prelisten sounds are looked up per language, as the category name plus "_"
			// plus the app language.
			plName += "_" + PlayerApplication.getLang();
		}
		
		SoundBankModel sb = ModelFactory.getSoundBank();
		if (sb.isReady(SoundBankModel.SoundType.PRELISTEN) && sb.isReady(SoundBankModel.SoundType.PLAYLIST)) {
			mp = sb.getPlayerSynchronous(plName, SoundBankModel.SoundType.PRELISTEN);
			// Runs only while no dedicated prelisten sound was found; on the matching row and
			// column the table path, with variables resolved, is loaded from the playlist sounds
			// and both loops end.
			outer:
			for (int i = 0; i < CATEGORIES.length; i++) {
				if (mp == null) {
					for (int j = 0; j < CATEGORIES[i].length; j++) {
						if (CATEGORIES[i][j].equals(catName)) {
							mp = sb.getPlayerSynchronous(StringUtils.getStringValueWithVariable(
									CATEGORY_PRELISTEN[i][j], PlayerApplication.getMainVariableProvider()),
									SoundBankModel.SoundType.PLAYLIST);
							break outer;
						}
					}
				} else {
					// A dedicated prelisten sound was found, so the table is not consulted.
					break;
				}
			}
			sp = new SimplePlayer(c, mp, true, 1f, AudioManager.STREAM_MUSIC);
		} else {
			sp = null;
		}
		return sp;
	}	
	
}
