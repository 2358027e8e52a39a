package com.qualano.alessio.walloopbeta.billing;

import livedata.PurchaseLiveData;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.b0_2;
import androidx.lifecycle.f_2;
import androidx.lifecycle.u_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import ib.h0_2;
import ib.h2_2;
import ib.i0_2;
import ib.u0_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import l3.d_2;
import l3.e_2;
import l3.g_2;
import l3.h_2;

import la.c0_2;
import la.l_2;

/**
 * Connects to Play Billing and republishes purchase lists and product details to observers. There
 * is one shared instance per process, obtained through Companion.getInstance.
 */
public final class BillingClientLifecycle implements f_2, g_2, d_2, e_2, l3.f_2 {

    private final Context appContext;
    private final PurchaseLiveData purchaseUpdates;
    public static final Companion Companion = new Companion(null);
    private final b0_2 purchases;

    /**
     * Product details mapped by the key each details object reports.
     */
    private final b0_2 productDetails;
    /**
     * This is the only product queried. It is requested as a subscription ("subs"), the same type
     * the purchase query uses.
     */
    private static final List premiumProductIds = l_2.b("premium_unlock_all");
    private final h0_2 scope;
    private com.android.billingclient.api.a_2 billingClient;

    public static final BillingClientLifecycle getInstance() {
        return instance;
    }

    public static final void setInstance(BillingClientLifecycle billingclientlifecycle) {
        instance = billingclientlifecycle;
    }

    private BillingClientLifecycle(Context appContext, h0_2 scope) {
        purchaseUpdates = new PurchaseLiveData();
        purchases = new b0_2();
        productDetails = new b0_2();
        this.appContext = appContext;
        this.scope = scope;
    }

    /**
     * A null list is dropped. Otherwise both purchaseUpdates and purchases receive the list before
     * each purchase is handled in order.
     */
    private void handlePurchases(List list)
    {
        if(list != null && !isIgnored(list)) {
            purchaseUpdates.n(list);
            purchases.n(list);
            acknowledgePurchases(list);
        }
    }

    private boolean isIgnored(List list) {
        return false;
    }

    private void acknowledgePurchases(List list) {
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Purchase purchase = (Purchase) iterator.next();
            purchase.f();
        }
    }

    // Queries the current subscription purchases
    public final void queryPurchases() {
            billingClient.c();
            // Only the "subs" type is queried. The result arrives in e, which passes the list on
            // without looking at the response code.
            billingClient.g(h_2.a().b("subs").a(), this);
            return;
    }

    /**
     * Builds one subscription entry per id in premiumProductIds. The answer comes back through g.
     */
    private void queryProductDetails()
    {
        com.android.billingclient.api.f_2.a_2 builder = com.android.billingclient.api.f_2.a();
        List decoratedSkuList = new ArrayList();
        for (Iterator iterator = premiumProductIds.iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            com.android.billingclient.api.f_2.b_2 product = com.android.billingclient.api.f_2.b_2.a().b(s).c("subs").a();
            decoratedSkuList.add(product);
        }

        com.android.billingclient.api.f_2.a_2 d = builder.b(decoratedSkuList);
        billingClient.f(d.a(), this);

    }


    @Override
    public final void b(u_2 owner) {
        // A new client is built on every call, so a client closed in h is replaced, not reused.
        // The connection is started only when c() on the new client returns false.
        billingClient = com.android.billingclient.api.a_2.e(appContext).c(this).b().a();
        if (!billingClient.c()) {
            Log.d("BillingLifecycle", "BillingClient: Start connection...");
            billingClient.h(this);
        }
    }

    @Override
    public final void h(u_2 owner) {
        Log.d("BillingLifecycle", "ON_DESTROY");
        if (billingClient.c()) {
            Log.d("BillingLifecycle", "BillingClient can only be used once -- closing connection");
            billingClient.b();
        }
    }

    @Override
    public void l()
    {
        // Disconnection is only logged; no reconnect is started here.
        Log.d("BillingLifecycle", "onBillingServiceDisconnected");
    }

    @Override
    public void a(u_2 owner) {
        androidx.lifecycle.e_2.d(this, owner);
    }

    @Override
    public void d(u_2 owner) {
        androidx.lifecycle.e_2.c(this, owner);
    }

    @Override
    public void f(u_2 owner) {
        androidx.lifecycle.e_2.f(this, owner);
    }

    @Override
    public void j(u_2 owner) {
        androidx.lifecycle.e_2.e(this, owner);
    }

    /**
     * retryCount counts the earlier failed attempts for this token. It bounds the backoff in
     * handleConsumeResult.
     */
    public final void consumePurchase(String purchaseToken, int retryCount) {

        l3.a_2 params = l3.a_2.b().b(purchaseToken).a();

        billingClient.a(params, billingResult -> handleConsumeResult(purchaseToken, retryCount, this, billingResult));
    }

    /**
     * Returns only the response code of the launch. The purchase itself is reported later through
     * i.
     */
    public final int launchBillingFlow2(Activity activity, c_2 params) {
        billingClient.c();
        com.android.billingclient.api.d_2 billingResult = billingClient.d(activity, params);

        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();

        return responseCode;

    }

    @Override
    public void e(com.android.billingclient.api.d_2 billingResult, List purchasesList)
    {
        handlePurchases(purchasesList);
    }

    @Override
    public void k(com.android.billingclient.api.d_2 billingResult)
    {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d("BillingLifecycle", (new StringBuilder()).append("onBillingSetupFinished: ").append(responseCode).append(' ').append(debugMessage).toString());
        // Product details are requested before purchases. On any non-zero code neither query runs.
        if (responseCode == 0) {
            queryProductDetails();
            queryPurchases();
            return;
        } else {
            return;
        }
    }

    @Override
    public void g(com.android.billingclient.api.d_2 billingResult, List productDetailsList) {
        // The code is mapped through BillingResponse so its helpers can classify it.
        int responseCode = BillingResponse.fromCode(billingResult.b());
        String debugMessage = billingResult.a();
        if (BillingResponse.isOk(responseCode)) {
            premiumProductIds.size();
            // An empty result still publishes a value, so observers replace any earlier map.
            if (productDetailsList.isEmpty()) {
                productDetails.n(c0_2.d());
            } else {
                b0_2 target = productDetails;
                // Keyed by details.b(). If two entries share a key, the later one wins.
                HashMap detailsMap = new HashMap();
                for(Iterator iterator = productDetailsList.iterator(); iterator.hasNext();) {
                    com.android.billingclient.api.e_2 details = (com.android.billingclient.api.e_2)iterator.next();
                    detailsMap.put(details.b(), details);
                }

                detailsMap.size();
                target.n(detailsMap);
            }
        } else
        {
            // A failing code publishes nothing, so the last published map stays in place.
            BillingResponse.isTerminal(responseCode);
        }
    }

    @Override
    public void i(com.android.billingclient.api.d_2 billingResult, List list)
    {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d("BillingLifecycle", (new StringBuilder()).append("onPurchasesUpdated: ").append(responseCode).append(' ').append(debugMessage).toString());
        // Only code 0 delivers purchases. Codes 1, 5 and 7 are logged, and any other failure is
        // silent.
        if (responseCode != 0)
        {
            if(responseCode != 1)
            {
                if(responseCode == 5)
                {
                    Log.e("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The product ID must match and the APK you are using must be signed with release keys.");
                }
                else
                if(responseCode == 7)
                    Log.i("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
            }else
            {
                Log.i("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
            }
        }else
        {
            if(list == null)
            {
                Log.d("BillingLifecycle", "onPurchasesUpdated: null purchase list");
                // handlePurchases drops null, so nothing is published.
                handlePurchases(null);
            } else
            {
                handlePurchases(list);
            }
        }
    }

    public final b0_2 getPurchases() {
        return purchases;
    }

    public final b0_2 getProductDetails() {
        return productDetails;
    }

    public final PurchaseLiveData getPurchaseUpdates() {
        return purchaseUpdates;
    }

    /**
     * When bit 2 of j is set, i is replaced by 0 so the consume starts as a first attempt. obj is
     * ignored.
     */
    public static void consumePurchaseDefault(BillingClientLifecycle lifecycle, String s, int i, int j, Object obj)
    {
        if((j & 2) != 0)
            i = 0;
        lifecycle.consumePurchase(s, i);
    }

    /**
     * Volatile so that the unlocked first read in Companion.getInstance sees a fully built
     * instance.
     */
    private static volatile BillingClientLifecycle instance;

    /**
     * OK and acceptable codes end the attempt. Recoverable codes retry on the main thread after
     * 500 ms × 2^retryCount, which gives 500, 1000 and 2000 ms for counts 0, 1 and 2. At count 3
     * no retry is made.
     */
    private static final void handleConsumeResult(String purchaseToken, int retryCount, BillingClientLifecycle lifecycle, com.android.billingclient.api.d_2 billingResult)
    {
        int responseCode = BillingResponse.fromCode(billingResult.b());
        if (!BillingResponse.isOk(responseCode) && !BillingResponse.isAcceptable(responseCode))
        {
            if(BillingResponse.isRecoverable(responseCode))
            {
                // Retry with exponential backoff, at most three times
                if(retryCount < 3)
                {
                    long delay = (long)Math.pow(2D, retryCount) * 500L;
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> retryAcknowledge(lifecycle, purchaseToken, retryCount), delay);
                }
            } else
            if(!BillingResponse.isNonRecoverable(responseCode))
                BillingResponse.isTerminal(responseCode);
        }
    }

    /**
     * Each retry raises the count by one, which is what stops the chain after three retries.
     */
    private static final void retryAcknowledge(BillingClientLifecycle billingclientlifecycle, String s, int i)
    {
        billingclientlifecycle.consumePurchase(s, i + 1);
    }

    public static final class Companion {

        /**
         * Double-checked locking: the lock is taken only while no instance exists, and the second
         * read stops two callers from each creating one.
         */
        public final BillingClientLifecycle getInstance(Context applicationContext) {
            BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance();
            if(lifecycle == null)
            {
                Object lock = this;
                synchronized(lock)
                {
                    lifecycle = BillingClientLifecycle.getInstance();
                    if(lifecycle == null)
                    {
                        // The first caller's context is kept for the life of the process; contexts
                        // passed by later callers are ignored.
                        lifecycle = new BillingClientLifecycle(applicationContext, i0_2.a(h2_2.b(null, 1, null).plus(u0_2.a())));
                        BillingClientLifecycle.setInstance(lifecycle);
                    }
                }
            }

            return lifecycle;
        }

        private Companion()
        {

        }

        /**
         * marker is unused; this class only ever passes null.
         */
        public Companion(xa.g_2 marker)
        {
            this();

        }
    }
}
