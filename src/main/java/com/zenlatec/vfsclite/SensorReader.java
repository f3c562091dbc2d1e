/*
 * Wraps the Android sensor service so that accelerometer, magnetometer, gravity and gyroscope
 * samples arrive on a private HandlerThread and are kept both as raw arrays and as
 * low-pass-filtered arrays. The constructor looks up the sensors and the display's natural
 * orientation. startReading then registers this object as listener, and stopReading removes it.
 * onSensorChanged stores each sample and posts SENSOR_DATA_READY to the client's Handler, whose
 * code calls the getters to turn stored data into attitude angles or into integers scaled to the
 * axis range and clipped at an inclination limit. Sample arrays are written on the sensor thread
 * and read on the caller's thread without locking.
 */
package com.zenlatec.vfsclite;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.view.Surface;
import android.view.WindowManager;

public class SensorReader implements SensorEventListener {
    
    /* These values allow referencing of internal sensors by name */
    static final int SENSOR_ACCELEROMETER = 0;
    static final int SENSOR_ATTITUDE = 1;
    static final int SENSOR_GRAVITY = 2;
    static final int SENSOR_GYROSCOPE = 3;
    
    /* Message that new data are available */
    static final int SENSOR_DATA_READY = 1;
    
    /**
     * Static, so every constructed instance overwrites these handles and isSensorAvailable sees
     * whatever the most recent constructor found; each stays null when the device lacks that
     * sensor type.
     */
    private static Sensor sAccel;
    private static Sensor sGrav = null;
    private static Sensor sMagField;
    private static Sensor sGyro;
    private SensorManager sManager;
    private String appTag;
    
    /* Earth gravitational constant */
    static final float GRAVITY = 9.8f;
    
    /* Handling of low-pass filter constant, smoothes data on minor changes */
    private float ALPHA;
    /**
     * Running gravity estimate in which ALPHA weights the previous value; accelerometer events and
     * filter both advance this same array.
     */
    private float[] gravity = {0.0f, 0.0f, 0.0f};
    
    // Define a nanoseconds-to-seconds ratio
    static final float NS2S = 1.0f / 1000000000.0f;
    
    /* Values used to calibrate and limit output */
    private float[] calibration = {0.0f, 0.0f, 0.0f};
    
    /* Boolean to check if this is first run */
    private boolean firstReading;
    
    /**
     * Integer full scale of the normalising getters; a reading at the clip limit maps to roughly
     * this value.
     */
    private int axisRange;
    
    /**
     * Divisor of the clip limits: with 2, attitude clips at PI/4 radians and acceleration at
     * GRAVITY/2 = 4.9 m/s².
     */
    private int maxInclination = 2;
    
    /**
     * When true, adjustForDeviceOrientation negates one axis before re-mapping.
     */
    private boolean allowAxisInversion = true;
    
    /* Sensor values */
    private float[] accelData = null;
    /**
     * Starts at zeros and is smoothed in place, so early filtered values ramp up from zero toward
     * the real reading.
     */
    private float[] accelDataFiltered = new float[3];
    private float[] magData = new float[3];
    private float[] magDataFiltered = new float[3];
    private float[] gyroData = new float[3];
    private float[] gyroDataFiltered = new float[3];
    private float[] gravData = new float[3];
    private float[] gravDataFiltered = new float[3];
    /**
     * 3x3 matrices stored as 9 floats and filled by SensorManager.getRotationMatrix in
     * getAttitude; raw and filtered paths use separate rotation matrices but share
     * inclinationMatrix.
     */
    float[] rotationMatrix = new float[9];
    float[] rotationMatrixFiltered = new float[9];
    float[] inclinationMatrix = new float[9];
    
    /* Vibration to signal minimum/maximum inclination threshold */
    private boolean[] disableVibration = {false, false, false};
    private Context context;
    
    /**
     * Receives a SENSOR_DATA_READY message after each sensor event; its thread is where the
     * getters are meant to be called.
     */
    private Handler clientHandler;
    
    /* Thread to read sensor data */
    private HandlerThread sensorThread;
    
    /**
     * Refreshed only inside getNormAccelData when an axis is clipped; before that it holds 0, the
     * value of Configuration.ORIENTATION_UNDEFINED.
     */
    private int deviceOrientation;
    /**
     * Natural orientation of the display, measured once in the constructor.
     */
    private int defaultOrientation;
    
    /* Constructor, defines default/supported sensors and motion parameters */
    public SensorReader(Context c, int axes_range, Handler clientHandler) {
        
        context = c;
        this.clientHandler = clientHandler;
        
        /* Assign range of each axis */
        axisRange = axes_range;
        
        appTag = context.getString(R.string.log_tag);
        
        /* Create system handles to different sensors */
        sManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no sensor of that type; startReading
        // and isSensorAvailable depend on these lookups, so the constructor must run first.
        sAccel = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sMagField = sManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sGrav = sManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sGyro = sManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        
        /* Check device orientation and store the initial value */
        defaultOrientation = getDeviceDefaultOrientation();
        
        /* Indicate that it's first run */
        firstReading = true;
    }

    /* Adjust reading for device orientation */
    protected int[] adjustForDeviceOrientation(int[] axisReading) {
        
        /* Device posture must be known before altering axis reading */
        switch (deviceOrientation) {
        // Undefined shares the landscape mapping, which is also what runs before deviceOrientation
        // is first refreshed.
        case Configuration.ORIENTATION_UNDEFINED:
        case Configuration.ORIENTATION_LANDSCAPE:
            // Portrait-natural device held in landscape: with inversion on, {10, 20, 30} becomes
            // {10, -20, 30} and then {30, -20, -20}, because [2] takes the already negated [1].
            if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (allowAxisInversion) {
                    axisReading[1] =
                            (int) (axisReading[1] * -1f);
                }
                axisReading[0] = axisReading[2];
                axisReading[2] = axisReading[1];
            } else {
                if (allowAxisInversion) {
                    axisReading[0] =
                            (int) (axisReading[0] * -1f);
                }
                // Otherwise X is negated and swapped with Z: {10, 20, 30} becomes {30, 20, -10}.
                int tempAxis = axisReading[0];
                axisReading[0] = axisReading[2];
                axisReading[2] = tempAxis;
            }
            break;
        
        case Configuration.ORIENTATION_PORTRAIT:
            // Mirrors the landscape case, with the natural-orientation test reversed.
            if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (allowAxisInversion) {
                    axisReading[1] =
                            (int) (axisReading[1] * -1f);
                }
                axisReading[0] = axisReading[2];
                axisReading[2] = axisReading[1];
            } else {
                if (allowAxisInversion) {
                    axisReading[0] =
                            (int) (axisReading[0] * -1f);
                }
                int tempAxis = axisReading[0];
                axisReading[0] = axisReading[2];
                axisReading[2] = tempAxis;
            }
            break;
        }
        // The input array is modified in place and the same reference is returned.
        return axisReading;
    }

    /* Calibrate against the current accelerometer reading */
    public void calibrate() {
        
        /* Set calibration to nominal value */
        calibration[0] = 0.0f;
        calibration[1] = 0.0f;
        // Only Z gets an offset: the current raw Z reading is stored so getNormAccelData subtracts
        // it from later raw and filtered Z values, while X and Y are reset to zero. Needs at least
        // one accelerometer event first, since accelData starts null.
        calibration[2] = accelData[2];
    }

    /* Returns the raw or filtered accelerometer data measurements */
    public float[] getAccelData(Boolean filteredData) {
        // The internal arrays are returned without copying; the raw one is replaced by a new array
        // on each event, the filtered one changes in place, and a null argument fails when
        // unboxed.
        if (filteredData) {
            return accelDataFiltered;
        } else {
            return accelData;
        }
    }

    /* Returns raw or filtered attitude data */
    public float[] getAttitude(Boolean filteredData) {
        // getRotationMatrix combines the acceleration and magnetic vectors into a rotation matrix,
        // and getOrientation turns it into azimuth, pitch and roll in radians, in that order in
        // the returned array.
        float[] attitudeRaw = new float[3];
        float[] attitudeFiltered = new float[3];
        if (filteredData) {
            SensorManager.getRotationMatrix(rotationMatrixFiltered,
                    inclinationMatrix,
                    accelDataFiltered,
                    magDataFiltered);
            SensorManager.getOrientation(rotationMatrixFiltered,
                    attitudeFiltered);
        } else {
            // The raw path needs accelData from an accelerometer event; magData starts as zeros.
            SensorManager.getRotationMatrix(rotationMatrix,
                    inclinationMatrix,
                    accelData,
                    magData);
            SensorManager.getOrientation(rotationMatrix, attitudeRaw);
            // The raw result goes out through the same variable, so both paths hand back a fresh
            // array.
            attitudeFiltered = attitudeRaw;
        }
        
        return attitudeFiltered;
    }

    /* Returns the normalized attitude */
    public int[] getNormAttitude(Boolean filteredData) {
        
        /* Prepare a vector to return */
        int[] normAttitude = new int[3];
        
        /* Full-scale angle in radians for the maximum allowed inclination */
        float inclination_limit =
                (float) (Math.PI / (maxInclination * 2));
        
        /* Compute conversion factor */
        int conv_factor = (int) (axisRange / inclination_limit);
        
        /* Clip input to limiter bounds */
        float[] inputVal = getAttitude(filteredData);
        // With maxInclination 2 the limit is PI/4 ≈ 0.785 rad, and axisRange 100 gives conv_factor
        // (int) 127.3 = 127. An angle of 1.0 rad clips to 0.785 and maps to 99, while 0.3 rad maps
        // to 38; truncating the factor keeps full scale just under axisRange.
        for (int i = 0; i < 3; i++) {
            if ((Math.abs(inputVal[i])) >= inclination_limit) {
                // signum keeps the side of the tilt while the magnitude is capped.
                inputVal[i] = Math.signum(inputVal[i]) * inclination_limit;
            }
        }
        
        /* Convert to normalized values */
        normAttitude[0] = (int) (inputVal[0] * conv_factor);
        normAttitude[1] = (int) (inputVal[1] * conv_factor);
        normAttitude[2] = (int) (inputVal[2] * conv_factor);

        return normAttitude;
    }

    /* Returns the default orientation of device */
    public int getDeviceDefaultOrientation() {
        
        // Finds the display's natural orientation by comparing the current rotation with the
        // current configuration.
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        
        Configuration config = context.getResources().getConfiguration();
        
        int rotation = windowManager.getDefaultDisplay().getRotation();
        
        // A device reporting landscape at 0 or 180 degrees of rotation, or portrait at 90 or 270,
        // is landscape in its natural position; every other combination is treated as portrait.
        if (((rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                
                || ((rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            
            return Configuration.ORIENTATION_LANDSCAPE;
            
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /* Returns the normalized/filtered accelerometer measurement */
    public int[] getNormAccelData(Boolean filteredData) {
        
        /* Make copies of original data */
        float[] inputVal = accelData.clone();
        // Clones keep the offset and clip steps from altering the stored samples, which the sensor
        // thread may replace meanwhile. Like calibrate, this needs a prior accelerometer event
        // because accelData starts null.
        float[] inputValFiltered = accelDataFiltered.clone();
        
         /* Prepare a vector to return */
        int[] normAccelData = new int[3];
        
        /* Full-scale acceleration for the maximum allowed inclination */
        float inclination_limit =
                (GRAVITY / maxInclination);
        
        /* Compute conversion factor */
        int conv_factor = (int) (axisRange / inclination_limit);
        
        /* Offset values to account for gravity and axis bias */
        inputVal[0] = inputVal[0] - calibration[0];
        // Calibration offsets apply to the raw and filtered copies alike.
        inputVal[1] = inputVal[1] - calibration[1];
        inputVal[2] = inputVal[2] - calibration[2];
        inputValFiltered[0] = inputValFiltered[0] - calibration[0];
        inputValFiltered[1] = inputValFiltered[1] - calibration[1];
        inputValFiltered[2] = inputValFiltered[2] - calibration[2];
        
        /* Clip input to limiter bounds */
        for (int i = 0; i < 3; i++) {
            // The filtered copy is clipped too, but only raw values drive vibration, whichever
            // output is requested.
            if ((Math.abs(inputValFiltered[i])) >= inclination_limit) {
                inputValFiltered[i] = Math.signum(inputValFiltered[i])
                        * inclination_limit;
            }
            // With maxInclination 2 the limit is 4.9 m/s², and axisRange 100 gives conv_factor
            // (int) 20.4 = 20; a raw X of 6.0 clips to 4.9 and yields 98, while 2.0 yields 40.
            if ((Math.abs(inputVal[i])) >= inclination_limit) {
                inputVal[i] = Math.signum(inputVal[i]) * inclination_limit;
                
                /*
                 * Vibrate the phone when maximum/minimum threshold is reached
                 * on mut-mapped axis
                 */
                deviceOrientation = context.getResources().getConfiguration().
                        orientation;
                // The axis left silent is X in landscape and Y in any other orientation.
                int mutedAxis;
                if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mutedAxis = 0;
                } else {
                    mutedAxis = 1;
                }
                // The per-axis flag makes the 30 ms pulse fire once when an axis enters the clip
                // zone rather than on every call.
                if ((i != mutedAxis) && !disableVibration[i]) {
                    Vibrator v =
                            (Vibrator) context.
                                    getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(30);
                    disableVibration[i] = true;
                }

            } else if (Math.abs(inputVal[i]) <
                    (inclination_limit * 0.80)) {
                // Re-arms only below 80% of the limit, 3.92 m/s² here; values between 3.92 and 4.9
                // leave the flag as it is, so jitter at the edge does not cause repeated pulses.
                disableVibration[i] = false;
            }
        }
        
        /* Convert to normalized values */
        if (filteredData) {
            normAccelData[0] = (int) (inputValFiltered[0] * conv_factor);
            normAccelData[1] = (int) (inputValFiltered[1] * conv_factor);
            normAccelData[2] = (int) (inputValFiltered[2] * conv_factor);
        } else {
            normAccelData[0] = (int) (inputVal[0] * conv_factor);
            normAccelData[1] = (int) (inputVal[1] * conv_factor);
            normAccelData[2] = (int) (inputVal[2] * conv_factor);
        }
        
        /* Adjust accel data for current device orientation */
        normAccelData = adjustForDeviceOrientation(normAccelData);
        
        return normAccelData;
    }

    /* Returns the normalized gravity data */
    public int[] getNormGravData(Boolean filteredData) {
        
        /* Prepare a vector to return */
        int[] normGravData = new int[3];
        
        /* Half of the sensor's maximum range is used as full scale */
        float inclination_limit = sGrav.getMaximumRange() / 2.0f;
        
        /* Compute conversion factor */
        int conv_factor = (int) (axisRange / inclination_limit);
        
        /* Convert to normalized values */
        if (filteredData) {
            // No clipping here: if the sensor's maximum range is 19.6, the limit is 9.8 and
            // axisRange 100 gives conv_factor 10, so a reading of 9.8 maps to 98 and larger
            // readings go past axisRange. Requires sGrav to be non-null.
            normGravData[0] = (int) (gravDataFiltered[0] * conv_factor);
            normGravData[1] = (int) (gravDataFiltered[1] * conv_factor);
            normGravData[2] = (int) (gravDataFiltered[2] * conv_factor);
        } else {
            normGravData[0] = (int) (gravData[0] * conv_factor);
            normGravData[1] = (int) (gravData[1] * conv_factor);
            normGravData[2] = (int) (gravData[2] * conv_factor);
        }

        return normGravData;
    }

    /* Look-up if queried sensor is available */
    public static Boolean isSensorAvailable(int sensor) {
        // Reads the static handles, so it returns false for every sensor until an instance has
        // been constructed.
        Boolean foundSensor = false;
        
        switch (sensor) {
        case SENSOR_ACCELEROMETER:
            if (sAccel != null) {
                foundSensor = true;
            }
            break;
        case SENSOR_ATTITUDE:
            // Attitude needs both accelerometer and magnetometer because getAttitude combines
            // them.
            if ((sAccel != null) && (sMagField != null)) {
                foundSensor = true;
            }
            break;
        case SENSOR_GRAVITY:
            if (sGrav != null) {
                foundSensor = true;
            }
            break;
        case SENSOR_GYROSCOPE:
            if (sGyro != null) {
                foundSensor = true;
            }
            break;
        default:
            break;
        }
            
        return foundSensor;
    }

    /**
     * Exponential smoothing that moves output a fraction ALPHA toward input: with ALPHA 0.2,
     * output 0 and input 10 give 2, then 3.6 on a second identical sample. ALPHA 1 follows the
     * input exactly and 0 freezes the output.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output != null) {
            for (int i = 0; i < 3; i++) {
                // output is updated in place and returned, so callers holding the array see each
                // new value.
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            }
            return output;
        } else {
            // With no previous state the input array itself is returned, so caller and result
            // share it.
            return input;
        }
    }

    /* Reset sensor, mark as un-calibrated */
    public void reset() {

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.
     * Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* Accuracies not supported */
    }

    /* Start reading specified sensor data with the given filter constant */
    public boolean startReading(int sensor, float alpha) {
        boolean status = false;
        
        // Set before any listener is registered, so the first events already use it; one constant
        // serves every sensor type.
        ALPHA = alpha;
        
        /* A reading still running is stopped first, so its thread is not left behind */
        stopReading();
        
        /* Indicate that it's first run */
        firstReading = true;
        
        /* Create a thread to read data from sensors */
        sensorThread = new HandlerThread("sensor_data");
        // The thread is started first because its looper exists only once it runs; passing that
        // Handler to registerListener makes onSensorChanged run on this thread instead of the
        // caller's.
        sensorThread.start();
        Handler sensorHandler = new Handler(sensorThread.getLooper());
        
        switch (sensor) {
        case SENSOR_ACCELEROMETER:
            // The accelerometer alone uses the slower UI rate; the other sensors use the game
            // rate.
            status = sManager.registerListener(this,
                    sAccel,
                    SensorManager.SENSOR_DELAY_UI, sensorHandler);
            break;
        
        case SENSOR_ATTITUDE:
            boolean statusAux = sManager.registerListener(this,
                    sAccel,
                    SensorManager.SENSOR_DELAY_GAME, sensorHandler);
            
            boolean statusMag = sManager.registerListener(this,
                    sMagField,
                    SensorManager.SENSOR_DELAY_GAME, sensorHandler);
            // Non-short-circuit & means both registrations have been attempted, and status is true
            // only if both succeeded.
            status = statusAux & statusMag;
            break;
        
        case SENSOR_GRAVITY:
            status = sManager.registerListener(this,
                    sGrav,
                    SensorManager.SENSOR_DELAY_GAME, sensorHandler);
            break;
        
        case SENSOR_GYROSCOPE:
            status = sManager.registerListener(this,
                    sGyro,
                    SensorManager.SENSOR_DELAY_GAME, sensorHandler);
            break;
        
        default:
            break;
        }
        // An unknown sensor id leaves status false.
        return status;
    }

    /* Stop reading data */
    public void stopReading() {
        if (sManager != null) {
            // Removes this listener from every sensor it was registered on.
            sManager.unregisterListener(this);
        }
        if (sensorThread != null) {
            // The field is cleared before quitting so a later startReading builds a fresh thread;
            // quit drops messages still queued on the looper.
            HandlerThread threadMoribund = sensorThread;
            sensorThread = null;
            // Cleanly close the thread
            threadMoribund.quit();
        }
    }

    /**
     * High-pass counterpart of the smoothing: it advances the shared gravity estimate, with ALPHA
     * weighting the old value rather than the new sample as lowPassFilter does, and returns the
     * sample minus that estimate.
     */
    private float[] filter(float[] eventValues) {
        float x = eventValues[0];
        float y = eventValues[1];
        float z = eventValues[2];
        
        float[] filteredVal = new float[3];
        
        // With ALPHA 0.8, gravity 0 and x 10, gravity becomes 2 and the returned X is 8.
        gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * x;
        gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * y;
        gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * z;
        
        filteredVal[0] = x - gravity[0];
        filteredVal[1] = y - gravity[1];
        filteredVal[2] = z - gravity[2];
        
        return filteredVal;
    }

    /* Implement method to run when new sensor data arrive */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The framework may reuse event objects, so the values are cloned before being stored.
        float[] sensorData = event.values.clone();
        
        // Runs on the sensor thread; the sensor type decides which pair of arrays is refreshed.
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Same gravity update as in filter, kept current on every accelerometer sample.
            gravity[0] =
                    ALPHA * gravity[0] + (1 - ALPHA) * sensorData[0];
            gravity[1] =
                    ALPHA * gravity[1] + (1 - ALPHA) * sensorData[1];
            gravity[2] =
                    ALPHA * gravity[2] + (1 - ALPHA) * sensorData[2];
            // Filtered arrays keep accumulating in place, while the raw field is swapped for each
            // new clone.
            accelDataFiltered = lowPassFilter(sensorData, accelDataFiltered);
            accelData = sensorData;
            break;
            
        case Sensor.TYPE_MAGNETIC_FIELD:
            magDataFiltered = lowPassFilter(sensorData, magDataFiltered);
            magData = sensorData;
            break;
            
        case Sensor.TYPE_GRAVITY:
            gravDataFiltered = lowPassFilter(sensorData, gravDataFiltered);
            gravData = sensorData;
            break;
            
        case Sensor.TYPE_GYROSCOPE:
            gyroDataFiltered = lowPassFilter(sensorData, gyroDataFiltered);
            gyroData = sensorData;
            break;
            
        default:
            break;
        }
        // A message is posted for every event, whatever its type, so while reading attitude the
        // client is notified for accelerometer and magnetometer samples alike.
        Message msg = clientHandler.obtainMessage(SENSOR_DATA_READY);
        clientHandler.sendMessage(msg);
        
    }

}
