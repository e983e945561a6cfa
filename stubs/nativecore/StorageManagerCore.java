package nativecore;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's native storage core (libStorageManagerLibrary): keeps the Log and Temp
 * roots, names temp folders "<days since 1970>-<random>", and runs the sample asynchronous method.
 */
public class StorageManagerCore {
	private static String logRoot = "";
	private static String tempRoot = "";
	private static final Set<String> cancelled = new HashSet<String>();

	public static String initialize(String text) {
		int errorCode = 0;
		try {
			JSONObject json = new JSONObject(text);
			logRoot = json.getString("Log");
			tempRoot = json.getString("Temp");
		} catch (JSONException e) {
			errorCode = MfpEngine.INVALID;
		}
		return MfpEngine.result(errorCode).toString();
	}

	public static String getLogFileRootPath() {
		return logRoot;
	}

	public static String getTempFileRootPath() {
		return tempRoot;
	}

	public static String createTempFolderName() {
		long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
		return days + "-" + Integer.toHexString(new Random().nextInt(Integer.MAX_VALUE));
	}

	/** Answers after a short wait, unless cancel came for the key meanwhile. */
	public static String sampleAsyncMethod(String key) {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int errorCode;
		synchronized (cancelled) {
			errorCode = cancelled.remove(key) ? MfpEngine.CANCELLED : MfpEngine.SUCCESS;
		}
		try {
			return MfpEngine.result(errorCode).put("key", key).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void cancel(String key) {
		synchronized (cancelled) {
			cancelled.add(key);
		}
	}
}
