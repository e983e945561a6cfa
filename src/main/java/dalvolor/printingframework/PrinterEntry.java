package dalvolor.printingframework;

/**
 * deviceInfo holds the raw device JSON and printerName the display name. DeviceSearcher leaves
 * mfpInfo and deviceCapability empty.
 */
public class PrinterEntry
{
    String deviceInfo = "";
    String mfpInfo = "";
    String deviceCapability = "";
    String printerName = "";

    PrinterEntry(String deviceInfo, String mfpInfo, String deviceCapability, String printerName)
    {
        this.deviceInfo = deviceInfo;
        this.printerName = printerName;
        this.mfpInfo = mfpInfo;
        this.deviceCapability = deviceCapability;
    }
}
