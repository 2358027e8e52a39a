package setup;

/**
 * Only a holder for prepare; it cannot be instantiated.
 */
public final class ServiceSetup {

    private ServiceSetup() {
    }

    /** LockScreenService calls this before it creates its channel and needs nothing from it, so it does nothing. */
    public static void prepare() {
    }
}
