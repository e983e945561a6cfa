/*
 * Process-wide holder created on first use, storing the print service and its discovery session
 * through setters.
 */
package dalvolor.printingframework;

/**
 * Singleton holding the print service and its discovery session
 */
public class ServiceRegistry {
    private static volatile ServiceRegistry instance;
    private KMMPPrintService printService;
    private PrinterDiscovery discoverySession;

    public static ServiceRegistry getInstance() {
        // Double-checked locking: the volatile field and the second check inside the lock make
        // racing first callers share one instance.
        if (ServiceRegistry.instance == null) {
            synchronized(ServiceRegistry.class) {
                if (ServiceRegistry.instance == null) {
                    ServiceRegistry.instance = new ServiceRegistry();
                }
            }
        }
        return instance;
    }

    private ServiceRegistry() {
    }

    public void setPrintService(KMMPPrintService printService) {
        this.printService = printService;
    }

    public void setDiscoverySession(PrinterDiscovery discoverySession) {
        this.discoverySession = discoverySession;
    }

}
