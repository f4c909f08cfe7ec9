/*
 * Runs the store's when-joined transfer approval on the IO dispatcher and returns its transfer
 * snapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun approveMpcDeviceTransferWhenJoinedResult(
    appContext: Context?,
    stepUpToken: String,
    transferId: String,
): HaloVaultTotpStore.MpcTransferSnapshot = withContext(Dispatchers.IO) {
    // A null context fails here with NullPointerException, so callers must pass a non-null one.
    HaloVaultTotpStore.approveMpcDeviceTransferWhenJoinedInternal(
        appContext = appContext!!,
        stepUpToken = stepUpToken,
        transferId = transferId,
    )
}
