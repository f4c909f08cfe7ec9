package com.fenrivel.halovpnpro.totp

import android.content.Context

/**
 * A null context throws here; a null vaultToken is passed through.
 */
private suspend fun ensureCurrentDeviceRegisteredBestEffortResult(
    appContext: Context?,
    vaultToken: String?
): Boolean = HaloVaultTotpStore.ensureCurrentDeviceRegisteredIfNeeded(appContext!!, vaultToken)
