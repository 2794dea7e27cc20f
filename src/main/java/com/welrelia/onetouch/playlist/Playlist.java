package com.welrelia.onetouch.playlist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;

/**
 * A playlist of objects played along the other. A {@link Playlist} is in fact a collection of
 * {@link Segment}
 * <p>
 * Each {@link Segment} describe a single media played.
 */
public class Playlist {
	private ArrayList<Segment> segments;
	private Segment lastSegment;
	private Segment firstSegment;
	private int duration;
	private int firstStart;

	/*
	 * ************************************ Constructors *************************************
	 */
	public Playlist() {
		this.segments = new ArrayList<Segment>();
		resetCalculated();
	}

	/**
	 * Load a playlist from a NSObject DOM tree
	 * 
	 * @param xml
	 *            Loaded XML.
	 */
	public Playlist(NSObject xml) {
		this();
		merge(xml);
	}

	/*
	 * Create a playlist with the given list of segments (used internaly in MutablePlaylist)
	 */
	protected Playlist(ArrayList<Segment> s) {
		resetCalculated();
		this.segments = s;
	}

	public Playlist(Segment s) {
		resetCalculated();
		this.segments = new ArrayList<Segment>(1);
		this.segments.add(s);
	}

	/**
	 * Merge all the segments described by a NSObject DOM tree in this playlist. Invalid entries are
	 * skipped.
	 * 
	 * @param xml
	 *            Segments to be added.
	 */
	private void merge(NSObject xml) {
		// Placeholder holding the last non-empty entry until a following empty entry supplies its
		// stop date; it starts with start and stop 0 and no file path.
		Segment segment = new Segment();
		NSObject domElement = ((NSDictionary) xml).objectForKey("$objects");
		for (NSObject o : ((NSArray) domElement).getArray()) {
			try {
				Segment s = new Segment(o, (NSArray) domElement);
				if (s.isEmpty()) {
					// An empty entry closes the held segment at its own start date, e.g. a held
					// start 2000 followed by an empty entry at 9000 gives 2000..9000. A stop date
					// of 0 marks a held segment that is not yet closed.
					if (segment.getStopDate() == 0 && segment.getStartDate() < s.getStartDate()) {
						segment.setStopDate(s.getStartDate());
						segments.add(segment);
					}
				} else {
					segment = s;
				}
			} catch (InternalError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the list of all segments of the playlist. Segments are not ordered.
	 */
	public final ArrayList<Segment> getSegments() {
		// Changes made directly through this list do not reset the cached duration and first/last
		// segments.
		return segments;
	}

	/**
	 * Reset known calculated value. Used by subclass which allow editing the set of segments.
	 */
	protected final void resetCalculated() {
		// A duration of -1 marks the cache as stale; firstStart starts at Integer.MAX_VALUE so any
		// start date is smaller.
		duration = -1;
		firstStart = Integer.MAX_VALUE;
		lastSegment = null;
		firstSegment = null;
	}

	/**
	 * Get the duration of the playlist, or -1 if no segment is present.
	 */
	public final int getDuration() {
		calculateIfNecessary();
		return duration;
	}

	/**
	 * Recalculate the global properties of the playlist (first and last segments, duration...) if
	 * needed.
	 */
	private void calculateIfNecessary() {
		// An empty list leaves duration at -1, so it is recomputed on every call and reported as
		// -1.
		if (duration == -1)
			calculate();
	}

	public final Segment getLastSegment() {
		calculateIfNecessary();
		return lastSegment;
	}

	public final Segment getFirstSegment() {
		calculateIfNecessary();
		return firstSegment;
	}

	private void calculate() {
		resetCalculated();
		// Duration is the greatest stop date over all segments, empty ones included; stops of 5000
		// and 12000 give 12000.
		for (Segment s : segments) {
			if (s.getStartDate() < firstStart)
				firstStart = s.getStartDate();
			if (s.getStopDate() > duration)
				duration = s.getStopDate();
			// First and last segments consider only non-empty segments; on equal dates the earlier
			// one in the list is kept.
			if (!s.isEmpty()) {
				if (firstSegment == null || firstSegment.getStartDate() > s.getStartDate())
					firstSegment = s;
				if (lastSegment == null || lastSegment.getStopDate() < s.getStopDate())
					lastSegment = s;
			}
		}
	}

	/**
	 * Indicate whether the current playlist contains no non empty segment.
	 */
	public final boolean isEmpty() {
		calculateIfNecessary();
		// lastSegment stays null only when no segment is non-empty.
		return lastSegment == null;
	}
}
