/*
 * Feeds SensorReader synthetic events through onSensorChanged and checks the integer arrays it
 * returns. The reader is built with 16383 and a main-looper Handler. reader() registers each
 * sensor type with the shadow SensorManager before building the reader, and event looks the sensor
 * up by type, so only registered types can be sent. The tests cover raw and filtered acceleration,
 * clipping and vibration, calibration, display rotation, attitude and gravity.
 */
package com.zenlatec.vfsclite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Surface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** SensorReader's rules, as MainActivity and other callers read them (a landscape screen). */
@RunWith(RobolectricTestRunner.class)
public class SensorReaderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	private SensorReader reader(int... types) {
		for (int type : types) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		// The Handler runs on the main looper, so work the reader posts there, such as vibration,
		// happens when that looper is idled.
		return new SensorReader(app, 16383, new Handler(Looper.getMainLooper()));
	}

	private void event(SensorReader reader, int type, float x, float y, float z) {
		// getDefaultSensor returns a sensor only for types that reader() added.
		reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
				.setValues(new float[] {x, y, z}).build());
	}

	private boolean vibratedAfter(Runnable action) {
		// Idles the main looper 100 ms, then runs the action and reports whether the vibrator is
		// on afterwards. The false case below relies on the earlier vibration being over by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		action.run();
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void accelerationIsNormalisedFilteredClippedAndCalibrated() {
		SensorReader reader = reader(Sensor.TYPE_ACCELEROMETER);
		// Starting with 0.5 makes filtered values half of the first raw ones.
		reader.startReading(SensorReader.SENSOR_ACCELEROMETER, 0.5f);
		// A phone held in landscape: pitch from z, roll from -y; half of g is full scale.
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 2.45f, 1.225f);
		// Full scale is 4.9. z 1.225 is a quarter of it and gives 4095 first; y 2.45 is a half and
		// gives -8190 in the second and third places. Filtered values are half of these: 2047 and
		// -4095.
		assertArrayEquals(new int[] {4095, -8190, -8190}, reader.getNormAccelData(false));
		assertArrayEquals(new int[] {2047, -4095, -4095}, reader.getNormAccelData(true));

		// Clipped at full scale; the phone vibrates once per crossing of the limit.
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 9.8f, -9.8f);
		// 9.8 on y and -9.8 on z are twice full scale, so every value clips to -16380, and this
		// first read past the limit vibrates.
		assertTrue(vibratedAfter(() -> assertArrayEquals(new int[] {-16380, -16380, -16380},
				reader.getNormAccelData(false))));
		// A second read while still clipped does not vibrate again.
		assertFalse(vibratedAfter(() -> reader.getNormAccelData(false)));
		// 3.8 is under full scale, so this read brings the values back in range; the following 9.8
		// is a new crossing and vibrates.
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 3.8f, 0);
		reader.getNormAccelData(false);
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		assertTrue(vibratedAfter(() -> reader.getNormAccelData(false)));

		// Calibration takes the current z as the centre.
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 2.45f, 1.225f);
		// z 1.225 becomes the centre, so the first value, 4095 before calibrating, now reads 0.
		reader.calibrate();
		assertEquals(0, reader.getNormAccelData(false)[0]);
		reader.stopReading();
	}

	@Test
	public void aLandscapeNaturalDeviceTakesRollFromX() {
		// With rotation 0 this screen is landscape in its natural position: x 2.45 gives the -8190
		// in the third place, y 0 gives 0 in the second, and z still gives 4095.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		SensorReader reader = reader(Sensor.TYPE_ACCELEROMETER);
		event(reader, Sensor.TYPE_ACCELEROMETER, 2.45f, 0, 1.225f);
		assertArrayEquals(new int[] {4095, 0, -8190}, reader.getNormAccelData(false));
	}

	@Test
	public void attitudeAndGravityAreNormalised() {
		SensorReader reader = reader(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY);
		// The gravity assertions below scale against this range of 19.6.
		shadowOf(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setMaximumRange(19.6f);
		// Attitude counts as available with the accelerometer and magnetic field registered; no
		// gyroscope was added, so that reports false.
		assertTrue(SensorReader.isSensorAvailable(SensorReader.SENSOR_ATTITUDE));
		assertFalse(SensorReader.isSensorAvailable(SensorReader.SENSOR_GYROSCOPE));

		// Flat with its top to the north, then upright: the -90 degree pitch clips to -45.
		event(reader, Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		assertArrayEquals(new int[] {0, 0, 0}, reader.getNormAttitude(false));
		// All of g now lies on y and none on z, which stands the phone upright.
		event(reader, Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		assertArrayEquals(new int[] {0, -16382, 0}, reader.getNormAttitude(false));

		// Half the gravity sensor's range is full scale.
		event(reader, Sensor.TYPE_GRAVITY, 0, 4.9f, 9.8f);
		// 4.9 on y is half of full scale and 9.8 on z is all of it, giving 8187 and 16375; x 0
		// stays 0.
		assertArrayEquals(new int[] {0, 8187, 16375}, reader.getNormGravData(false));
	}
}
