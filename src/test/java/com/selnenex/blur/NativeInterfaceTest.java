/*
 * Runs each native filter (crop, box blur and mid-tone color balance) on a tiny bitmap and
 * compares every output pixel with values computed in Java. The blur is checked both on a
 * black-to-white edge and at radius 0. The balance is checked with input and output as the same
 * bitmap.
 */
package com.selnenex.blur;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each native filter against pixels the test computes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {

	private static Bitmap bitmapOf(int[] pixels, int width, int height) {
		// A bitmap built from an int array is immutable; the mutable copy is what the filters can
		// write into.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}

	private static int[] pixelsOf(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	@Test
	public void cropCopiesTheWindowAtTheOffset() {
		int[] src = new int[6 * 5];
		for (int i = 0; i < src.length; i++) {
			// Gives every index a distinct color, index 1 being 0xFF050301, so a wrong offset
			// shows up.
			src[i] = 0xFF000000 | (i * 0x050301);
		}
		Bitmap dst = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		NativeInterface.nativeSimpleImageCrop(bitmapOf(src, 6, 5), dst, 6, 5, 3, 2, 2, 1);

		int[] expected = new int[3 * 2];
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 3; x++) {
				// Output pixel (x, y) must equal source pixel (x + 2, y + 1), a 3x2 window at
				// column 2, row 1.
				expected[y * 3 + x] = src[(y + 1) * 6 + (x + 2)];
			}
		}
		assertArrayEquals(expected, pixelsOf(dst));
	}

	@Test
	public void blurAveragesABoxClampedAtTheEdgesAndKeepsFlatAreas() {
		// Columns 0-3 black, 4-7 white, so only the rows' box average changes a pixel.
		int width = 8, height = 3, radius = 2;
		int[] in = new int[width * height];
		for (int i = 0; i < in.length; i++) {
			in[i] = (i % width) < 4 ? 0xFF000000 : 0xFFFFFFFF;
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		NativeInterface.nativeApplyFastBlur(bitmapOf(in, width, height), out, width, height, radius);

		int[] expected = new int[in.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sum = 0;
				for (int k = x - radius; k <= x + radius; k++) {
					// Indices outside the row clamp to the nearest edge column. For x = 0 the box
					// sums columns 0, 0, 0, 1 and 2, all black.
					sum += (Math.min(Math.max(k, 0), width - 1) < 4) ? 0 : 255;
				}
				// Divides by the box width of 5. For x = 3 the box covers columns 1 to 5, two of
				// them white, giving 510 / 5 = 102.
				int mean = Math.round(sum / (2f * radius + 1));
				expected[y * width + x] = 0xFF000000 | (mean << 16) | (mean << 8) | mean;
			}
		}
		// The flat ends stay black and white; only the pixels near the edge mix.
		assertArrayEquals(expected, pixelsOf(out));
	}

	@Test
	public void blurOfStrengthZeroIsAnExactCopy() {
		int[] in = new int[5 * 4];
		for (int i = 0; i < in.length; i++) {
			in[i] = 0xFF000000 | (i * 0x0B1D2F);
		}
		Bitmap out = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
		// Radius 0 must return every pixel unchanged.
		NativeInterface.nativeApplyFastBlur(bitmapOf(in, 5, 4), out, 5, 4, 0);

		assertArrayEquals(in, pixelsOf(out));
	}

	@Test
	public void colorBalanceKeepsDarkensAndBrightensMidTonesInPlace() {
		int[] in = new int[4 * 2];
		for (int i = 0; i < in.length; i++) {
			// Greys 20, 50 and so on up to 230 across the eight pixels.
			int c = 30 * i + 20;
			in[i] = 0xFF000000 | (c << 16) | (c << 8) | c;
		}
		Bitmap bitmap = bitmapOf(in, 4, 2);
		// Red stays (1.0), green darkens (0.5), blue brightens (1.5); in and out are one bitmap.
		NativeInterface.nativeApplyColorBalanceMidTonesRGB(bitmap, bitmap, 4, 2, 1.0, 0.5, 1.5);

		int[] expected = new int[in.length];
		for (int i = 0; i < in.length; i++) {
			int c = 30 * i + 20;
			// A channel becomes 255 * (c / 255) ^ (1 / input), rounded. For c = 20 with input 0.5
			// this is 255 * (20 / 255)^2 ≈ 1.57, giving 2.
			int green = (int) Math.round(255 * Math.pow(c / 255.0, 1 / 0.5));
			// For c = 20 with input 1.5 the exponent is 2/3, giving about 46.7 and so 47.
			int blue = (int) Math.round(255 * Math.pow(c / 255.0, 1 / 1.5));
			expected[i] = 0xFF000000 | (c << 16) | (green << 8) | blue;
		}
		assertArrayEquals(expected, pixelsOf(bitmap));
	}
}
