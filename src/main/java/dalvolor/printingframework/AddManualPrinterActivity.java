/*
 * Lists the printers saved in a local database and lets the user add one by typing an IP address,
 * or forget one by tapping it. onCreate loads the rows into the shared printers list, which also
 * backs the list adapter. loadSavedPrinters refills that list after each insert, update or delete,
 * and notifyDataSetChanged follows. Adding starts a DeviceSearcher with the typed address and
 * community string. Its callback parses the found device's JSON, inserts or updates the row and
 * closes the screen. The dialog's connecting, not-found and ready states are switched by helpers
 * that post to the UI thread and do nothing once the dialog is gone.
 */
package dalvolor.printingframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.print.PrinterId;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dalvolor.mobileprint.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddManualPrinterActivity extends Activity {

  /**
   * Opened in onCreate; every read and write of saved printers in this class goes through it.
   */
  private PrinterDbHelper printerDatabase;

  private PrinterListAdapter printerAdapter;

  private LinearLayout addPrinterLayout;

  private ListView printerList;

  private LinearLayout savedPrinterTitleLayout;

  private final int topMargin = 275;
  private final int leftMargin = 118;
  private final int rightMargin = 118;
  private final int bottomMargin = 118;

  /**
   * Cleared and refilled in place by loadSavedPrinters, never replaced, so the adapter built on
   * this same list sees changes once notified. A list view position indexes this list directly.
   */
  public List<DeviceRecord> printers = new ArrayList<>();
  private AlertDialog addPrinterDialog;

  private AlertDialog forgetPrinterDialog;

  /**
   * Static, so the last address submitted in the add dialog is shared by every instance of the
   * activity and readable through the class.
   */
  public static String ipAddress = "";
  private Toolbar toolbar;
  /**
   * Passed unchanged to each DeviceSearcher this activity starts.
   */
  private String community = "public";
  private ArrayList<PrinterEntry> mfpDevices = new ArrayList<>();

  private ArrayList<PrinterId> printerIds = new ArrayList<>();

  /**
   * The search started by the latest Add press; Cancel and onDestroy detach its listener and drop
   * the reference.
   */
  private DeviceSearcher discoveryTask;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_addprinter_manual);

    toolbar = (Toolbar) findViewById(R.id.toolbar_add_printer);
    setActionBar(toolbar);
    printerDatabase = new PrinterDbHelper(this);
    // Loaded before the adapter is built and before the check below that hides the saved-printers
    // title when nothing is stored.
    loadSavedPrinters();
    printerAdapter = new PrinterListAdapter(this, printers);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });

    addPrinterLayout = (LinearLayout) findViewById(R.id.ln_add);
    addPrinterLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Click listeners already run on the UI thread, so runOnUiThread runs the dialog code
        // immediately instead of posting it.
        runOnUiThread(new Runnable() {
          public void run() {
            showAddPrinterDialog();
          }
        });
      }
    });

    printerList = (ListView) findViewById(R.id.printer_list);

    printerList.setAdapter(printerAdapter);
    printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i is valid in printers because the adapter was built from this same list.
        final DeviceRecord printer = printers.get(i);
        showForgetPrinterDialog(printer);
      }
    });
    savedPrinterTitleLayout = (LinearLayout) findViewById(R.id.saved_printer_title_layout);
    // Checked only once at creation; the forget dialog repeats this check after each deletion.
    if (printers.size() == 0) {
      savedPrinterTitleLayout.setVisibility(View.GONE);
    }
  }

  @Override protected void onResume() {
    Log.d("TAG1", "onResume");
    super.onResume();
  }

  @Override
  public void onDestroy() {
    Log.d("TAG1", "onDestroy");
    // Dismiss the dialogs before the activity goes away so their windows do not outlive the
    // activity, and detach a search still running so it cannot call back into it.
    if (addPrinterDialog != null) {
      addPrinterDialog.dismiss();
      addPrinterDialog = null;
    }
    if (forgetPrinterDialog != null) {
      forgetPrinterDialog.dismiss();
      forgetPrinterDialog = null;
    }
    if (discoveryTask != null) {
      discoveryTask.detachListener();
      discoveryTask = null;
    }
    super.onDestroy();
  }

  /**
   * Builds a fresh add-by-IP dialog each time and dismisses any earlier one, so at most one
   * exists. The buttons get null listeners from the builder and real ones in onShow, because the
   * buttons exist only once shown. Listeners set directly on them also keep the dialog open after
   * a click, so it can show progress and errors.
   */
  public void showAddPrinterDialog() {
    if (addPrinterDialog != null) {
      addPrinterDialog.dismiss();
      addPrinterDialog = null;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
    builder.setView(R.layout.dialog_add_printer_by_ip_address);
    builder.setPositiveButton(R.string.dialog_add, null);
    builder.setNegativeButton(R.string.dialog_cancel, null);
    addPrinterDialog = builder.create();

    addPrinterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialog) {
        final Button positiveButton = addPrinterDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Stays disabled until the address field holds at least one character; the text watcher
        // below toggles it.
        positiveButton.setEnabled(false);

        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            final EditText ipAddressConnect =
                (EditText) addPrinterDialog.findViewById(R.id.ip_address);
            // The typed text is used as is; any non-empty string starts a search.
            ipAddress = ipAddressConnect.getText().toString();
            // Disables the field and the Add button and shows progress while the search runs.
            showConnecting();
            // Every view change in this callback goes through a runOnUiThread helper, so it works
            // from whichever thread the searcher reports on.
            discoveryTask = new DeviceSearcher(getApplicationContext(), ipAddress, community,
                new DeviceSearcher.OnSearchResult() {
                  public void onDeviceFound(PrinterEntry mfpDevice) {
                    // Restores the field and button before the outcome is checked, so a failed
                    // search leaves the dialog ready for another attempt.
                    hideConnecting();
                    if(mfpDevice != null) {
                      Log.d("mfpDevice", "onResult" + mfpDevice);
                      try {
                        // The device info must be JSON with deviceName and ipAddr strings. Bad
                        // JSON or a missing key throws into the catch, which shows the not-found
                        // error and saves nothing.
                        String deviceInfo = mfpDevice.deviceInfo;
                        JSONObject json = new JSONObject(deviceInfo);
                        String nameDevice = json.getString("deviceName");
                        String ipDevice = json.getString("ipAddr");
                        DeviceRecord savedRecord = null;
                        // Matching is by name, not address. A known printer found at a new IP
                        // keeps its id and gets its address updated instead of a second row.
                        for (final DeviceRecord printer : printers) {
                          if (printer.getName().equals(nameDevice)) {
                            savedRecord = printer;
                            break;
                          }
                        }
                        if (savedRecord != null) {
                          // Example: a saved row with id 3 has the same name as the found device
                          // but an old address. Row 3 is rewritten with the found ipAddr, and no
                          // new row is added.
                          DeviceRecord newRecord = new DeviceRecord(savedRecord.getId(), nameDevice, ipDevice);
                          printerDatabase.updatePrinter(savedRecord.getId(), newRecord);
                        } else {
                          // Id 0 is passed for a new row; the ids used afterwards are the ones
                          // read back by loadSavedPrinters.
                          DeviceRecord newprinter = new DeviceRecord(0, nameDevice, ipDevice);
                          printerDatabase.insertPrinter(newprinter);
                        }
                        // The list is reread from the database instead of edited, so it carries
                        // the stored ids.
                        loadSavedPrinters();
                        runOnUiThread(new Runnable() {
                          public void run() {
                            printerAdapter.notifyDataSetChanged();
                            // Only a successful save closes the screen; every failure keeps the
                            // dialog open with its error.
                            finish();
                          }
                        });
                      } catch (Exception e) {
                        Log.d("mfpDevice", "Parse json error");
                        showNotFound();
                      }
                    } else {
                      showNotFound();
                    }
                  }
                });

            discoveryTask.startSearch();

          }
        });

        // Cancel detaches the search first, so a late result cannot save a printer or touch the
        // dismissed dialog.
        Button cancelButton = addPrinterDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setTextColor(getResources().getColor(R.color.primary_color));
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            if (discoveryTask != null) {
              discoveryTask.detachListener();
              discoveryTask = null;
            }
            addPrinterDialog.dismiss();
          }
        });
        EditText ipAddress = (EditText) addPrinterDialog.findViewById(R.id.ip_address);
        ipAddress.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text disables Add and greys it out; any character, even a space, enables it.
            if (s.length() == 0) {
              positiveButton.setEnabled(false);
              positiveButton.setTextColor(getResources().getColor(R.color.result_minor_text));
            } else {
              positiveButton.setEnabled(true);
              positiveButton.setTextColor(getResources().getColor(R.color.primary_color));
            }
          }

          @Override public void afterTextChanged(Editable s) {

          }
        });
      }
    });
    // The size is set after show() so the full-width, content-height layout applies to the
    // displayed window.
    addPrinterDialog.show();
    addPrinterDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Shows the tapped printer's name and address. Forgetting deletes its row by id and reloads
   * the list.
   */
  protected void showForgetPrinterDialog(final DeviceRecord printer) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
    builder.setView(R.layout.dialog_forget_printer);
    builder.setPositiveButton(R.string.dialog_forget_printer, null);
    builder.setNegativeButton(R.string.dialog_cancel, null);
    forgetPrinterDialog = builder.create();

    forgetPrinterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialog) {
        // Setup action buttons
        final Button positiveButton = forgetPrinterDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.primary_color));
        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            // Deletes by id, so printers that share a name are removed one at a time.
            printerDatabase.deletePrinter(printer.getId());
            loadSavedPrinters();
            printerAdapter.notifyDataSetChanged();
            forgetPrinterDialog.dismiss();
            // Rechecked after the reload, so the saved-printers title disappears when the last
            // printer is forgotten.
            savedPrinterTitleLayout = (LinearLayout) findViewById(R.id.saved_printer_title_layout);
            if (printers.size() == 0) {
              savedPrinterTitleLayout.setVisibility(View.GONE);
            }
          }
        });

        Button negativeButton = forgetPrinterDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(R.color.primary_color));
        negativeButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            forgetPrinterDialog.dismiss();
          }
        });

        TextView nameDialogAddManualPrinter =
            (TextView) forgetPrinterDialog.findViewById(R.id.name_printer_forget);
        nameDialogAddManualPrinter.setText(printer.getName());

        TextView iPDialogManualPrinter =
            (TextView) forgetPrinterDialog.findViewById(R.id.conect_via_ip_printer);
        // The printer's address is inserted into the formatted string resource.
        iPDialogManualPrinter.setText(
            getResources().getString(R.string.dialog_conect_via_printer, printer.getAddress()));
      }
    });
    forgetPrinterDialog.show();
    forgetPrinterDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Replaces the contents of printers with every row of the query, in cursor order, reading the
   * columns printerid, printername and printerip by name. A null or empty cursor leaves the list
   * empty. An exception partway through keeps the rows already read. A non-null cursor is closed
   * on every path because the catch takes any Exception.
   */
  public void loadSavedPrinters() {
    Cursor cursor = printerDatabase.queryPrinters();
    // Cleared before the null check, so a failed query also leaves the list empty.
    printers.clear();
    if (cursor != null && cursor.getCount() > 0) {
      try {
        if (cursor.moveToFirst()) {
          int indexId = cursor.getColumnIndex("printerid");
          int indexName = cursor.getColumnIndex("printername");
          int indexIP = cursor.getColumnIndex("printerip");
          do {
            DeviceRecord printer = new DeviceRecord();
            printer.setId(cursor.getInt(indexId));
            printer.setName(cursor.getString(indexName));
            printer.setAddress(cursor.getString(indexIP));
            printers.add(printer);
          } while (cursor.moveToNext());
        }
      } catch (Exception e) {
        Log.d("Load info printer", "in exception");
      }
    } else {
      Log.d("Load data info printer", "is null");
    }
    if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * Puts the add dialog into its busy state on the UI thread. It hides the not-found text, shows
   * the progress bar if the layout has one, and disables the Add button and the address field. It
   * has no effect once the dialog is dismissed or dropped.
   */
  private void showConnecting() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (addPrinterDialog != null) {

          if (addPrinterDialog.isShowing()) {
            EditText ip = (EditText) addPrinterDialog.findViewById(R.id.ip_address);
            ProgressBar progressBar = (ProgressBar) addPrinterDialog.findViewById(R.id.progress_add_printer);
            Button pbtn = addPrinterDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            TextView notFound = (TextView) addPrinterDialog.findViewById(R.id.text_not_found);
            notFound.setVisibility(View.GONE);
            if (progressBar != null) {
              progressBar.setVisibility(View.VISIBLE);
            }
            pbtn.setEnabled(false);
            pbtn.setTextColor(getResources().getColor(R.color.result_minor_text));
            ip.setFocusableInTouchMode(true);

            ip.setEnabled(false);
          }
        }
      }
    });
  }

  /**
   * Undoes showConnecting on the UI thread by hiding progress and re-enabling the button and
   * field. The field still holds the submitted non-empty text, so enabling Add here matches the
   * text watcher's rule.
   */
  private void hideConnecting() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (addPrinterDialog != null) {

          if (addPrinterDialog.isShowing()) {
            EditText ip = (EditText) addPrinterDialog.findViewById(R.id.ip_address);
            ProgressBar progressBar = (ProgressBar) addPrinterDialog.findViewById(R.id.progress_add_printer);
            Button pbtn = addPrinterDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (progressBar != null) {
              progressBar.setVisibility(View.GONE);
            }
            pbtn.setEnabled(true);
            pbtn.setTextColor(getResources().getColor(R.color.primary_color));
            ip.setEnabled(true);
          }
        }
      }
    });
  }

  /**
   * Reports failure as an error on the address field, not through the not-found text view, and
   * only while the dialog is still showing.
   */
  private void showNotFound() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (addPrinterDialog != null) {
          if (addPrinterDialog.isShowing()) {
            EditText ip = (EditText) addPrinterDialog.findViewById(R.id.ip_address);
            ip.setError(getString(R.string.dialog_not_found_printer));
          }
        }
      }
    });
  }


}
