package repository;

import com.qualano.alessio.walloopbeta.api.WalloopApi;
import com.qualano.alessio.walloopbeta.billing.BillingClientLifecycle;

/** The app's data, from its API and billing. There is one per process, obtained through Companion.getInstance. */
public final class WalloopRepository {

    public static final Companion Companion = new Companion();
    /**
     * volatile, so a thread that sees the instance outside the lock also sees its fields set.
     */
    private static volatile WalloopRepository instance;

    private final WalloopApi api;
    private final BillingClientLifecycle billingLifecycle;

    private WalloopRepository(WalloopApi api, BillingClientLifecycle billingLifecycle) {
        this.api = api;
        this.billingLifecycle = billingLifecycle;
    }

    public static final class Companion {

        private Companion() {
        }

        /** The first caller's API and billing are kept for the life of the process. */
        public WalloopRepository getInstance(WalloopApi api, BillingClientLifecycle billingLifecycle) {
            // Read once into a local, so the fast path makes a single volatile read.
            WalloopRepository repository = instance;
            if (repository == null) {
                // Locks on the one Companion, so every caller shares the same lock.
                synchronized (this) {
                    // Checked again under the lock, since another thread may have created it in
                    // the meantime.
                    repository = instance;
                    if (repository == null) {
                        repository = new WalloopRepository(api, billingLifecycle);
                        instance = repository;
                    }
                }
            }
            return repository;
        }
    }
}
