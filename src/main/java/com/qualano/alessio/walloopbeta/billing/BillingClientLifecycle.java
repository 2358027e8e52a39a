/*
 * Wraps the Play Billing client for a lifecycle owner and republishes its results as LiveData.
 * onCreate builds the client and connects. A successful setup in onBillingSetupFinished requests
 * subscription product details and then current subscription purchases, and their callbacks post
 * into productDetails and into both purchases and purchaseUpdates. Purchases made through
 * launchBillingFlow come back in onPurchasesUpdated and take the same handlePurchases path.
 * consumePurchase retries recoverable failures on the main looper with growing delays. One shared
 * instance is created lazily through Companion.getInstance, and because billingClient is assigned
 * only in onCreate, every query, consume or launch needs onCreate to have run first.
 */
package com.qualano.alessio.walloopbeta.billing;

import livedata.PurchaseLiveData;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener {

    private final Context appContext;
    /**
     * Gets every purchase list that purchases gets, and is posted to first in handlePurchases.
     */
    private final PurchaseLiveData purchaseUpdates;
    /**
     * Entry point for the shared instance; see Companion.getInstance.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Holds the latest purchase list; because postValue is used, several posts made before the
     * main thread runs deliver only the last value.
     */
    private final MutableLiveData purchases;

    /**
     * Product details mapped by the key each details object reports.
     */
    private final MutableLiveData productDetails;
    /**
     * The only id requested in queryProductDetails, and it is always requested as a subscription
     * product.
     */
    private static final List premiumProductIds = CollectionsKt.listOf("premium_unlock_all");
    /**
     * Scope on the default dispatcher with a supervisor job, built once in Companion.getInstance.
     */
    private final CoroutineScope scope;
    /**
     * Null until the first onCreate; it is replaced on every onCreate and is not cleared in
     * onDestroy.
     */
    private BillingClient billingClient;

    public static final BillingClientLifecycle getInstance() {
        return instance;
    }

    /**
     * In the shown code this is written only inside the synchronized block of
     * Companion.getInstance.
     */
    public static final void setInstance(BillingClientLifecycle billingclientlifecycle) {
        instance = billingclientlifecycle;
    }

    /**
     * Private, so instances come only from Companion.getInstance; appContext is what onCreate
     * hands to the client builder.
     */
    private BillingClientLifecycle(Context appContext, CoroutineScope scope) {
        purchaseUpdates = new PurchaseLiveData();
        purchases = new MutableLiveData();
        productDetails = new MutableLiveData();
        this.appContext = appContext;
        this.scope = scope;
    }

    /**
     * A null list posts nothing. Otherwise, as long as isIgnored returns false, the list goes to
     * purchaseUpdates, then to purchases, then to acknowledgePurchases, in that order.
     */
    private void handlePurchases(List list)
    {
        if(list != null && !isIgnored(list)) {
            purchaseUpdates.postValue(list);
            purchases.postValue(list);
            acknowledgePurchases(list);
        }
    }

    private boolean isIgnored(List list) {
        return false;
    }

    private void acknowledgePurchases(List list) {
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Purchase purchase = (Purchase) iterator.next();
            purchase.isAcknowledged();
        }
    }

    // Queries the current subscription purchases
    public final void queryPurchases() {
            // Only the "subs" type is queried. The result arrives in onQueryPurchasesResponse, which passes the list on
            // without looking at the response code.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), this);
    }

    /**
     * Builds one subscription entry per id in premiumProductIds. The answer comes back through onProductDetailsResponse.
     */
    private void queryProductDetails()
    {
        // The builder stays open while the loop runs, and the product list is set on it only
        // afterwards.
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        List decoratedSkuList = new ArrayList();
        // With the single id in premiumProductIds, the request holds exactly one product entry.
        for (Iterator iterator = premiumProductIds.iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.SUBS).build();
            decoratedSkuList.add(product);
        }

        billingClient.queryProductDetailsAsync(builder.setProductList(decoratedSkuList).build(), this);

    }


    @Override
    public final void onCreate(LifecycleOwner owner) {
        // A new client is built on every call, so a client closed in onDestroy is replaced, not reused.
        // The connection is started only when isReady() on the new client returns false.
        billingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            Log.d("BillingLifecycle", "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        Log.d("BillingLifecycle", "ON_DESTROY");
        // Only a ready client is closed; a client that is still connecting or already disconnected
        // is left as it is, and the field keeps it until the next onCreate.
        if (billingClient.isReady()) {
            Log.d("BillingLifecycle", "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Only logs. No reconnect is started here, so a new connection starts only from the next
        // onCreate.
        Log.d("BillingLifecycle", "onBillingServiceDisconnected");
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // This and the other three lifecycle hooks only forward to the interface defaults and add
        // no billing work.
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    public final void consumePurchase(String purchaseToken, int retryCount) {

        // The token names the purchase to consume; retryCount passes unchanged into
        // handleConsumeResult, which decides on retries.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        // The callback's own token argument is ignored, and the captured purchaseToken is reused
        // for any retry.
        billingClient.consumeAsync(params, (billingResult, token) -> handleConsumeResult(purchaseToken, retryCount, this, billingResult));
    }

    /**
     * Returns only the response code of the launch. The purchase itself is reported later through
     * onPurchasesUpdated.
     */
    public final int launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);

        return billingResult.getResponseCode();

    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList)
    {
        // A null list from any result posts nothing, because handlePurchases drops null.
        handlePurchases(purchasesList);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d("BillingLifecycle", (new StringBuilder()).append("onBillingSetupFinished: ").append(responseCode).append(' ').append(debugMessage).toString());
        // Product details are requested before purchases. On any other code neither query runs.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            queryProductDetails();
            queryPurchases();
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
        // The raw code is converted with BillingResponse.fromCode before the checks. On a non-OK
        // code no map is posted, so observers keep the previous value.
        int responseCode = BillingResponse.fromCode(billingResult.getResponseCode());
        if (BillingResponse.isOk(responseCode)) {
            if (productDetailsList.isEmpty()) {
                // An empty result still posts, so observers see an empty map rather than an
                // earlier one.
                productDetails.postValue(MapsKt.emptyMap());
            } else {
                // Keyed by details.getProductId(). If two entries share a key, the later one wins.
                HashMap detailsMap = new HashMap();
                for(Iterator iterator = productDetailsList.iterator(); iterator.hasNext();) {
                    ProductDetails details = (ProductDetails)iterator.next();
                    detailsMap.put(details.getProductId(), details);
                }

                // For example, a single details object whose product id is premium_unlock_all
                // yields a one-entry map under that id.
                productDetails.postValue(detailsMap);
            }
        } else
        {
            BillingResponse.isTerminal(responseCode);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list)
    {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d("BillingLifecycle", (new StringBuilder()).append("onPurchasesUpdated: ").append(responseCode).append(' ').append(debugMessage).toString());
        // Only OK delivers purchases. A cancel, a developer error and an owned item are logged, and
        // any other failure is silent.
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            if(responseCode != BillingClient.BillingResponseCode.USER_CANCELED)
            {
                if(responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                {
                    Log.e("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The product ID must match and the APK you are using must be signed with release keys.");
                }
                else
                if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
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
                // On OK with a null list nothing is posted, so this log line is the only trace of
                // the event.
                handlePurchases(null);
            } else
            {
                handlePurchases(list);
            }
        }
    }

    /**
     * Returns the same object on every call, so callers observe this one instance rather than
     * replace it.
     */
    public final MutableLiveData getPurchases() {
        return purchases;
    }

    public final MutableLiveData getProductDetails() {
        return productDetails;
    }

    public final PurchaseLiveData getPurchaseUpdates() {
        return purchaseUpdates;
    }

    /**
     * When defaultsMask has the bit of value 2 set, retryCount is replaced by 0 so the consume starts
     * as a first attempt. marker is ignored.
     */
    public static void consumePurchaseDefault(BillingClientLifecycle lifecycle, String purchaseToken, int retryCount, int defaultsMask, Object marker)
    {
        if((defaultsMask & 2) != 0)
            retryCount = 0;
        lifecycle.consumePurchase(purchaseToken, retryCount);
    }

    /**
     * Volatile so that the unsynchronized first read in Companion.getInstance sees a reference
     * fully written by another thread.
     */
    private static volatile BillingClientLifecycle instance;

    /**
     * A code that passes isOk or isAcceptable ends the consume. Otherwise a code that passes
     * isRecoverable schedules retryConsume while retryCount is below 3, and every other code ends
     * without a retry.
     */
    private static final void handleConsumeResult(String purchaseToken, int retryCount, BillingClientLifecycle lifecycle, BillingResult billingResult)
    {
        int responseCode = BillingResponse.fromCode(billingResult.getResponseCode());
        if (!BillingResponse.isOk(responseCode) && !BillingResponse.isAcceptable(responseCode))
        {
            if(BillingResponse.isRecoverable(responseCode))
            {
                // Retry with exponential backoff, at most three times
                if(retryCount < 3)
                {
                    // The delay doubles with each attempt: retryCount 0 waits 500 ms, 1 waits 1000
                    // ms and 2 waits 2000 ms. At 3 the chain stops, which allows at most four
                    // consume calls in all.
                    long delay = (long)Math.pow(2D, retryCount) * 500L;
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> retryConsume(lifecycle, purchaseToken, retryCount), delay);
                }
            } else
            if(!BillingResponse.isNonRecoverable(responseCode))
                BillingResponse.isTerminal(responseCode);
        }
    }

    /**
     * Runs on the main looper and increments the count, so the next handleConsumeResult sees which
     * attempt it is handling.
     */
    private static final void retryConsume(BillingClientLifecycle lifecycle, String purchaseToken, int retryCount)
    {
        lifecycle.consumePurchase(purchaseToken, retryCount + 1);
    }

    public static final class Companion {

        /**
         * Double-checked creation: the lock is taken only while no instance exists, and the second
         * read inside it keeps two threads from each building one. The context from the first
         * creating call is kept, and contexts passed on later calls are ignored.
         */
        public final BillingClientLifecycle getInstance(Context applicationContext) {
            BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance();
            if(lifecycle == null)
            {
                synchronized(this)
                {
                    lifecycle = BillingClientLifecycle.getInstance();
                    if(lifecycle == null)
                    {
                        // The supervisor job keeps one failing child from cancelling the whole
                        // scope.
                        lifecycle = new BillingClientLifecycle(applicationContext, CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault())));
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
         * The marker argument is unused; this only forwards to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker)
        {
            this();

        }
    }
}
