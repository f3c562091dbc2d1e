package com.zenlatec.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenlatec.vautils.R;

/**
 * Simple class that defines the SplashScreen activity. After a short delay it launches the
 * main activity of the application.
 */
public class SplashScreen extends Activity {
	// Fields
	String appName = null;
	public String action = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action is the app label with whitespace removed, e.g. "My App" gives
		// com.zenlatec.launch_MyApp; the main activity must declare it.
		appName = getApplication().getApplicationInfo().loadLabel(getPackageManager()).toString();
		// Define the action that will launch the main activity of this application.
		action = "com.zenlatec.launch_" + appName.replaceAll("\\s+", "");

		// Create a fullscreen app.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must follow requestWindowFeature, which throws once content has been set.
		setContentView(R.layout.activity_splash_screen);
		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.splashscreen_layout);
		// Wait for 1.5 seconds, then invoke the main activity of this application.
		mLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				// CLEAR_TOP drops any activities above an existing instance of the target.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setAction(action);
				startActivity(i);
				// Destroy this activity.
				finish();
			}
		}, 1500);
	}
}
