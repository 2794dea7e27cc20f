/*
 * Four volume channels stored as integers on a 0 to 100 scale, each starting at 95. getFloat
 * scales a channel to 0 to 1, and isValid reports whether any channel is above zero.
 */
package com.welrelia.onatoucha.deepsleep.model;

import java.io.Serializable;

public final class VolumeModel implements Serializable {
  public static final int VOLUME_COUNT = 4;
  public static final int VOLUME_MAX = 100;
  public static final int VOLUME_MEDIAN = 95;

  private static final long serialVersionUID = 1L;

  private int[] volume;

  VolumeModel() {
    this.volume = new int[VOLUME_COUNT];
    for(int i = 0; i < volume.length; i ++) {
      volume[i] = VOLUME_MEDIAN;
    }
  }

  /**
   * Values are not clamped, and a code outside 0 to 3 throws ArrayIndexOutOfBoundsException.
   */
  public void setVolume(int volumeCode, int value) {
    this.volume[volumeCode] = value;
  }

  public int getVolume(int volumeCode) {
    return this.volume[volumeCode];
  }

  /**
   * Example: 95 becomes 0.95f.
   */
  public float getFloat(int volumeCode) {
    return (float)this.volume[volumeCode] / 100f;
  }

  public boolean isValid() {
    boolean valid = false;
    for(int i = 0; i < volume.length; i ++) {
      valid |= volume[i] > 0;
    }
    return valid ;
  }
}
