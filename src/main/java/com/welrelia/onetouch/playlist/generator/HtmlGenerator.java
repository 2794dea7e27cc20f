/*
 * Renders a playlist as an HTML page with one list item per non-empty segment. Each item shows the
 * escaped object id, the file path in italics, and three bars for fade-in, main body and fade-out.
 * Each bar's left margin and width are times divided by a scale, in pixels.
 */
package com.welrelia.onetouch.playlist.generator;

import com.hp.gagawa.java.Node;
import com.hp.gagawa.java.elements.Body;
import com.hp.gagawa.java.elements.Div;
import com.hp.gagawa.java.elements.Head;
import com.hp.gagawa.java.elements.Html;
import com.hp.gagawa.java.elements.I;
import com.hp.gagawa.java.elements.Li;
import com.hp.gagawa.java.elements.Meta;
import com.hp.gagawa.java.elements.Style;
import com.hp.gagawa.java.elements.Ul;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.onetouch.playlist.Segment;

public class HtmlGenerator {
	Playlist playlist;

	public HtmlGenerator(Playlist playlist) {
		this.playlist = playlist;
	}

	private void initHeadBase(Head head) {
		Meta meta = new Meta(null);
		meta.setAttribute("charset", "utf-8");
		head.appendChild(meta);
		head.appendChild(new Style("text/css").appendText(
				".mleft {  background-color:blue; height:10px;margin-top:-10px; }\n" + ".main {  background-color:red; height:20px;margin-top:-20px;\n }\n"
						+ ".mright {  background-color:green; height:10px;margin-top:-10px; }\n"));
	}

	public String toHtml() {
		Html root = new Html();
		Head head = new Head();
		Body body = new Body();

		root.appendChild(head);
		root.appendChild(body);

		// With scale 1000, a segment with start 5000, fade-in 2000, stop 20000 and fade-out 3000
		// gives bars at x=5 with width 2, at x=7 with width 10, and at x=17 with width 3.
		int scale = 1000;
		initHeadBase(head);
		body.appendChild(htmlGraph(scale));

		return "<!DOCTYPE html>\n" + root.write();
	}

	private Node htmlGraph(int scale) {
		Ul ul = new Ul();
		for (Segment s : playlist.getSegments()) {
			if (!s.isEmpty()) {
				Li line = new Li();
				line.appendText(escapeHtml(s.getObjectId()));
				line.appendChild(new I().appendText(escapeHtml(s.getFilePath())));
				// Integer division truncates, so spans shorter than the scale get width 0.
				line.appendChild(rectangle(s.getStartDate() / scale, s.getFadeInDuration() / scale, "mleft"));
				line.appendChild(rectangle((s.getStartDate() + s.getFadeInDuration()) / scale,
						((s.getDuration()) - s.getFadeInDuration() - s.getFadeOutDuration()) / scale, "main"));
				line.appendChild(rectangle((s.getStopDate() - s.getFadeOutDuration()) / scale, s.getFadeOutDuration() / scale, "mright"));
				ul.appendChild(line);
				ul.appendText("\n");
			}
		}
		return ul;
	}

	/*
	 * Encode a plain text value so it can be written as HTML text content.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		// & is replaced first so that the ampersands of the entities added afterwards are not
		// escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private Node rectangle(int x, int w, String style) {
		Div div = new Div();
		// A zero or negative width gives a bare div with no class or style, so nothing is drawn
		// for it.
		if (w > 0) {
			div.setCSSClass(style);
			div.setStyle("margin-left:" + x + "px; width: " + w + "px;");
		}
		return div;
	}
}
