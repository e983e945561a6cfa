package dalvolor.printingframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.print.PrintJobInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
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
	private static final String PRINTER = "KMMPPrintService_localhost";
	private File folder;
	private UploadServer server;

	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("uploads").toFile();
		server = new UploadServer("127.0.0.1", 8050, "alice", "secret", folder);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The upload server settings, stored as the page stores them through NVDataManager. Tests name it
	 * localhost: the printer id is made from the address, and the MFP stand-in has 127.0.0.1's.
	 */
	static void useUploadServer(String address, String password) throws Exception {
		String info = new JSONObject().put("serverAddress", address).put("displayName", "Uploads")
				.put("userName", "alice").put("password", password).toString();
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
		assertArrayEquals(Spooler.PDF, Arrays.copyOfRange(body, body.length - Spooler.PDF.length, body.length));

		useUploadServer("localhost", "wrong");
		job = spooler.awaitEnd(spooler.queue(spooler.job(PRINTER)));
		assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
		assertEquals("Printing failed.", job.getStatus(null));
		assertEquals(1, folder.list((dir, name) -> name.startsWith("upload-")).length);
	}

	@Test
	public void cancellingAQueuedJobCancelsItAndUploadsNothing() throws Exception {
		useUploadServer("localhost", "secret");
		Spooler spooler = new Spooler();
		PrintJobInfo job = spooler.queue(spooler.job(PRINTER));
		spooler.binder.requestCancelPrintJob(job);
		assertEquals(PrintJobInfo.STATE_CANCELED, spooler.awaitEnd(job).getState());
		assertEquals(0, folder.list((dir, name) -> name.startsWith("upload-")).length);
	}
}
