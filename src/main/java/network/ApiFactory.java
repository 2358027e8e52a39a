/*
 * Hands out a new WalloopApi object on each call to create.
 */
package network;

import android.content.Context;

import com.qualano.alessio.walloopbeta.api.WalloopApi;

public final class ApiFactory {

    private ApiFactory() {
    }

    public static WalloopApi create(Context context) {
        return new WalloopApi();
    }
}
