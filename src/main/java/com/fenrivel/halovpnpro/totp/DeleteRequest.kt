/*
 * Sends an HTTP DELETE on the IO dispatcher, carrying the store's vault headers and token, through
 * the store's execute, returning nothing.
 */
package com.fenrivel.halovpnpro.totp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun deleteRequest(
    url: String,
    token: String,
) {
    withContext(Dispatchers.IO) {
        HaloVaultTotpStore.execute(
            HaloVaultTotpStore.vaultHeaders(Request.Builder().url(url), token).delete().build(),
        )
    }
}
