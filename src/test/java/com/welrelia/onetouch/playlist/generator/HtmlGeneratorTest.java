/*
 * Builds a small playlist and checks the HTML timeline that HtmlGenerator draws from it. One sound
 * is placed at an offset by merging, and a second, two-argument segment sits alongside it. The
 * assertions fix the page header, the HTML escaping of the sound's name, and the widths and
 * positions of its fade-in, body and fade-out bars. They also require exactly one list entry.
 */
package com.welrelia.onetouch.playlist.generator;

import com.welrelia.onetouch.playlist.MutablePlaylist;
import com.welrelia.onetouch.playlist.Segment;

import org.junit.Assert;
import org.junit.Test;

public class HtmlGeneratorTest {

	@Test
	public void graphDrawsFadeInBodyAndFadeOutOfEachSoundAndSkipsBlanks() {
		MutablePlaylist playlist = new MutablePlaylist();
		MutablePlaylist music = new MutablePlaylist();
		music.add(new Segment(10000, 2000, 3000, 1f, "<atmo>", "atmo", "music/atmo/1.m4a"));
		// The merge shifts the music by 5000 ms; the bars below show 1 px per 1000 ms.
		playlist.mergeWithOffset(music, 5000);
		// This two-argument segment must produce no list entry of its own; only the music's entry
		// is counted at the end.
		playlist.add(new Segment(0, 20000));

		String html = new HtmlGenerator(playlist).toHtml();

		Assert.assertTrue(html, html.startsWith("<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"utf-8\"></meta><style type=\"text/css\">"));
		// The name "<atmo>" has to come out escaped, or it would be read as a tag.
		Assert.assertTrue(html, html.contains("<li>&lt;atmo&gt;<i>music/atmo/1.m4a</i>"));
		// The fade-in starts at the 5000 ms offset (5 px) and lasts 2000 ms (2 px).
		Assert.assertTrue(html, html.contains("<div class=\"mleft\" style=\"margin-left:5px; width: 2px;\"></div>"));
		// The body starts after the fade-in at 7 px and is 10000 - 2000 - 3000 = 5000 ms long,
		// hence 5 px.
		Assert.assertTrue(html, html.contains("<div class=\"main\" style=\"margin-left:7px; width: 5px;\"></div>"));
		// The fade-out starts at 7 + 5 = 12 px and lasts 3000 ms, hence 3 px.
		Assert.assertTrue(html, html.contains("<div class=\"mright\" style=\"margin-left:12px; width: 3px;\"></div>"));
		// The -1 limit keeps trailing empty strings, so the piece count minus one is exactly the
		// number of <li> tags.
		Assert.assertEquals(html, 1, html.split("<li>", -1).length - 1);
	}
}
