/*
 * Cordova plugin that maps the JavaScript actions "initialize" and "write" onto a Logger. Only
 * initialize reports back to JavaScript, through the callback's success with the native
 * initializer's return string. Writes issued before any initialize are ignored.
 */
package com.dalvolor.logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LoggerProxy extends CordovaPlugin
{
	Logger mLogger = null;

	/*------------------------------------------------------------------------
	 協定
	*/
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		boolean ret = true;

		// Any action other than these two makes execute return false, which Cordova reports as an
		// unknown action.
		if (action.equals("initialize"))
		{
			initialize(args.getString(0), callbackContext);
		}
		else if (action.equals("write"))
		{
			write(args.getString(0));
		}
		else
		{
			ret = false;
		}
		return ret;
	}

	// ------------------------------------------------------------------------
	// Implements
	//

	private void initialize(String loggingServerAddress, CallbackContext cb){
		// Each initialize call builds a fresh Logger and replaces the previous one. Because the
		// native methods are static, the replacement does not separate native state.
		mLogger = new Logger();
		cb.success(mLogger.startLogging(loggingServerAddress));
	}

	private void write(String contentArg)
	{
		// A write that arrives before initialize is dropped silently, and no callback is sent.
		if (mLogger != null) {
			mLogger.writeLog(contentArg);
		}
	}
}
