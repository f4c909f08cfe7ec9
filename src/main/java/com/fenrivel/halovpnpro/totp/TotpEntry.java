package com.fenrivel.halovpnpro.totp;

import android.text.TextUtils;

/**
 * One TOTP account of the vault: the otpauth parameters plus the vault item it is stored under.
 */
public class TotpEntry {

    /** Local id given when the entry is parsed. */
    public String id;
    /** Vault item (cipher) id; null until the entry is saved, then the adapter's key. */
    public String itemId;
    public String keyId;
    public String issuer;
    public String account;
    public String secret;
    public String algorithm;
    public int digits;
    public int period;
    public long createdAt;
    /** Name the user gave the entry; empty means issuer or account is shown. */
    public String displayName;
    public boolean favorite;
    public long updatedAt;

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Custom name, else issuer, else account, else "TOTP".
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (!TextUtils.isEmpty(issuer)) {
            return issuer;
        }
        if (!TextUtils.isEmpty(account)) {
            return account;
        }
        return "TOTP";
    }

    public String getSubtitle() {
        return account == null ? "" : account;
    }
}
