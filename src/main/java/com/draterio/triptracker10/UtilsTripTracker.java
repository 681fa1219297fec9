/*
 * Turns pictures upright: getAngle turns an EXIF orientation into a clockwise angle, and
 * rotateImage redraws the bitmap through a matrix rotated by that angle.
 */
package com.draterio.triptracker10;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Picture helpers.
 */
public final class UtilsTripTracker {
	private UtilsTripTracker() {}

	/**
	 * The clockwise angle that turns a picture with this EXIF orientation upright.
	 */
	public static int getAngle(int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		// Normal, undefined and the flip orientations all give 0, so no rotation is done.
		default:
			return 0;
		}
	}

	public static Bitmap rotateImage(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Returns a new filtered bitmap; at 90 or 270 degrees its width and height are swapped.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
