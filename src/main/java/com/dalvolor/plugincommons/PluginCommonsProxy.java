/*
 * Cordova plugin that answers only the "initialize" action. It reads the first argument as a
 * string and returns the result of PluginCommons.initialize_ for it to JavaScript.
 */
package com.dalvolor.plugincommons;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * PluginCommonsのProxy
 *
 */
public class PluginCommonsProxy extends CordovaPlugin {
	PluginCommons mPluginCommons = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		// Any other action leaves result false, which Cordova reports as an invalid action.
		if (action.equals("initialize")) {
			this.initialize(args.getString(0), callbackContext);
			result = true;
		}
		return result;
	}
	
	public void initialize(String installedUuids, CallbackContext callbackContext) {
		// Each call replaces mPluginCommons with a new instance.
		mPluginCommons = new PluginCommons();
		callbackContext.success(mPluginCommons.initialize_(installedUuids));
	}
}
