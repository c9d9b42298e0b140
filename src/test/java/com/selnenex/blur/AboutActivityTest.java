/*
 * Checks the About screen's sharing buttons by clicking each one in a Robolectric activity and
 * reading the intent or toast it produces. The share button must wrap an ACTION_SEND carrying the
 * store link in a chooser, and the rate button must view the store listing Uri. The social-share
 * button must toast when its app is absent. After the test registers that app's activity, intent
 * filter and version provider, the same button must instead start the app for a result, with the
 * link in its method arguments.
 */
package com.selnenex.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/**
	 * setup() runs create, start and resume and makes the window visible, so the buttons accept
	 * performClick.
	 */
	private AboutActivity startAbout() {
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	@Test
	public void shareButtonOffersTheStoreLinkThroughAChooser() {
		AboutActivity activity = startAbout();
		activity.findViewById(R.id.btn_share_general).performClick();

		// getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
		// next one started.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser holds the real share intent under EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.selnenex.blur",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateButtonOpensTheMarketListing() {
		AboutActivity activity = startAbout();
		activity.findViewById(R.id.btn_rate).performClick();

		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.selnenex.blur"), rate.getData());
	}

	@Test
	public void facebookButtonWithoutTheFacebookAppShowsAToast() {
		AboutActivity activity = startAbout();
		activity.findViewById(R.id.btn_share_fb).performClick();

		// No package is registered in this test, so the button finds no app and only toasts.
		assertEquals("Please install facebook app for sharing on facebook.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Test stand-in for the Facebook app's version provider: it lists the protocol versions
	 * that the app speaks, which the SDK searches for its share dialog's minimum version.
	 */
	public static class FacebookVersionProviderStandIn extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor versions = new MatrixCursor(new String[] {"version"});
			for (int version : new int[] {20121101, 20130502, 20130618, 20131107, 20140204, 20140324,
					20140701, 20141001, 20141028, 20141107, 20141218}) {
				versions.addRow(new Object[] {version});
			}
			return versions;
		}

		@Override
		public String getType(Uri uri) {
			// Only query has content; the other operations answer null or zero.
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
	public void facebookButtonWithTheFacebookAppSendsTheStoreLinkToIt() {
		// The SDK skips its check of the Facebook app's signature on an emulator running a debug build.
		ShadowBuild.setBrand("generic");
		// ORs the flag in, so the application's other flags stay as they were.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// An activity answering the platform action in the default category is what intent
		// resolution needs to treat the app as installed.
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		packageManager.addActivityIfNotPresent(facebook);
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(facebook, filter);
		// Binds the version provider under the authority the sharing code queries, so a usable
		// protocol version is found.
		Robolectric.setupContentProvider(FacebookVersionProviderStandIn.class, "com.facebook.katana.provider.PlatformProvider");

		AboutActivity activity = startAbout();
		activity.findViewById(R.id.btn_share_fb).performClick();

		// No toast means the button found the app instead of falling back to the message.
		assertNull(ShadowToast.getLatestToast());
		// The share is started for a result, so it sits in the for-result queue and not in
		// getNextStartedActivity.
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", share.intent.getAction());
		assertEquals("com.facebook.katana", share.intent.getPackage());
		// The link travels inside the method-arguments bundle under the key LINK.
		Bundle arguments = share.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertEquals("https://play.google.com/store/apps/details?id=com.selnenex.blur", arguments.getString("LINK"));
	}
}
