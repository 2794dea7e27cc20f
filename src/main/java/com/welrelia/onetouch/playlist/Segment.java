/*
 * A single timed sound entry with start and stop dates, fade-in and fade-out durations, a volume
 * and three string identifiers. A segment is built in one of four ways: directly, as a shifted
 * copy of another segment, as a blank span, or by decoding one dictionary of a keyed property-list
 * object array. In that array, string fields are stored as UID indexes into the array itself. A
 * segment whose file path is null or is the BLANK constant counts as empty, and Playlist uses such
 * entries to close the preceding segment.
 */
package com.welrelia.onetouch.playlist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

public final class Segment {
	/**
	 * Marker used for every string field of blank spans; isEmpty compares against this very
	 * object.
	 */
	private final static String BLANK = "Blank";
	private int startDate;
	private int stopDate;

	private int fadeInDuration;
	private int fadeOutDuration;

	private float volume;
	private String objectId;
	private String category;
	private String filePath;

	/**
	 * Construct a segment from the content of another one. This is how one specifies a start
	 * offset.
	 * 
	 * @param src
	 *            Source segment.
	 * @param offset
	 *            Offset of the segment, relative to src.
	 */
	public Segment(Segment src, int offset) {
		this();
		// Only the two dates are shifted: start 1000, stop 5000 and offset 250 give 1250 and 5250.
		this.startDate = src.startDate + offset;
		this.stopDate = src.stopDate + offset;
		this.fadeInDuration = src.fadeInDuration;
		this.fadeOutDuration = src.fadeOutDuration;
		this.volume = src.volume;
		this.objectId = src.objectId;
		this.category = src.category;
		this.filePath = src.filePath;
	}

	public Segment(int duration, int fadeInDuration, int fadeOutDuration, float volume, String objectId, String category, String filePath) {
		this();
		// The segment spans 0 to duration, so a later shifted copy places it on the timeline.
		this.startDate = 0;
		this.stopDate = duration;
		this.fadeInDuration = fadeInDuration;
		this.fadeOutDuration = fadeOutDuration;
		this.volume = volume;
		this.objectId = objectId;
		this.category = category;
		this.filePath = filePath;
	}

	public Segment(int startDate, int stopDate) {
		this();
		this.startDate = startDate;
		this.stopDate = stopDate;
		this.fadeInDuration = 0;
		this.fadeOutDuration = 0;
		this.volume = 0;
		// Setting filePath to BLANK makes isEmpty true, so Playlist skips these spans when picking
		// its first and last segments.
		this.objectId = Segment.BLANK;
		this.category = Segment.BLANK;
		this.filePath = Segment.BLANK;
	}

	/**
	 * A non-dictionary entry raises InternalError, which Playlist.merge catches so that it can
	 * skip the entry.
	 */
	public Segment(NSObject o, NSArray parentArray) {
		try {
			decode((NSDictionary) o, parentArray);
		} catch (ClassCastException e) {
			throw new InternalError("Invalid object type");
		}
	}

	public Segment() {
	}

	private static String getString(NSDictionary dic, String key, NSArray parentArray) {
		// The UID bytes are read as an unsigned big-endian integer, for example bytes 01 02 give
		// index 258 into parentArray.
		int index = new java.math.BigInteger(1, ((UID) dic.objectForKey(key)).getBytes()).intValue();
		// Index 0 is mapped to null rather than being looked up.
		return index == 0 ? null : (((NSString) parentArray.objectAtIndex(index)).toString());
	}

	public void decode(NSDictionary dic, NSArray parentArray) {
		try {
			// stopDate is not decoded and stays 0; Playlist.merge later sets it from the start of
			// the next empty entry.
			startDate = ((NSNumber) dic.objectForKey("startPlayingRelativeDate")).intValue();
			volume = ((NSNumber) dic.objectForKey("soundRelativeVolume")).floatValue();
			fadeInDuration = ((NSNumber) dic.objectForKey("fadeInDuration")).intValue();
			fadeOutDuration = ((NSNumber) dic.objectForKey("fadeOutDuration")).intValue();
			filePath = getString(dic, "soundFilePath", parentArray);
			objectId = getString(dic, "soundObjectId", parentArray);
			category = getString(dic, "category", parentArray);
		} catch (NullPointerException e) {
			// Every decoding failure is rethrown as InternalError, the only type the caller
			// catches.
			throw new InternalError("Missing element in dictionnary");
		} catch (ClassCastException e) {
			throw new InternalError("Unexpected dictionnary content");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InternalError("Referenced string not found");
		}
	}

	public int getStartDate() {
		return startDate;
	}

	protected void setStartDate(int startDate) {
		this.startDate = startDate;
	}

	public int getStopDate() {
		return stopDate;
	}

	protected void setStopDate(int stopDate) {
		this.stopDate = stopDate;
	}

	public int getFadeInDuration() {
		return fadeInDuration;
	}

	protected void setFadeInDuration(int fadeInDuration) {
		this.fadeInDuration = fadeInDuration;
	}

	public int getFadeOutDuration() {
		return fadeOutDuration;
	}

	protected void setFadeOutDuration(int fadeOutDuration) {
		this.fadeOutDuration = fadeOutDuration;
	}

	public float getVolume() {
		return volume;
	}

	protected void setVolume(float volume) {
		this.volume = volume;
	}

	public String getObjectId() {
		return objectId;
	}

	protected void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getFilePath() {
		return filePath;
	}

	protected void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isEmpty() {
		// This is a reference comparison, so only the BLANK object itself matches, not another
		// string with the same text.
		return filePath == null || filePath == BLANK;
	}

	public int getDuration() {
		// For a decoded segment whose stop date is still 0, the result is minus the start date.
		return stopDate - startDate;
	}

	public String getCategory() {
		return category;
	}

	protected void setCategory(String category) {
		this.category = category;
	}

	/*
	 * ************************************ Object methods *************************************
	 */

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Output looks like "id 0:5000 [100:200] music".
		sb.append(objectId);
		sb.append(" ");
		sb.append(startDate);
		sb.append(":");
		sb.append(stopDate);
		sb.append(" [");
		sb.append(fadeInDuration);
		sb.append(":");
		sb.append(fadeOutDuration);
		sb.append("]");
		sb.append(" ");
		sb.append(category);

		return sb.toString();
	}

	@Override
	public boolean equals(Object other) {
		boolean same = false;
		if (other instanceof Segment) {
			Segment s = (Segment) other;
			// objectId and category are not compared, and file paths are compared through similar.
			same = s.startDate == startDate && s.stopDate == stopDate && s.fadeInDuration == fadeInDuration && s.fadeOutDuration == fadeOutDuration
					&& s.volume == volume && similar(s);
		}
		return same;
	}

	@Override
	public int hashCode() {
		// Every input here is also compared in equals, so equal segments hash alike; a null path
		// with dates 0 and 1 gives 256.
		return (filePath == null ? 0 : filePath.hashCode()) + startDate + (stopDate << 8);
	}

	public boolean similar(Segment s) {
		boolean same = true;
		// A null argument matches only a segment whose own path is null.
		if (s == null) {
			if (filePath != null)
				same = false;
		} else if (filePath == null) {
			if (s.filePath != null)
				same = false;
		} else
			same = filePath.equals(s.filePath);
		return same;
	}
}
