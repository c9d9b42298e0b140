package com.selnenex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SelnenexAndroidUtils {
	private static final String TAG = SelnenexAndroidUtils.class.getSimpleName();

	/**
	 * Set Activity in full screen mode.
	 * 
	 * @param activity
	 *            Activity on which you want to set in full screen
	 * @param isTitle
	 *            false to remove the title, otherwise true to keep the title.
	 */
	public static void setFullScreen(Activity activity, boolean isTitle) {
		// Remove title bar
		if (!isTitle) {
			// requestWindowFeature must come before setContentView, or Android throws; callers
			// must invoke this first.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Remove notification bar
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
									  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Check if desire intent is available or not.
	 * 
	 * @param context
	 *            Application's context.
	 * @param action
	 *            Action of the intent which you want to check
	 * @return true if intent is available. otherwise false.
	 * 
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY limits the check to activities carrying CATEGORY_DEFAULT, which is
		// what startActivity resolves against.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void displayDeviceDimensions(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		int w = dm.widthPixels;
		showToast(activity.getApplicationContext(), "H : " + h + " W :" + w,
				Toast.LENGTH_LONG);
	}

	public final static int DISPLAY_STATS_ARRAY_LEN = 3;
	public final static int DISPLAY_WIDTH = 0;
	public final static int DISPLAY_HEIGHT = 1;
	public final static int DISPLAY_DENSITY_DPI = 2;

	/**
	 * Retrieve Device Display Diemensions
	 * 
	 * @param activity
	 *            Particular Activity from which you want to retrieve display
	 *            dimensions.
	 * @param screenDims
	 *            integer array with 3 items minimum length. [0]-Screen Width
	 *            [1]-Screen Height [2]-Screen Density DPI
	 * @return true if dimensions were successfully returned. false is invalid
	 *         array passed to screenDims
	 */
	public static boolean getDeviceDisplayDimension(Activity activity,
			int[] screenDims) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Arrays shorter than 3 are left untouched and false is returned; extra entries in longer
		// arrays are not written.
		if (screenDims.length >= DISPLAY_STATS_ARRAY_LEN) {
			screenDims[DISPLAY_WIDTH] = dm.widthPixels;
			screenDims[DISPLAY_HEIGHT] = dm.heightPixels;
			screenDims[DISPLAY_DENSITY_DPI] = dm.densityDpi;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wrapper to show Toast easily.
	 * 
	 * @param ctx
	 *            Context where the ctoast should display.
	 * @param msg
	 *            Message which you want to display through toast.
	 * @param duration
	 *            Duration to display : Usually Toast.LENGTH_SHORT
	 *            Toast.LENGTH_LONG
	 */
	public static void showToast(Context ctx, String msg, int duration) {
		Toast.makeText(ctx, msg, duration).show();
	}

	public static void LOGD(String TAG, String message) {
		// isDebug is false, so nothing is logged, though callers still build their message
		// strings.
		if(isDebug){
			Log.d(TAG, message);
		}
	}
        private static final boolean isDebug=false;

	public static String getFilePathFromUri(Uri contentUri, Context context) {
		String imagePath = "";
		// File URIs already hold the path; other schemes are looked up through the MediaStore DATA
		// column.
		if (contentUri.getScheme().equalsIgnoreCase("file")) {
			imagePath = contentUri.getPath();
		} else {
			// Need to convert the URI to a file path.

			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Get the cursor
			Cursor cursor = context.getContentResolver().query(contentUri,
					filePathColumn, null, null, null);
			// With no cursor or no row, the path stays empty.
			if (cursor != null) {
				try {
					// Move to first row
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						imagePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
		}

		return imagePath;
	}

	/**
	 * Take URL which points to file, and extract its extension.
	 * 
	 * @param uriString
	 *            String which contains URI of source file.
	 * @return extension of the file.
	 */
	public static String getFileExtension(String uriString) {
		String extension = null;
		// Takes the text after the last dot of the last path segment: "photo.JPG" gives "JPG",
		// "name." gives "", and no dot in that segment gives null.
		int i = uriString.lastIndexOf(".");
		if (i != -1 && i > uriString.lastIndexOf("/")) {
			extension = uriString.substring(i + 1, uriString.length());
		}

		return extension;
	}

	public static boolean isImageFileFormatSupported(String extension,
			String[] supportList) {
		boolean isSupported = false;
		// A null extension is never supported; the comparison ignores case, so "JPG" matches
		// "jpg".
		if (extension != null) {
			for (int i = 0; i < supportList.length; i++) {
				if (extension.equalsIgnoreCase(supportList[i])) {
					isSupported = true;
					break;
				}
			}
			return isSupported;
		} else {
			return isSupported;
		}
	}

	public static void setActivityTextViewTypeFace(Context ctx, String assetFontPath, TextView... textViewList){
		// One Typeface is created per call and shared by all the given views; an empty list loads
		// the font and sets nothing.
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), assetFontPath);
		for(TextView searchTxt : textViewList){
			searchTxt.setTypeface(tf);
		}
	}
	
	public static void setActivityButtonTypeFace(Context ctx, String assetFontPath, Button... textViewList){
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), assetFontPath);
		for(Button searchBtn : textViewList){
			searchBtn.setTypeface(tf);
		}
	}
	
	public static Intent generateAppLinkShareIntent(String appLink) {
		// Plain text share with the link as the only content, so any app that takes text can
		// receive it.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, appLink);
		return share;
	}
}
