/*
 * Per-user usage counters, one int per Stat held in an array indexed by ordinal, plus a
 * playlist-duration setting and a transient dummy flag. The class is serializable, so counters and
 * duration persist while dummy resets to false.
 */
package com.welrelia.onatoucha.deepsleep.model;

import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

public final class UserModel implements Serializable {

  /**
   * Each constant's position is its index into values. An array restored from older data keeps its
   * old length, so a constant appended later can be out of range for it.
   */
  public enum Stat {
    START,

    TUTORIAL,

    PLAY,
    PLAY_CUSTOM,

    PURCHASE_ACTION,
    PURCHASED,

    DOWNLOAD_ACTION,
    DOWNLOADED,

  }

  public static final int PLAYLIST_DURATION_DEFAULT = 1200000;

  private static final long serialVersionUID = 2L;

  private int[] values;
  private int playlistDuration = PLAYLIST_DURATION_DEFAULT;

  private transient boolean dummy;

  UserModel() {
    this.values = new int[Stat.values().length];
  }

  /**
   * Post-increment returns the count before the increment: on a fresh counter it returns 0 and
   * stores 1.
   */
  public int inc(Stat key) {
    return this.values[key.ordinal()] ++;
  }

  public int get(Stat key) {
    return this.values[key.ordinal()];
  }

  public void reset(Stat key) {
    this.values[key.ordinal()] = 0;
  }

  public int getPlaylistDuration() {
    return this.playlistDuration;
  }

  public void setPlaylistDuration(int playlistDuration) {
    this.playlistDuration = playlistDuration;
  }

  /**
   * Logs every counter in declaration order as "NAME: count" pairs, then the playlist duration.
   */
  public void dump() {
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    for(Stat s: Arrays.asList(Stat.values())) {
      if(!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(s.toString());
      sb.append(": ");
      sb.append(this.values[s.ordinal()]);
    }
    Log.v("UM", sb.toString());
    Log.v("UM", "Playlist duration: " + this.playlistDuration);
  }

  public boolean isDummy() {
    return this.dummy;
  }

  public void setDummy(boolean dummy) {
    this.dummy = dummy;
  }

}
