/*
 * Disables one unlock method, chosen by name and id, through HaloVaultTotpStore and returns the
 * updated unlock status snapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

internal suspend fun disableUnlockMethodResult(
    appContext: Context?,
    stepUpToken: String,
    method: String,
    methodId: Long
): HaloVaultTotpStore.VaultUnlockStatusSnapshot =
    HaloVaultTotpStore.disableUnlockMethodInternal(appContext!!, stepUpToken, method, methodId)
