package com.welrelia.onatoucha.deepsleeplight;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Static class with helper functions for the view management.
 */
public final class ViewUtils {
	
	/**
	 * Process-wide and never reset. After one failed decode, every later call goes straight to the
	 * fallback image.
	 */
	private static boolean outOfMemoryEncountered = false;
	
	/**
	 * No instance
	 */
	private ViewUtils() {
		//Ne fait rien
	}
	
	/**
	 * Get the requested image, and if out of memory, return the fallback image.
	 * @param resources The application's resources
	 * @param idImage The requested image
	 * @param idFallback The fallback image, this should not fail
	 * @param width Width to scale
	 * @param height Height to scale
	 * @return The scaled bitmap, or a 1x1 bitmap if memory runs out
	 */
	public static Bitmap getImage(Resources resources, int idImage, int idFallback, int width, int height) {
		Bitmap result = null;
		if (!outOfMemoryEncountered) {
			try {
				result = BitmapFactory.decodeResource(resources, idImage);
			} catch (OutOfMemoryError e) {
				outOfMemoryEncountered = true;
			}
		}
		// Reached when the requested decode failed, or was skipped because memory ran out earlier.
		if (result==null) {
			try {
				result = BitmapFactory.decodeResource(resources, idFallback);
			} catch (OutOfMemoryError e) {
				// The 1x1 RGB_565 bitmap is the smallest placeholder, so callers get a bitmap
				// rather than an error.
				return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			}
		}

		try {
			// Scaling allocates a second bitmap and can run out of memory even after a successful
			// decode.
			return Bitmap.createScaledBitmap(result, width, height, true);
		} catch (OutOfMemoryError e) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
	}
	
	/**
	 * 
	 * @return True if an out of memory error was previously encountered.
	 */
	public static boolean isOutOfMemoryEncountered() {
		return outOfMemoryEncountered;
	}
}
