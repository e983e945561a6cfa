/*
 * Exposes a native logging library to Java through two static native entry points. startLogging
 * passes the server string to the native initializer and returns its result, and writeLog and log
 * both forward a message to the same native writer.
 */
package com.dalvolor.logger;

public class Logger
{

	// ------------------------------------------------------------------------
	// Constructors
	//

	static {
		// LoggerLibrary name is taken from libLoggerLibrary.so
	    System.loadLibrary("LoggerLibrary");
	}

	public Logger()
	{
	}

	// ------------------------------------------------------------------------
	// Interfaces
	//

	public String startLogging(String loggingServer)
	{
		return initialize(loggingServer);
	}

	public void writeLog(String message)
	{
		write(message);
	}

	public static void log(String message)
	{
		// A static shortcut to the same native writer that writeLog uses, so a message can be
		// written without holding a Logger instance.
		write(message);
	}

	// ------------------------------------------------------------------------
	// Native internal
	//

	private native static String initialize(String loggingServer);
	private native static void write(String message);
}
