package nativecore;

import static nativecore.MfpEngine.*;

import com.dalvolor.mfp.KMPFCrypt;
import com.dalvolor.mfp.Mfp;
import com.dalvolor.mfp.TcpSocket;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Mfp part of the app's native MFP engine (libMfpLibrary): a session is bound to a
 * device by initialize; prints over TcpSocket (the job's settings in a PJL header), logs in and
 * scans over SOAP, and keeps default settings, favourites (per list type; modes 0 list, 1 add,
 * 2 update, 3 delete) and auth settings under the db path. The prohibited combinations are a plain table of setting pairs.
 */
public class MfpCore {
	static final int LIST = 0, ADD = 1, UPDATE = 2, DELETE = 3;
	static final int PRINT_LIST = 0, SCAN_LIST = 1;
	static final String[][] PROHIBITED = {
			{"duplex", "true", "paperType", "envelope"},
			{"staple", "true", "paperType", "envelope"},
			{"colorMode", "color", "paperType", "transparency"}};

	private static final Map<String, String[]> sessions = new HashMap<>();
	private static final Set<String> cancelled = new HashSet<>();
	private static final Map<String, TcpSocket> running = new HashMap<>();

	/** The session's db path and device address. */
	private static synchronized String[] session(String sessionId) {
		String[] session = sessions.get(sessionId);
		return session == null ? new String[] {"", ""} : session;
	}

	public static void initialize(String device, String dbPath, Object mfp, String sessionId) {
		String address = address(device);
		synchronized (MfpCore.class) {
			sessions.put(sessionId, new String[] {dbPath, address});
		}
		later(() -> result(address.isEmpty() ? INVALID : SUCCESS).toString(), Mfp::callbackInitialize, sessionId);
	}

	public static void getPrintMenuList(String sessionId) {
		later(() -> menuList(sessionId, PRINT_LIST), Mfp::callbackGetPrintMenuList, sessionId);
	}

	public static void getScanMenuList(String sessionId) {
		later(() -> menuList(sessionId, SCAN_LIST), Mfp::callbackGetScanMenuList, sessionId);
	}

	private static String menuList(String sessionId, int listType) throws Exception {
		String dbPath = session(sessionId)[0];
		return result(SUCCESS).put("defaultSetting", load(dbPath, "default.json"))
				.put("favorites", favorites(dbPath, listType)).toString();
	}

	public static void saveDefaultSetting(String json, String sessionId) {
		later(() -> {
			save(session(sessionId)[0], "default.json", new JSONObject(json));
			return result(SUCCESS).toString();
		}, Mfp::callbackSaveDefaultSetting, sessionId);
	}

	public static void print(String jobData, String key, String sessionId) {
		later(() -> {
			JSONObject job = new JSONObject(jobData);
			String path = job.getJSONObject("PrintParam").getJSONObject("KMPFMfpPrintParam").getString("printFilePath");
			File file = new File(path);
			if (!file.isFile()) {
				return result(INVALID).toString();
			}
			if (takeCancel(key)) {
				return result(CANCELLED).toString();
			}
			TcpSocket socket = new TcpSocket();
			if (!socket.connectToHost(session(sessionId)[1], rawPort(), 10, false)) {
				return result(UNREACHABLE).toString();
			}
			synchronized (cancelled) {
				if (cancelled.remove(key)) {
					socket.disconnect();
					return result(CANCELLED).toString();
				}
				running.put(key, socket);
			}
			byte[][] pjl = pjl(job);
			socket.writeData(pjl[0], 30, pjl[0].length);
			boolean sent = socket.writeFileAndFlush(path, 30, file.length());
			socket.writeData(pjl[1], 30, pjl[1].length);
			sent = sent && socket.writeFlush();
			synchronized (cancelled) {
				running.remove(key);
			}
			socket.disconnect();
			return result(takeCancel(key) ? CANCELLED : sent ? SUCCESS : FAILURE).toString();
		}, Mfp::callbackPrint, sessionId);
	}

	/**
	 * The job's settings (copies, colour, the user it prints as) as a PJL header before the data and
	 * its end after it; both empty when the job gives none.
	 */
	static byte[][] pjl(JSONObject job) throws Exception {
		JSONObject param = job.getJSONObject("PrintParam").getJSONObject("KMPFMfpPrintParam");
		JSONObject mfpInfo = job.optJSONObject("MfpInfo");
		StringBuilder header = new StringBuilder();
		if (param.has("paramCirculation")) {
			header.append("@PJL SET COPIES=").append(param.getJSONObject("paramCirculation").getInt("paramInteger")).append("\r\n");
		}
		if (param.has("paramColorChoice")) {
			boolean color = param.getJSONObject("paramColorChoice").getInt("paramInteger") == 1;
			header.append("@PJL SET RENDERMODE=").append(color ? "COLOR" : "GRAYSCALE").append("\r\n");
		}
		if (mfpInfo != null && mfpInfo.has("userId")) {
			header.append("@PJL SET USERNAME=\"").append(mfpInfo.getString("userId")).append("\"\r\n");
		}
		if (header.length() == 0) {
			return new byte[][] {new byte[0], new byte[0]};
		}
		String uel = "\u001B%-12345X";
		return new byte[][] {(uel + "@PJL\r\n" + header + "@PJL ENTER LANGUAGE=PDF\r\n").getBytes(StandardCharsets.UTF_8),
				uel.getBytes(StandardCharsets.UTF_8)};
	}

	/**
	 * A cancel holds for the job with that key, whether it comes before or while it runs; a running
	 * job's connection is broken off, so the device gets no more of its data.
	 */
	public static void cancelByKey(String key, String sessionId) {
		synchronized (cancelled) {
			cancelled.add(key);
			TcpSocket socket = running.get(key);
			if (socket != null) {
				socket.disconnect();
			}
		}
	}

	private static boolean takeCancel(String key) {
		synchronized (cancelled) {
			return cancelled.remove(key);
		}
	}

	public static void scan(String jobData, String appenvParam, String sessionId) {
		later(() -> {
			String[] session = session(sessionId);
			String xml = soap(session[1], "Scan", "");
			if (xml == null) {
				return result(UNREACHABLE).toString();
			}
			File image = new File(session[0], "scan/scan-" + System.currentTimeMillis() + ".jpg");
			image.getParentFile().mkdirs();
			Files.write(image.toPath(), Base64.getDecoder().decode(value(xml, "Image")));
			return result(SUCCESS).put("path", image.getAbsolutePath()).toString();
		}, Mfp::callbackScan, sessionId);
	}

	public static void getProhibitCombCheckResults(String screenId, String actionId, String jobSettingParam,
			String appenvParam, String sessionId) {
		later(() -> {
			JSONObject setting = new JSONObject(jobSettingParam);
			JSONArray prohibited = new JSONArray();
			for (String[] rule : PROHIBITED) {
				if (rule[1].equals(String.valueOf(setting.opt(rule[0]))) && rule[3].equals(String.valueOf(setting.opt(rule[2])))) {
					prohibited.put(new JSONArray().put(rule[0]).put(rule[2]));
				}
			}
			return result(SUCCESS).put("prohibited", prohibited).toString();
		}, Mfp::callbackGetProhibitCombCheckResults, sessionId);
	}

	public static void login(String userName, String password, String sessionId) {
		later(() -> {
			StringBuilder digest = new StringBuilder();
			for (byte b : new KMPFCrypt().createMD5(password.getBytes(StandardCharsets.UTF_8))) {
				digest.append(String.format("%02x", b));
			}
			String xml = soap(session(sessionId)[1], "Login",
					"<UserName>" + userName + "</UserName><PasswordDigest>" + digest + "</PasswordDigest>");
			return result(xml == null ? UNREACHABLE : "OK".equals(value(xml, "Result")) ? SUCCESS : DENIED).toString();
		}, Mfp::callbackLogin, sessionId);
	}

	public static void controlFavoriteSettingDb(int listType, int mode, int itemNo, String settingName,
			boolean favoriteStatus, String settingParam, String sessionId) {
		later(() -> {
			String dbPath = session(sessionId)[0];
			JSONObject db = load(dbPath, "favorites.json");
			JSONArray items = db.optJSONArray("items") == null ? new JSONArray() : db.getJSONArray("items");
			if (mode == LIST) {
				return result(SUCCESS).put("favorites", favorites(dbPath, listType)).toString();
			}
			int index = -1;
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getInt("itemNo") == itemNo) {
					index = i;
				}
			}
			JSONObject item = new JSONObject().put("listType", listType).put("settingName", settingName)
					.put("favoriteStatus", favoriteStatus);
			if (mode == ADD) {
				db.put("next", db.optInt("next", 0) + 1);
				items.put(item.put("itemNo", db.getInt("next")).put("settingParam", new JSONObject(settingParam)));
			} else if (mode == UPDATE && index >= 0) {
				items.put(index, item.put("itemNo", itemNo).put("settingParam", new JSONObject(settingParam)));
			} else if (mode == DELETE && index >= 0) {
				items.remove(index);
			} else {
				return result(INVALID).toString();
			}
			save(dbPath, "favorites.json", db.put("items", items));
			return result(SUCCESS).put("itemNo", item.optInt("itemNo", itemNo)).toString();
		}, Mfp::callbackControlFavoriteSettingDb, sessionId);
	}

	private static JSONArray favorites(String dbPath, int listType) throws Exception {
		JSONArray items = load(dbPath, "favorites.json").optJSONArray("items");
		JSONArray list = new JSONArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("listType") == listType) {
				list.put(items.getJSONObject(i));
			}
		}
		return list;
	}

	public static void saveAuthSetting(int authType, String authID, String authPassword, String groupID, String sessionId) {
		later(() -> {
			JSONObject auth = authSetting(session(sessionId)).put("authType", authType).put("authID", authID)
					.put("authPassword", authPassword).put("groupID", groupID);
			return saveAuth(session(sessionId), auth);
		}, Mfp::callbackSaveAuthSetting, sessionId);
	}

	public static void saveDisplayName(int authType, String displayName, String sessionId) {
		later(() -> {
			JSONObject auth = authSetting(session(sessionId));
			JSONObject names = auth.optJSONObject("displayNames") == null ? new JSONObject() : auth.getJSONObject("displayNames");
			return saveAuth(session(sessionId), auth.put("displayNames", names.put(String.valueOf(authType), displayName)));
		}, Mfp::callbackSaveDisplayName, sessionId);
	}

	public static void getAuthSetting(String sessionId) {
		later(() -> result(SUCCESS).put("authSetting", authSetting(session(sessionId))).toString(),
				Mfp::callbackGetAuthSetting, sessionId);
	}

	/** The auth setting stored for a device, kept by its address in auth.json. */
	static JSONObject authSetting(String[] session) {
		JSONObject auth = load(session[0], "auth.json").optJSONObject(session[1]);
		return auth == null ? new JSONObject() : auth;
	}

	private static String saveAuth(String[] session, JSONObject auth) throws Exception {
		save(session[0], "auth.json", load(session[0], "auth.json").put(session[1], auth));
		return result(SUCCESS).toString();
	}
}
