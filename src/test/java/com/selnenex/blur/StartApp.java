package com.selnenex.blur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a launcher does: through the package manager's
 * launch intent for the package. Prints the screen that shows and the controls on it. The
 * README's start command runs it; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println(describeLauncherScreen());
	}

	static String describeLauncherScreen() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// This resolves the manifest's MAIN/LAUNCHER activity. It returns null when there is none,
		// and the next line then throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		StringBuilder out = new StringBuilder("Screen: " + screen.getSimpleName() + "\n");
		describe(activity.findViewById(android.R.id.content), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		// Hidden and gone views, with everything inside them, are skipped, so only what a user can
		// see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		} else if (view instanceof TextView) {
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		} else if (view.getId() != View.NO_ID) {
			out.append("  ").append(view.getClass().getSimpleName()).append(' ')
					.append(view.getResources().getResourceEntryName(view.getId()))
					.append(" (").append(view.getContentDescription()).append(")\n");
		}
	}
}
