/*
 * Normalises sender strings from mail headers. parseDisplayName strips the quotes and backslash
 * escapes from a quoted display name, which may be followed by an angle-bracket address.
 * extractAddress builds on it to pull out the bare address. formatSender combines both into one
 * label and appends the address only when it adds something.
 */
package app.mail;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EmailAddressParser {
    /**
     * Matches a whole value of the form "Name" <addr>: group 1 is the quoted text, which may
     * contain backslash-escaped quotes, and group 2 is the bracketed address.
     */
    public static final Pattern NAMED_ADDRESS_PATTERN = Pattern.compile("^\"((?:\\\\.|[^\"])*)\"\\s*(<[^>]+>)$");
    public static final Pattern QUOTED_NAME_PATTERN = Pattern.compile("^\"((?:\\\\.|[^\"])*)\"$");

    public static String extractAddress(String str) {
        String cleaned = parseDisplayName(str);
        if (cleaned.startsWith("<") && cleaned.endsWith(">") && cleaned.length() > 2) {
            return cleaned.substring(1, cleaned.length() - 1).trim();
        }
        int open = cleaned.lastIndexOf('<');
        int close = cleaned.lastIndexOf('>');
        return (open >= 0 && close > open + 1) ? cleaned.substring(open + 1, close).trim() : cleaned;
    }

    public static String parseDisplayName(String str) {
        String clean = AliasEntry.clean(str);
        if (TextUtils.isEmpty(clean)) {
            return "";
        }
        Matcher m1 = NAMED_ADDRESS_PATTERN.matcher(clean);
        if (m1.matches()) {
            String display = unescapeBackslashes(m1.group(1)).trim();
            String address = m1.group(2).trim();
            return TextUtils.isEmpty(display) ? address : display + " " + address;
        }
        Matcher m2 = QUOTED_NAME_PATTERN.matcher(clean);
        return m2.matches() ? unescapeBackslashes(m2.group(1)).trim() : clean;
    }

    public static String formatSender(String from, String fromAddress, String fromName) {
        String display = parseDisplayName(from);
        String address = extractAddress(fromAddress);
        if (!TextUtils.isEmpty(display)) {
            // The address is appended only when it differs, ignoring case, from the address
            // already found in from, which avoids a label that repeats the same address.
            return TextUtils.isEmpty(address) || address.equalsIgnoreCase(extractAddress(from))
                    ? display : display + " <" + address + ">";
        }
        String fallback = parseDisplayName(fromName);
        return !TextUtils.isEmpty(fallback) ? fallback : address;
    }

    public static String unescapeBackslashes(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuilder b = new StringBuilder(str.length());
        boolean escape = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (escape) {
                b.append(c);
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else {
                b.append(c);
            }
        }
        // A lone trailing backslash has nothing to escape, so it is kept as a literal character.
        if (escape) {
            b.append('\\');
        }
        return b.toString();
    }
}
