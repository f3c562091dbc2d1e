/*
 * Runs MainActivity under Robolectric against a VaInterface server on a local port. It checks
 * connect, discovery, keep-alive, controls, tilt, tooltips and settings through the lines the
 * server receives, the dialogs and toasts shown, and view state. Each test writes preferences,
 * starts the activity with start and waits with waitFor. waitFor runs main-looper tasks in real
 * time, so the app's network threads and the looper take turns. setUp resets the static attempt
 * counter and puts the device on Wi-Fi; tearDown pauses the activity and closes the server.
 */
package com.zenlatec.vfsclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlatec.splashscreen.SplashScreen;
import com.zenlatec.tooltips.ToolTipView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.VaInterface;

/** What the app does, through MainActivity as the app starts it, with the VA interface of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private VaInterface va;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// connectAttempts is static, so a count left by one test would carry into the next one.
		MainActivity.connectAttempts = 0;
		wifi(app, true);
	}

	@After
	public void tearDown() throws Exception {
		// Pausing lets the activity stop its work before the server closes. A test that has
		// already paused sets controller to null, so it isn't paused twice.
		if (controller != null) {
			controller.pause();
		}
		if (va != null) {
			// Lets the app's link threads see the end before the looper is reset.
			va.close();
			Thread.sleep(200);
		}
	}

	/** The device on an active Wi-Fi network, or on none. */
	static void wifi(Context app, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An available, connected Wi-Fi network becomes the active one; null leaves the device
		// with no active network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Auto-connect off, address 127.0.0.1 and the port given. */
	private void manualSettings(int port) {
		// commit writes the values synchronously, so they are in place before start reads them.
		prefs().edit().putBoolean("auto_connect", false).putString("vainterfaceipaddress", "127.0.0.1")
				.putString("vainterfaceport", String.valueOf(port)).commit();
	}

	private void start() {
		// setup takes the activity through create, start and resume; idle(0) then runs the tasks
		// those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(0);
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs the tasks that fall due; 0
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper's tasks one by one, in real time, until the condition holds. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Gives up after 40 s of real time with "timed out". Tasks run one at a time, so the
		// condition is checked between them; while the looper is idle, a 5 ms sleep lets other
		// threads deliver.
		for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/** The next line the VA interface receives that starts with prefix; others are skipped. */
	private String next(String prefix) throws InterruptedException {
		String[] line = {null};
		// poll removes each line, so skipped lines are gone for later calls. Example: with "KA1"
		// then "A03=0" queued, next("A0") drops "KA1" and returns "A03=0". The array lets the
		// lambda keep the last line.
		waitFor(() -> (line[0] = va.received.poll()) != null && line[0].startsWith(prefix));
		return line[0];
	}

	private AlertDialog dialog() throws InterruptedException {
		// Returns the latest dialog shown so far, which need not be a new one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	/** The dialog with this title shows, and its first button finishes the activity. */
	private void dialogFinishes(String expectedTitle) throws InterruptedException {
		AlertDialog dialog = dialog();
		assertEquals(expectedTitle, title(dialog));
		// The neutral button is the one expected to finish the activity.
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	private void touch(View view, int action, float x, float y) {
		// Coordinates are in the view's own frame, because the event goes straight to the view's
		// dispatchTouchEvent.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle(0);
	}

	/** A manual connect to the stand-in, up to the sync lines that follow the version check. */
	private void connect(String version) throws Exception {
		va = new VaInterface(0, version);
		// Turns auto-connect off and points the app at va.port(), so only the connect button dials
		// the server.
		manualSettings(va.port());
		start();
		view(R.id.connect_button).performClick();
		// The identification line must end with the app's software version and type; the serial in
		// between is not checked.
		assertTrue(next("Virtual Avionics VFSC alias=vfsc serial=").endsWith(" swver=1.0 type=0"));
	}

	private void connect() throws Exception {
		connect("2.1.33.0");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Connected to VA Version 2.1.33.0", ShadowToast.getTextOfLatestToast());
		// After the connected toast the app sends the throttle, A03, and then the rudder, A01,
		// both at 0, in that order.
		assertEquals("A03=0", next("A0"));
		assertEquals("A01=0", next("A0"));
	}

	private Sensor accelerometer() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// With the filter off, one tilt event reaches the bars and lines at once and gives the
		// exact numbers asserted.
		prefs().edit().putBoolean("use_filter", false).commit();
		return accelerometer;
	}

	private void tilt(Sensor accelerometer, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
		idle(0);
	}

	private int image(int id) {
		// Reads which drawable resource the ImageView was given, so the icon and LED states can be
		// compared by id.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void manualConnectIdentifiesAndSynchronizes() throws Exception {
		connect();
	}

	@Test
	public void autoConnectFindsTheServerThroughDiscovery() throws Exception {
		// No settings are written, so the app finds the server by discovery rather than by
		// address.
		va = new VaInterface(0, "2.1.33.0");
		start();
		next("Virtual Avionics VFSC");
		waitFor(() -> "Connected to VA Version 2.1.33.0".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void olderVersionIsRejectedAndFinishes() throws Exception {
		connect("2.1.32.0");
		dialogFinishes("Unsupported VA interface 2.1.32.0");
		// A refused version shows no connected toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void failedConnectRetriesThenShowsOneError() throws Exception {
		// Opening and closing a ServerSocket yields a local port with nothing listening, so every
		// attempt is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		manualSettings(closed.getLocalPort());
		start();
		view(R.id.connect_button).performClick();
		AlertDialog dialog = dialog();
		// Once the error shows, the attempt counter is back at 0 and the button can be used again.
		assertEquals(0, MainActivity.connectAttempts);
		assertTrue(view(R.id.connect_button).isEnabled());
		assertEquals("No VA interface at this address", title(dialog));
		assertEquals("127.0.0.1", shadowOf(dialog).getMessage());
		// After more real and looper time there is still one dialog shown: the failure is reported
		// once, not once per attempt.
		Thread.sleep(300);
		idle(0);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void failedDiscoveryOffersTheSettings() throws Exception {
		start();
		AlertDialog dialog = dialog();
		assertEquals("No VA interface found", title(dialog));
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		// The neutral button turns auto-connect off and opens SettingsActivity.
		assertFalse(prefs().getBoolean("auto_connect", true));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutWifiNothingConnects() throws Exception {
		wifi(app, false);
		va = new VaInterface(0, "2.1.33.0");
		start();
		assertEquals("No Wi-Fi", title(dialog()));
		// Half a second of real time with an empty queue shows the app never dialled the server
		// while offline.
		Thread.sleep(500);
		idle(0);
		assertTrue(va.received.isEmpty());
	}

	@Test
	public void keepAliveHoldsTheLinkUntilTheServerStopsAnswering() throws Exception {
		connect();
		// Each 2 s of looper time brings one keep-alive line, KA and one digit. One link through
		// eight rounds shows the link was never reopened.
		for (int i = 0; i < 8; i++) {
			idle(2000);
			assertTrue(next("KA").matches("KA\\d"));
			Thread.sleep(100);
		}
		assertEquals(1, va.links.size());
		// With answers off, each wait step advances the looper 2 s until the server no longer
		// lists the link.
		va.answerKeepAlive = false;
		java.net.Socket link = va.links.get(0);
		waitFor(() -> {
			idle(2000);
			return !va.links.contains(link);
		});
	}

	@Test
	public void gearPressesSendGearKeysAndLedLinesSwitchTheLed() throws Exception {
		connect();
		View gear = view(R.id.gear_button);
		// Presses alternate K02 and K03. The LED reads off, on, off after each, and the button
		// stays disabled from the press until the line that switches the LED has been handled.
		String[] keys = {"K02=01", "K03=01", "K02=01"};
		int[] leds = {R.drawable.led_off, R.drawable.led_on, R.drawable.led_off};
		for (int i = 0; i < 3; i++) {
			gear.performClick();
			assertFalse(gear.isEnabled());
			assertEquals(keys[i], next("K0"));
			waitFor(gear::isEnabled);
			assertEquals(leds[i], image(R.id.led_imageview));
		}
	}

	@Test
	public void brakesRampWhileHeldAndReleaseOnLift() throws Exception {
		connect();
		View brakes = view(R.id.breaks_button);
		touch(brakes, MotionEvent.ACTION_DOWN, 1, 1);
		// While held, both brake axes step up every 500 ms of looper time through these values;
		// lifting sends -16383 to both.
		for (String value : new String[] {"3276", "4095", "5461", "8191", "16383"}) {
			assertEquals("A08=" + value, next("A08"));
			assertEquals("A09=" + value, next("A09"));
			idle(500);
		}
		touch(brakes, MotionEvent.ACTION_UP, 1, 1);
		assertEquals("A08=-16383", next("A0"));
		assertEquals("A09=-16383", next("A0"));
	}

	@Test
	public void rudderAndThrottleSendTheirBars() throws Exception {
		connect();
		SeekBar rudder = view(R.id.rudder_bar);
		// A touch three quarters across puts the progress above 16383, and the app sends 16383
		// minus the progress, a negative value, as A01; lifting returns it to 0.
		touch(rudder, MotionEvent.ACTION_DOWN, rudder.getWidth() * 3 / 4f, 1);
		assertTrue(rudder.getProgress() > 16383);
		assertEquals("A01=" + (16383 - rudder.getProgress()), next("A01"));
		touch(rudder, MotionEvent.ACTION_UP, rudder.getWidth() * 3 / 4f, 1);
		assertEquals("A01=0", next("A01"));

		VerticalSeekBar throttle = view(R.id.throttle_bar);
		// A touch at half the throttle bar's height maps through VerticalSeekBar to 8192, shown as
		// 50 %.
		touch(throttle, MotionEvent.ACTION_DOWN, 1, throttle.getHeight() / 2f);
		assertEquals("A03=8192", next("A03"));
		assertEquals("50 %", ((TextView) view(R.id.throttle_reading)).getText().toString());
	}

	@Test
	public void tiltMovesTheBarsAndTouchInsideTheFrameCalibrates() throws Exception {
		Sensor accelerometer = accelerometer();
		connect();
		// Start begins reading: the button shows the pause icon and the settings button is locked.
		view(R.id.startstop_button).performClick();
		assertEquals(R.drawable.ic_action_pause_scaled, image(R.id.startstop_button));
		assertFalse(view(R.id.settings_button).isEnabled());

		// As in SensorReaderTest, 2.45 is half of full scale, which gives 8190 on the right and up
		// bars; the left aileron bar stays hidden.
		tilt(accelerometer, 0, 2.45f, 2.45f);
		assertEquals("A00=8190", next("A00"));
		assertEquals("A02=-8190", next("A02"));
		ProgressBar right = view(R.id.aileron_right), up = view(R.id.elevator_up);
		assertEquals(8190, right.getProgress());
		assertEquals(8190, up.getProgress());
		assertEquals(View.INVISIBLE, view(R.id.aileron_left).getVisibility());

		View yoke = view(R.id.yoke_imageview);
		// A point a quarter of the way down the yoke image, at its horizontal centre, lies inside
		// the radar frame. The touch calibrates, so the same tilt then reads 0 and the up bar
		// hides.
		touch(view(R.id.radar_frame), MotionEvent.ACTION_DOWN, yoke.getLeft() + yoke.getWidth() / 2f,
				yoke.getTop() + yoke.getHeight() / 4f);
		tilt(accelerometer, 0, 2.45f, 2.45f);
		assertEquals("A00=0", next("A00"));
		assertEquals(View.INVISIBLE, up.getVisibility());

		// Stop brings back the play icon, hides the bars and the frame, and unlocks settings.
		view(R.id.startstop_button).performClick();
		assertEquals(R.drawable.ic_action_play_scaled, image(R.id.startstop_button));
		assertEquals(View.INVISIBLE, right.getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.radar_frame).getVisibility());
		assertTrue(view(R.id.settings_button).isEnabled());
	}

	@Test
	public void withoutAccelerometerTheDialogFinishes() throws Exception {
		// Auto-connect is turned off so no discovery dialog competes with the one checked; port
		// 9000 is never dialled because connect is not pressed.
		manualSettings(9000);
		// Listener registration fails, so pressing start reports that there is no accelerometer.
		shadowOf(sensors).setForceListenersToFail(true);
		start();
		view(R.id.startstop_button).performClick();
		dialogFinishes("No accelerometer");
	}

	@Test
	public void backKeyAsksThenFinishes() throws Exception {
		manualSettings(9000);
		start();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialogFinishes("Quit the controller?");
	}

	@Test
	public void pauseStopsReadingAndClosesTheLink() throws Exception {
		accelerometer();
		connect();
		view(R.id.startstop_button).performClick();
		// The accelerometer listener exists while running and is gone after pause. controller is
		// set to null so tearDown doesn't pause again.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		controller.pause();
		controller = null;
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(R.drawable.ic_action_play_scaled, image(R.id.startstop_button));
		waitFor(va.links::isEmpty);
	}

	@Test
	public void overviewShowsEachTipAtItsTargetThenCanBeTurnedOff() throws Exception {
		manualSettings(9000);
		start();
		ViewGroup tips = view(R.id.activity_main_tooltipRelativeLayout);
		// The overview walks eight tips in this order, with the start button twice. Each tip must
		// sit directly below or above its target with the target's centre inside its width;
		// clicking it brings up the next.
		int[] targets = {R.id.startstop_button, R.id.connect_button, R.id.settings_button, R.id.startstop_button,
				R.id.rudder_bar, R.id.throttle_bar, R.id.gear_button, R.id.breaks_button};
		int[] at = new int[2], from = new int[2];
		tips.getLocationInWindow(from);
		for (int target : targets) {
			idle(100);
			assertEquals(1, tips.getChildCount());
			ToolTipView tip = (ToolTipView) tips.getChildAt(0);
			View view = view(target);
			view.getLocationInWindow(at);
			float top = at[1] - from[1], centre = at[0] - from[0] + view.getWidth() / 2f;
			// Exact float equality holds because place sets whole-number positions from the same
			// window coordinates.
			assertTrue(tip.getY() == top + view.getHeight() || tip.getY() + tip.getHeight() == top);
			assertTrue(tip.getX() <= centre && centre <= tip.getX() + tip.getWidth());
			tip.performClick();
		}
		idle(100);
		assertEquals(0, tips.getChildCount());
		AlertDialog dialog = dialog();
		assertEquals("Overview", title(dialog));
		// The negative button turns the overview off, so a fresh start adds no tips.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs().getBoolean("show_overview", true));

		controller.pause();
		start();
		assertEquals(0, ((ViewGroup) view(R.id.activity_main_tooltipRelativeLayout)).getChildCount());
	}

	@Test
	public void settingsChangesApplyWhenMainActivityResumes() throws Exception {
		wifi(app, false);
		start();
		view(R.id.settings_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// SettingsActivity is built from the intent the settings button sent, while MainActivity
		// is paused, as on a device.
		controller.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Each key must exist on the screen the intent selects.
		for (String key : new String[] {"vainterfaceipaddress", "vainterfaceport", "keepalive", "auto_connect",
				"use_filter", "filter_settings", "show_overview"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		va = new VaInterface(0, "2.1.33.0");
		((EditTextPreference) settings.findPreference("vainterfaceipaddress")).setText("127.0.0.1");
		((EditTextPreference) settings.findPreference("vainterfaceport")).setText(String.valueOf(va.port()));
		((CheckBoxPreference) settings.findPreference("auto_connect")).setChecked(false);

		wifi(app, true);
		controller.resume();
		// With auto-connect unticked, no link appears after resume; pressing connect then reaches
		// the new address and port.
		Thread.sleep(500);
		idle(0);
		assertTrue(va.links.isEmpty());
		view(R.id.connect_button).performClick();
		next("Virtual Avionics VFSC");
	}

	@Test
	public void aboutEntryOpensTheDisclaimer() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle(0);
		ListView list = settings.getListView();
		// Clicks every entry that carries an intent; the first activity started is taken as the
		// disclaimer.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof android.preference.Preference
					&& ((android.preference.Preference) list.getItemAtPosition(i)).getIntent() != null) {
				list.performItemClick(null, i, 0);
			}
		}
		Intent intent = shadowOf(settings).getNextStartedActivity();
		Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class, intent).setup().get();
		// The disclaimer's content is a container whose first child holds the legal text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) disclaimer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.legal), ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void splashScreenOpensMainActivityThroughTheManifest() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// 1500 ms of looper time lets the splash delay pass before its next activity is read.
		idle(1500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		ActivityInfo resolved = app.getPackageManager().resolveActivity(next, 0).activityInfo;
		assertEquals(MainActivity.class.getName(), resolved.name);
		// The target must be exported and must resolve through the manifest, not only by class.
		assertTrue(resolved.exported);
		assertTrue(splash.isFinishing());
	}
}
