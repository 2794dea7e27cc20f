/*
 * Checks the JavaScript play function that PlayerJsGenerator writes for a playlist. Segments are
 * placed directly or merged at an offset. The output must hold one add call per segment, with its
 * URL, start, stop, fades, volume and a type derived from its category. The function must also
 * return the latest stop. The second test covers categories whose type is set by their row rather
 * than by their name.
 */
package com.welrelia.onetouch.playlist.generator;

import com.welrelia.onetouch.playlist.MutablePlaylist;
import com.welrelia.onetouch.playlist.Segment;

import org.junit.Assert;
import org.junit.Test;

public class PlayerJsGeneratorTest {

	@Test
	public void playerAddsEverySegmentWithItsTypeAndReturnsTheLastStop() {
		MutablePlaylist playlist = new MutablePlaylist();
		playlist.add(new Segment(5000, 1000, 2000, 0.5f, "a", "atmo", "music/atmo/night sky.m4a"));
		MutablePlaylist later = new MutablePlaylist();
		later.add(new Segment(3000, 0, 0, 1f, "b", "pluie", "nature/pluie/1.m4a"));
		later.add(new Segment(1000, 0, 0, 1f, "c", "voice_m_r", "voice/reverb/en/intro/1.m4a"));
		later.add(new Segment(1000, 0, 0, 1f, "d", "bin2", "binaural/\"x\".m4a"));
		// The three later segments are shifted by 4000 ms, so their start is 4000 and their stop
		// is 4000 plus their length.
		playlist.mergeWithOffset(later, 4000);

		String js = new PlayerJsGenerator(playlist, "http://host/").player();

		Assert.assertTrue(js, js.startsWith("  function play(extension) {\n"));
		// The base URL and the extension chosen at call time form the sound folder's prefix.
		Assert.assertTrue(js, js.contains("var b = \"http://host/sounds_\" + extension;\n"));
		// The space in "night sky" becomes an underscore, and ".m4a" gives way to the extension;
		// 5000 is the stop of a segment starting at 0, followed by the 1000 and 2000 fades, 0.5
		// volume and atmo typed as music.
		Assert.assertTrue(js, js.contains("    add(b + \"/music/atmo/night_sky.\" + extension,0,5000,1000,2000,0.5,\"music\");\n"));
		// pluie is typed nature; the 3000 ms length starting at 4000 stops at 7000.
		Assert.assertTrue(js, js.contains("    add(b + \"/nature/pluie/1.\" + extension,4000,7000,0,0,1.0,\"nature\");\n"));
		// A voice_m_r category still maps to the voice type.
		Assert.assertTrue(js, js.contains("    add(b + \"/voice/reverb/en/intro/1.\" + extension,4000,5000,0,0,1.0,\"voice\");\n"));
		// The quotes in the file name are escaped, so they cannot end the JavaScript string.
		Assert.assertTrue(js, js.contains("    add(b + \"/binaural/\\\"x\\\".\" + extension,4000,5000,0,0,1.0,\"binaural\");\n"));
		// 7000 is the largest stop among all segments, reached by the pluie sound.
		Assert.assertTrue(js, js.endsWith("return 7000;\n}\n"));
	}

	@Test
	public void thePacksMusicAndNatureCategoriesAreTypedByTheirRow() {
		MutablePlaylist playlist = new MutablePlaylist();
		for (String category : new String[] { "minimal", "pluie2", "bird" }) {
			// Each category doubles as the file name, so the lines below can be found by category.
			playlist.add(new Segment(1000, 0, 0, 1f, category, category, category + ".m4a"));
		}
		String js = new PlayerJsGenerator(playlist, "http://host/").player();

		// The type does not follow from these names alone: minimal is music, while pluie2 and bird
		// are nature.
		Assert.assertTrue(js, js.contains("/minimal.\" + extension,0,1000,0,0,1.0,\"music\");\n"));
		Assert.assertTrue(js, js.contains("/pluie2.\" + extension,0,1000,0,0,1.0,\"nature\");\n"));
		Assert.assertTrue(js, js.contains("/bird.\" + extension,0,1000,0,0,1.0,\"nature\");\n"));
	}
}
