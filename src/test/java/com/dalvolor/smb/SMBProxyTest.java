/*
 * Starts a real smbd once per class, listening on a loopback port, and drives the SMB plugin's
 * bridge actions against it: connect and listing, downloads, uploads, cancelling, search and the
 * account store. The server runs from a temp directory that holds its config, state folders and
 * log, the share, and every local download folder, so stopSamba removes everything with one
 * delete. Before each test, fillShare rebuilds the share with known names, sizes and times, and
 * the tests' assertions depend on that layout. Actions that answer at once use Bridge.call.
 * Transfers that must be watched or cancelled while they run use exec, which returns an id, and
 * then await with that id.
 */
package com.dalvolor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvolor.mobileprint.Bridge;
import com.dalvolor.smb.smb.database.AccountStore;
import com.dalvolor.smb.smb.database.DatabaseHelper;
import com.dalvolor.smb.smb.model.SMBAccount;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/** The SMB plugin through MainActivity and the bridge, against a Samba server of its own on 127.0.0.1:4445. */
@RunWith(RobolectricTestRunner.class)
public class SMBProxyTest {
	/**
	 * Folder URLs end in a slash, and entries() appends share-relative names to this one directly.
	 */
	private static final String ROOT = "smb://127.0.0.1:4445/share/";
	/**
	 * The port and userName must match smb.conf and the smbpasswd user. The accounts test builds
	 * bad accounts with String.replace, so the quoted password and the user name must each appear
	 * only in their own fields.
	 */
	private static final String ACCOUNT = "{\"displayName\":\"Office\",\"serverAddress\":\"127.0.0.1:4445\",\"rootFolderName\":\"share\","
			+ "\"domainName\":\"\",\"userName\":\"smbtest\",\"password\":\"pw\",\"domainEnable\":false}";
	private static Path dir;
	private static Path share;

	/**
	 * The script's output goes to the test's own output. The test fails with the script as the
	 * message on any nonzero exit. waitFor returns only because smbd -D detaches from the shell.
	 */
	private static void sh(String script) throws Exception {
		assertEquals(script, 0, new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor());
	}

	@BeforeClass
	public static void startSamba() throws Exception {
		dir = Files.createTempDirectory("smbtest");
		share = dir.resolve("share");
		// NT1 as the minimum protocol and ntlmv1-permitted make Samba accept SMB1 and NTLMv1
		// logins. interfaces = lo with bind interfaces only keeps the server off every other
		// interface.
		StringBuilder conf = new StringBuilder("[global]\nserver min protocol = NT1\nntlm auth = ntlmv1-permitted\ninterfaces = lo\n"
				+ "bind interfaces only = yes\nsmb ports = 4445\ndisable netbios = yes\nlog file = " + dir + "/log\n");
		// Each state folder is created under dir so the daemon needs no system paths. "private"
		// takes the key "private dir" and the others take "<name> directory", so "lock" becomes
		// "lock directory = <dir>/lock". stopSamba later reads pid/smbd.pid from the pid folder.
		for (String sub : new String[] {"pid", "lock", "state", "cache", "private"}) {
			Files.createDirectories(dir.resolve(sub));
			conf.append(sub.equals("private") ? "private dir" : sub + " directory").append(" = ").append(dir.resolve(sub)).append('\n');
		}
		conf.append("[share]\npath = ").append(share).append("\nread only = no\nadmin users = smbtest\n");
		Files.write(dir.resolve("smb.conf"), conf.toString().getBytes(StandardCharsets.UTF_8));
		// useradd runs only when the Unix user is missing. smbpasswd -s reads the new password
		// twice from stdin. The && chain starts smbd only when the password was set.
		sh("id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest; printf 'pw\\npw\\n' | smbpasswd -c " + dir
				+ "/smb.conf -s -a smbtest >/dev/null && smbd -D -s " + dir + "/smb.conf");
		// smbd -D returns before the port is open, so this polls every 100 ms. The 101st failure
		// (i == 100) rethrows, which caps the wait at about ten seconds.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 4445)) {
				break;
			} catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		long pid = Long.parseLong(new String(Files.readAllBytes(dir.resolve("pid/smbd.pid"))).trim());
		// ifPresent skips the kill when the daemon has already exited, so the delete after it
		// still runs.
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
		sh("rm -rf " + dir);
	}

	@Before
	public void fillShare() throws Exception {
		// Deleting the whole share undoes uploads, deletions and extra files left by the previous
		// test.
		sh("rm -rf " + share);
		Files.createDirectories(share.resolve("docs/sub"));
		write(share.resolve("report.txt"), "hello report");
		// A fixed modification time gives getShortDate a known answer. The system zone keeps the
		// local date the same as the one set here.
		Files.setLastModifiedTime(share.resolve("report.txt"),
				FileTime.from(LocalDate.of(2020, 3, 4).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
		write(share.resolve("docs/a.txt"), "file a");
		write(share.resolve("docs/sub/b.txt"), "file b");
		// The large files are sparse zeros. big.bin is big enough for the cancel test to cancel
		// mid-copy, and part.bin sits four folders deep to check recursion.
		big(share.resolve("big.bin"), 100);
		Files.createDirectories(share.resolve("docs/sub/1/2/3"));
		big(share.resolve("docs/sub/1/2/3/part.bin"), 20);
		// Registers external storage with all 1<<20 blocks free and available, so a free-space
		// query there never reports it as full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	private static void write(Path path, String text) throws Exception {
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	/** A file of zeros, big enough that its copy still runs when a smaller one is done. */
	private static void big(Path path, long megabytes) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
			// Extending a new file fills it with zeros. The argument is shifted to bytes, so 100
			// becomes 104857600.
			file.setLength(megabytes << 20);
		}
	}

	private static Bridge connect() throws Exception {
		Bridge bridge = new Bridge();
		// The arguments are the account, false and an empty path, which lists the share root.
		assertTrue(bridge.call("SMB", "connect", "[" + ACCOUNT + ",false,\"\"]").ok);
		return bridge;
	}

	/** name to the file's JSON, from a listing. */
	private static Map<String, JSONObject> byName(Bridge.Answer answer) throws Exception {
		// The answer itself is the failure message, so a failed call shows what came back.
		assertTrue(answer.toString(), answer.ok);
		JSONArray files = new JSONArray(answer.text());
		Map<String, JSONObject> names = new HashMap<>();
		for (int i = 0; i < files.length(); i++) {
			// A later entry with the same name replaces an earlier one.
			names.put(files.getJSONObject(i).getString("name"), files.getJSONObject(i));
		}
		return names;
	}

	/** The arguments' first part: a JSON array of files with their paths, in the share unless malformed. */
	private static String entries(String... names) {
		// The outer array is left open after one "]", so callers append more arguments and the
		// closing "]". For example, entries("report.txt") + "]" gives
		// [[{"path":"<ROOT>report.txt"}]].
		StringBuilder json = new StringBuilder("[[");
		for (String name : names) {
			// A length above 2 means an entry is already present, so a comma goes first. A name
			// containing a space is used as it stands instead of under ROOT, which is how the
			// tests pass a malformed path. Names are not JSON-escaped.
			json.append(json.length() > 2 ? "," : "").append("{\"path\":\"").append(name.contains(" ") ? name : ROOT + name).append("\"}");
		}
		return json.append("]").toString();
	}

	@Test
	public void connectListsRootAndPathWithSizesAndDates() throws Exception {
		Bridge bridge = new Bridge();
		Map<String, JSONObject> root = byName(bridge.call("SMB", "connect", "[" + ACCOUNT + ",false,\"\"]"));
		// The root holds report.txt, docs and big.bin.
		assertEquals(3, root.size());
		// "hello report" is 12 bytes, and sizes come back as strings.
		assertEquals("12", root.get("report.txt").getString("size"));
		assertTrue(root.get("docs").getBoolean("folderType"));
		// The JSON string decodes to a backslash path with two leading backslashes, the host and
		// port, then share and docs, so connect also accepts that form.
		Map<String, JSONObject> docs = byName(bridge.call("SMB", "connect", "[" + ACCOUNT + ",false,\"\\\\\\\\127.0.0.1:4445\\\\share\\\\docs\"]"));
		assertEquals("6", docs.get("a.txt").getString("size"));
		assertTrue(docs.get("sub").getBoolean("folderType"));
		assertEquals("3/4/20", bridge.call("SMB", "getShortDate", "[\"" + ROOT + "report.txt\"]").text());
		// coolMethod answers with its argument.
		assertEquals("hi", bridge.call("SMB", "coolMethod", "[\"hi\"]").text());
	}

	@Test
	public void filesAndFoldersCopyWholeBeforeDone() throws Exception {
		Bridge bridge = connect();
		String local = Files.createTempDirectory(dir, "down") + "/";
		// A folder entry copies its whole tree. The answer, the destination folder, arrives only
		// after every entry is done.
		assertEquals(local, bridge.call("SMB", "downloadFiles", entries("docs/", "report.txt") + ",\"" + local + "\"]").text());
		assertEquals("file a", read(Path.of(local, "docs/a.txt")));
		assertEquals("file b", read(Path.of(local, "docs/sub/b.txt")));
		// The int 20<<20 widens to long to compare with Files.size.
		assertEquals(20 << 20, Files.size(Path.of(local, "docs/sub/1/2/3/part.bin")));
		assertEquals("hello report", read(Path.of(local, "report.txt")));

		write(Path.of(local, "up/c.txt"), "file c");
		Files.createDirectories(Path.of(local, "up/1/2/3"));
		big(Path.of(local, "up/1/2/3/part.bin"), 20);
		// The first argument lists local paths, here a folder and a file, and the second is the
		// remote folder. The uploaded folder keeps its name under docs.
		Bridge.Answer answer = bridge.call("SMB", "uploadFile", "[[\"" + local + "up\",\"" + local + "report.txt\"],\"" + ROOT + "docs/\"]");
		assertEquals(ROOT + "docs/", answer.text());
		assertEquals("file c", read(share.resolve("docs/up/c.txt")));
		assertEquals(20 << 20, Files.size(share.resolve("docs/up/1/2/3/part.bin")));
		assertEquals("hello report", read(share.resolve("docs/report.txt")));

		// The answer is a JSON array of local paths, and the first is the copy of a.txt.
		JSONArray temp = new JSONArray(bridge.call("SMB", "downloadTempFiles", entries("docs/a.txt") + "]").text());
		assertEquals("file a", read(Path.of(temp.getString(0))));
		assertEquals("Delete file success!", bridge.call("SMB", "deleteFiles", entries("report.txt") + "]").text());
		assertFalse(Files.exists(share.resolve("report.txt")));
	}

	@Test
	public void cancelledTransfersAnswerCancel() throws Exception {
		Bridge bridge = connect();
		String local = Files.createTempDirectory(dir, "cancel") + "/";
		// exec lets the 100 MB download keep running while the next calls are made.
		String download = bridge.exec("SMB", "downloadFiles", entries("big.bin") + ",\"" + local + "\"]");
		// The running transfer is listed by the name "download", and that name is what
		// cancelFileTransfer takes and echoes.
		assertEquals("[\"download\"]", bridge.call("SMB", "getFileTransfers", "[]").text());
		assertEquals("download", bridge.call("SMB", "cancelFileTransfer", "[\"download\"]").text());
		assertEquals("Cancel", bridge.await(download).text());
		// A cancelled transfer leaves the list.
		assertEquals("[]", bridge.call("SMB", "getFileTransfers", "[]").text());

		big(Path.of(local, "up.bin"), 100);
		String upload = bridge.exec("SMB", "uploadFile", "[[\"" + local + "up.bin\"],\"" + ROOT + "\"]");
		// cancelUploadFiles takes no name. Its own answer is not awaited, only the upload's.
		bridge.exec("SMB", "cancelUploadFiles", "[]");
		assertEquals("Cancel", bridge.await(upload).text());
		// No partial upload is left in the share.
		assertFalse(Files.exists(share.resolve("up.bin")));
	}

	@Test
	public void failedTransferAnswersAndTheNextOneWorks() throws Exception {
		Bridge bridge = connect();
		String local = Files.createTempDirectory(dir, "fail") + "/";
		// A malformed source answers with empty text. The next call then checks that the failure
		// left the plugin able to transfer.
		assertEquals("", bridge.call("SMB", "downloadFiles", entries("no address") + ",\"" + local + "\"]").text());
		assertEquals(local, bridge.call("SMB", "downloadFiles", entries("report.txt") + ",\"" + local + "\"]").text());
		assertEquals("hello report", read(Path.of(local, "report.txt")));

		assertEquals("", bridge.call("SMB", "uploadFile", "[[\"" + local + "report.txt\"],\"no address\"]").text());
		// A .invalid host name never resolves, so this covers a connection failure rather than a
		// parse failure.
		assertEquals("", bridge.call("SMB", "uploadFile", "[[\"" + local + "report.txt\"],\"smb://nosuchhost.invalid/\"]").text());
		assertEquals(ROOT + "docs/", bridge.call("SMB", "uploadFile", "[[\"" + local + "report.txt\"],\"" + ROOT + "docs/\"]").text());
		assertEquals("hello report", read(share.resolve("docs/report.txt")));
	}

	@Test
	public void searchFindsByPartOfNameInSubFolders() throws Exception {
		Bridge bridge = connect();
		// "B.T" matches b.txt two folders down, which shows the match is on part of the name and
		// ignores case. No other name in the share contains "b.t".
		Map<String, JSONObject> found = byName(bridge.call("SMB", "search", "[\"B.T\",\"" + ROOT + "\"]"));
		assertEquals(1, found.size());
		assertEquals(ROOT + "docs/sub/b.txt", found.get("b.txt").getString("path"));
		// From the server: its hidden IPC$ share cannot be listed, the other shares are still searched.
		assertEquals(ROOT + "docs/sub/b.txt", byName(bridge.call("SMB", "search", "[\"B.T\",\"smb://127.0.0.1:4445/\"]")).get("b.txt").getString("path"));
	}

	@Test
	public void sameNamesWithoutExtensionOrWithOnlyTheEncryptedOneGetACounter() throws Exception {
		Bridge bridge = connect();
		String local = Files.createTempDirectory(dir, "same") + "/";
		// A file with no extension and one with only the psmaenc extension are the two naming
		// cases under test.
		write(share.resolve("notes"), "n");
		write(share.resolve("x.psmaenc"), "x");
		// The second pass finds both names already in the local folder.
		for (int i = 0; i < 2; i++) {
			assertEquals(local, bridge.call("SMB", "downloadFiles", entries("notes", "x.psmaenc") + ",\"" + local + "\"]").text());
		}
		// The counter goes at the end of a name with no extension, and before the extension
		// otherwise.
		assertEquals("n", read(Path.of(local, "notes(1)")));
		assertEquals("x", read(Path.of(local, "x(1).psmaenc")));
		// Uploading back to the root, where both names exist, numbers them the same way on the
		// share.
		assertEquals(ROOT, bridge.call("SMB", "uploadFile", "[[\"" + local + "notes\",\"" + local + "x.psmaenc\"],\"" + ROOT + "\"]").text());
		assertEquals("n", read(share.resolve("notes(1)")));
		assertEquals("x", read(share.resolve("x(1).psmaenc")));
	}

	@Test
	public void accountsAreAddedAfterLoginListedUpdatedAndDeleted() throws Exception {
		Bridge bridge = new Bridge();
		// A wrong password fails the call, which shows the account is checked by logging in first.
		assertFalse(bridge.call("SMB", "updateAccount", "[" + ACCOUNT.replace("\"pw\"", "\"wrong\"") + ",true]").ok);
		// An empty user name answers the text "Error".
		assertEquals("Error", bridge.call("SMB", "updateAccount", "[" + ACCOUNT.replace("smbtest", "") + ",true]").text());
		// With true, the account is added after a login, and the answer is the whole account list.
		JSONArray accounts = new JSONArray(bridge.call("SMB", "updateAccount", "[" + ACCOUNT + ",true]").text());
		assertEquals(1, accounts.length());
		// The stored entry carries its id, so sending it back with false updates that account
		// instead of adding one.
		JSONObject account = accounts.getJSONObject(0).put("displayName", "Home");
		assertEquals("Home", new JSONArray(bridge.call("SMB", "updateAccount", "[" + account + ",false]").text()).getJSONObject(0).getString("displayName"));
		assertEquals(1, new JSONArray(bridge.call("SMB", "getAccounts", "[]").text()).length());
		// Deleting by id answers the remaining list, which is empty here.
		assertEquals("[]", bridge.call("SMB", "deleteAccount", "[" + account.getInt("id") + "]").text());

		// Inserting straight into the store skips the login, so 100 accounts are added quickly.
		AccountStore store = new AccountStore(bridge.activity);
		for (int i = 0; i < 100; i++) {
			store.insertAccount(new Gson().fromJson(ACCOUNT, SMBAccount.class));
		}
		assertEquals(100, new JSONArray(bridge.call("SMB", "getAccounts", "[]").text()).length());
		// Querying SMBSHARE with a two-column projection must give a cursor with exactly those two
		// columns.
		assertEquals(2, new DatabaseHelper(bridge.activity, "SMBSHARE").queryFields(new String[] {"PC_NAME", "HOST_IP"}, null).getColumnCount());
	}
}
