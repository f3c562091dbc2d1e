/*
 * Activity whose only job on creation is to display the disclaimer resource as its content.
 */
package com.zenlatec.vfsclite;

import android.app.Activity;
import android.os.Bundle;

public class Disclaimer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.xml.disclaimer);
	}

}
