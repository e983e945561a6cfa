/*
 * A test double for the system print spooler: tests create one per test and drive the service only
 * through its binder. The service reports every change through the IPrintServiceClient methods
 * below, which change the same PrintJobInfo objects the tests hold, so awaitEnd just polls those
 * objects. Nothing runs until the main looper is pumped, so every wait goes through idle() or
 * await().
 */
package dalvolor.printingframework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Does the print spooler's part: binds KMMPPrintService as the system does, observes its discovery
 * session, queues jobs over a small PDF and records their states.
 */
class Spooler extends IPrintServiceClient.Stub {
	/**
	 * A PDF with no pages; tests look for these exact bytes inside device jobs and at the end of
	 * uploaded bodies.
	 */
	static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
			+ "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes();

	/**
	 * setupService builds the service and runs its onCreate.
	 */
	final KMMPPrintService service = Robolectric.setupService(KMMPPrintService.class);
	final IPrintService binder;
	/**
	 * Holds the job objects returned to the tests, so state changes made here are visible to them.
	 */
	final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
	/**
	 * Filled and emptied only by the service's onPrintersAdded and onPrintersRemoved calls.
	 */
	final Map<PrinterId, PrinterInfo> printers = new HashMap<>();

	Spooler() throws Exception {
		// Binding with the print service action gives the service's IPrintService binder;
		// asInterface wraps the local object.
		binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		binder.setClient(this);
		// Runs what the service posted while receiving its client, before any test call.
		idle();
	}

	static void idle() {
		// Runs every task queued on the paused main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void startDiscovery() throws Exception {
		binder.createPrinterDiscoverySession();
		binder.startPrinterDiscovery(new ArrayList<PrinterId>());
	}

	/** Runs the main looper until the condition holds, up to 30 seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls about every 20 ms for up to 30000 ms; threads off the looper keep working during
		// each sleep.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	PrinterInfo awaitPrinter(String localId) throws Exception {
		PrinterId id = service.generatePrinterId(localId);
		await(() -> printers.containsKey(id));
		return printers.get(id);
	}

	/** A queued job for the printer: one copy in colour on A4, one-sided, all pages. */
	PrintJobInfo job(String localId) {
		PrintJobInfo info = new PrintJobInfo();
		info.setId(new PrintJobId());
		info.setLabel("doc");
		// The same localId therefore maps to the same PrinterId the service announces.
		info.setPrinterId(service.generatePrinterId(localId));
		info.setState(PrintJobInfo.STATE_QUEUED);
		info.setCopies(1);
		info.setPages(new PageRange[] {PageRange.ALL_PAGES});
		// A 600 by 600 dpi resolution.
		info.setAttributes(new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("Default", "default resolution", 600, 600))
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR).setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
		info.setDocumentInfo(new PrintDocumentInfo.Builder("doc.pdf")
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
		return info;
	}

	PrintJobInfo queue(PrintJobInfo info) throws Exception {
		// Recorded before the service hears of the job, because its state callbacks look the job
		// up in this map.
		jobs.put(info.getId(), info);
		binder.onPrintJobQueued(info);
		return info;
	}

	PrintJobInfo awaitEnd(PrintJobInfo info) throws Exception {
		// Only these three states end a job; any other state keeps await polling.
		await(() -> info.getState() == PrintJobInfo.STATE_COMPLETED || info.getState() == PrintJobInfo.STATE_FAILED
				|| info.getState() == PrintJobInfo.STATE_CANCELED);
		return info;
	}

	@Override public List<PrintJobInfo> getPrintJobInfos() {
		return new ArrayList<>(jobs.values());
	}

	@Override public PrintJobInfo getPrintJobInfo(PrintJobId id) {
		return jobs.get(id);
	}

	/**
	 * The id must belong to a job passed to queue, or the lookup gives null.
	 */
	@Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
		PrintJobInfo info = jobs.get(id);
		info.setState(state);
		// The error text becomes the job status, which tests read as "Printing failed.".
		info.setStatus(error);
		return true;
	}

	@Override public boolean setPrintJobTag(PrintJobId id, String tag) {
		// Tags are not kept; false reports that.
		return false;
	}

	@Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
		try {
			// Every job receives the same PDF bytes, whatever its id.
			new FileOutputStream(fd.getFileDescriptor()).write(PDF);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Progress and status messages are ignored; tests check only states.
	 */
	@Override public void setProgress(PrintJobId id, float progress) {
	}

	@Override public void setStatus(PrintJobId id, CharSequence status) {
	}

	@Override public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) {
	}

	@Override public void onPrintersAdded(ParceledListSlice list) {
		for (Object printer : list.getList()) {
			// A printer announced again with the same id replaces the earlier entry.
			printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
		}
	}

	@Override public void onPrintersRemoved(ParceledListSlice list) {
		for (Object id : list.getList()) {
			// This list holds PrinterIds, not PrinterInfos.
			printers.remove(id);
		}
	}

	@Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {
	}
}
