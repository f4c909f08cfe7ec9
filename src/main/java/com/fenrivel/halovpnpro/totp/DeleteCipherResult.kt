/*
 * Deletes one cipher by id through the store's delete, using the step-up token.
 */
package com.fenrivel.halovpnpro.totp

suspend fun deleteCipherResult(
    cipherId: String,
    stepUpToken: String,
) {
    HaloVaultTotpStore.delete("https://vault.example/api/ciphers/$cipherId", stepUpToken)
}
