package nativecore;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the app's native logger core (libLoggerLibrary): keeps the logging server's address
 * and appends each line to log.txt under the log root that StorageManager set, or to standard error
 * before that.
 */
public class LoggerCore {
	private static String server = "";

	public static String initialize(String loggingServer) {
		int errorCode = MfpEngine.INVALID;
		if (loggingServer != null && !loggingServer.isEmpty()) {
			server = loggingServer;
			errorCode = 0;
		}
		return MfpEngine.result(errorCode).toString();
	}

	public static synchronized void write(String message) {
		String root = StorageManagerCore.getLogFileRootPath();
		if (root.isEmpty()) {
			System.err.println(message);
			return;
		}
		try (FileWriter out = new FileWriter(root + "/log.txt", true)) {
			out.write(message + "\n");
		} catch (IOException e) {
			System.err.println(message);
		}
	}
}
