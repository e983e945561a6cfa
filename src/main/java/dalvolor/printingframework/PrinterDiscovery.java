/*
 * Runs a print-service discovery session that finds printers and publishes them to the print
 * framework. onStartPrinterDiscovery removes the printers shown before and may add one server
 * printer built from ParagonStore settings. It then starts one DeviceSearcher for each address
 * stored by PrinterDbHelper, plus one for the broadcast address. Searchers report through
 * onDeviceFound, which builds a PrinterInfo from the device's JSON on the main thread and adds it
 * to the printers list, the session and the print service's device list. onStopPrinterDiscovery
 * cancels the searchers; stopping or destroying the session clears the service's mMfpDevices.
 */
package dalvolor.printingframework;

import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.dalvolor.paragonserver.paragonserver.ParagonStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrinterDiscovery extends PrinterDiscoverySession implements DeviceSearcher.OnSearchResult {

    public static String TAG = "KMMPPrinterDiscoverySession";
    /**
     * Margins are in thousandths of an inch, as PrintAttributes.Margins uses them: 275 is about 7
     * mm at the top and 118 about 3 mm on the other sides.
     */
    private final int topMargin = 275;
    private final int leftMargin = 118;
    private final int rightMargin = 118;
    private final int bottomMargin = 118;
    /**
     * Limited broadcast address; a searcher for it is started on every discovery start.
     */
    String broadcastAddress = "255.255.255.255";
    /**
     * Passed unchanged to every DeviceSearcher.
     */
    String communityString = "public";
    String cancelKey = "cancelKey";

    /**
     * Grows as printers are found and is passed whole to addPrinters each time; the session
     * updates a printer it already holds when the id repeats, so resending the list does not
     * duplicate entries.
     */
    public ArrayList<PrinterInfo> printers = new ArrayList<PrinterInfo>();
    ArrayList<PrinterId> printerIds = new ArrayList<PrinterId>();
    boolean active = true;

    /**
     * Devices whose info produced a PrinterInfo, in the order found.
     */
    private ArrayList<PrinterEntry> foundDevices = new ArrayList<PrinterEntry>();

    private PrinterEntry currentDevice = null;
    /**
     * Every searcher started since the last stop, kept so onStopPrinterDiscovery can cancel them.
     */
    private List<DeviceSearcher> discoveryTasks = new ArrayList<>();

    KMMPPrintService printService;

    public PrinterDiscovery(KMMPPrintService printService) {
        super();
        Log.d(TAG, " called KMMPPrinterDiscoverySession ");
        this.printService = printService;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Log.d(PrinterDiscovery.TAG, " called onStartPrinterDiscovery ");

        printService.mMfpDevices.size();
        List<PrinterInfo> shownPrinters = getPrinters();
        PrinterId shownPrinterId = null;
        // Each printer still shown from an earlier run is removed one at a time before the list is
        // cleared.
        for (PrinterInfo p : shownPrinters) {
            shownPrinterId = p.getId();
            List<PrinterId> removeList = new ArrayList<PrinterId>();
            removeList.add(shownPrinterId);
            if (removeList != null) {
                removePrinters(removeList);
            }
        }
        printers.clear();

        Boolean useParagonServer = ParagonStore.getUseParagon(printService.getApplicationContext());
        if (useParagonServer) {
            final String paragonInfo = ParagonStore.getParagonInformation(printService.getApplicationContext());
            // Posted to the main looper, where session calls such as addPrinters belong.
            Handler uiHand = new Handler(printService.getBaseContext().getMainLooper());
            uiHand.post(new Runnable() {
                public void run() {
                    try {
                        PrinterInfo serverPrinter = buildServerPrinterInfo(paragonInfo);
                        // Settings it cannot read give no printer.
                        if (serverPrinter == null) { return; }
                        printers.add(serverPrinter);
                        addPrinters(printers);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        String ip = "";
        ArrayList<String> listAddr = new ArrayList<String>();
        PrinterDbHelper mDbHelper = new PrinterDbHelper(this.printService);
        Cursor cursor = mDbHelper.queryPrinters();
        // A null or empty cursor skips the stored addresses; the broadcast search below still
        // starts.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("printerip");
                    do {
                        ip = cursor.getString(columnIndex);
                        listAddr.add(ip);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                // A failure while reading rows ends the loop but keeps the addresses already
                // collected, and searchers still start for them.
                Log.d("Load info printer", "in exception");

            }


            // Duplicate stored addresses each get their own searcher.
            for(String address : listAddr) {
                DeviceSearcher searcher = new DeviceSearcher(printService, address, communityString, this);
                searcher.startSearch();
                discoveryTasks.add(searcher);
            }
        }
        // Closed on every path where a cursor was returned.
        if (cursor != null) { cursor.close(); }


        DeviceSearcher searcher = new DeviceSearcher(printService, broadcastAddress, communityString, this);
        searcher.startSearch();
        discoveryTasks.add(searcher);
    }

    @Override
    public void onStopPrinterDiscovery() {
        // Searchers are cancelled and the list is emptied, so the next start begins with a fresh
        // set; printers is left as it is until the next start clears it.
        printService.mMfpDevices.clear();
        for(DeviceSearcher searcher : discoveryTasks) {
            searcher.cancelSearch();
        }

        discoveryTasks.clear();

        Log.d(TAG, " called onStopPrinterDiscovery ");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        Log.d(TAG, " called onValidatePrinters ");
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId id) {
        Log.d(TAG, " called onStartPrinterStateTracking :" + id.getLocalId());
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId id) {
        Log.d(TAG, " called onStopPrinterStateTracking :" + id.getLocalId());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " called onDestroy ");
        // The service's device list is emptied here as well as on stop.
        printService.mMfpDevices.clear();
    }

    /**
     * Returns null when printService is null or the JSON lacks ipAddr, deviceName or the boolean
     * color, because the catch swallows every exception.
     */
    public PrinterInfo buildIpPrinterInfo(final String deviceInfo) throws Exception {
        PrinterInfo result = null;
        try {
            JSONObject jo = new JSONObject(deviceInfo);

            // IP address를 localId 형태로 변환한다.
            String ipAddr = jo.getString("ipAddr");

            if (printService != null) {

                // Gives ids of the form KMMPPrintService_ followed by the address; the same
                // address yields the same id, so a device found twice maps to one printer.
                String localId = "KMMPPrintService" + "_" + ipAddr;
                PrinterId id = printService.generatePrinterId(localId);

                String deviceName = jo.getString("deviceName");

                PrinterInfo.Builder builder =
                        new PrinterInfo.Builder(
                                id,
                                deviceName,
                                PrinterInfo.STATUS_IDLE);

                builder.setDescription(ipAddr);
                PrinterCapabilitiesInfo.Builder capabilitiesBuilder =
                        new PrinterCapabilitiesInfo.Builder(id);
                // Letter is the default media size; A4, A3 and Legal are offered too.
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false);
                // A single 600 by 600 dpi resolution, which is also the default.
                capabilitiesBuilder.addResolution(
                        new PrintAttributes.Resolution("Default", "default resolution", 600, 600), true);

                int defaultColorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
                int supportedColorModes = PrintAttributes.COLOR_MODE_MONOCHROME;
                boolean isColor = jo.getBoolean("color");

                // A color device offers both modes with color as the default; otherwise only
                // monochrome is offered.
                if (isColor) {
                    supportedColorModes = PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR;
                    defaultColorMode = PrintAttributes.COLOR_MODE_COLOR;
                }

                capabilitiesBuilder.setColorModes(
                        supportedColorModes,
                        defaultColorMode);

                capabilitiesBuilder.setMinMargins(new PrintAttributes.Margins(
                        leftMargin,
                        topMargin,
                        rightMargin, bottomMargin));


                // Duplex modes are set only from API 23 on, offering long edge, short edge and
                // none, with none as the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    capabilitiesBuilder.setDuplexModes(
                            PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE,
                            PrintAttributes.DUPLEX_MODE_NONE);
                }

                builder.setCapabilities(capabilitiesBuilder.build());

                result = builder.build();
            }
        } catch (Exception ex) {
            Log.d(TAG, "Device found : " + ex.getMessage() + ex.toString());
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public void onDeviceFound(final PrinterEntry device) {
        if (device != null) {
            Log.d(PrinterDiscovery.TAG, "Device Info in Session Discovery: " + device.printerName);
            try {

                // The work is posted only when the callback arrives off the main thread; the
                // PrinterInfo is built and the session changed on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Handler uiHand = new Handler(printService.getBaseContext().getMainLooper());
                    uiHand.post(new Runnable() {
                        public void run() {
                            try {
                                PrinterInfo info = buildIpPrinterInfo(device.deviceInfo);
                                // Device info it cannot read gives no printer.
                                if (info == null) { return; }
                                // The device is recorded only after its info converted, so
                                // foundDevices, printers and the service list stay in step.
                                foundDevices.add(device);
                                printers.add(info);
                                addPrinters(printers);
                                printService.addMfpDevices(device);
                                printService.mMfpDevices.add(device);

                            } catch(Exception ex) {
                            }
                        }
                    });
                }

            } catch (Exception ex) {
                Log.d(PrinterDiscovery.TAG, "Device found : " + ex.getMessage() + ex.toString());
                ex.printStackTrace();
            }
        } else {
            Log.d(PrinterDiscovery.TAG, "Device not found");
        }
    }

    /**
     * Builds like buildIpPrinterInfo but is keyed on serverAddress and displayName, and always
     * offers color and monochrome with color as the default; returns null when the settings cannot
     * be read.
     */
    public PrinterInfo buildServerPrinterInfo(final String deviceInfo) throws Exception {
        PrinterInfo result = null;
        try {
            JSONObject jo = new JSONObject(deviceInfo);

            // IP address를 localId 형태로 변환한다.
            String serverAddress = jo.getString("serverAddress");

            if (printService != null) {

                // Server ids share the KMMPPrintService_ prefix with device ids.
                String localId = "KMMPPrintService" + "_" + serverAddress;
                PrinterId id = printService.generatePrinterId(localId);

                String deviceName = jo.getString("displayName");
                // An empty displayName falls back to a fixed name; a missing one throws and gives
                // null.
                if ("".equals(deviceName))
                    deviceName = "Dispatcher Paragon Server";

                PrinterInfo.Builder builder =
                        new PrinterInfo.Builder(
                                id,
                                deviceName,
                                PrinterInfo.STATUS_IDLE);

                builder.setDescription(serverAddress);
                PrinterCapabilitiesInfo.Builder capabilitiesBuilder =
                        new PrinterCapabilitiesInfo.Builder(id);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false);
                capabilitiesBuilder.addResolution(
                        new PrintAttributes.Resolution("Default", "default resolution", 600, 600), true);

                int defaultColorMode = PrintAttributes.COLOR_MODE_COLOR;
                int supportedColorModes = PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR;

                capabilitiesBuilder.setColorModes(
                        supportedColorModes,
                        defaultColorMode);

                capabilitiesBuilder.setMinMargins(new PrintAttributes.Margins(
                        leftMargin,
                        topMargin,
                        rightMargin, bottomMargin));


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    capabilitiesBuilder.setDuplexModes(
                            PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE,
                            PrintAttributes.DUPLEX_MODE_NONE);
                }

                builder.setCapabilities(capabilitiesBuilder.build());

                result = builder.build();
            }
        } catch (Exception ex) {
            Log.d(TAG, "Device found : " + ex.getMessage() + ex.toString());
            ex.printStackTrace();
        }

        return result;
    }
}
