package livedata;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** The purchase lists that BillingClientLifecycle publishes as they are updated. */
public class PurchaseLiveData extends MutableLiveData<List<Purchase>> {
}
