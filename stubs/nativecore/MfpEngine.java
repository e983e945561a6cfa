package nativecore;

import com.dalvolor.mfp.KMPFURLConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared part of the stand-in for the app's native MFP engine (libMfpLibrary): reaches a device
 * only through the app's own transports (SOAP over KMPFURLConnection here, print data over
 * TcpSocket in MfpCore), keeps its records as JSON files under the db path, and answers from its
 * own threads. The device's ports are the settings mfp.rawPort (9100) and mfp.httpPort (80).
 */
public class MfpEngine {
	static final int SUCCESS = 0, FAILURE = -1, CANCELLED = -3, UNREACHABLE = -5, DENIED = -7, INVALID = -9;

	static int rawPort() {
		return Integer.getInteger("mfp.rawPort", 9100);
	}

	/** Sends one SOAP request; answers the response body, or null when the device can't be reached. */
	static String soap(String address, String action, String parameters) {
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Envelope><Body><" + action + ">" + parameters
				+ "</" + action + "></Body></Envelope>";
		KMPFURLConnection connection = new KMPFURLConnection();
		String url = "http://" + address + ":" + Integer.getInteger("mfp.httpPort", 80) + "/";
		return connection.sendHttp(url, request, action, 5000) ? connection.getLastResponse() : null;
	}

	static String value(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** The device's info as a found-device record, or null when it does not answer. */
	static JSONObject deviceInfo(String address) throws JSONException {
		String xml = soap(address, "GetDeviceInfo", "");
		if (xml == null) {
			return null;
		}
		return new JSONObject().put("ipAddr", address).put("deviceName", value(xml, "DeviceName"))
				.put("color", Boolean.parseBoolean(value(xml, "Color"))).put("productName", value(xml, "ProductName"))
				.put("userAuthMode", Integer.parseInt(value(xml, "UserAuthMode")));
	}

	/** The address in a bare address, a found-device record or a device info JSON. */
	static String address(String device) {
		try {
			JSONObject json = new JSONObject(device);
			return json.has("MibInfo") ? json.getJSONObject("MibInfo").getString("ipAddr") : json.getString("ipAddr");
		} catch (JSONException e) {
			return device == null ? "" : device.trim();
		}
	}

	static synchronized JSONObject load(String dbPath, String name) {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(dbPath, name).toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			return new JSONObject();
		}
	}

	static synchronized void save(String dbPath, String name, JSONObject json) {
		try {
			new File(dbPath).mkdirs();
			Files.write(new File(dbPath, name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LoggerCore.write("MFP engine: cannot save " + name + ": " + e);
		}
	}

	static JSONObject result(int errorCode) {
		try {
			return new JSONObject().put("errorCode", errorCode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the job on the engine's own thread; an unexpected fault answers FAILURE. */
	interface Job {
		String run() throws Exception;
	}

	interface Answer {
		void send(String json, String id);
	}

	static void later(final Job job, final Answer answer, final String id) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String json;
				try {
					json = job.run();
				} catch (Exception e) {
					json = result(e instanceof JSONException ? INVALID : FAILURE).toString();
				}
				answer.send(json, id);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** KMPFURLConnection's native: the engine logs the connection results it is told of. */
	public static void callResultObservers(int reasonCode, int event, String description) {
		LoggerCore.write("KMPFURLConnection result " + reasonCode + " event " + event + ": " + description);
	}
}
