/*
 * Suspending wrapper that hands the context, step-up token and transfer id to HaloVaultTotpStore
 * and returns its transfer snapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

internal suspend fun awaitMpcDeviceTransferJoined(
    appContext: Context?,
    stepUpToken: String,
    transferId: String,
): HaloVaultTotpStore.MpcTransferSnapshot {
    // The nullable context is force-unwrapped, so a null appContext throws NullPointerException
    // before the store is reached.
    return HaloVaultTotpStore.waitMpcDeviceTransferJoinedInternal(appContext!!, stepUpToken, transferId)
}
