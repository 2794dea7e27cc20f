/*
 * Editable playlist whose segments can be added one at a time, copied from another playlist, or
 * copied with their dates shifted by an offset. Each change first clears the cached duration and
 * first and last segments, so the next query recomputes them. getNonMutable returns a plain
 * Playlist that shares this same segment list.
 */
package com.welrelia.onetouch.playlist;

public final class MutablePlaylist extends Playlist {
	/*
	 * ************************************ Constructors ***************************************
	 */
	public MutablePlaylist() {
		super();
	}

	public MutablePlaylist(Playlist playlist) {
		this();
		merge(playlist);
	}

	/*
	 * ************************************ Merges *************************************
	 */

	public void merge(Playlist playlist) {
		resetCalculated();
		getSegments().addAll(playlist.getSegments());
	}

	public void mergeWithOffset(Playlist playlist, int offset) {
		resetCalculated();
		for (Segment s : playlist.getSegments()) {
			getSegments().add(new Segment(s, offset));
		}
	}

	public void add(Segment s) {
		resetCalculated();
		getSegments().add(s);
	}

	public Playlist getNonMutable() {
		return new Playlist(getSegments());
	}
}
