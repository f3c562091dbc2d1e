/*
 * Runs the app under Robolectric as a loop of short turns. A started-activity intent is resolved
 * to a class; the top screen is paused and stopped, and the new one is built with setup and
 * pushed. Finished screens are destroyed, and if the top one went, the one below is restarted and
 * resumed. Each turn advances the main looper 10 ms, sleeps 10 ms of real time for background
 * threads, takes the next started intent and prints the latest dialog or toast when it changes. It
 * ends when no screen is left and none is starting, or when time runs out.
 */
package com.zenlatec.vfsclite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app as Android would, on a device on Wi-Fi, for -Dseconds (60
 * unless given). It starts the manifest's launcher activity, then each activity the app asks for,
 * resolved through the package manager, and prints each screen, dialog and toast. The default test
 * run leaves it out: mvn -B test -Dtest=AppStart -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Shares MainActivityTest's Wi-Fi setup, so connection code finds an active network.
		MainActivityTest.wifi(app, true);
		// A manual connect goes to this machine.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vainterfaceipaddress", "127.0.0.1")
				.commit();

		Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
		// The first screen is the manifest's launcher activity, resolved like any later intent.
		Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
		AlertDialog dialog = null;
		Toast toast = null;
		// The property is read in seconds; the default 60 gives an end 60000 ms ahead.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			if (intent != null) {
				String name = pm.resolveActivity(intent, 0).activityInfo.name;
				System.out.println("Screen: " + name);
				if (!screens.isEmpty()) {
					// The deque works as a stack: peek is the screen in front, and push puts the
					// new one on top.
					screens.peek().pause().stop();
				}
				screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
			}
			// Finished screens leave; the one below comes back.
			for (ActivityController<? extends Activity> screen : screens.toArray(new ActivityController[0])) {
				if (screen.get().isFinishing()) {
					boolean top = screen == screens.peek();
					screens.remove(screen);
					(top ? screen.pause().stop() : screen).destroy();
					if (top && !screens.isEmpty()) {
						screens.peek().restart().resume();
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			// getNextStartedActivity hands out one intent per call, so several starts in one turn
			// are handled over the following turns.
			intent = shadowOf(app).getNextStartedActivity();
			// Compares by identity, so each dialog or toast is printed once, when it first becomes
			// the latest.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (screens.isEmpty() && intent == null) {
				System.out.println("The app has finished.");
				return;
			}
		}
	}
}
