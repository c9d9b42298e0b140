/*
 * Drives CropperActivity through Robolectric. It writes a generated picture, starts the screen
 * with its path, and sends touches, clicks and slider changes as a user would. Previews change
 * only after work outside the test's own steps, so each such step is followed by waitUntil. That
 * helper idles the main looper and polls until a view's visibility or the shown bitmap reaches the
 * expected state. Further tests call SelnenexBitmap and SelnenexBitmapUtils directly for a stream
 * decode and a failed save, and check the first-run guides and an unreadable file.
 */
package com.selnenex.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selnenex.utils.SelnenexBitmap;
import com.selnenex.utils.SelnenexBitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the crop screen as a user does, on a 320x470 screen: the 640x470 test picture has red
 * rising from left to right, green black above its middle row and white below, and blue 128.
 */
@RunWith(RobolectricTestRunner.class)
public class CropperActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by start; view and shown always read the activity started last in the test.
	 */
	private CropperActivity mActivity;
	private ImageView mImage;

	/** Writes the test picture as a JPEG. */
	static File writePicture(File file) throws IOException {
		// Row-major ARGB array: pixel (x, y) sits at index y * 640 + x.
		int[] pixels = new int[640 * 470];
		for (int y = 0; y < 470; y++) {
			for (int x = 0; x < 640; x++) {
				// Red x * 255 / 639 runs from 0 at column 0 to 255 at column 639; column 100, for
				// example, gives 39. Green switches from 0 to 255 at row 235, half of 470.
				pixels[y * 640 + x] = Color.rgb(x * 255 / 639, y < 235 ? 0 : 255, 128);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 keeps JPEG error small enough for the assertNear tolerances of 4 to 6.
			Bitmap.createBitmap(pixels, 640, 470, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Twenty-second wall-clock limit for the whole wait.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs every main-looper task queued so far first, so results posted from other
			// threads are applied before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Real sleep, letting other threads make progress between checks.
			Thread.sleep(10);
		}
	}

	private void start(Intent intent) {
		mActivity = Robolectric.buildActivity(CropperActivity.class, intent).setup().get();
		mImage = mActivity.findViewById(R.id.iv_input_img_crop);
	}

	private void startWithPicture(boolean guidesSeen) throws IOException {
		if (guidesSeen) {
			// Writes both guide flags as false before start, so neither guide covers the screen.
			// commit writes synchronously, so onCreate already reads the values.
			PreferenceManager.getDefaultSharedPreferences(mApp).edit()
					.putBoolean(mApp.getString(R.string.key_boolean_show_crop_guide), false)
					.putBoolean(mApp.getString(R.string.key_boolean_show_blur_guide), false).commit();
		}
		// Rewrites the same file on every call, so a second start in one test gets the same
		// picture.
		File picture = writePicture(new File(mApp.getFilesDir(), "picture.jpg"));
		start(new Intent(mApp, CropperActivity.class).putExtra(ConstantKeys.KEY_INPUT_IMAGE_PATH, picture.getPath()));
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private Bitmap shown() {
		return ((BitmapDrawable) mImage.getDrawable()).getBitmap();
	}

	private void touch(View view, int action, long downTime, long offset, float x, float y) {
		// All events of one gesture share downTime; offset sets each event's own time. The last
		// argument is meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + offset, action, x, y, 0));
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Drags the picture 100 px to the left, presses crop and waits for the blur preview. */
	private void dragAndCrop() throws InterruptedException {
		// Down at x 200 and up at x 100 slides the picture 100 px left. Picture and screen are
		// both 470 tall, so the scale is 1, and the 320-px frame then covers picture columns 100
		// to 419.
		long down = SystemClock.uptimeMillis();
		touch(mImage, MotionEvent.ACTION_DOWN, down, 0, 200, 200);
		touch(mImage, MotionEvent.ACTION_MOVE, down, 10, 100, 200);
		touch(mImage, MotionEvent.ACTION_UP, down, 20, 100, 200);
		view(R.id.btn_crop_ca).performClick();
		// The 320-px crop appears at half size, so a 160-px width means the preview has arrived.
		waitUntil(() -> view(R.id.sb_apply_blur).getVisibility() == View.VISIBLE && shown().getWidth() == 160);
	}

	private void flingUp() {
		long down = SystemClock.uptimeMillis();
		// A 300-px upward swipe within 30 ms, fast enough to count as a fling rather than a drag.
		touch(mImage, MotionEvent.ACTION_DOWN, down, 0, 160, 400);
		touch(mImage, MotionEvent.ACTION_MOVE, down, 10, 160, 300);
		touch(mImage, MotionEvent.ACTION_MOVE, down, 20, 160, 180);
		touch(mImage, MotionEvent.ACTION_UP, down, 30, 160, 100);
		// Runs main-looper work due in the next 600 ms, so the slider changes started by the fling
		// finish.
		idleFor(600);
	}

	private static void assertNear(int expected, int actual, int tolerance) {
		// The tolerance is inclusive: a difference equal to it passes.
		assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
	}

	@Test
	public void extrasWithoutAPathShowTheSamplePicture() {
		// An extras bundle without the path key leads to the sample picture instead of a file.
		start(new Intent(mApp, CropperActivity.class).putExtra("unrelated", 1));

		Bitmap sample = shown();
		// The sample, scaled up to cover the screen: an orange disc on a dark blue ground.
		assertEquals(470, sample.getHeight());
		assertNear(0xFF, Color.red(sample.getPixel(sample.getWidth() / 2, 235)), 8);
		assertNear(0x1A, Color.red(sample.getPixel(2, 2)), 8);
	}

	@Test
	public void cropShowsTheFramedPartAndTheBlurSlider() throws Exception {
		startWithPicture(true);
		dragAndCrop();

		// The half-size preview starts at picture column 100 and ends at column 419.
		assertNear(100 * 255 / 639, Color.red(shown().getPixel(0, 10)), 4);
		// Column 419 gives red 167, against 39 at the left end; a tolerance of 4 absorbs JPEG
		// loss.
		assertNear(419 * 255 / 639, Color.red(shown().getPixel(159, 10)), 4);
		assertEquals(View.VISIBLE, view(R.id.btn_yes_ca).getVisibility());
	}

	@Test
	public void blurSliderBlursThePreview() throws Exception {
		startWithPicture(true);
		dragAndCrop();
		// In the 235-row preview the green edge is near row 117, so before blurring row 110 still
		// has green 0.
		assertTrue(Color.green(shown().getPixel(80, 110)) < 10);

		((SeekBar) view(R.id.sb_apply_blur)).setProgress(20);

		// Ten rows above the green edge, the box of radius 20 mixes in the white rows below it.
		waitUntil(() -> Color.green(shown().getPixel(80, 110)) > 40);
		// Mixed, not white: the box reaches only part of the white rows. Row 5, far above the
		// edge, stays dark.
		assertTrue(Color.green(shown().getPixel(80, 110)) < 200);
		assertTrue(Color.green(shown().getPixel(80, 5)) < 10);
	}

	@Test
	public void flingUpShowsTheColorSlidersThatBalanceTheirChannel() throws Exception {
		startWithPicture(true);
		dragAndCrop();
		// Sampled before balancing, to prove later that only blue changes.
		int before = shown().getPixel(80, 10);

		flingUp();
		// The fling swaps the blur slider for the color sliders.
		assertEquals(View.VISIBLE, view(R.id.sb_color_balance_red).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.sb_color_balance_blue).getVisibility());
		assertEquals(View.GONE, view(R.id.sb_apply_blur).getVisibility());

		((SeekBar) view(R.id.sb_color_balance_blue)).setProgress(150);

		// Blue 128 with input 1.5 becomes 255 * (128 / 255) ^ (1 / 1.5) = 161.
		waitUntil(() -> Color.blue(shown().getPixel(80, 10)) > 150);
		int after = shown().getPixel(80, 10);
		assertNear(161, Color.blue(after), 4);
		// The red and green sliders were not moved, so those channels must come out exactly as
		// before.
		assertEquals(Color.red(before), Color.red(after));
		assertEquals(Color.green(before), Color.green(after));
	}

	@Test
	public void longPressBringsBackTheWholePictureForANewCrop() throws Exception {
		startWithPicture(true);
		dragAndCrop();
		// Kept to check that it is recycled only after the lock below is released.
		Bitmap blurPreview = shown();

		// Holding the activity's lock, as a running effect does, keeps the blur preview alive.
		synchronized (mActivity) {
			long down = SystemClock.uptimeMillis();
			touch(mImage, MotionEvent.ACTION_DOWN, down, 0, 160, 200);
			// Advances the looper clock past the long-press delay, then waits in real time. While
			// the test holds the lock, the preview must stay unrecycled.
			idleFor(1000);
			Thread.sleep(200);
			assertFalse(blurPreview.isRecycled());
		}
		long end = System.currentTimeMillis() + 20000;
		// Polls in real time for the recycle that follows releasing the lock, with the same
		// 20-second limit as waitUntil.
		while (!blurPreview.isRecycled() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Once it is recycled, the view no longer shows it.
		assertTrue(blurPreview.isRecycled());
		// Passes if the view holds a non-bitmap drawable or a live bitmap.
		assertFalse(mImage.getDrawable() instanceof BitmapDrawable && shown().isRecycled());
		waitUntil(() -> view(R.id.btn_crop_ca).getVisibility() == View.VISIBLE);

		// The whole 640-px picture is back, not the 160-px preview.
		assertEquals(640, shown().getWidth());
		assertEquals(View.GONE, view(R.id.sb_apply_blur).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_yes_ca).getVisibility());
	}

	@Test
	public void okSavesTheBlurredBalancedPictureAndSetsItAsWallpaper() throws Exception {
		startWithPicture(true);
		dragAndCrop();
		((SeekBar) view(R.id.sb_apply_blur)).setProgress(20);
		// Waits for the blur to show before the fling, so both effects are in place when OK is
		// pressed.
		waitUntil(() -> Color.green(shown().getPixel(80, 110)) > 40);
		flingUp();
		((SeekBar) view(R.id.sb_color_balance_blue)).setProgress(150);
		waitUntil(() -> Color.blue(shown().getPixel(80, 10)) > 150);

		view(R.id.btn_yes_ca).performClick();
		// Done when the media scanner has been handed a path and the latest dialog has closed.
		waitUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty()
				&& !ShadowDialog.getLatestDialog().isShowing());

		// The first scanned path is the saved file.
		File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ConstantKeys.APP_DIR);
		assertEquals(appDir, saved.getParentFile());
		Bitmap wallpaper = BitmapFactory.decodeFile(saved.getPath());
		// Saved at the crop's full size of 320x470, not at the half-size preview's.
		assertEquals(320, wallpaper.getWidth());
		assertEquals(470, wallpaper.getHeight());
		// Blurred with radius 40 at full size: ten rows above the edge mix in white.
		assertTrue(Color.green(wallpaper.getPixel(160, 225)) > 40);
		// The blue balance gives 161 at full size, as in the preview; the tolerance of 6 covers
		// JPEG loss in the saved file.
		assertNear(161, Color.blue(wallpaper.getPixel(160, 20)), 6);
		// The same save also set the system wallpaper.
		assertNotNull(shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void pictureStreamThatCannotGoBackGivesItsSizesAndPreview() throws Exception {
		File picture = writePicture(new File(mApp.getFilesDir(), "picture.jpg"));
		SelnenexBitmap bitmap;
		try (FileInputStream in = new FileInputStream(picture)) {
			// A FileInputStream cannot reset, so sizes and preview must both come from a single
			// pass over the stream.
			bitmap = new SelnenexBitmap(in, 320, 470, 1600, 1200, true, true, false, true);
		}

		// The save size equals the picture's own 640x470, and the preview keeps all 640 columns,
		// with red near 255 at its last column.
		assertEquals(640, bitmap.getmSaveImgWidth());
		assertEquals(470, bitmap.getmSaveImgHeight());
		assertEquals(640, bitmap.getmPreviewBitmap().getWidth());
		assertNear(255, Color.red(bitmap.getmPreviewBitmap().getPixel(639, 10)), 4);
		try (FileInputStream in = new FileInputStream(picture)) {
			// Decoding a fresh stream for a 320x470 target still yields width 640.
			assertEquals(640, SelnenexBitmapUtils.decodeSampledBitmap(in, true, 320, 470, false).getWidth());
		}
	}

	@Test
	public void saveThatCannotWriteItsFileGivesNoPathAndScansNothing() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// A file stands where the app's folder should be.
		assertTrue(new File(pictures, ConstantKeys.APP_DIR).createNewFile());

		Bitmap wallpaper = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// With a plain file where the folder should be, the save returns null and no path reaches
		// the media scanner.
		assertNull(SelnenexBitmapUtils.compressAndSaveBitmap(mApp, wallpaper, ConstantKeys.APP_DIR, "BW"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
	}

	@Test
	public void guidesShowOnTheFirstRunOnly() throws Exception {
		// false leaves the preferences as a fresh test environment has them, so this counts as a
		// first run.
		startWithPicture(false);
		assertEquals(View.VISIBLE, view(R.id.rlout_guide_crop).getVisibility());
		// The crop button stays hidden while the crop guide is up.
		assertEquals(View.GONE, view(R.id.btn_crop_ca).getVisibility());

		touch(view(R.id.rlout_guide_crop), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 0, 10, 10);
		// One touch dismisses the guide; 400 ms of looper time lets its hiding finish.
		idleFor(400);
		assertEquals(View.GONE, view(R.id.rlout_guide_crop).getVisibility());
		view(R.id.btn_crop_ca).performClick();
		// After cropping, the blur guide appears and OK stays hidden until it is dismissed.
		waitUntil(() -> view(R.id.rlout_guide_blur).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.btn_yes_ca).getVisibility());

		touch(view(R.id.rlout_guide_blur), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 0, 10, 10);
		idleFor(400);
		assertEquals(View.VISIBLE, view(R.id.btn_yes_ca).getVisibility());

		// A second start in the same test reads the flags saved when the guides were dismissed, so
		// neither guide returns.
		startWithPicture(false);
		assertEquals(View.GONE, view(R.id.rlout_guide_crop).getVisibility());
		dragAndCrop();
		assertEquals(View.GONE, view(R.id.rlout_guide_blur).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.btn_yes_ca).getVisibility());
	}

	@Test
	public void undecodablePathShowsTheErrorAndFinishes() throws Exception {
		File broken = new File(mApp.getFilesDir(), "broken.jpg");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("not a picture".getBytes());
		}
		// As on a device, a file that holds no picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		start(new Intent(mApp, CropperActivity.class).putExtra(ConstantKeys.KEY_INPUT_IMAGE_PATH, broken.getPath()));

		// The activity toasts the error and finishes instead of showing an empty screen.
		assertTrue(ShadowToast.showedToast("Error : Failed to open image."));
		assertTrue(mActivity.isFinishing());
	}
}
