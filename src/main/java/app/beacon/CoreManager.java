/*
 * A lazily created, process-wide singleton built with double-checked locking on the class; clear()
 * resets it, so the next getInstance() builds a new instance.
 */
package app.beacon;

/**
 * The third singleton created with BeaconManager, beside the network and GPS managers. clear()
 * drops it.
 */
public class CoreManager {
    /**
     * Volatile, so a thread that sees a non-null instance outside the lock also sees it fully
     * constructed.
     */
    public static volatile CoreManager instance = null;

    public static CoreManager getInstance() {
        if (instance == null) {
            synchronized (CoreManager.class) {
                if (instance == null) {
                    instance = new CoreManager();
                }
            }
        }
        return instance;
    }

    public static void clear() {
        synchronized (CoreManager.class) {
            instance = null;
        }
    }
}
