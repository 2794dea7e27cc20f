/*
 * Writes JavaScript source for a function play(extension). It sets b to baseUrl + "sounds_" +
 * extension and then emits one add(...) call per segment, including empty ones. Each call passes
 * the file URL expression, the dates, the fades, the volume and a type name, and the function
 * returns the latest stop date.
 */
package com.welrelia.onetouch.playlist.generator;

import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.onetouch.playlist.Segment;

public class PlayerJsGenerator {
	Playlist playlist;
	String baseUrl;

	public PlayerJsGenerator(Playlist playlist, String baseUrl) {
		this.playlist = playlist;
		this.baseUrl = baseUrl;
	}

	public String player() {
		StringBuffer out = new StringBuffer();
		javascriptPlayer(out);
		return out.toString();
	}

	private void javascriptPlayer(StringBuffer sb) {
		sb.append("  function play(extension) {\n");
		sb.append("\n console.info(\"Starting...\" + extension);\n");
		sb.append("var b = \"" + escapeJs(baseUrl) + "sounds_\" + extension;\n");
		// Starting at 0 makes an empty playlist return 0.
		int lastDate = 0;
		for (Segment s : playlist.getSegments()) {
			sb.append("    add(");
			sb.append(getFilename(s));
			sb.append(",");
			sb.append(s.getStartDate());
			sb.append(",");
			sb.append(s.getStopDate());
			sb.append(",");
			sb.append(s.getFadeInDuration());
			sb.append(",");
			sb.append(s.getFadeOutDuration());
			sb.append(",");
			sb.append(s.getVolume());
			sb.append(",");
			sb.append("\"");
			sb.append(typeFromCategory(s.getCategory()));
			sb.append("\"");
			sb.append(");\n");
			lastDate = Math.max(lastDate, s.getStopDate());
		}
		sb.append("return " + lastDate + ";\n");
		sb.append("}\n");
	}

	private static boolean contains(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	private String typeFromCategory(String category) {
		// Matching ignores case, for example "Pluie" gives "nature", but the voice prefix test is
		// case-sensitive, so "Voice1" falls through to "binaural".
		return contains(new String[] { "atmo", "deep", "ether", "organic", "minimal" }, category) ? "music"
				: contains(new String[] { "eaux", "grenouilles", "mer", "pluie", "pluie2", "bird" }, category) ? "nature" : category.startsWith("voice") ? "voice" : "binaural";
	}

	private String getFilename(Segment s) {
		// Emits script text, not a value: "my song.m4a" becomes b + "/my_song." + extension, so
		// the caller's extension completes the file name.
		return "b + \"/" + escapeJs(s.getFilePath().replace(' ', '_').replaceFirst("\\.m4a", ".")) + "\" + extension";
	}

	/*
	 * Escape a value so it can be embedded in a double quoted javascript string literal.
	 */
	private static String escapeJs(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first so that those added before quotes are not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}
