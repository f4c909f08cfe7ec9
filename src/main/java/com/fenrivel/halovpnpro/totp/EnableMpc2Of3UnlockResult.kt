/*
 * Runs HaloVaultTotpStore.setupMpc2Of3Unlock with the step-up token and returns its status
 * snapshot; appContext must be non-null.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

internal suspend fun enableMpc2Of3UnlockResult(
    appContext: Context?,
    stepUpToken: String
): HaloVaultTotpStore.VaultUnlockStatusSnapshot = HaloVaultTotpStore.setupMpc2Of3Unlock(appContext!!, stepUpToken)
