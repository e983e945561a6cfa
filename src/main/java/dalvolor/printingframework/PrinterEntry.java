package dalvolor.printingframework;

/**
 * deviceInfo holds the raw device JSON and printerName the display name. DeviceSearcher leaves
 * extraOne and extraTwo empty.
 */
public class PrinterEntry
{
    String deviceInfo = "";
    String extraOne = "";
    String extraTwo = "";
    String printerName = "";

    PrinterEntry(String deviceInfo, String extraOne, String extraTwo, String printerName)
    {
        this.deviceInfo = deviceInfo;
        this.printerName = printerName;
        this.extraOne = extraOne;
        this.extraTwo = extraTwo;
    }
}
