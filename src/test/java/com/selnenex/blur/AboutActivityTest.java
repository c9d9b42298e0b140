package com.selnenex.blur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private AboutActivity startAbout() {
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	@Test
	public void shareButtonOffersTheStoreLinkThroughAChooser() {
		AboutActivity activity = startAbout();
		activity.findViewById(R.id.btn_share_general).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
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

		assertEquals("Please install facebook app for sharing on facebook.", ShadowToast.getTextOfLatestToast());
	}
}
