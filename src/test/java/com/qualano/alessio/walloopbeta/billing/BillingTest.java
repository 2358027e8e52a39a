/*
 * Tests the billing lifecycle by calling the billing client's callbacks directly and then reading
 * the published values and the last message logged under "BillingLifecycle". Each test first
 * clears the singleton and takes a new one from the application, so no state carries over from one
 * test to the next. Posted updates only appear after the main looper is idled. The last test
 * drives the looper's clock by hand to measure the delay of each retry.
 */
package com.qualano.alessio.walloopbeta.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.qualano.alessio.walloopbeta.MainActivity;
import com.qualano.alessio.walloopbeta.lockscreen.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The cast needs the manifest's application class to be MyApplication.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private BillingClientLifecycle billing;

    @Before
    public void setUp() {
        // The singleton outlives Robolectric's application from one test to the next.
        BillingClientLifecycle.setInstance(null);
        // Taken after the reset, so later getBillingLifecycle calls in a test are expected to
        // return this same instance.
        billing = app.getBillingLifecycle();
    }

    private static void idle() {
        // Runs only the tasks that are already due and does not advance the clock, so delayed
        // retries stay queued until a test moves time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test").build();
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingLifecycle");
        // If nothing was logged under the tag, get(-1) throws, so a test must trigger at least one
        // log before calling this.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void applicationStartsWithAdsAndSharesItsState() {
        assertNotNull(app.getAppOpenManager());
        assertSame(billing, app.getBillingLifecycle());
        assertSame(app.getRepository(), app.getRepository());
        MyApplication.suspendLock();
        // The static call and the Companion accessor are both checked, so the two views of the
        // suspended flag must agree.
        assertTrue(MyApplication.Companion.isSuspendedState());
        MyApplication.resumeLock();
        assertFalse(MyApplication.isSuspended());
    }

    @Test
    public void launcherConnectsBillingAndWithoutAStoreStaysUnpaid() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        // Robolectric has no store, so setup ends with response code 3 (BILLING_UNAVAILABLE), and
        // none of the three values is ever published.
        assertEquals("onBillingSetupFinished: 3 Billing service unavailable on device.", lastLog());
        assertNull(billing.getPurchases().getValue());
        assertNull(billing.getPurchaseUpdates().getValue());
        assertNull(billing.getProductDetails().getValue());
    }

    @Test
    public void purchasesArePublishedOnlyOnSuccess() throws Exception {
        List<Purchase> bought = Collections.singletonList(new Purchase("{\"purchaseToken\":\"token\",\"productId\":\"premium_unlock_all\"}", "signature"));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        idle();
        // An OK result with a list publishes that same list object to both the purchases value and
        // the update value.
        assertSame(bought, billing.getPurchases().getValue());
        assertSame(bought, billing.getPurchaseUpdates().getValue());

        List<Purchase> other = new ArrayList<>();
        // Failure codes and an OK result with a null list only log a message; afterwards the
        // purchases value still holds the first list.
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), other);
        assertEquals("onPurchasesUpdated: User canceled the purchase", lastLog());
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), other);
        assertEquals("onPurchasesUpdated: The user already owns this item", lastLog());
        billing.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), other);
        assertTrue(lastLog().startsWith("onPurchasesUpdated: Developer error"));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        assertEquals("onPurchasesUpdated: null purchase list", lastLog());
        idle();
        assertSame(bought, billing.getPurchases().getValue());

        // A purchase query result is published to the update value.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), other);
        idle();
        assertSame(other, billing.getPurchaseUpdates().getValue());
    }

    @Test
    public void productDetailsAreKeyedByIdAndKeptOnFailure() throws Exception {
        billing.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.emptyList());
        idle();
        // An OK result with no products gives an empty map, not null, so "queried, none found"
        // differs from "never queried".
        assertEquals(Collections.emptyMap(), billing.getProductDetails().getValue());

        // ProductDetails has no public constructor, so one is built from JSON by reflection.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        ProductDetails premium = constructor.newInstance("{\"productId\":\"premium_unlock_all\",\"type\":\"subs\",\"title\":\"Premium\",\"name\":\"Premium\"}");
        billing.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(premium));
        idle();
        Map<?, ?> details = (Map<?, ?>) billing.getProductDetails().getValue();
        // The map's keys come from each product's productId.
        assertSame(premium, details.get("premium_unlock_all"));

        billing.onProductDetailsResponse(result(BillingResponseCode.ERROR), Collections.emptyList());
        idle();
        // assertSame proves that an ERROR result leaves the earlier map instance in place.
        assertSame(details, billing.getProductDetails().getValue());
    }

    @Test
    public void consumeRetriesALostConnectionThreeTimes() {
        billing.onCreate(null);
        idle();
        billing.consumePurchase("token", 0);
        idle();

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Long> delays = new ArrayList<>();
        // Each round measures the time from now to the next scheduled task and advances the clock
        // by exactly that much, which runs the task and may queue the next retry. The loop stops
        // once the queue is empty, and its cap of 5 rounds lets a fourth retry show up and fail
        // the assertion.
        for (int i = 0; i < 5 && !looper.getNextScheduledTaskTime().isZero(); i++) {
            long delay = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            delays.add(delay);
            looper.idleFor(Duration.ofMillis(delay));
        }
        // Exactly three retries are expected, each delay doubling from 500 ms.
        assertEquals(Arrays.asList(500L, 1000L, 2000L), delays);
    }
}
