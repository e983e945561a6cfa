/*
 * Tests AddManualPrinterActivity. The add dialog's positive button follows whether the address is
 * empty, a detached DeviceSearcher drops late results, saved printers can be forgotten from the
 * list, and adding at an address saves the device that answers there and finishes the activity.
 * When nothing answers, the address field gets an error and nothing is saved. Tests call
 * Spooler.idle after a click before reading the dialog it opens, and Spooler.await with a
 * condition when background work must finish first.
 */
package dalvolor.printingframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolor.mfp.MfpTest;
import com.dalvolor.mobileprint.R;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mfpdevice.MfpDevice;

@RunWith(RobolectricTestRunner.class)
public class AddPrintersTest {
	private static AlertDialog openAddDialog(AddManualPrinterActivity activity) {
		// The dialog is read as the latest one shown, after pending work has run.
		activity.findViewById(R.id.ln_add).performClick();
		Spooler.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void addStaysDisabledWhileTheAddressIsEmpty() {
		AddManualPrinterActivity activity = Robolectric.setupActivity(AddManualPrinterActivity.class);
		AlertDialog dialog = openAddDialog(activity);
		EditText address = dialog.findViewById(R.id.ip_address);
		// The button follows the text in both directions, including back to empty.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		address.setText("127.0.0.1");
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		address.setText("");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	/** The dialog's Cancel detaches its search; a device that answers after that is dropped. */
	@Test
	public void aDetachedSearchDropsADeviceFoundLater() {
		// The listener fails the test if it is ever called. The test passes only if the detached
		// searcher drops the result handed to it.
		DeviceSearcher search = new DeviceSearcher(RuntimeEnvironment.getApplication(), "127.0.0.1", "public", found -> fail());
		search.detachListener();
		search.onDetectSearchDevice("{\"ipAddr\":\"127.0.0.1\",\"deviceName\":\"MFP stand-in\"}");
	}

	@Test
	public void forgetsASavedPrinter() {
		// create() alone is enough for a Context to write the row. The next setupActivity builds
		// its list with that row already saved.
		AddManualPrinterActivity activity = Robolectric.buildActivity(AddManualPrinterActivity.class).create().get();
		new PrinterDbHelper(activity).insertPrinter(new DeviceRecord(0, "Office MFP", "127.0.0.1"));
		activity = Robolectric.setupActivity(AddManualPrinterActivity.class);
		ListView list = activity.findViewById(R.id.printer_list);
		// populateItems lays out the rows so getChildAt(0) exists.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Office MFP", ((TextView) row.findViewById(R.id.list_name_printer_save)).getText().toString());

		shadowOf(list).performItemClick(0);
		Spooler.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Office MFP", ((TextView) dialog.findViewById(R.id.name_printer_forget)).getText().toString());
		assertEquals("Connected via 127.0.0.1",
				((TextView) dialog.findViewById(R.id.conect_via_ip_printer)).getText().toString());
		// Confirming removes the row from both the list and the database, and hides the
		// saved-printers title once none are left.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, list.getCount());
		assertEquals(0, new PrinterDbHelper(activity).queryPrinters().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.saved_printer_title_layout).getVisibility());
	}

	@Test
	public void addsThePrinterFoundAtTheAddressAndMarksTheFieldWhenNoneAnswers() throws Exception {
		// The device runs until the finally block, so a failed wait still stops it.
		MfpDevice device = MfpTest.startDevice(Files.createTempDirectory("jobs").toFile());
		AddManualPrinterActivity activity = Robolectric.setupActivity(AddManualPrinterActivity.class);
		try {
			AlertDialog dialog = openAddDialog(activity);
			((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The activity finishes once a printer is found and saved.
			Spooler.await(activity::isFinishing);
		} finally {
			device.stop();
		}
		assertEquals(1, ((ListView) activity.findViewById(R.id.printer_list)).getCount());
		Cursor saved = new PrinterDbHelper(activity).queryPrinters();
		assertTrue(saved.moveToFirst());
		// Column 1 holds the name the device reported, and column 2 holds the address.
		assertEquals("MFP stand-in", saved.getString(1));
		assertEquals("127.0.0.1", saved.getString(2));

		// The device is stopped now, so nothing answers at the same address. The count staying at
		// 1 shows the failed attempt saved nothing.
		activity = Robolectric.setupActivity(AddManualPrinterActivity.class);
		AlertDialog dialog = openAddDialog(activity);
		EditText address = dialog.findViewById(R.id.ip_address);
		address.setText("127.0.0.1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Spooler.await(() -> address.getError() != null);
		assertEquals("No printer found at this address", address.getError().toString());
		assertEquals(1, new PrinterDbHelper(activity).queryPrinters().getCount());
	}
}
