/*
 * Starts the app's picture flow from three buttons: pick from the gallery, capture with a camera
 * app, or open the About screen. Gallery and camera requests both come back through
 * onActivityResult. It turns each successful result into a file path and starts CropperActivity
 * with that path as an extra. For a capture, the path is chosen in launchCamera before the camera
 * starts and kept in mCameraImagePath, because onActivityResult reads that field instead of the
 * result's data.
 */
package com.selnenex.blur;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selnenex.utils.SelnenexAndroidUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Launcher screen: hands a picture from the gallery or the camera to CropperActivity, and
 * opens the About screen.
 */
public class DashboardActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DashboardActivity.class.getSimpleName();
	private ImageButton mBtnLaunchGallery;
	private ImageButton mBtnCamera;
	private ImageButton mBtnAbout;
	/**
	 * Absolute path of the file the camera app is asked to write. It is set by launchCamera and
	 * read only when a CODE_LAUNCH_CAMERA result arrives.
	 */
	private String mCameraImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelnenexAndroidUtils.setFullScreen(this, false);
		setContentView(R.layout.activity_dashboard_layout);

		mBtnLaunchGallery = (ImageButton)findViewById(R.id.btn_launch_gallery_da);
		mBtnLaunchGallery.setOnClickListener(this);

		mBtnCamera = (ImageButton)findViewById(R.id.btn_camera_da);
		mBtnCamera.setOnClickListener(this);

		mBtnAbout = (ImageButton)findViewById(R.id.btn_about_da);
		mBtnAbout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by view id, so a click from any other view does nothing.
		int viewID = v.getId();

		if(viewID == mBtnLaunchGallery.getId()){
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					ConstantKeys.CODE_PICK_IMAGE);
		} else if(viewID == mBtnCamera.getId()){
			launchCamera();
		} else if(viewID == mBtnAbout.getId()){
			startActivity(new Intent(this, AboutActivity.class));
		}
	}

	private void launchCamera() {
		// Checks that some activity handles the capture action before any folder or file is made,
		// so with no camera app only the toast appears.
		if(!SelnenexAndroidUtils.isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)){
			SelnenexAndroidUtils.showToast(getApplicationContext(), "No camera app found.", Toast.LENGTH_LONG);
			return;
		}
		File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				ConstantKeys.APP_DIR);
		// The boolean result is not read; mkdirs also returns false when the folder already
		// exists.
		appDir.mkdirs();
		// Locale.US keeps the digits ASCII whatever the device locale. The pattern gives eight
		// date digits, an underscore and six time digits, which the test matches as
		// IMG_\d{8}_\d{6}.jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File imageFile = new File(appDir, ConstantKeys.JPEG_FILE_PREFIX + timeStamp + ConstantKeys.JPEG_FILE_SUFFIX);
		mCameraImagePath = imageFile.getAbsolutePath();
		SelnenexAndroidUtils.LOGD(TAG, "Camera output : " + mCameraImagePath);

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to this file Uri. The path is
		// therefore known here, not taken from the result.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		startActivityForResult(cameraIntent, ConstantKeys.CODE_LAUNCH_CAMERA);
	}

	/**
	 * Passes a path, not a bitmap, so CropperActivity decodes the file itself.
	 */
	private void openCropper(String imagePath) {
		Intent cropIntent = new Intent(this, CropperActivity.class);
		cropIntent.putExtra(ConstantKeys.KEY_INPUT_IMAGE_PATH, imagePath);
		startActivity(cropIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture opens nothing.
		if(resultCode != RESULT_OK){
			return;
		}
		// A gallery result carries a Uri that is turned into a file path, and only a supported
		// extension opens the crop screen. The tests show that a media Uri with no row and a .txt
		// file both end in the toast.
		if(requestCode == ConstantKeys.CODE_PICK_IMAGE){
			String imagePath = SelnenexAndroidUtils.getFilePathFromUri(data.getData(), getApplicationContext());
			if(SelnenexAndroidUtils.isImageFileFormatSupported(SelnenexAndroidUtils.getFileExtension(imagePath),
					ConstantKeys.FILE_SUPPORT_LIST)){
				openCropper(imagePath);
			} else {
				SelnenexAndroidUtils.showToast(getApplicationContext(), "Unsupported image format.", Toast.LENGTH_LONG);
			}
		} else if(requestCode == ConstantKeys.CODE_LAUNCH_CAMERA){
			// The capture's data Intent is not read; the path fixed in launchCamera is used.
			openCropper(mCameraImagePath);
		}
	}
}
