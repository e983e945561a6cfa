package dalvolor.printingframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mfpdevice.MfpDevice;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
	static final String PRINTER = "KMMPPrintService_127.0.0.1";
	File jobs;
	MfpDevice device;

	/** Starts the device stand-in on 127.0.0.1 and saves it as a printer, as the Add printers screen does. */
	@Before
	public void startDevice() throws Exception {
		jobs = Files.createTempDirectory("jobs").toFile();
		device = startDevice(jobs);
		new PrinterDbHelper(RuntimeEnvironment.getApplication()).insertPrinter(new DeviceRecord(0, "MFP stand-in", "127.0.0.1"));
	}

	/** The device stand-in on 127.0.0.1; the engine reaches it through the settings of its ports. */
	static MfpDevice startDevice(File jobs) throws Exception {
		MfpDevice device = new MfpDevice("127.0.0.1", jobs, "alice", "secret", 0, 0);
		System.setProperty("mfp.rawPort", String.valueOf(device.rawPort()));
		System.setProperty("mfp.httpPort", String.valueOf(device.httpPort()));
		return device;
	}

	@After
	public void stopDevice() throws Exception {
		if (device != null) {
			device.stop();
		}
	}

	@Test
	public void discoveryListsTheSavedPrinterAndTheUploadPrinterAndStopsItsSearches() throws Exception {
		UploadPrintTest.useUploadServer("localhost", "secret");
		Spooler spooler = new Spooler();
		spooler.startDiscovery();
		PrinterInfo printer = spooler.awaitPrinter(PRINTER);
		assertEquals("MFP stand-in", printer.getName());
		assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
				printer.getCapabilities().getColorModes());
		assertEquals("Uploads", spooler.printers.get(spooler.service.generatePrinterId("KMMPPrintService_localhost")).getName());

		spooler.binder.stopPrinterDiscovery();
		for (int i = 0; i < 75; i++, Thread.sleep(20)) {
			Spooler.idle();
		}
		assertTrue(spooler.service.mMfpDevices.isEmpty());
	}

	@Test
	public void printsAPdfOnTheDeviceAndFailsWhenItIsUnreachable() throws Exception {
		Spooler spooler = new Spooler();
		spooler.startDiscovery();
		assertNotNull(spooler.awaitPrinter(PRINTER));
		PrintJobInfo job = spooler.awaitEnd(spooler.queue(spooler.job(PRINTER)));
		assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
		File printed = new File(jobs, "job-1.prn");
		Spooler.await(() -> printed.length() >= Spooler.PDF.length);
		assertArrayEquals(Spooler.PDF, Files.readAllBytes(printed.toPath()));

		device.stop();
		device = null;
		job = spooler.awaitEnd(spooler.queue(spooler.job(PRINTER)));
		assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
		assertEquals("Printing failed.", job.getStatus(null));
	}
}
