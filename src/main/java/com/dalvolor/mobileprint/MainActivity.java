/*
 * Cordova host activity: it builds the web view host first, then loads the configured launch page
 * into it.
 */
package com.dalvolor.mobileprint;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
