/*
 * Turns the phone into a flight control that sends axis and key commands as text lines such as
 * "A01=..." over a socket to a simulator interface. Accelerometer readings arrive through
 * SensorReader as SENSOR_DATA messages on dataCalcHandler, which draws them as four bars in a
 * cross and forwards the elevator and aileron values. The rudder bar, throttle bar, gear button
 * and brakes button send their own lines. All outgoing text goes through the sender handler that
 * SocketComm hands back with HANDLER_READY, and replies and connection events come in on
 * sockCommReceiverHdl. onResume must build dataCalcHandler before SensorReader and before any bar
 * callback, and onPause tears the link and the sensor down again.
 */
package com.zenlatec.vfsclite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlatec.comm.SocketComm;
import com.zenlatec.tooltips.ToolTip;
import com.zenlatec.tooltips.ToolTipRelativeLayout;
import com.zenlatec.tooltips.ToolTipView;

import java.util.ArrayList;

public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener, VerticalSeekBar.OnThrottleListener, ToolTipView.OnToolTipViewClickedListener {

	private ImageButton buttonConnect;
	private ImageButton buttonSettings;
	private ImageButton buttonStart;
	private ImageView bitmapView;
	private ImageView ledView;
	
	private SeekBar rudderBar;
	private VerticalSeekBar throttleBar;
	private TextView throttleReading;
	private ProgressBar aileronLeftProgBar;
	private ProgressBar aileronRightProgBar;
	private ProgressBar elevatorUpProgBar;
	private ProgressBar elevatorDownProgBar;
	private RadarFrame radarFrame;
	
	private Button gearButton;
	private Button brakesButton;
	
	private ToolTipRelativeLayout toolTipRelativeLayout;
	private RelativeLayout vfscLayout;
	
	/**
	 * Used only by the manual-connect SocketComm constructor; getPreferences reloads both, and an
	 * unparsable port falls back to 9000.
	 */
	private String vainterfaceipaddress = null; 
	private int vainterfaceport = 0; 
	private SocketComm sockComm;
	/**
	 * Set by HANDLER_READY and cleared on CONNECT_FAIL or AUTODISCOVERY_FAIL; every send checks it
	 * for null before writing.
	 */
	private Handler sockCommSenderHdl;
	private Handler sockCommReceiverHdl;
	/**
	 * Static and rebuilt in each onResume; the bar listeners, SensorReader and the dialogs all
	 * post to it, so none of them may run before the first onResume.
	 */
	private static Handler dataCalcHandler;
	private Handler onBrakesHandler;
	/**
	 * A new instance is made for each brake press so its step count starts from MAX_BRAKES_STEPS;
	 * the field lets the release cancel that instance.
	 */
	private OnBrakesRun onBrakesRun;
	private HandlerThread sensorCalcThread;
	private static SensorReader sensorReader;
	private boolean autoConnect;
	private boolean keepAlive;
	private int keepalivefreq;
	/**
	 * Chosen from the filter_settings preference and handed to SensorReader.startReading; 1 gives
	 * 0.75, 3 gives 0.05, and 2 or any other number gives 0.5.
	 */
	private float filterAlpha;
	private boolean useFilter;
	private boolean isConnected = false;
	private boolean isGearUp = false;
	private String serial;
	private String appVer = null;
	private String androidVer = android.os.Build.VERSION.RELEASE;
	private String appTag = null;
	private boolean expired;
	private boolean showOverview;
	private static final String VA_VERSION = "LINE08:     Version 2.1.33.0";
	private static final int vaVersionStart = VA_VERSION.trim().lastIndexOf(" ") + 1;
	/**
	 * Lowest third version component accepted when the first two components are 2 and 1.
	 */
	private static final int MIN_VA_VERSION = 33;
	private static final String DESCRIPTOR = "Virtual Avionics VFSC";
	/**
	 * Retry limit for CONNECT_FAIL: one first attempt plus up to this many automatic retries.
	 */
	private static final int MAX_CNX_ATTEMPTS = 3;
	
	private static final int EXPIRATION_YEAR  = 2014;
	private static final int EXPIRATION_MONTH = 2; // Months start from 1 => February
	private static final int EXPIRATION_DAY   = 1;

	/**
	 * Full deflection of every axis; the indicator bars run from 0 to this value, and the brake
	 * release sends its negative, -16383.
	 */
	private static final int AXIS_RANGE = 16383;
	
	/**
	 * Index 0 drives the elevator bars and A00, and index 2 drives the aileron bars and A02.
	 */
	private int[] axisReading = new int[3];
	
	/**
	 * Set in onStart and cleared in onStop and onPause; CONNECT_FAIL retries only while it is
	 * true, so a hidden activity stops reconnecting.
	 */
	private static boolean isActive = false;
	/**
	 * True between starting and stopping sensor reading; onCalibrate does nothing while it is
	 * false.
	 */
	private static boolean isSensorReading = false;
	private static final int MAX_BRAKES_STEPS = 5;
	
	// Message codes for dataCalcHandler
	private static final int RUDDER_CHANGE = 0;
	private static final int SENSOR_DATA = 1;
	private static final int THROTTLE_CHANGE = 2;
	private static final int DIALOG_DONE = 3;
	private static final int GEAR_ENABLE = 4;
	private static final int TOOL_TIP_OFF = 5;
	private static final int MANUAL_CONFIG = 6;
	
	private ArrayList<ToolTip> toolTips = null;
	/**
	 * Index into toolTips of the tip on screen.
	 */
	private int tipCounter = 0;
	
	/**
	 * Counts automatic retries; reset on success, when Wi-Fi is missing, and after the final
	 * failure.
	 */
	static int connectAttempts = 0;
	
	/**
	 * Succeeds only when the active network is a connected Wi-Fi network. No network, a
	 * disconnected one or mobile data shows the comm failure dialog and returns false.
	 */
	private boolean canConnect() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if ( (netInfo == null) || (!netInfo.isConnected()) || (netInfo.getType() != ConnectivityManager.TYPE_WIFI) ) {
			showMessage(getResources().getString(R.string.comm_fail_title), getResources().getString(R.string.comm_fail)); 
			return false;
		}

		return true;
	}

	/**
	 * Called from onCreate and again from each onResume, so edits made in SettingsActivity take
	 * effect when the user returns.
	 */
	public void getPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        keepAlive	= sharedPref.getBoolean("keepalive", true);
        useFilter	= sharedPref.getBoolean("use_filter", true);
        expired		= sharedPref.getBoolean("expired", false);
        showOverview= sharedPref.getBoolean("show_overview", true);
        vainterfaceipaddress = sharedPref.getString("vainterfaceipaddress", "192.168.0.1");
        
        try {
        	// The preference stores the port as text, so it is parsed here.
        	vainterfaceport = Integer.parseInt(sharedPref.getString("vainterfaceport", "9000"));
        }
        catch (NumberFormatException ne) {
        	vainterfaceport = 9000;
        }
        
        autoConnect = sharedPref.getBoolean("auto_connect", true);
        String filterSetting = sharedPref.getString("filter_settings", "0");
        switch (Integer.parseInt(filterSetting)) {
        case 1: {filterAlpha = 0.75f;} break;
        case 2: {filterAlpha = 0.5f;} break;
        case 3: {filterAlpha = 0.05f;} break;
        default: {filterAlpha = 0.5f;}
        }
	}
	
	/**
	 * Stops the sensor, asks SocketComm to disconnect and empties dataCalcHandler's queue, which
	 * drops pending SENSOR_DATA, THROTTLE_CHANGE and the delayed GEAR_ENABLE. Called from onPause
	 * and on DIALOG_DONE.
	 */
	private void freeResources() {
		sensorReader.stopReading();
		if (sockCommSenderHdl != null) {
			sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_DISCONNECT));
		}
		if (sensorCalcThread != null) {
			// The field is cleared before quit, so a second call finds null and skips this block.
			final HandlerThread moribund = sensorCalcThread;
			sensorCalcThread = null;
			moribund.quit();
		}
		dataCalcHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_layout_new);

		// With false, the XML defaults are written only when they have never been applied, so
		// later user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		getPreferences();

		// toolTipRelativeLayout is looked up only when tooltips will be shown.
		if (showOverview) {
			toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
			loadToolTips();
		}
		
		vfscLayout = (RelativeLayout) findViewById(R.id.vfsc_layout);

		aileronLeftProgBar = (ProgressBar) findViewById(R.id.aileron_left);
		aileronRightProgBar = (ProgressBar) findViewById(R.id.aileron_right);
		elevatorUpProgBar = (ProgressBar) findViewById(R.id.elevator_up);
		elevatorDownProgBar= (ProgressBar) findViewById(R.id.elevator_down);
		// The indicator bars stay hidden until sensor reading starts.
		aileronLeftProgBar.setVisibility(View.INVISIBLE);
		aileronRightProgBar.setVisibility(View.INVISIBLE);
		elevatorUpProgBar.setVisibility(View.INVISIBLE);
		elevatorDownProgBar.setVisibility(View.INVISIBLE);
		
		bitmapView = (ImageView) findViewById(R.id.yoke_imageview);
		bitmapView.invalidate();
		
		radarFrame = (RadarFrame) findViewById(R.id.radar_frame);
		// A touch on the radar target recalibrates the sensor; returning false leaves the event to
		// the frame's own handling.
		radarFrame.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (radarFrame.isOnTarget(event.getX(), event.getY())) {
					onCalibrate();
				}
				return false;
			}
		});
		
		radarFrame.setVisibility(View.INVISIBLE);

		ledView = (ImageView) findViewById(R.id.led_imageview);

		rudderBar = (SeekBar) findViewById(R.id.rudder_bar);
		rudderBar.setOnSeekBarChangeListener(this);

		throttleBar = (VerticalSeekBar) findViewById(R.id.throttle_bar);
		throttleBar.setOnThrottleChangeListener(this);
		throttleReading = (TextView) findViewById(R.id.throttle_reading);
		throttleReading.setText("0 %");
		
		gearButton = (Button) findViewById(R.id.gear_button);
		brakesButton = (Button) findViewById(R.id.breaks_button);
		
		// Pressing starts a stepped brake ramp on both A08 and A09, and releasing or cancelling
		// sends full release and cancels the remaining steps.
		brakesButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (onBrakesHandler == null) {
						// Created on first press inside a UI callback, so it is bound to the main
						// looper.
						onBrakesHandler = new Handler();
					}
					
					onBrakesRun = new OnBrakesRun();
					onBrakesHandler.post(onBrakesRun);
					
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// -AXIS_RANGE, -16383, is the fully released brake value.
					String breakAction = String.valueOf(AXIS_RANGE * -1); 
					String dataStr = "A08=" + breakAction;

					if (sockCommSenderHdl != null && sockComm.isConnected()) {
						sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
						dataStr = "A09=" + breakAction;
						sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
					}

					if (onBrakesHandler != null) {
						onBrakesHandler.removeCallbacks(onBrakesRun);
					}
				}

				return false;
			}
		});

		buttonConnect = (ImageButton) findViewById(R.id.connect_button);
		        
        buttonSettings = (ImageButton) findViewById(R.id.settings_button);
        
        buttonStart = (ImageButton) findViewById(R.id.startstop_button);
        
        buttonConnect.setColorFilter(Color.WHITE);
        
        // Build.SERIAL exists only from Gingerbread on, so older devices send a fixed text
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        	serial = "BeforeGingerBread";
        }
        else {
        	serial = android.os.Build.SERIAL;
        }
        
		try {	// get the versions of the APP from package
			appVer = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
        appTag = getString(R.string.log_tag);

        vfscLayout.post(adjustViews());

        // Bound to the main looper so each case can change views directly.
        sockCommReceiverHdl = new Handler(this.getMainLooper()) {
        	@Override
        	public void handleMessage(Message msg) {

        		switch(msg.what) {
        		case SocketComm.INPUT_STRING:		// data received
        			String data = (String) msg.obj;
        			
					if (data.startsWith("LINE08:")) {
						String [] vaVersion = data.substring(vaVersionStart).split("\\."); 	// i.e. Version 2.1.32.0
						int version = Integer.valueOf(vaVersion[0]);
						int build = Integer.valueOf(vaVersion[1]);
						int year = Integer.valueOf(vaVersion[2]);
						
						if (version < 2 || (version == 2 && build < 1) || (version == 2 && build == 1 && year < MIN_VA_VERSION)) {
							showMessage(dataCalcHandler, getResources().getString(R.string.wrong_va_version_title) + " "
									+ data.substring(vaVersionStart).trim()
									, getResources().getString(R.string.wrong_va_version_msg)
									, DIALOG_DONE	);
						} else {
							buttonConnect.setColorFilter(Color.GREEN);
							// substring(7) drops the seven-character "LINE08:" prefix.
							Toast.makeText(MainActivity.this, "Connected to VA " + data.substring(7).trim(), Toast.LENGTH_LONG).show();
							simSynchronize();
						}
					} else if (data.startsWith("LED")) {
						// The character at index 6 is the LED state: '1' lights the LED and any
						// other character turns it off.
						char simCommand = data.charAt(6);
						if (simCommand == '1')
							ledView.setImageDrawable(getResources().getDrawable(R.drawable.led_on));
						else
							ledView.setImageDrawable(getResources().getDrawable(R.drawable.led_off));
						
						// An LED report also re-enables the gear button before the 5-second
						// GEAR_ENABLE arrives.
						gearButton.setEnabled(true);
					}
        			break;

        		// Sends the identification line through sockCommSenderHdl, so HANDLER_READY must
        		// already have set it.
        		case SocketComm.CONNECT_SUCCESS:		// connection established
        			isConnected = true;
        			
        			buttonConnect.setColorFilter(Color.LTGRAY);
        			connectAttempts = 0;

        			String hello = DESCRIPTOR + " alias=vfsc serial=" 
        							+ serial 
        							+ " hwver=" + androidVer
        							+ " swver=" + appVer
        							+ " type=0";
        			sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, hello));
        			break;

        		case SocketComm.CONNECT_FAIL:		// connection failed or lost
        			isConnected = false;
        			sockComm = null;
        			sockCommSenderHdl = null;
        			// Trace with a limit of 3: failures at counts 0, 1 and 2 each retry and raise
        			// the count. The failure at 3 shows the dialog, then fails the retry test
        			// below, resets the count and re-enables the button, so four attempts are made
        			// in all.
        			if (connectAttempts == MAX_CNX_ATTEMPTS) {
        				SocketComm.ConnectionFailures cnxErr = (SocketComm.ConnectionFailures) msg.obj;
        				String errorMsg2 = "";

        				String errorMsg1 = getResources().getString(cnxErr.getErrorResource());

        				// The failure type decides what the second line shows; with both flags set
        				// it reads the address, a space and the port.
        				if (cnxErr.showIp()) {
        					errorMsg2 = vainterfaceipaddress;
        				}

        				if (cnxErr.showPort()) {
        					errorMsg2 = errorMsg2.concat(" " + String.valueOf(vainterfaceport));
        				}

        				showMessage(errorMsg1, errorMsg2);
        			}
        			if ( isActive && connectAttempts < MAX_CNX_ATTEMPTS ) {
        				connectAttempts++;
        				// A retry uses auto-discovery when autoConnect is set and the configured
        				// address otherwise.
        				onConnect(autoConnect ? null : buttonConnect);
        			} else {
        				connectAttempts = 0;
        				buttonConnect.setEnabled(true);
        				buttonConnect.setColorFilter(Color.WHITE);
        			}
        			break;

        		case SocketComm.HANDLER_READY:		// sender handler available
        			// Must arrive before CONNECT_SUCCESS, which writes through this handler.
        			sockCommSenderHdl = (Handler) msg.obj;
        			break;

        		case SocketComm.AUTODISCOVERY_FAIL:		// auto discovery failed
        			sockComm = null;
        			sockCommSenderHdl = null;
        			isConnected = false;
        			connectAttempts = 0;
        			buttonConnect.setEnabled(true);
        			buttonConnect.setColorFilter(Color.WHITE);
        			// The first button posts MANUAL_CONFIG and the second posts -1, which matches
        			// no case.
        			showMessage(dataCalcHandler, getResources().getString(R.string.auto_discovery_fail_title), getResources().getString(R.string.auto_discovery_fail_message), R.string.button_yes, R.string.button_no, MANUAL_CONFIG, -1);
        			break;

        		}
        	}

        };

	}

	/**
	 * Sends the throttle and rudder bars' current positions after the VA version has been
	 * accepted.
	 */
	private void simSynchronize() {
		// onProgressChanged does not read its progress argument; RUDDER_CHANGE reads the bar
		// itself, so this resends whatever the rudder bar shows.
		onThrottleChange(throttleBar.getProgress());
		onProgressChanged(rudderBar, AXIS_RANGE/2, false);
	}
	
	public void onBreaksButton(View view) {

	}
	
	/**
	 * Static so the radar touch listener can call it; it does nothing unless sensor reading is on.
	 */
	public static void onCalibrate() {
		if (isSensorReading) {
			sensorReader.calibrate();
		}
	}

	/**
	 * Does nothing when already connected. When canConnect() finds no usable Wi-Fi, it only restores
	 * the connect button and the attempt counter. A null view selects the auto-discovery
	 * constructor, and any other view is used as the connect button with the configured address
	 * and port.
	 */
	public void onConnect(View view) {
		if (isConnected) {
			return;
		}
		
		if (canConnect()) {
			if (view == null) {
				buttonConnect = (ImageButton) findViewById(R.id.connect_button);
			} else {
				buttonConnect = (ImageButton) view;
			}
			buttonConnect.setEnabled(false);
			buttonConnect.setColorFilter(Color.GRAY);

			// A non-null view is the user's press or a retry without autoConnect, so the
			// configured address and port are used.
			if (view != null) {
				sockComm = new SocketComm(this, vainterfaceipaddress, vainterfaceport,
											sockCommReceiverHdl, keepAlive);
			} else {	// only recall auto discovery when called from Auto Connect
				sockComm = new SocketComm(this, sockCommReceiverHdl, keepAlive);
			}
			// keepalivefreq is passed as is.
			sockComm.setKeepAliveTimer(keepalivefreq);
		} else {
			connectAttempts = 0;
			buttonConnect.setEnabled(true);
			buttonConnect.setColorFilter(Color.WHITE);
		}

	}
	
	/**
	 * Toggles the local gear state even when no connection exists, then locks the button until
	 * GEAR_ENABLE fires 5000 ms later or an LED line arrives.
	 */
	public void onGearButton(View view) {
		
		gearButton.setEnabled(false);

		String dataStr;

		// Gear up sends K03=01 and gear down sends K02=01, each as a single press.
		if (isGearUp) {
			 isGearUp = false;
			 dataStr = "K03=01";
		} else {
			isGearUp = true;
			dataStr = "K02=01";
		}
		
		if (sockCommSenderHdl != null && sockComm.isConnected()) {
			sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
		}
		
		dataCalcHandler.sendMessageDelayed(dataCalcHandler.obtainMessage(GEAR_ENABLE), 5000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// Asks for confirmation; yes posts DIALOG_DONE, which frees resources and
	        	// finishes. Every key returns false.
	        	showMessage(dataCalcHandler, getResources().getString(R.string.back_pressed), null, R.string.button_yes, R.string.button_no, DIALOG_DONE, -1);
	        	break;
	    }
	    return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Cleared first so any CONNECT_FAIL that arrives after this does not start a retry.
		isActive = false;
		if (isSensorReading) {
			// Stopping through onStartStopButton also restores the play icon, hides the bars and
			// unlocks settings.
			onStartStopButton(buttonStart);		// System stop reading sensors when pausing
		}
		freeResources();
		if (buttonConnect != null) {
			buttonConnect.setEnabled(true);
			buttonConnect.setColorFilter(Color.WHITE);
		}
		isConnected = false;
		buttonConnect.setEnabled(true);
		buttonSettings.setEnabled(true);
		// freeResources dropped any pending GEAR_ENABLE.
		gearButton.setEnabled(true);
	}

	/**
	 * Both arguments are ignored; RUDDER_CHANGE always reads the bar's current progress.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Message rudder = dataCalcHandler.obtainMessage(RUDDER_CHANGE);
		dataCalcHandler.sendMessage(rudder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onPause has already stopped reading, so the flag starts false again.
		isSensorReading = false;
		getPreferences();
		
		dataCalcHandler = new Handler(this.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case RUDDER_CHANGE: {
						// Sends 16383 minus the progress: progress 16383, where
						// onStopTrackingTouch parks the bar, sends 0, and progress 0 sends 16383.
						String dataStr = "A01=" + String.valueOf((rudderBar.getProgress() - AXIS_RANGE) * -1);

						if (sockCommSenderHdl != null && sockComm.isConnected()) {
							sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
						}
						break;
					}
					case SENSOR_DATA: {
						// The sign of each reading picks which bar of a pair is shown, and its
						// magnitude becomes that bar's progress.
						axisReading = sensorReader.getNormAccelData(useFilter);
						
						// e.g. -4000 shows the right aileron bar at 4000 and hides the left one at
						// 0; exactly 0 hides both.
						if (axisReading[2] < 0) {
							aileronRightProgBar.setVisibility(View.VISIBLE);
							aileronRightProgBar.setProgress(-axisReading[2]);
							aileronLeftProgBar.setProgress(0);
							aileronLeftProgBar.setVisibility(View.INVISIBLE);
						}
						else if (axisReading[2] > 0) {
							aileronLeftProgBar.setVisibility(View.VISIBLE);
							aileronLeftProgBar.setProgress(axisReading[2]);
							aileronRightProgBar.setVisibility(View.INVISIBLE);
							aileronRightProgBar.setProgress(0);
						}
						else {
							aileronLeftProgBar.setVisibility(View.INVISIBLE);
							aileronLeftProgBar.setProgress(0);
							aileronRightProgBar.setVisibility(View.INVISIBLE);
							aileronRightProgBar.setProgress(0);
						}
						
						if (axisReading[0] > 0) {
							elevatorUpProgBar.setVisibility(View.VISIBLE);
							elevatorUpProgBar.setProgress(axisReading[0]);
							elevatorDownProgBar.setProgress(0);
							elevatorDownProgBar.setVisibility(View.INVISIBLE);
						}
						else if (axisReading[0] < 0) {
							elevatorUpProgBar.setVisibility(View.INVISIBLE);
							elevatorUpProgBar.setProgress(0);
							elevatorDownProgBar.setVisibility(View.VISIBLE);
							elevatorDownProgBar.setProgress(-axisReading[0]);
						}
						else {
							elevatorUpProgBar.setVisibility(View.INVISIBLE);
							elevatorUpProgBar.setProgress(0);
							elevatorDownProgBar.setVisibility(View.INVISIBLE);
							elevatorDownProgBar.setProgress(0);
						}

						// Unlike the other sends, this also requires isConnected, so sensor data
						// is held back until CONNECT_SUCCESS.
						if (sockCommSenderHdl != null && sockComm.isConnected() && isConnected) {
							String dataStr = "A00=" + String.valueOf(axisReading[0]);

							sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
							dataStr = "A02=" + String.valueOf(axisReading[2]);
							
							sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
						}
						break;
					}
					case THROTTLE_CHANGE: {
						// Sends the throttle bar's raw progress, not the percentage shown on
						// screen.
						String dataStr = "A03=" + String.valueOf(throttleBar.getProgress());

						if (sockCommSenderHdl != null && sockComm.isConnected()) {
							sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
						}
						break;
					}
					// Posted by the version error, the missing-sensor dialog and the back-key
					// confirmation.
					case DIALOG_DONE: {
						freeResources();
						finish();
						break;
					}
					case GEAR_ENABLE: {
						gearButton.setEnabled(true);
						break;
					}
					// Persists the choice so onCreate skips the tooltips from then on.
					case TOOL_TIP_OFF: {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean("show_overview", false);
						editor.commit();
						break;
					}
					case MANUAL_CONFIG: {
						// Stored as well as set, so later resumes skip auto-discovery and use the
						// address entered in settings.
						autoConnect = false;
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean("auto_connect", autoConnect);
						editor.commit();
						Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
						startActivity(intent);
					}
				}
			}
		};

		// Auto-connect takes the auto-discovery path by passing a null view.
		if (autoConnect) {
			onConnect(null);
		} else {
			buttonConnect.setEnabled(true);
			buttonConnect.setColorFilter(Color.WHITE);
		}
		
		// Built after dataCalcHandler because it posts SENSOR_DATA to the handler it is given,
		// scaled to AXIS_RANGE.
		sensorReader = new SensorReader(this, AXIS_RANGE, dataCalcHandler);
	}
	
	public void onSettings(View view) {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Tells SettingsActivity which preference XML to load.
		intent.putExtra("PreferenceResources", R.xml.preferences);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	/**
	 * Toggles sensor reading; the same view is passed back in from onPause to stop.
	 */
	public void onStartStopButton(View view) {
		final ImageButton button = (ImageButton) view;
		
		if (! isSensorReading) {
			isSensorReading = true;
			button.setImageResource(R.drawable.ic_action_pause_scaled);
			// Places the bars and radar from the laid-out yoke image each time reading starts.
			setPBarIndicators();
			aileronLeftProgBar.setVisibility(View.VISIBLE);
			aileronRightProgBar.setVisibility(View.VISIBLE);
			elevatorUpProgBar.setVisibility(View.VISIBLE);
			elevatorDownProgBar.setVisibility(View.VISIBLE);
			radarFrame.setVisibility(View.VISIBLE);
			
			// Without an accelerometer the dialog's DIALOG_DONE closes the activity.
			if (! sensorReader.startReading(SensorReader.SENSOR_ACCELEROMETER, filterAlpha)) {
				showMessage(dataCalcHandler, getResources().getString(R.string.no_sensor_title), getResources().getString(R.string.no_sensor_message), DIALOG_DONE);
			}
			// Settings stay locked while reading so preferences cannot change mid-flight.
			buttonSettings.setEnabled(false);
			buttonSettings.setColorFilter(Color.GRAY);
		} else {
			sensorReader.stopReading();
			isSensorReading = false;
			button.setImageResource(R.drawable.ic_action_play_scaled);
			aileronLeftProgBar.setVisibility(View.INVISIBLE);
			aileronRightProgBar.setVisibility(View.INVISIBLE);
			elevatorUpProgBar.setVisibility(View.INVISIBLE);
			elevatorDownProgBar.setVisibility(View.INVISIBLE);
			radarFrame.setVisibility(View.INVISIBLE);
			buttonSettings.setEnabled(true);
			buttonSettings.setColorFilter(Color.WHITE);
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Springs the rudder back when released; the resulting progress change sends A01=0.
		rudderBar.setProgress(AXIS_RANGE);
	}

	public void onThrottleChange(int trottle) {
		// Integer percent of full range, e.g. 8192 gives 819200 / 16383 = 50.
		int percent = (trottle * 100) / (AXIS_RANGE);
		throttleReading.setText(percent + " %");
		Message throttle = dataCalcHandler.obtainMessage(THROTTLE_CHANGE);
		dataCalcHandler.sendMessage(throttle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Consumes every touch that no view handled.
		return true; 
	}

	/**
	 * Builds a cross of bars around a point a quarter of the way down the yoke image. e.g. frameCY
	 * 400 gives bars 350 long and 50 thick and a radar radius of 360.
	 */
	private void setPBarIndicators(){
		Display display = this.getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		int displayWidth = size.x;

		int offset = displayWidth / 5;

		int frameCX = bitmapView.getWidth() / 2 + bitmapView.getLeft();
		int frameCY = bitmapView.getHeight() / 4 + bitmapView.getTop();

		int barWidth = frameCY * 7 / 8;
		int barHeigth = frameCY / 8;
		
		radarFrame.setCenter(frameCX, frameCY);
		radarFrame.setRadius((int) (frameCY * 0.9));
		radarFrame.invalidate();

		RelativeLayout.LayoutParams aileronLParams = (RelativeLayout.LayoutParams) aileronLeftProgBar.getLayoutParams();
		aileronLParams.width = barWidth;
		aileronLParams.height = barHeigth;
		// Each bar starts half a thickness away from the centre so the four arms meet around it
		// without overlap.
		aileronLParams.leftMargin = frameCX - barWidth - (barHeigth / 2);
		aileronLParams.topMargin = frameCY - (barHeigth / 2);
		aileronLeftProgBar.setLayoutParams(aileronLParams);
		aileronLeftProgBar.setMax(AXIS_RANGE);

		RelativeLayout.LayoutParams aileronRParams = (RelativeLayout.LayoutParams) aileronRightProgBar.getLayoutParams();
		aileronRParams.width = barWidth;
		aileronRParams.height = barHeigth;
		aileronRParams.leftMargin = (barHeigth / 2) + frameCX ;
		aileronRParams.topMargin = frameCY - (barHeigth / 2);
		aileronRightProgBar.setLayoutParams(aileronRParams);
		aileronRightProgBar.setMax(AXIS_RANGE);

		RelativeLayout.LayoutParams elevatorUParams = (RelativeLayout.LayoutParams) elevatorUpProgBar.getLayoutParams();
		elevatorUParams.width = barHeigth;
		elevatorUParams.height = barWidth;
		elevatorUParams.leftMargin = frameCX  - (barHeigth / 2) ;
		elevatorUParams.topMargin = frameCY  - (barHeigth / 2) - barWidth;
		elevatorUpProgBar.setLayoutParams(elevatorUParams);
		elevatorUpProgBar.setMax(AXIS_RANGE);

		RelativeLayout.LayoutParams elevatorDParams = (RelativeLayout.LayoutParams) elevatorDownProgBar.getLayoutParams();
		elevatorDParams.width = barHeigth;
		elevatorDParams.height = barWidth;
		elevatorDParams.leftMargin = frameCX - (barHeigth / 2);
		elevatorDParams.topMargin = frameCY + (barHeigth / 2);
		elevatorDownProgBar.setLayoutParams(elevatorDParams);
		elevatorDownProgBar.setMax(AXIS_RANGE);
	}


	public void showMessage(String title, String msg) {
		DialogBuilder dialog = new DialogBuilder(this, title, msg);
		dialog.start();
	}

	public void showMessage(Handler handler, String title, String msg, int do_when_done) {
		DialogBuilder dialog = new DialogBuilder(this, handler, title, msg, do_when_done);
		dialog.start();
	}

	public void showMessage(Handler handler, String title, String msg, int positiveButton, int negativeButton, int done_positive, int done_negative) {
		DialogBuilder dialog = new DialogBuilder(this, handler, title, msg, positiveButton, negativeButton, done_positive, done_negative);
		dialog.start();
	}
	
	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		// Moves to the next tip and, once past the last one, offers to turn tooltips off.
		tipCounter++;

		if (tipCounter < toolTips.size()) {
			ToolTip toolTip = toolTips.get(tipCounter);
			// The indicators tip targets the right aileron bar, which is hidden unless reading is
			// on; in that case index 4 is skipped and the rudder tip at 5 is shown.
			if (toolTip.getTargetView().equals(aileronRightProgBar) && ! aileronRightProgBar.isShown()) {
				tipCounter++;
			}
			
			showToolTipView(toolTips.get(tipCounter), toolTips.get(tipCounter).getTargetView());
		} else if (tipCounter == toolTips.size()) {
			// Reached only once, when the counter equals the list size; the second button posts
			// TOOL_TIP_OFF.
			showMessage(dataCalcHandler, getResources().getString(R.string.disable_tooltips) , getResources().getString(R.string.disable_tooltips_msg), R.string.button_yes, R.string.button_no, -1, TOOL_TIP_OFF);
		}
	}

	/**
	 * Fills nine tips in display order, starting with an introduction on the start button, and
	 * shows the first at once.
	 */
	private void loadToolTips() {
		int color = Color.argb(240, 0, 180, 255);
		toolTips = new ArrayList<ToolTip>();
		
        ToolTip toolTip = new ToolTip(false).withText(R.string.introduction_tip).withColor(color).forTargetView(findViewById(R.id.startstop_button));
        toolTips.add(toolTip);

		String tipTitle = getResources().getString(R.string.connect_button_tip_title);
		String tipText = getResources().getString(R.string.connect_button_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).withShadow(false).forTargetView(findViewById(R.id.connect_button));
        toolTips.add(toolTip);
        
        tipTitle = getResources().getString(R.string.settings_button_tip_title);
		tipText = getResources().getString(R.string.settings_button_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.settings_button));
        toolTips.add(toolTip);
	
        tipTitle = getResources().getString(R.string.startstop_button_tip_title);
		tipText = getResources().getString(R.string.startstop_button_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.startstop_button));
        toolTips.add(toolTip);

        tipTitle = getResources().getString(R.string.indicators_frame_tip_title);
		tipText = getResources().getString(R.string.indicators_frame_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.aileron_right));
        toolTips.add(toolTip);

        tipTitle = getResources().getString(R.string.rudder_bar_tip_title);
		tipText = getResources().getString(R.string.rudder_bar_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.rudder_bar));
        toolTips.add(toolTip);
        
        tipTitle = getResources().getString(R.string.throttle_bar_tip_title);
		tipText = getResources().getString(R.string.throttle_bar_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.throttle_bar));
        toolTips.add(toolTip);

        tipTitle = getResources().getString(R.string.gear_button_tip_title);
		tipText = getResources().getString(R.string.gear_button_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.gear_button));
        toolTips.add(toolTip);
        
        tipTitle = getResources().getString(R.string.brakes_button_tip_title);
		tipText = getResources().getString(R.string.brakes_button_tip_text);
        toolTip = new ToolTip().withText(tipTitle, tipText).withColor(color).forTargetView(findViewById(R.id.breaks_button));
        toolTips.add(toolTip);
    	
		showToolTipView(toolTips.get(0), toolTips.get(0).getTargetView());
		
        // Matches the counter to the tip just shown at index 0.
        tipCounter = 0;
	}

	private void showToolTipView(ToolTip tip, View view) {
		ToolTipView tipView = toolTipRelativeLayout.showToolTipForView(tip, view);
		tipView.setOnToolTipViewClickedListener(this);
	}

	protected Runnable adjustViews() {
		return new Runnable() {
			public void run() {
			}
		};
	}

	/**
	 * Brake ramp posted on onBrakesHandler; each run sends one step to both brake axes.
	 */
	private class OnBrakesRun implements Runnable {
		String breakAction;
		String dataStr;
		private int stepCounter = MAX_BRAKES_STEPS;
		
		@Override
		public void run() {
			
			// 16383 divided by the remaining steps gives 3276, 4095, 5461, 8191 and then 16383
			// over five runs.
			breakAction = String.valueOf(AXIS_RANGE / stepCounter);
			dataStr = "A08=" + breakAction;

			if (sockCommSenderHdl != null && sockComm.isConnected()) {
				sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
				dataStr = "A09=" + breakAction;
				sockCommSenderHdl.sendMessage(sockCommSenderHdl.obtainMessage(SocketComm.MSG_WRITE, dataStr));
			}
			
			stepCounter--;
			// Re-posts every 500 ms until the fifth step, then resets the count so a reused
			// instance would start over.
			if (stepCounter > 0) {
				onBrakesHandler.postDelayed(this, 500);
			} else {
				onBrakesHandler.removeCallbacks(this);
				stepCounter = MAX_BRAKES_STEPS;
			}
			
		}

	}

}
