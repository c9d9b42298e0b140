/*
 * Clicks each dashboard button in a Robolectric activity and answers the started activity with a
 * chosen result code and data. It then reads the next started intent to see whether
 * CropperActivity opened, and with which path. Gallery answers cover a real JPEG, a media Uri with
 * no row, a text file and a cancel. The camera test registers a capture activity and a media
 * provider, writes the test picture to the requested output file, and returns OK with no data. The
 * last test checks the launcher screen description built by StartApp.
 */
package com.selnenex.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * A field initializer, so JUnit's new instance per test gives each test a freshly set-up
	 * dashboard.
	 */
	private final DashboardActivity mActivity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
	private final ShadowActivity mShadow = shadowOf(mActivity);

	/** Presses the button and answers the activity it starts for a result. */
	private Intent pressAndAnswer(int buttonId, int resultCode, Intent result) {
		mActivity.findViewById(buttonId).performClick();
		// The request is taken off the queue before the result arrives, so the next
		// getNextStartedActivity sees only what onActivityResult starts.
		Intent request = mShadow.getNextStartedActivity();
		mShadow.receiveResult(request, resultCode, result);
		return request;
	}

	private String cropperPath() {
		Intent started = mShadow.getNextStartedActivity();
		// Fails unless the next started intent targets CropperActivity, and returns its path
		// extra.
		assertEquals(CropperActivity.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra(ConstantKeys.KEY_INPUT_IMAGE_PATH);
	}

	@Test
	public void pickedJpegOpensTheCropperWithItsPathAndPicture() throws Exception {
		File picture = CropperActivityTest.writePicture(new File(mApp.getFilesDir(), "picked.jpg"));
		Intent pick = pressAndAnswer(R.id.btn_launch_gallery_da, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// peek leaves the intent queued for cropperPath to consume.
		Intent cropIntent = mShadow.peekNextStartedActivity();
		assertEquals(picture.getPath(), cropperPath());
		// Builds the crop screen from the very intent the dashboard sent, proving the path
		// decodes.
		CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, cropIntent).setup().get();
		ImageView image = cropper.findViewById(R.id.iv_input_img_crop);
		// The picture's right end is bright red.
		assertTrue(Color.red(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(639, 10)) > 240);
	}

	@Test
	public void unsupportedOrCancelledPickOpensNothing() throws Exception {
		// The media store holds no row for this picture, so it has no path.
		pressAndAnswer(R.id.btn_launch_gallery_da, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Both the row-less Uri and the .txt file below end in the same toast, with no activity
		// started.
		assertEquals("Unsupported image format.", ShadowToast.getTextOfLatestToast());
		assertNull(mShadow.getNextStartedActivity());

		File text = new File(mApp.getFilesDir(), "notes.txt");
		// An empty file; the dashboard's check looks only at the extension taken from its path.
		new FileOutputStream(text).close();
		pressAndAnswer(R.id.btn_launch_gallery_da, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		assertEquals("Unsupported image format.", ShadowToast.getTextOfLatestToast());
		assertNull(mShadow.getNextStartedActivity());

		// A cancel returns before data is read, so null data is harmless.
		pressAndAnswer(R.id.btn_launch_gallery_da, Activity.RESULT_CANCELED, null);
		assertNull(mShadow.getNextStartedActivity());
	}

	/**
	 * Test stand-in for the device's media provider. Android hands a camera's file Uri to its
	 * media scanner first and passes on the Uri the scan gives back: here the file's own.
	 */
	public static class MediaScannerStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers any call by wrapping the arg path as a file Uri under EXTRA_STREAM.
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void captureThatWroteItsFileOpensTheCropperWithThatFile() throws Exception {
		// Binds the provider under the media store authority, where the capture's file Uri is
		// scanned.
		Robolectric.setupContentProvider(MediaScannerStandIn.class, MediaStore.AUTHORITY);
		ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		// A capture activity in the default category lets the dashboard's camera check pass.
		packageManager.addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(camera, filter);

		mActivity.findViewById(R.id.btn_camera_da).performClick();
		Intent capture = mShadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The requested output file comes from the EXTRA_OUTPUT file Uri.
		File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(ConstantKeys.APP_DIR, output.getParentFile().getName());
		assertTrue(output.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// Writes a picture to the requested file, as a camera app would.
		CropperActivityTest.writePicture(output);
		// OK with null data: the dashboard must use the path it stored.
		mShadow.receiveResult(capture, Activity.RESULT_OK, null);

		assertEquals(output.getPath(), cropperPath());
	}

	@Test
	public void cameraButtonWithoutACameraAppShowsAToast() {
		// No activity handles capture in this test, so only the toast appears.
		mActivity.findViewById(R.id.btn_camera_da).performClick();

		assertEquals("No camera app found.", ShadowToast.getTextOfLatestToast());
		assertNull(mShadow.getNextStartedActivity());
	}

	@Test
	public void aboutButtonOpensAbout() {
		mActivity.findViewById(R.id.btn_about_da).performClick();

		assertEquals(AboutActivity.class.getName(), mShadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startCommandPrintsTheDashboard() throws Exception {
		String screen = StartApp.describeLauncherScreen();

		assertTrue(screen, screen.startsWith("Screen: DashboardActivity"));
		assertTrue(screen, screen.contains("ImageButton btn_launch_gallery_da (Gallery)"));
		assertTrue(screen, screen.contains("ImageButton btn_camera_da (Camera)"));
		assertTrue(screen, screen.contains("ImageButton btn_about_da (About)"));
	}
}
