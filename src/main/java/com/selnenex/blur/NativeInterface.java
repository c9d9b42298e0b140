/*
 * Gives Java access to image routines in the native SelnenexFilters library. Each public method
 * passes its arguments unchanged to its private native counterpart. It then logs the wall-clock
 * time of that call in milliseconds through LOGD. Callers supply the source and destination
 * bitmaps along with their sizes and any routine-specific values.
 */
package com.selnenex.blur;

import android.graphics.Bitmap;

import com.selnenex.utils.SelnenexAndroidUtils;

public class NativeInterface {
	private static final String TAG = NativeInterface.class.getSimpleName();
	
	static {
		// The library loads when the class is first initialized, before any native method can run.
		// If the library cannot be found, loading throws UnsatisfiedLinkError and the class cannot
		// be used.
		System.loadLibrary("SelnenexFilters");
	}

	/**
	 * The names and parameter lists of these native methods must match the JNI symbols in
	 * SelnenexFilters, or the call fails to link.
	 */
	private native static void applyFastBlur(Bitmap inBitmap, Bitmap outBitmap,
			int width, int height, int strength);
	
	private native static void applySoftLight(Bitmap inBitmap, Bitmap outBitmap,
			int width, int height, int strength);
	
	private native static void simpleImageCrop(Bitmap srcBitmap, Bitmap dstBitmap,
			int srcW, int srcH, int dstW, int dstH, 
			int offsetX, int offsetY);
	
	private native static void applyColorBalanceMidTonesRGB(Bitmap inBitmap, Bitmap outBitmap,
			int width, int height, 
			double midToneInputR, double midToneInputG, double midToneInputB);
	
	
	public static void nativeApplyFastBlur(Bitmap inBitmap, Bitmap outBitmap,
			int width, int height, int strength) {
		// The elapsed time covers only the native call, and it is computed even when LOGD prints
		// nothing.
		long currentTimeMillis = System.currentTimeMillis();
		NativeInterface.applyFastBlur(inBitmap, outBitmap, width, height,
				strength);
		long diff = System.currentTimeMillis() - currentTimeMillis;
		SelnenexAndroidUtils.LOGD(TAG, "Native Blur Total Time : " + diff
				+ " (ms)");
	}
	
	public static void nativeSimpleImageCrop(Bitmap srcBitmap, Bitmap dstBitmap,
			int srcW, int srcH, int dstW, int dstH, 
			int offsetX, int offsetY) {
		long currentTimeMillis = System.currentTimeMillis();
		// The source and destination sizes and the offsets reach the native routine as given, with
		// no checks here.
		NativeInterface.simpleImageCrop(srcBitmap, dstBitmap, srcW, srcH, dstW, dstH, offsetX, offsetY);
		long diff = System.currentTimeMillis() - currentTimeMillis;
		SelnenexAndroidUtils.LOGD(TAG, "Native Crop Total Time : " + diff
				+ " (ms)");
	}
	
	public static void nativeApplyColorBalanceMidTonesRGB(Bitmap inBitmap, Bitmap outBitmap,
			int width, int height, 
			double midToneInputR, double midToneInputG, double midToneInputB) {
		long currentTimeMillis = System.currentTimeMillis();
		// The three mid-tone inputs are passed as doubles, one per colour channel, in R, G, B
		// order.
		NativeInterface.applyColorBalanceMidTonesRGB(inBitmap, outBitmap, width, height, 
				midToneInputR, midToneInputG, midToneInputB);
		long diff = System.currentTimeMillis() - currentTimeMillis;
		SelnenexAndroidUtils.LOGD(TAG, "apply color balance RGB Total Time : " + diff
				+ " (ms)");
	}
}
