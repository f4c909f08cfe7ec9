/*
 * Passes the context, step-up token and optional method id unchanged to the store's internal
 * transfer start, returning its typed snapshot.
 */
package com.fenrivel.halovpnpro.totp

import android.content.Context
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.MpcTransferStartSnapshot

internal suspend fun startMpcDeviceTransferResult(
    appContext: Context,
    stepUpToken: String,
    methodId: Long?,
): MpcTransferStartSnapshot = HaloVaultTotpStore.startMpcDeviceTransferInternal(appContext, stepUpToken, methodId)
