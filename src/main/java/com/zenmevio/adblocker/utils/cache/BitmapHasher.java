/*
 * Hashes a bitmap into a long, and converts that long to and from a hex string for use as a key.
 */
package com.zenmevio.adblocker.utils.cache;

import android.graphics.Bitmap;

/**
 * 64-bit FNV-1a hash of a bitmap's size and pixels. A blank bitmap, one whose pixels all share one
 * colour, hashes to 0.
 */
public class BitmapHasher {
	public static long hash(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		long hash = 0xcbf29ce484222325L;
		// Mixing in width and height first keeps a 2x3 and a 3x2 bitmap with the same pixels
		// apart.
		hash = (hash ^ width) * 0x100000001b3L;
		hash = (hash ^ height) * 0x100000001b3L;
		boolean blank = true;
		for (int pixel : pixels) {
			blank &= pixel == pixels[0];
			hash = (hash ^ pixel) * 0x100000001b3L;
		}
		return blank ? 0 : hash;
	}

	public static String toKey(long hash) {
		return Long.toHexString(hash);
	}

	public static long parseKey(String key) {
		// Parsed as unsigned because toHexString writes a negative hash as unsigned hex digits, so
		// every key converts back to the same long.
		return Long.parseUnsignedLong(key, 16);
	}
}
