/*
 * Checks the generator's timing rules by parsing small configs and generating playlists for given
 * target lengths. The media-info provider makes every sound last exactly one minute. A bag of
 * categories with atmo selected decides which segments may sound. Each config is written to a
 * temporary file, parsed with the app's config parser and expanded before generate is called. lay
 * sorts the result by start time so positions can be compared as plain strings.
 */
package com.welrelia.onatoucha.generator.config.item;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.generator.config.ConfigParserFactory;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.model.BaseItem;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The generator's rules that a session rests on, on the shipped sounds (each lasts a minute here,
 * as AppHost has it): Sequence's mandatory children, Loop, Random's weights and retries, Segment's
 * cut and folder expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratorRulesTest {
	/**
	 * One sound's length in milliseconds, as every media source reports it here.
	 */
	private static final int MINUTE = 60000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A loop that never ends fails its test (Robolectric leaves out @Test's own timeout). */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final CategoryModel bag = new CategoryModel();

	@Before
	public void loadSoundBank() {
		// Every data source reports a duration of 60000 ms, so all expected start and stop times
		// are multiples or cuts of a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MINUTE, 0));
		// The context is set before staticInit and load, which read the sound bank from the app's
		// assets.
		ModelFactory.setContext(RuntimeEnvironment.getApplication());
		ModelFactory.staticInit();
		ModelFactory.load();
		bag.fillWithDefaultCategories();
		// Only atmo is selected explicitly; the tests rely on deep not being chosen, so segments
		// of that category produce nothing.
		bag.setCategorySelection("atmo", true);
	}

	/** A config of these items, parsed as the app parses its config asset, and expanded. */
	private GeneratorConfig config(String items) throws Exception {
		File file = folder.newFile();
		try (FileWriter w = new FileWriter(file)) {
			w.write("<generator-config>" + items + "</generator-config>");
		}
		// parseLocal reads from a file path rather than an asset, which lets each test supply its
		// own config.
		GeneratorConfig config = (GeneratorConfig) ConfigParserFactory.getConfigParser(RuntimeEnvironment.getApplication())
				.parseLocal(file.getPath());
		// generate works on the expanded config, in which folder segments already stand for the
		// files they contain.
		config.expand();
		return config;
	}

	/** Each segment as "file start:stop", in time order. */
	private static List<String> lay(Playlist playlist) {
		List<com.welrelia.onetouch.playlist.Segment> segments = new ArrayList<>(playlist.getSegments());
		// Playlist order need not be time order, so segments are sorted by start date before
		// comparing.
		segments.sort(Comparator.comparingInt(com.welrelia.onetouch.playlist.Segment::getStartDate));
		List<String> list = new ArrayList<String>();
		for (com.welrelia.onetouch.playlist.Segment s : segments) {
			list.add(s.getFilePath() + " " + s.getStartDate() + ":" + s.getStopDate());
		}
		return list;
	}

	@Test
	public void segmentPlaysItsWholeSoundOrIsCutOnlyWhenCuttableAndAFolderStandsForEachSoundInIt() throws Exception {
		Assert.assertEquals(Arrays.asList("music/atmo/1 0:60000"),
				lay(config("<segment category='atmo' file='music/atmo/1'/>").generate(90000, bag)));
		// A 45000 target is shorter than the 60000 sound, and without cuttable the segment is
		// dropped rather than shortened.
		Assert.assertTrue(config("<segment category='atmo' file='music/atmo/1'/>").generate(45000, bag).isEmpty());
		Assert.assertEquals(Arrays.asList("music/atmo/1 0:45000"),
				lay(config("<segment category='atmo' cuttable='1' file='music/atmo/1'/>").generate(45000, bag)));
		// not in the bag: nothing
		Assert.assertTrue(config("<segment category='deep' file='music/deep/1'/>").generate(90000, bag).isEmpty());

		GeneratorConfig config = config("<random category='atmo' volume='50'><segment file='binaural/intro/'/>"
				+ "<segment file='nature/bird/'/></random>");
		List<String> files = new ArrayList<String>();
		for (BaseItem item : config.getChildren().get(0).getChildren()) {
			GeneratorItem segment = (GeneratorItem) item;
			// The expanded children carry the random's category and volume, so attributes set on a
			// parent reach the segments it contains.
			files.add(segment.file() + " " + segment.category() + " " + segment.volume());
		}
		// Expansion order is not asserted, hence the sort.
		Collections.sort(files);
		// Only the two intro files appear: nature/bird/ expands to nothing.
		Assert.assertEquals(Arrays.asList("binaural/intro/1 atmo 50", "binaural/intro/2 atmo 50"), files);
	}

	@Test
	public void mandatoryChildrenOfASequenceClaimTheirTimeFirst() throws Exception {
		GeneratorConfig config = config("<sequence category='atmo' cuttable='1'>"
				+ "<segment mandatory='1' file='binaural/intro/1'/>"
				+ "<loop><random><segment file='binaural/milieu/1'/></random></loop>"
				+ "<segment mandatory='1' file='binaural/fin/1'/>"
				+ "</sequence>");
		// The two mandatory minutes are reserved first, leaving 150000 for the loop: one whole
		// milieu from 60000 to 120000, then one cut to 30000 (cuttable comes from the sequence).
		// The final segment starts at 150000.
		Assert.assertEquals(Arrays.asList("binaural/intro/1 0:60000", "binaural/milieu/1 60000:120000",
				"binaural/milieu/1 120000:150000", "binaural/fin/1 150000:210000"),
				lay(config.generate(210000, bag)));
		// too short for all: the mandatory ones play, the optional ones give way and take no time
		Assert.assertEquals(Arrays.asList("binaural/intro/1 0:60000", "binaural/fin/1 60000:120000"),
				lay(config.generate(120000, bag)));
		// a child with nothing to play (deep is not chosen) moves the next one by nothing
		Assert.assertEquals(Arrays.asList("music/atmo/1 0:60000"), lay(config("<sequence>"
				+ "<segment category='deep' file='music/deep/1'/><segment category='atmo' file='music/atmo/1'/>"
				+ "</sequence>").generate(90000, bag)));
	}

	@Test
	public void loopRepeatsItsChildToTheTargetAndStopsOnAnEmptyFit() throws Exception {
		// a loop that never ends logs two lines a turn: kept, they would fill the memory
		ShadowLog.setCaptureLogsEnabled(false);
		// With cuttable set, a 150000 target gives two whole minutes and a last piece cut to
		// 30000.
		Assert.assertEquals(Arrays.asList("music/atmo/1 0:60000", "music/atmo/1 60000:120000", "music/atmo/1 120000:150000"),
				lay(config("<loop category='atmo' cuttable='1'><segment file='music/atmo/1'/></loop>").generate(150000, bag)));
		// a length of its own lowers the target; the last piece may run past it
		Assert.assertEquals(3, lay(config("<loop category='atmo' length='150000'><segment file='music/atmo/1'/></loop>")
				.generate(600000, bag)).size());
		// nothing to repeat (a category not chosen, an empty folder): the loop ends, and so does the session
		Assert.assertTrue(config("<loop><segment category='deep' file='music/deep/1'/></loop>").generate(600000, bag).isEmpty());
		// The bird folder expands to no segments, so the random has nothing to draw and the loop
		// yields an empty playlist.
		Assert.assertTrue(config("<loop category='atmo'><random><segment file='nature/bird/'/></random></loop>")
				.generate(600000, bag).isEmpty());
		ShadowLog.setCaptureLogsEnabled(true);
	}

	@Test
	public void randomDrawsByWeightAndDrawsAgainRatherThanRepeatOrFallSilent() throws Exception {
		GeneratorConfig weighted = config("<random category='atmo'><segment probability='1' file='music/atmo/1'/>"
				+ "<segment probability='0' file='music/deep/1'/><segment probability='3' file='nature/mer/1'/></random>");
		// Slots follow the order of the list used in indexOf; any other file gives index -1 and
		// fails the test with an exception.
		int[] count = new int[3];
		for (int i = 0; i < 400; i++) {
			// A one-minute target holds exactly one draw, so the first segment is the drawn one.
			String file = weighted.generate(MINUTE, bag).getFirstSegment().getFilePath();
			count[Arrays.asList("music/atmo/1", "music/deep/1", "nature/mer/1").indexOf(file)]++;
		}
		// 1:0:3 gives 100:0:300 draws of 400, give or take 35 (four standard deviations)
		Assert.assertTrue(Arrays.toString(count), count[0] > 65 && count[0] < 135 && count[1] == 0);

		StringBuilder items = new StringBuilder("<segment category='deep' file='music/deep/1'/>");
		for (String file : new String[] { "music/atmo/1", "nature/eaux/1", "nature/mer/1", "nature/pluie/1",
				"binaural/intro/1", "binaural/intro/2", "binaural/milieu/1", "binaural/fin/1" }) {
			items.append("<segment file='").append(file).append("'/>");
		}
		// a loop of twenty draws: each one sounds, and never the piece just before it
		List<String> lay = lay(config("<loop category='atmo'><random>" + items + "</random></loop>").generate(20 * MINUTE, bag));
		// Twenty one-minute pieces fill twenty minutes exactly, so a draw that fell silent would
		// leave fewer than 20.
		Assert.assertEquals(20, lay.size());
		for (int i = 1; i < lay.size(); i++) {
			// Compares only the file part of each entry, before the space, so the same file at a
			// new time still counts as a repeat.
			Assert.assertNotEquals(lay.toString(), lay.get(i - 1).split(" ")[0], lay.get(i).split(" ")[0]);
		}

		// a child that is no generator item is never drawn
		GeneratorConfig withOther = config("<random category='atmo'><segment file='music/atmo/1'/></random>");
		// Inserted at index 0 so that a generator drawing by position would meet it first.
		withOther.getChildren().get(0).getChildren().add(0, new BaseItem(RuntimeEnvironment.getApplication(), null) {
			protected Enum<?>[] getAttributeNames() {
				return new Enum<?>[0];
			}

			protected boolean isRecursiveAttribute(String attrName) {
				return false;
			}
		});
		// The only generator item left is the atmo segment, so it must be the one played for the
		// whole minute.
		Assert.assertEquals(Arrays.asList("music/atmo/1 0:60000"), lay(withOther.generate(MINUTE, bag)));
	}
}
