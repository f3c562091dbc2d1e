package com.zenlatec.vfsclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.VaInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private VaInterface va;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		MainActivity.connectAttempts = 0;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause();
		}
		if (va != null) {
			va.close();
		}
	}

	/** Auto-connect off, address 127.0.0.1 and the stand-in's port. */
	private void manualSettings() throws Exception {
		va = new VaInterface(0, "2.1.33.0");
		prefs().edit().putBoolean("auto_connect", false).putString("vainterfaceipaddress", "127.0.0.1")
				.putString("vainterfaceport", String.valueOf(va.port())).commit();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	/** The next line the VA interface receives that starts with prefix; others are skipped. */
	private String next(String prefix) throws InterruptedException {
		String[] line = {""};
		waitFor(() -> {
			String l = va.received.poll();
			line[0] = l == null ? "" : l;
			return l != null && l.startsWith(prefix);
		});
		return line[0];
	}

	private void connect() throws Exception {
		manualSettings();
		start();
		activity.findViewById(R.id.connect_button).performClick();
		next("Virtual Avionics VFSC");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void manualConnectIdentifiesAndSynchronizes() throws Exception {
		connect();
		assertEquals("Connected to VA Version 2.1.33.0", ShadowToast.getTextOfLatestToast());
		assertEquals("A03=0", next("A03="));
		assertEquals("A01=0", next("A01="));
	}
}
