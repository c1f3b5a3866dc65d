/*
 * Builds bitmaps from raw pixel bytes.
 */
package com.ixlerix.xgcameralib.util;

import android.graphics.Bitmap;

public class BitmapUtil {
	// RGB24（每像素 R、G、B 三字节）转 Bitmap
	public static Bitmap createMyBitmap(byte[] rgb, int width, int height) {
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			// rgb needs 3 bytes per pixel, row by row; & 0xFF undoes Java's signed bytes, so {255,
			// 0, 0} gives opaque red 0xFFFF0000.
			colors[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | (rgb[3 * i + 2] & 0xFF);
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}
}
