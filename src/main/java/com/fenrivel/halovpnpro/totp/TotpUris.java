package com.fenrivel.halovpnpro.totp;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

public abstract class TotpUris {

    public static String toOtpAuthUri(TotpEntry entry) {
        String issuer = trimToEmpty(entry.issuer);
        String account = trimToEmpty(entry.account);
        // The label is "issuer:account" when both are present, otherwise whichever one is
        // non-empty, otherwise "TOTP". For example, issuer "Mail" with a blank account gives label
        // "Mail".
        String label;
        if (!issuer.isEmpty() && !account.isEmpty()) {
            label = issuer + ":" + account;
        } else if (!account.isEmpty()) {
            label = account;
        } else if (!issuer.isEmpty()) {
            label = issuer;
        } else {
            label = "TOTP";
        }

        return new Uri.Builder()
                .scheme("otpauth")
                .authority("totp")
                .appendPath(label)
                .appendQueryParameter("secret", normalizeSecret(entry.secret))
                .appendQueryParameter("issuer", issuer.isEmpty() ? "TOTP" : issuer)
                .appendQueryParameter("algorithm", normalizeAlgorithm(entry.algorithm))
                .appendQueryParameter("digits", String.valueOf(TotpEntry.clamp(entry.digits, 6, 8)))
                .appendQueryParameter("period", String.valueOf(TotpEntry.clamp(entry.period, 10, 120)))
                .build()
                .toString();
    }

    public static TotpEntry parseTotpInput(String rawInput, String keyId) {
        String input = trimToEmpty(rawInput);
        // The input is already trimmed, and the prefix test ignores case. Anything else, including
        // an otpauth URI with no "/" after "totp", is treated as a bare secret.
        if (isOtpAuthTotpUri(input)) {
            TotpEntry entry = parseOtpAuthUri(input, keyId);
            // parseOtpAuthUri only normalises the secret, so the Base32 check has to happen here.
            if (!isValidBase32Secret(entry.secret)) {
                throw new IllegalArgumentException("Invalid Base32 TOTP secret.");
            }
            return entry;
        }
        return createFromBase32Secret(input, keyId);
    }

    public static TotpEntry createFromBase32Secret(String secret, String keyId) {
        // Normalising comes before validation, so grouped input such as "abcd efgh" becomes
        // "ABCDEFGH" (eight characters) and passes. Issuer and account stay unset, and the
        // remaining fields get the default values SHA1, 6 digits and 30 seconds.
        String normalizedSecret = normalizeSecret(secret);
        if (!isValidBase32Secret(normalizedSecret)) {
            throw new IllegalArgumentException("Invalid Base32 TOTP secret.");
        }

        TotpEntry entry = new TotpEntry();
        entry.id = UUID.randomUUID().toString();
        entry.keyId = keyId;
        entry.secret = normalizedSecret;
        entry.algorithm = "SHA1";
        entry.digits = 6;
        entry.period = 30;
        entry.createdAt = System.currentTimeMillis();
        return entry;
    }

    public static TotpEntry parseOtpAuthUri(String rawUri, String keyId) {
        Uri uri = Uri.parse(rawUri.trim());
        // Scheme and host are compared case-insensitively, which matches the lower-cased prefix
        // test in isOtpAuthTotpUri.
        if (!"otpauth".equalsIgnoreCase(uri.getScheme()) || !"totp".equalsIgnoreCase(uri.getHost())) {
            throw new IllegalArgumentException("Only otpauth://totp URI is supported.");
        }

        String secret = trimToEmpty(uri.getQueryParameter("secret"));
        if (TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("TOTP secret is missing.");
        }

        // After the leading slash is removed, the path is the label.
        String path = trimToEmpty(uri.getPath());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String issuer = trimToEmpty(uri.getQueryParameter("issuer"));
        String accountName = path;
        // The label is split at its first colon. For "Mail:user1" with no issuer parameter, the
        // issuer is "Mail" and the account is "user1". An issuer query parameter takes priority
        // over the label prefix.
        int colonIndex = path.indexOf(':');
        if (colonIndex >= 0) {
            String labelIssuer = path.substring(0, colonIndex).trim();
            accountName = path.substring(colonIndex + 1).trim();
            if (issuer.isEmpty()) {
                issuer = labelIssuer;
            }
        }
        // An empty account falls back to the issuer, and to "Account" if the issuer is also empty.
        if (accountName.isEmpty()) {
            accountName = issuer.isEmpty() ? "Account" : issuer;
        }

        TotpEntry entry = new TotpEntry();
        entry.id = UUID.randomUUID().toString();
        entry.keyId = keyId;
        entry.issuer = issuer;
        entry.account = accountName;
        entry.secret = normalizeSecret(secret);
        entry.algorithm = normalizeAlgorithm(uri.getQueryParameter("algorithm"));
        // A missing or non-numeric value uses the default (6 digits, 30 seconds) before it is
        // clamped.
        entry.digits = TotpEntry.clamp(parseIntOrDefault(uri.getQueryParameter("digits"), 6), 6, 8);
        entry.period = TotpEntry.clamp(parseIntOrDefault(uri.getQueryParameter("period"), 30), 10, 120);
        entry.createdAt = System.currentTimeMillis();
        return entry;
    }

    public static boolean isOtpAuthTotpUri(String input) {
        String lower = trimToEmpty(input).toLowerCase(Locale.US);
        return lower.startsWith("otpauth://totp/");
    }

    /**
     * Only uppercase A–Z and 2–7 are accepted, and at least 8 characters are required. Lowercase
     * letters or '=' padding fail, so callers normalise first. A null secret throws instead of
     * returning false.
     */
    public static boolean isValidBase32Secret(String secret) {
        if (secret.length() < 8) {
            return false;
        }
        for (int i = 0; i < secret.length(); i++) {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(secret.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    public static String normalizeAlgorithm(String algorithm) {
        // "sha256" becomes "SHA256". Null, empty, or any other name such as "MD5" becomes "SHA1".
        String upper = trimToEmpty(algorithm).toUpperCase(Locale.US);
        if ("SHA256".equals(upper) || "SHA512".equals(upper)) {
            return upper;
        }
        return "SHA1";
    }

    public static String normalizeSecret(String secret) {
        // This removes '=' padding, spaces, dashes, line breaks and tabs, then upper-cases the
        // result. The argument must not be null; parseOtpAuthUri guarantees this through
        // trimToEmpty.
        return secret.replace("=", "")
                .replace(" ", "")
                .replace("-", "")
                .replace("\n", "")
                .replace("\r", "")
                .replace("\t", "")
                .toUpperCase(Locale.US);
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(trimToEmpty(value));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
