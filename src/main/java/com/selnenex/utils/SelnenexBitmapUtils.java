package com.selnenex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SelnenexBitmapUtils {

	private static final String	TAG	= SelnenexBitmapUtils.class.getSimpleName();
	
	/**
	 * Compress and save the current provided bitmap to the file system
	 * @param context
	 * @param inBitmap
	 * @param dir
	 * @param prefix
	 * @return the saved file's path, or null if it could not be written
	 */
	
	public static String compressAndSaveBitmap(Context context, Bitmap inBitmap, String dir, String prefix) {
		
		// Encodes the whole JPEG at quality 100 into memory before any file work, so the full
		// encoded image is held on the heap.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (picDir.exists() == false) {
			SelnenexAndroidUtils.LOGD(TAG, "Creating Picture Directory");
			picDir.mkdirs();
		}
		File output_dir = new File(picDir + File.separator + dir);
		if (output_dir.exists() == false) {
			SelnenexAndroidUtils.LOGD(TAG, "Creating InstaWatermark Directory");
			output_dir.mkdirs();
		}
		
		// Each date part is padded to a fixed width, so different times give different names.
		String fileName = prefix + String.format(Locale.US, "%02d%02d%04d%02d%02d%02d%03d", day, month, year, hour, min, sec, ms) + ".jpg";
		File outputFile = new File(output_dir + File.separator + fileName);
		// If the file cannot be written, nothing is scanned and null is returned.
		try {
			outputFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(outputFile);
			try {
				fOut.write(bytes.toByteArray());
			} finally {
				fOut.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		MediaScannerConnection.scanFile(context, new String[] { outputFile.getPath() }, null, null);
		return outputFile.getPath();
	}

	public static Bitmap decodeSampledBitmap(String inputJpegPath, Boolean isResize, int maxWidth, int maxHeight,
			boolean isHardResize)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Config.ARGB_8888;

		// Calculate inSampleSize
		BitmapFactory.decodeFile(inputJpegPath, options);
		// The Boolean parameter is unboxed here, so passing null throws NullPointerException.
		if (isResize) {
			options.inSampleSize = calculateInSampleSize(options,
					maxWidth, maxHeight, isHardResize);
		} else {
			// A sample size of 1 decodes at full resolution.
			options.inSampleSize = 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(inputJpegPath, options);

	}

	public static Bitmap decodeSampledBitmap(InputStream inputStream, boolean isResize, int maxWidth, int maxHeight,
			boolean isHardResize)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Config.ARGB_8888;

		// Calculate inSampleSize. The bounds pass reads the header, so the stream is taken back to
		// the mark before the decode.
		inputStream = markStream(inputStream);
		BitmapFactory.decodeStream(inputStream, null, options);
		resetStream(inputStream);
		if (isResize) {
			options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight, isHardResize);
		} else {
			options.inSampleSize = 1;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(inputStream, null, options);

	}

	/**
	 * Marks the stream where it stands, so that resetStream takes a later decode back there. A
	 * stream that cannot go back is buffered first; null stays null.
	 */
	public static InputStream markStream(InputStream inputStream) {
		if (inputStream != null) {
			if (!inputStream.markSupported()) {
				inputStream = new BufferedInputStream(inputStream);
			}
			inputStream.mark(Integer.MAX_VALUE);
		}
		return inputStream;
	}

	public static void resetStream(InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.reset();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The below method performs a calculation of how much the input image should be shrinked so that we can fit in the
	 * provided max width and max height boundaries.
	 * 
	 * @param inOptions
	 * @param maxWidth
	 * @param maxHeight
	 * @param isHardResize
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options inOptions, int maxWidth,
			int maxHeight, boolean isHardResize)
	{
		int sampleSize = 1;
		// Raw height and width of image
		final int height = inOptions.outHeight;
		final int width = inOptions.outWidth;

		if (height > maxHeight || width > maxWidth) {
			// Calculate ratios of height and width to requested height and width

			int heightRatio = Math.round((float) height / maxHeight);
			int widthRatio = Math.round((float) width / maxWidth);
			// Hard resize starts from the larger ratio and then raises the sample size until the
			// area fits. For example, 4000x3000 with a 1000x1000 cap gives ratio 4, and
			// 12,000,000/16 = 750,000 ≤ 1,000,000, so the loop stops at 4. The soft branch takes
			// the smaller ratio, so the result may still exceed one of the limits.
			if (isHardResize) {
				// choose the higher ratio
				sampleSize = (heightRatio > widthRatio) ? heightRatio : widthRatio;

				// increase the sample size until the pixel count fits within the requested pixels
				float totalPixels = width * height;
				float totalReqPixelsCap = maxWidth * maxHeight;
				// The loop works in float so the division keeps its fraction. A cap of 0 never
				// satisfies the test, so the loop does not end.
				while (totalPixels / (sampleSize * sampleSize) > totalReqPixelsCap) { 
					sampleSize++;
				}
			} else {
				// choose the smaller ratio
				sampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
			}

			SelnenexAndroidUtils.LOGD(TAG, "@SelnenexBitmapUtils Sample Size" + sampleSize);
		}
		return sampleSize;
	}
	
	/**
	 * Just decode the image and return the width and height of the image
	 * @param inPath
	 * @param outDim
	 * @return false if the path is null or outDim holds fewer than two entries, otherwise true
	 */
	public static boolean justDecodeToGetWidthAndHeight(final String inPath, int outDim[]) {
		boolean success = false;
		// Returns true even if the decode fails; in that case both entries are -1.
		if (inPath != null && outDim.length >= 2) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Config.ARGB_8888;
			BitmapFactory.decodeFile(inPath, options);
			outDim[0] = options.outWidth;
			outDim[1] = options.outHeight;
			success = true;
		}
		return success;
	}
	
	/**
	 * Display the provided Image and add shadow if set to true
	 * @param inImageView
	 * @param inBitmap
	 * @param isShadow
	 */
	public static void showImage(ImageView inImageView, Bitmap inBitmap, boolean isShadow) {
		if (isShadow) {
			// create a blur filter
			BlurMaskFilter blurFilter = new BlurMaskFilter(2, BlurMaskFilter.Blur.OUTER);
			Paint shadowPaint = new Paint();
			shadowPaint.setMaskFilter(blurFilter);
			int[] offsetXY = new int[2];
			// extractAlpha with a blurred paint grows the bitmap outward. offsetXY holds the
			// negative shift of the source inside it, so drawing at -offset puts the image back
			// over its glow.
			Bitmap shadowImage = inBitmap.extractAlpha(shadowPaint, offsetXY);

			// convert the extracted alpha to bitmap
			Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(shadowImage32);
			c.drawBitmap(inBitmap, -offsetXY[0], -offsetXY[1], null);
			inImageView.setImageBitmap(shadowImage32);

		} else {
			inImageView.setImageBitmap(inBitmap);
		}
	}

	
	/**
	 * 
	 * @param inBitmap
	 * @return false if it couldn't be recycled true on successful attempt
	 */
	public static boolean recycleBitmap(final Bitmap inBitmap) {
		boolean success = false;
		if (inBitmap != null) {
			if (!inBitmap.isRecycled()) {
				inBitmap.recycle();
				// The flag is checked again after recycle so success reflects the bitmap's real
				// state.
				if (inBitmap.isRecycled()) {
					SelnenexAndroidUtils.LOGD(TAG, "RecycledBitmap");
					success = true;
				}
			}
		}
		return success;
	}
}
