package com.selnenex.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Holds one decoded preview bitmap plus three size sets for the same image: the original bounds,
 * the planned save size and the preview size. All six sizes become -1 after purgeInputBitmap.
 */
public class SelnenexBitmap {

	private Bitmap	mPreviewBitmap					= null;
	private int		mOrgImgWidth, mOrgImgHeight;
	private int		mPreviewImgWidth, mPreviewImgHeight;
	private int		mSaveImgWidth, mSaveImgHeight;
	private boolean	isSaveImgScaled;

	private static final String	TAG	= SelnenexBitmap.class.getSimpleName();

	/**
	 * isSaveRsz is accepted but never read. Only the save size is computed here and no save bitmap
	 * is decoded, so mSaveImgWidth and mSaveImgHeight describe a planned output size.
	 */
	public SelnenexBitmap(String inInputImagePath, int maxPreviewWidh, int maxPreviewHeight, int maxSaveWidth,
			int maxSaveHeight, boolean isPrevRsz, boolean isSaveRsz, boolean isHardRszPreview, boolean isHardRszSave)
	{

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode, so BitmapFactory fills outWidth and outHeight without allocating
		// pixels. An unreadable file leaves them at -1.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Config.ARGB_8888;
		BitmapFactory.decodeFile(inInputImagePath, options);
		
		// this holds original image width and height
		mOrgImgWidth = options.outWidth;
		mOrgImgHeight = options.outHeight;
		
		SelnenexAndroidUtils.LOGD(TAG, "mOrgImgWidth : " + mOrgImgWidth);
		SelnenexAndroidUtils.LOGD(TAG, "mOrgImgHeight : " + mOrgImgHeight);
		
		// The sample size comes from the save limits, not the preview limits, so the second bounds
		// pass gives the size a save decode would produce.
		options.inSampleSize = SelnenexBitmapUtils.calculateInSampleSize(options, maxSaveWidth, maxSaveHeight,
				isHardRszSave);
		// decode the bounds again with the sample size applied
		BitmapFactory.decodeFile(inInputImagePath, options);
		// this holds image width and height after pre scaling
		mSaveImgWidth = options.outWidth;
		mSaveImgHeight = options.outHeight;
		
		SelnenexAndroidUtils.LOGD(TAG, "mSaveImgWidth : " + mSaveImgWidth);
		SelnenexAndroidUtils.LOGD(TAG, "mSaveImgHeight : " + mSaveImgHeight);

		// is there a need to further compress the mSaveImgWidth and mSaveImgHeight
		if (mSaveImgWidth * mSaveImgHeight > maxSaveWidth * maxSaveHeight) {
			double scaleWidth = (double) maxSaveWidth / (double) mSaveImgWidth;
			double scaleHeight = (double) maxSaveHeight / (double) mSaveImgHeight;
			// The smaller factor keeps the aspect ratio and keeps both sides within their caps.
			// Casting to int truncates, so a result can be one pixel under the exact value.
			double scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
			int newWidth = (int) (scale * mSaveImgWidth);
			int newHeight = (int) (scale * mSaveImgHeight);
			mSaveImgWidth = newWidth;
			mSaveImgHeight = newHeight;
			isSaveImgScaled = true;
			SelnenexAndroidUtils.LOGD(TAG, "Second Itr mSaveImgWidth : " + mSaveImgWidth);
			SelnenexAndroidUtils.LOGD(TAG, "Second Itr mSaveImgHeight : " + mSaveImgHeight);
		}

		// decode the preview image from the given bitmap and scaled and load into memory
		mPreviewBitmap = SelnenexBitmapUtils.decodeSampledBitmap(inInputImagePath, isPrevRsz, maxPreviewWidh,
				maxPreviewHeight, isHardRszPreview);
		// A failed decode leaves the preview size at its default of 0 rather than -1, and the
		// object is still built.
		if (mPreviewBitmap != null) {
			mPreviewImgWidth = mPreviewBitmap.getWidth();
			mPreviewImgHeight = mPreviewBitmap.getHeight();
			SelnenexAndroidUtils.LOGD(TAG, "mPreviewImageWidth : " + mPreviewImgWidth);
			SelnenexAndroidUtils.LOGD(TAG, "mPreviewImageHeight : " + mPreviewImgHeight);
		} else {
			SelnenexAndroidUtils.LOGD(TAG, "Failed Decoding Input Image. mPreviewBimtap NULL");
		}
		SelnenexAndroidUtils.LOGD(TAG, "isSaveImgScaled : " + isSaveImgScaled);
	}

	/**
	 * Same steps as the path constructor. All three decodes read the same stream, which is taken
	 * back to its mark after each bounds pass.
	 */
	public SelnenexBitmap(InputStream inputStream, int maxPreviewWidh, int maxPreviewHeight, int maxSaveWidth,
			int maxSaveHeight, boolean isPrevRsz, boolean isSaveRsz, boolean isHardRszPreview, boolean isHardRszSave)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Config.ARGB_8888;
		inputStream = SelnenexBitmapUtils.markStream(inputStream);
		BitmapFactory.decodeStream(inputStream, null, options);
		SelnenexBitmapUtils.resetStream(inputStream);

		// this holds original image width and height
		mOrgImgWidth = options.outWidth;
		mOrgImgHeight = options.outHeight;

		SelnenexAndroidUtils.LOGD(TAG, "mOrgImgWidth : " + mOrgImgWidth);
		SelnenexAndroidUtils.LOGD(TAG, "mOrgImgHeight : " + mOrgImgHeight);

		// This is computed from the bounds of the first pass. If the stream gave no header,
		// outWidth and outHeight are -1 and the sample size stays 1.
		options.inSampleSize = SelnenexBitmapUtils.calculateInSampleSize(options, maxSaveWidth, maxSaveHeight,
				isHardRszSave);
		// decode the bounds again with the sample size applied
		BitmapFactory.decodeStream(inputStream, null, options);
		SelnenexBitmapUtils.resetStream(inputStream);
		// this holds image width and height after pre scaling
		mSaveImgWidth = options.outWidth;
		mSaveImgHeight = options.outHeight;

		SelnenexAndroidUtils.LOGD(TAG, "mSaveImgWidth : " + mSaveImgWidth);
		SelnenexAndroidUtils.LOGD(TAG, "mSaveImgHeight : " + mSaveImgHeight);

		// is there a need to further compress the mSaveImgWidth and mSaveImgHeight
		if (mSaveImgWidth * mSaveImgHeight > maxSaveWidth * maxSaveHeight) {
			double scaleWidth = (double) maxSaveWidth / (double) mSaveImgWidth;
			double scaleHeight = (double) maxSaveHeight / (double) mSaveImgHeight;
			double scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
			int newWidth = (int) (scale * mSaveImgWidth);
			int newHeight = (int) (scale * mSaveImgHeight);
			mSaveImgWidth = newWidth;
			mSaveImgHeight = newHeight;
			isSaveImgScaled = true;
			SelnenexAndroidUtils.LOGD(TAG, "Second Itr mSaveImgWidth : " + mSaveImgWidth);
			SelnenexAndroidUtils.LOGD(TAG, "Second Itr mSaveImgHeight : " + mSaveImgHeight);
		}

		// decode the preview image from the given bitmap and scaled and load into memory
		mPreviewBitmap = SelnenexBitmapUtils.decodeSampledBitmap(inputStream, isPrevRsz, maxPreviewWidh, maxPreviewHeight, isHardRszPreview);
		if (mPreviewBitmap != null) {
			mPreviewImgWidth = mPreviewBitmap.getWidth();
			mPreviewImgHeight = mPreviewBitmap.getHeight();
			SelnenexAndroidUtils.LOGD(TAG, "mPreviewImageWidth : " + mPreviewImgWidth);
			SelnenexAndroidUtils.LOGD(TAG, "mPreviewImageHeight : " + mPreviewImgHeight);
		} else {
			SelnenexAndroidUtils.LOGD(TAG, "Failed Decoding Input Image. mPreviewBimtap NULL");
		}
		SelnenexAndroidUtils.LOGD(TAG, "isSaveImgScaled : " + isSaveImgScaled);
	}

	/**
	 * Sizes are reset to -1 even when recycling fails. The field is set to null only when
	 * recycleBitmap reports success, so a null or already recycled bitmap returns false and the
	 * reference stays.
	 */
	public boolean purgeInputBitmap() {
		boolean success = false;
		mOrgImgWidth = -1;
		mOrgImgHeight = -1;
		mPreviewImgWidth = -1;
		mPreviewImgHeight = -1;
		mSaveImgWidth = -1;
		mSaveImgHeight = -1;
		if (SelnenexBitmapUtils.recycleBitmap(mPreviewBitmap)) {
			mPreviewBitmap = null;
			success = true;
		}
		return success;
	}

	/**
	 * Only the preview is dropped. The original and save sizes stay valid for later use.
	 */
	public boolean purgeJustPreviewBitmap() {
		boolean success = false;
		mPreviewImgWidth = -1;
		mPreviewImgHeight = -1;
		if (SelnenexBitmapUtils.recycleBitmap(mPreviewBitmap)) {
			mPreviewBitmap = null;
			success = true;
		}
		return success;
	}

	/**
	 * @return the mPreviewBitmap
	 */
	public Bitmap getmPreviewBitmap() {
		return mPreviewBitmap;
	}

	/**
	 * @param mPreviewBitmap
	 *            the mPreviewBitmap to set
	 */
	public void setmPreviewBitmap(Bitmap mPreviewBitmap) {
		this.mPreviewBitmap = mPreviewBitmap;
	}

	/**
	 * @return the mOrgImgWidth
	 */
	public int getmOrgImgWidth() {
		return mOrgImgWidth;
	}

	/**
	 * @param mOrgImgWidth
	 *            the mOrgImgWidth to set
	 */
	public void setmOrgImgWidth(int mOrgImgWidth) {
		this.mOrgImgWidth = mOrgImgWidth;
	}

	/**
	 * @return the mOrgImgHeight
	 */
	public int getmOrgImgHeight() {
		return mOrgImgHeight;
	}

	/**
	 * @param mOrgImgHeight
	 *            the mOrgImgHeight to set
	 */
	public void setmOrgImgHeight(int mOrgImgHeight) {
		this.mOrgImgHeight = mOrgImgHeight;
	}

	/**
	 * @return the mPreviewImgWidth
	 */
	public int getmPreviewImgWidth() {
		return mPreviewImgWidth;
	}

	/**
	 * @param mPreviewImgWidth
	 *            the mPreviewImgWidth to set
	 */
	public void setmPreviewImgWidth(int mPreviewImgWidth) {
		this.mPreviewImgWidth = mPreviewImgWidth;
	}

	/**
	 * @return the mPreviewImgHeight
	 */
	public int getmPreviewImgHeight() {
		return mPreviewImgHeight;
	}

	/**
	 * @param mPreviewImgHeight
	 *            the mPreviewImgHeight to set
	 */
	public void setmPreviewImgHeight(int mPreviewImgHeight) {
		this.mPreviewImgHeight = mPreviewImgHeight;
	}

	/**
	 * @return the mSaveImgWidth
	 */
	public int getmSaveImgWidth() {
		return mSaveImgWidth;
	}

	/**
	 * @param mSaveImgWidth
	 *            the mSaveImgWidth to set
	 */
	public void setmSaveImgWidth(int mSaveImgWidth) {
		this.mSaveImgWidth = mSaveImgWidth;
	}

	/**
	 * @return the mSaveImgHeight
	 */
	public int getmSaveImgHeight() {
		return mSaveImgHeight;
	}

	/**
	 * @param mSaveImgHeight
	 *            the mSaveImgHeight to set
	 */
	public void setmSaveImgHeight(int mSaveImgHeight) {
		this.mSaveImgHeight = mSaveImgHeight;
	}

	/**
	 * @return the isSaveImgScaled
	 */
	public boolean isSaveImgScaled() {
		return isSaveImgScaled;
	}

	/**
	 * @param isSaveImgScaled the isSaveImgScaled to set
	 */
	public void setSaveImgScaled(boolean isSaveImgScaled) {
		this.isSaveImgScaled = isSaveImgScaled;
	}

}
