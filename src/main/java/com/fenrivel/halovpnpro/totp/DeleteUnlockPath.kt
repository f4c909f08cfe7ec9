/*
 * Forwards deletion of the unlock path, with the step-up token, to HaloVaultTotpStore.
 */
package com.fenrivel.halovpnpro.totp

internal suspend fun deleteUnlockPath(path: String, stepUpToken: String) {
    HaloVaultTotpStore.delete(path, stepUpToken)
}
