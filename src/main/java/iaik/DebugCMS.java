package iaik;

/**
 * This is an internal class for debugging purposes only. It
 * is, therefore, not documented in detail.
 *
 */
public class DebugCMS {
        
    private static boolean debug;

    public static final boolean COMMERCIAL_VERSION=true;

    public static final boolean mode=false;

    /**
     * Initialization of the debug mode. Does nothing, debugging output
     * is always disabled.
     */
    static synchronized void init() {
    }

    /**
     * Checks whether this debug mode is set.
     *
     * @return the debug mode.
     */
    public static boolean getDebugMode() {
        // Debug output is always off; the debug field and init() never affect this result.
        return false;
    }// getDebugMode()
    /** Hide the constructor */
    private DebugCMS() {};

}// DebugCMS
