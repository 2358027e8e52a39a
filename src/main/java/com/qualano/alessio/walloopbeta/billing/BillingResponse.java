package com.qualano.alessio.walloopbeta.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/** Sorts Play Billing response codes by what a caller does next. */
final class BillingResponse {

    private BillingResponse() {
    }

    static int fromCode(int code) {
        // Codes pass through unchanged; the predicates below classify them.
        return code;
    }

    static boolean isOk(int code) {
        return code == BillingResponseCode.OK;
    }

    /** The item is already owned: the purchase went through before. */
    static boolean isAcceptable(int code) {
        return code == BillingResponseCode.ITEM_ALREADY_OWNED;
    }

    /** Worth another try. */
    static boolean isRecoverable(int code) {
        return code == BillingResponseCode.ERROR || code == BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /**
     * Retrying does not help: billing or its service is unavailable, or the request itself is
     * invalid.
     */
    static boolean isNonRecoverable(int code) {
        return code == BillingResponseCode.SERVICE_UNAVAILABLE || code == BillingResponseCode.BILLING_UNAVAILABLE
                || code == BillingResponseCode.DEVELOPER_ERROR;
    }

    /** Ends the attempt. */
    static boolean isTerminal(int code) {
        // Some codes, such as FEATURE_NOT_SUPPORTED, match none of these predicates.
        return code == BillingResponseCode.USER_CANCELED || code == BillingResponseCode.ITEM_UNAVAILABLE
                || code == BillingResponseCode.ITEM_NOT_OWNED;
    }
}
