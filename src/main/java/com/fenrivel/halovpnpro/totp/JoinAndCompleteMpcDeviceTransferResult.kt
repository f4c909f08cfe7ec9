/*
 * Joins and completes an MPC device transfer from qrText through HaloVaultTotpStore and returns
 * the status snapshot; appContext must be non-null.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context

internal suspend fun joinAndCompleteMpcDeviceTransferResult(
    appContext: Context?,
    stepUpToken: String,
    qrText: String
): HaloVaultTotpStore.VaultUnlockStatusSnapshot =
    HaloVaultTotpStore.joinAndCompleteMpcDeviceTransferInternal(appContext!!, stepUpToken, qrText)
