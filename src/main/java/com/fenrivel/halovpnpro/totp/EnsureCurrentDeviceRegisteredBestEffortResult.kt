/*
 * Returns the Boolean from HaloVaultTotpStore.ensureCurrentDeviceRegisteredIfNeeded; vaultToken
 * may be null, but appContext must not be.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

internal suspend fun ensureCurrentDeviceRegisteredBestEffortResult(
    appContext: Context?,
    vaultToken: String?
): Boolean = HaloVaultTotpStore.ensureCurrentDeviceRegisteredIfNeeded(appContext!!, vaultToken)
