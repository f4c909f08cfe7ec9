/*
 * Fetches the TOTP cipher list with the step-up token, also handing getTotpCipherList the ETag and
 * revision cached for this vault subject.
 */
package com.fenrivel.halovpnpro.totp

import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore.TotpCipherListResponse

internal suspend fun HaloVaultTotpStore.loadTotpCipherList(
    stepUpToken: String,
    vaultSubject: String,
): TotpCipherListResponse {
    return getTotpCipherList(
        "https://vault.example/api/totp/ciphers",
        stepUpToken,
        cachedEtagForSubject(vaultSubject),
        cachedRevisionForSubject(vaultSubject),
    )
}
