/*
 * Runs recovery completion on the IO dispatcher, handing every argument to the store, and returns
 * the vault unlock status snapshot it builds.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completeMpcRecoveryResult(
    appContext: Context?,
    stepUpToken: String,
    methodId: Long?,
    completionToken: String,
    recoveryShareInput: String?,
): HaloVaultTotpStore.VaultUnlockStatusSnapshot = withContext(Dispatchers.IO) {
    // appContext!! throws on null; methodId and recoveryShareInput are passed on unchanged, nulls
    // included.
    HaloVaultTotpStore.completeMpcRecoveryInternal(
        appContext = appContext!!,
        stepUpToken = stepUpToken,
        methodId = methodId,
        completionToken = completionToken,
        recoveryShareInput = recoveryShareInput,
    )
}
