package com.velveza.ui.utilities;

import android.graphics.Bitmap;

/** Stack blur (Mario Klingemann's algorithm): each pixel becomes the triangle-weighted mean of its row, then its column. */
public class UtilitiesBlur {

	/** Blurs the bitmap itself when canReuseInBitmap and it is mutable, else a copy; alpha is kept. */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		if (radius < 1) {
			return null;
		}
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
				: sentBitmap.copy(sentBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : sentBitmap.getConfig(), true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] line = new int[Math.max(w, h)];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			blurLine(pix, y * w, 1, w, radius, line);
		}
		for (int x = 0; x < w; x++) {
			blurLine(pix, x, w, h, radius, line);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static void blurLine(int[] pix, int start, int stride, int len, int r, int[] line) {
		for (int i = 0; i < len; i++) {
			line[i] = pix[start + i * stride];
		}
		int div = (r + 1) * (r + 1);
		for (int shift = 0; shift <= 16; shift += 8) {
			// sum: weighted window around i; out: its left half with i; in: the r+1 pixels right of i
			int sum = 0, in = 0, out = (r + 1) * ch(line, 0, len, shift);
			for (int k = -r; k <= r; k++) {
				sum += (r + 1 - Math.abs(k)) * ch(line, k, len, shift);
			}
			for (int k = 1; k <= r + 1; k++) {
				in += ch(line, k, len, shift);
			}
			for (int i = 0; i < len; i++) {
				int p = start + i * stride;
				pix[p] = (pix[p] & ~(0xff << shift)) | ((sum / div) << shift);
				sum += in - out;
				out += ch(line, i + 1, len, shift) - ch(line, i - r, len, shift);
				in += ch(line, i + r + 2, len, shift) - ch(line, i + 1, len, shift);
			}
		}
	}

	private static int ch(int[] line, int i, int len, int shift) {
		return (line[i < 0 ? 0 : (i >= len ? len - 1 : i)] >> shift) & 0xff;
	}
}
