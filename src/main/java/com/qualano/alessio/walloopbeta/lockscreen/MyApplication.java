/*
 * Initializes mobile ads and an AppOpenManager at startup, and hands out the shared billing
 * lifecycle, an API client and the repository built from both. It also keeps two process-wide
 * static flags, active and suspended. The static wrappers forward to Companion, which changes the
 * same fields. LockPatternActive sets suspended in onPause and onDestroy, and clears it in
 * onResume and after the lock is passed.
 */
package com.qualano.alessio.walloopbeta.lockscreen;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.qualano.alessio.walloopbeta.api.WalloopApi;
import com.qualano.alessio.walloopbeta.billing.BillingClientLifecycle;

import ads.AppOpenManager;
import network.ApiFactory;
import repository.WalloopRepository;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MyApplication extends Application {

    public static final Companion Companion = new Companion(null);
    public AppOpenManager appOpenManager;
    /**
     * Static, so the whole process shares it; it is written only by setActive and by
     * Companion.activate and deactivate.
     */
    private static boolean active;
    private static boolean suspended;

    public static final boolean isActive(){
        return active;
    }

    /**
     * Throws through Intrinsics when the manager has not been set. onCreate sets it through
     * initAds, so a read before that throws.
     */
    public final AppOpenManager getAppOpenManager() {
        AppOpenManager manager = this.appOpenManager;
        if (manager != null) {
            return manager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("appOpenManager");
            return null;
        }
    }
    public final BillingClientLifecycle getBillingLifecycle() {
        return BillingClientLifecycle.Companion.getInstance(this);
    }

    public final WalloopRepository getRepository() {
        // Each call gets the api from ApiFactory.create again and passes it, together with the
        // billing singleton, to WalloopRepository.Companion.getInstance.
        return WalloopRepository.Companion.getInstance(this.getApi(), this.getBillingLifecycle());
    }

    public final WalloopApi getApi() {
        return ApiFactory.create(this.getApplicationContext());
    }

    public static final boolean isSuspended() {
        return suspended;
    }

    public static final void setSuspended(boolean suspended) {
        MyApplication.suspended = suspended;
    }

    public static final void setActive(boolean active) {
        MyApplication.active = active;
    }

    /**
     * clearSuspended and resumeLock both set suspended to false; the only difference between them
     * is where they are called.
     */
    public static final void clearSuspended() {
        Companion.clearSuspended();
    }

    public static final void suspendLock() {
        Companion.suspendLock();
    }

    public static final void resumeLock() {
        Companion.resumeLock();
    }

    public static final boolean isActiveState() {
        return Companion.isActiveState();
    }

    public static final boolean isSuspendedState() {
        return Companion.isSuspendedState();
    }

    public static final void deactivate() {
        Companion.deactivate();
    }

    public static final void activate() {
        Companion.activate();
    }

    public final void setAppOpenManager(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initAds();
    }

    private final void initAds() {
        // Ads are initialized before the AppOpenManager is built from this application.
        MobileAds.initialize(this);
        this.setAppOpenManager(new AppOpenManager(this));
    }

    public static final class Companion {
        public final boolean isActiveState() {
            return active;
        }

        public final boolean isSuspendedState() {
            return suspended;
        }

        public final void deactivate() {
            active = false;
        }

        public final void activate() {
            active = true;
        }

        public final void clearSuspended() {
            suspended = false;
        }

        public final void suspendLock() {
            suspended = true;
        }

        public final void resumeLock() {
            suspended = false;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
