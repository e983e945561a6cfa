/*
 * Robolectric tests of printing to the upload printer against an UploadServer on localhost:8050,
 * which saves each body it receives as upload-N.bin. Before each test the server's certificate is
 * put alone in a PKCS12 trust store named by the JSSE system properties, and after each test those
 * properties are cleared. Tests cover a successful upload, a wrong password, a missing file, an
 * untrusted certificate and cancelling.
 */
package dalvolor.printingframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.print.PrintJobInfo;

import com.dalvolor.paragonserver.paragonserver.ParagonStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadPrintTest {
	/**
	 * Upload printer id, built from the server address stored by useUploadServer.
	 */
	private static final String PRINTER = "KMMPPrintService_localhost";
	private File folder;
	private UploadServer server;

	@Before
	public void startServer() throws Exception {
		// Holds the server's server.p12 key store, the trust store built from it, and the
		// upload-N.bin files.
		folder = Files.createTempDirectory("uploads").toFile();
		// Server on localhost:8050 that accepts the user alice with the password secret.
		server = new UploadServer("localhost", 8050, "alice", "secret", folder);
		trustServer();
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that a test's trust store does not outlive its temp folder.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * Trusts the server's certificate as a phone whose user installed it does: the certificate alone in
	 * the trust store that the platform's default trust manager reads.
	 */
	private void trustServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(folder, "server.p12"))) {
			// The server's own key store is opened with the password changeit, and its certificate
			// is read under the alias server.
			keys.load(in, "changeit".toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty key store to fill in.
		trusted.load(null, null);
		// Only the certificate is copied, without the private key, under the alias upload.
		trusted.setCertificateEntry("upload", keys.getCertificate("server"));
		File store = new File(folder, "trusted.p12");
		try (OutputStream out = new FileOutputStream(store)) {
			trusted.store(out, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	/**
	 * The upload server settings, stored as the page stores them through NVDataManager. Tests name it
	 * localhost: the printer id is made from the address, and the MFP stand-in has 127.0.0.1's.
	 */
	static void useUploadServer(String address, String password) throws Exception {
		// displayName becomes the name of the upload printer, "Uploads" as the discovery test
		// checks; userName and password are sent with the upload.
		String info = new JSONObject().put("serverAddress", address).put("displayName", "Uploads")
				.put("userName", "alice").put("password", password).toString();
		// commit() writes synchronously, so the service sees these settings the next time it reads
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("kmmp_prefs", Context.MODE_PRIVATE).edit()
				.putString("useParagon", "true").putString("paragonInformation", info).commit();
	}

	private byte[] upload(int n) throws Exception {
		return Files.readAllBytes(new File(folder, "upload-" + n + ".bin").toPath());
	}

	@Test
	public void printsTheDocumentOnTheUploadServerAndFailsOnAWrongPassword() throws Exception {
		useUploadServer("localhost", "secret");
		Spooler spooler = new Spooler();
		PrintJobInfo job = spooler.queue(spooler.job(PRINTER));
		Spooler.idle();
		// The upload runs off the main looper, so the looper is free before the server has answered.
		assertEquals(PrintJobInfo.STATE_STARTED, job.getState());
		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(job).getState());
		byte[] body = upload(1);
		// The body may begin with other bytes, so only its last PDF.length bytes are compared with
		// the document.
		assertArrayEquals(Spooler.PDF, Arrays.copyOfRange(body, body.length - Spooler.PDF.length, body.length));

		// New settings on the same spooler; the next job uses the wrong password.
		useUploadServer("localhost", "wrong");
		job = spooler.awaitEnd(spooler.queue(spooler.job(PRINTER)));
		assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
		assertEquals("Printing failed.", job.getStatus(null));
		// Still only upload-1.bin, so the rejected upload saved nothing.
		assertEquals(1, folder.list((dir, name) -> name.startsWith("upload-")).length);
	}

	@Test
	public void anUploadOfAMissingFileFailsAndSendsNothing() throws Exception {
		String missing = new File(folder, "missing.pdf").getPath();
		// Called directly with base URL, user:password, label and path; a path that does not exist
		// gives status code 4.
		assertEquals(4, ParagonStore.uploadFile("https://localhost:8050", "alice:secret", "doc", missing, false, false).getStatusCode());
		assertEquals(0, folder.list((dir, name) -> name.startsWith("upload-")).length);
	}

	@Test
	public void aServerWhoseCertificateIsNotTrustedIsRefused() throws Exception {
		server.stop();
		server = new UploadServer("localhost", 8050, "alice", "secret", folder); // a new certificate, not the trusted one
		useUploadServer("localhost", "secret");
		Spooler spooler = new Spooler();
		// The handshake fails against the certificate that is no longer trusted, so the job fails
		// and nothing is saved.
		assertEquals(PrintJobInfo.STATE_FAILED, spooler.awaitEnd(spooler.queue(spooler.job(PRINTER))).getState());
		assertEquals(0, folder.list((dir, name) -> name.startsWith("upload-")).length);
	}

	@Test
	public void cancellingAQueuedJobCancelsItAndUploadsNothing() throws Exception {
		useUploadServer("localhost", "secret");
		Spooler spooler = new Spooler();
		PrintJobInfo job = spooler.queue(spooler.job(PRINTER));
		// Cancelled before the looper has run, so the upload never starts.
		spooler.binder.requestCancelPrintJob(job);
		assertEquals(PrintJobInfo.STATE_CANCELED, spooler.awaitEnd(job).getState());
		assertEquals(0, folder.list((dir, name) -> name.startsWith("upload-")).length);
	}
}
