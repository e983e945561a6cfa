package dalvolor.printingframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.webkit.WebView;

import com.dalvolor.mfp.MfpTest;
import com.dalvolor.mobileprint.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mfpdevice.MfpDevice;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
	/**
	 * Local printer id as the service builds it, "KMMPPrintService_" plus the address; Spooler
	 * turns it into a PrinterId with generatePrinterId.
	 */
	static final String PRINTER = "KMMPPrintService_127.0.0.1";
	/**
	 * Folder where the device writes job-1.prn, job-2.prn and so on, counted from 1 for each
	 * device started on it.
	 */
	File jobs;
	/**
	 * Set to null by tests that stop the device themselves, so stopDevice does not stop it a
	 * second time.
	 */
	MfpDevice device;

	/** Starts the device stand-in on 127.0.0.1 and saves it as a printer, as the Add printers screen does. */
	@Before
	public void startDevice() throws Exception {
		jobs = Files.createTempDirectory("jobs").toFile();
		device = MfpTest.startDevice(jobs);
		new PrinterDbHelper(RuntimeEnvironment.getApplication()).insertPrinter(new DeviceRecord(0, "MFP stand-in", "127.0.0.1"));
	}

	/** The n-th job the device received, once it has all of it (up to the job's closing PJL escape). */
	static String printed(File jobs, int n) throws Exception {
		String[] job = {""};
		Spooler.await(() -> {
			try {
				// ISO-8859-1 maps every byte to exactly one char, so the job can later be searched
				// for Spooler.PDF decoded the same way, byte for byte.
				job[0] = new String(Files.readAllBytes(new File(jobs, "job-" + n + ".prn").toPath()), StandardCharsets.ISO_8859_1);
			} catch (java.io.IOException e) {
				// The file is not there yet; returning false keeps await polling.
				return false;
			}
			// A job counts as whole only once it ends with the PJL universal exit escape, so a
			// test never reads a truncated job.
			return job[0].endsWith("\u001B%-12345X");
		});
		return job[0];
	}

	@After
	public void stopDevice() throws Exception {
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void discoveryListsTheSavedPrinterAndTheUploadPrinterAndStopsItsSearches() throws Exception {
		// With upload settings stored, discovery also lists a second printer, made from the server
		// address localhost.
		UploadPrintTest.useUploadServer("localhost", "secret");
		Spooler spooler = new Spooler();
		spooler.startDiscovery();
		PrinterInfo printer = spooler.awaitPrinter(PRINTER);
		assertEquals("MFP stand-in", printer.getName());
		// MfpDevice answers GetDeviceInfo with Color true, and the printer then offers both colour
		// and monochrome.
		assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
				printer.getCapabilities().getColorModes());
		assertEquals("Uploads", spooler.printers.get(spooler.service.generatePrinterId("KMMPPrintService_localhost")).getName());

		spooler.binder.stopPrinterDiscovery();
		// 75 rounds of 20 ms give about 1.5 s of looper time, longer than the 1000 ms listening
		// window of a broadcast search, so running searches can finish and be dropped.
		for (int i = 0; i < 75; i++, Thread.sleep(20)) {
			Spooler.idle();
		}
		assertTrue(spooler.service.mMfpDevices.isEmpty());

		// The next run in the session shows the upload printer again, but not the device that stopped.
		device.stop();
		device = null;
		// An empty list means no printers are given priority for this run.
		spooler.binder.startPrinterDiscovery(new ArrayList<PrinterId>());
		spooler.awaitPrinter("KMMPPrintService_localhost");
		assertFalse(spooler.printers.containsKey(spooler.service.generatePrinterId(PRINTER)));
	}

	@Test
	public void uploadSettingsWithoutADisplayNameLeaveTheFoundPrintersListed() throws Exception {
		// Upload settings with a server address but no displayName, userName or password.
		RuntimeEnvironment.getApplication().getSharedPreferences("kmmp_prefs", Context.MODE_PRIVATE).edit()
				.putString("useParagon", "true").putString("paragonInformation", "{\"serverAddress\":\"localhost\"}").commit();
		Spooler spooler = new Spooler();
		spooler.startDiscovery();
		assertEquals("MFP stand-in", spooler.awaitPrinter(PRINTER).getName());
	}

	@Test
	public void discoveryWithNoSavedPrinterAnnouncesADeviceOnlyTheBroadcastSearchFinds() throws Exception {
		// Removes the saved printer row, so that only the broadcast search can find devices.
		new PrinterDbHelper(RuntimeEnvironment.getApplication()).deletePrinter(1);
		MfpDevice second = MfpTest.startNeighbour(jobs, device);
		try {
			Spooler spooler = new Spooler();
			spooler.startDiscovery();
			assertEquals("MFP stand-in", spooler.awaitPrinter("KMMPPrintService_127.0.0.2").getName());
			// The broadcast search of the /24 also reaches 127.0.0.1.
			spooler.awaitPrinter(PRINTER);

			// A start while the broadcast search still runs waits to restart it; a stop right after also stops that.
			spooler.binder.stopPrinterDiscovery();
			// Two start and stop pairs in a row, with no looper run in between.
			for (int run = 0; run < 2; run++) {
				spooler.binder.startPrinterDiscovery(new ArrayList<PrinterId>());
				spooler.binder.stopPrinterDiscovery();
			}
			for (int i = 0; i < 75; i++, Thread.sleep(20)) {
				Spooler.idle();
			}
			assertTrue(spooler.service.mMfpDevices.isEmpty());
		} finally {
			second.stop();
		}
	}

	@Test
	public void printsAPdfOnTheDeviceCancelsAJobAndFailsWhenTheDeviceIsUnreachable() throws Exception {
		Spooler spooler = new Spooler();
		spooler.startDiscovery();
		assertNotNull(spooler.awaitPrinter(PRINTER));
		PrintJobInfo job = spooler.awaitEnd(spooler.queue(spooler.job(PRINTER)));
		assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
		// The first job on the device carries the PDF bytes that Spooler.writePrintJobData sent.
		assertTrue(printed(jobs, 1).contains(new String(Spooler.PDF, StandardCharsets.ISO_8859_1)));

		// With a file where the temp folder goes, the document cannot be copied and the job fails.
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		// Replaces the folder with a plain file of the same name, then puts the folder back so
		// that later jobs can copy again.
		assertTrue(files.delete() && files.createNewFile());
		assertEquals(PrintJobInfo.STATE_FAILED, spooler.awaitEnd(spooler.queue(spooler.job(PRINTER))).getState());
		assertTrue(files.delete() && files.mkdir());

		job = spooler.queue(spooler.job(PRINTER));
		// Cancelled straight after queueing, before the looper has run any of the job's work.
		spooler.binder.requestCancelPrintJob(job);
		assertEquals(PrintJobInfo.STATE_CANCELED, spooler.awaitEnd(job).getState());
		// One second of idling gives a job that was not really cancelled the time to reach the
		// device.
		for (int i = 0; i < 50; i++, Thread.sleep(20)) {
			Spooler.idle();
		}
		// Job 1 is the only one printed so far, since the failed copy sent nothing, so a job-2.prn
		// here would mean the cancelled job was printed.
		assertFalse(new File(jobs, "job-2.prn").exists());

		device.stop();
		device = null;
		job = spooler.awaitEnd(spooler.queue(spooler.job(PRINTER)));
		assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
		// Spooler stores the error text as the job status, so getStatus reads it back.
		assertEquals("Printing failed.", job.getStatus(null));

		UploadPrintTest.useUploadServer("localhost", "secret");
		// Even with upload settings on, an address where no device listens still ends the job as
		// failed.
		job = spooler.awaitEnd(spooler.queue(spooler.job("KMMPPrintService_127.0.0.9")));
		assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
	}

	@Test
	public void twoJobsQueuedTogetherForAPrinterWithoutDeviceInfoBothPrint() throws Exception {
		MfpDevice second = MfpTest.startNeighbour(jobs, device);
		try {
			Spooler spooler = new Spooler();
			spooler.startDiscovery();
			spooler.awaitPrinter("KMMPPrintService_127.0.0.2");
			PrintJobInfo first = spooler.queue(spooler.job("KMMPPrintService_127.0.0.2"));
			// Queued back to back, so the second job arrives while the first is still in progress.
			PrintJobInfo next = spooler.queue(spooler.job("KMMPPrintService_127.0.0.2"));
			assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(first).getState());
			assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(next).getState());
		} finally {
			second.stop();
		}
	}

	@Test
	public void moreOptionsHandsThePageSettingsIntoTheJobAndTheyReachThePrintRequest() throws Exception {
		Spooler spooler = new Spooler();
		spooler.startDiscovery();
		PrinterInfo printer = spooler.awaitPrinter(PRINTER);
		// Extras under the framework's print keys, as the system passes them to an advanced
		// options activity.
		Intent intent = new Intent().putExtra("android.intent.extra.print.PRINT_JOB_INFO", spooler.job(PRINTER))
				.putExtra("android.intent.extra.print.EXTRA_PRINTER_INFO", printer);
		// setup() runs the activity through create, start and resume, which loads the page into
		// its WebView.
		MoreOptionsActivity activity = Robolectric.buildActivity(MoreOptionsActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/more_options.html", shadowOf(webView).getLastLoadedUrl());
		MoreOptionsActivity.JavaScriptInterface page =
				(MoreOptionsActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
		// The page's starting values come from the job: 1 copy, and the colour choice from
		// COLOR_MODE_COLOR.
		JSONObject options = new JSONObject(page.dataToHtml());
		assertEquals(1, options.getInt("copies"));
		assertEquals("KMPF_VID_PRINT_COLOR_CHOICE_COLOR", options.getString("selectColor"));
		// Shows the printer's address, not the device name.
		assertEquals("127.0.0.1", page.printerNameToHtml());
		for (String key : new String[] {"more_options", "done", "inputTray", "userAuthentication_password", "Offset"}) {
			// Each key is upper-cased behind IDS_LBL_, for example "Offset" becomes
			// IDS_LBL_OFFSET, and each label must exist and must not be empty.
			assertTrue(key, page.getStringFromAsset("IDS_LBL_" + key.toUpperCase()).length() > 0);
		}

		options.put("copies", "3").put("selectColor", "KMPF_VID_PRINT_COLOR_CHOICE_GRAYSCALE")
				.put("userAuthentication_username", "alice").put("userAuthentication_password", "secret");
		// reciveDataFromHtml is called by the name the activity uses; idle() then runs the finish
		// it posts on the main looper.
		page.reciveDataFromHtml(options.toString());
		Spooler.idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		PrintJobInfo job = shadowOf(activity).getResultIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
		// The whole JSON sent by the page is stored on the job as one advanced option.
		assertEquals(options.toString(), job.getAdvancedStringOption("EXTRA_FIRST_ADVANCED_OPTION"));
		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(spooler.queue(job)).getState());
		// Copies, greyscale rendering and the user name appear in this order, each as a CRLF-ended
		// PJL SET line.
		assertTrue(printed(jobs, 1).contains("@PJL SET COPIES=3\r\n@PJL SET RENDERMODE=GRAYSCALE\r\n@PJL SET USERNAME=\"alice\""));
	}
}
