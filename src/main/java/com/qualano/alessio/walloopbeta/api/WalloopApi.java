package com.qualano.alessio.walloopbeta.api;

/** The app's web API. No caller uses any request yet. */
public final class WalloopApi {
}
