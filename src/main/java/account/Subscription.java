package account;

import org.json.JSONObject;

/**
 * A subscription parsed from a JSON object. Values are stored verbatim, with
 * helpers for the UI / billing-client layer.
 */
public class Subscription {
    public String subscriptionId;     // id
    public String status;
    public String source;             // "GOOGLE_PLAY" | "APPLE"
    public String platform;
    public String productKey;
    public String planCode;
    public String planName;
    public String planInterval;
    public String providerProductId;  // SKU
    public String providerPackageName;
    public String startedAt;
    public String endingAt;
    public String canceledAt;
    public String ownerCustomerId;
    public String ownerEmail;
    public boolean isOwner;
    public boolean isAnonymous;
    public boolean isOrphan;
    public String billingPlatform;

    public static Subscription fromJson(JSONObject o) {
        Subscription s = new Subscription();
        s.subscriptionId = optNonEmptyString(o, "id");
        s.status = optNonEmptyString(o, "status");
        s.source = optNonEmptyString(o, "source");
        s.platform = optNonEmptyString(o, "platform");
        s.productKey = optNonEmptyString(o, "productKey");
        s.planCode = optNonEmptyString(o, "planCode");
        s.planName = optNonEmptyString(o, "planName");
        s.planInterval = optNonEmptyString(o, "planInterval");
        s.providerProductId = optNonEmptyString(o, "providerProductId");
        s.providerPackageName = optNonEmptyString(o, "providerPackageName");
        s.startedAt = optNonEmptyString(o, "startedAt");
        s.endingAt = optNonEmptyString(o, "endingAt");
        s.canceledAt = optNonEmptyString(o, "canceledAt");
        s.ownerCustomerId = optNonEmptyString(o, "ownerCustomerId");
        s.ownerEmail = optNonEmptyString(o, "ownerEmail");
        s.isOwner = o.optBoolean("isOwner", false);
        s.isAnonymous = o.optBoolean("isAnonymous", false);
        s.isOrphan = o.optBoolean("isOrphan", false);
        s.billingPlatform = optNonEmptyString(o, "billingPlatform");
        return s;
    }

    public static String optNonEmptyString(JSONObject o, String key) {
        if (o.isNull(key)) return null;
        String value = o.optString(key, null);
        return (value == null || value.isEmpty()) ? null : value;
    }

    public boolean isActive() {
        return "ACTIVE".equalsIgnoreCase(status) || "ON_TRIAL".equalsIgnoreCase(status);
    }

    public boolean isGooglePlay() {
        return "GOOGLE_PLAY".equalsIgnoreCase(source);
    }

    public boolean isApple() {
        return "APPLE".equalsIgnoreCase(source);
    }

    /**
     * Build the Play Store URL that opens the subscription-management page for
     * the purchase that backs this row.
     *
     * <p>Returns {@code null} for rows not billed by Google Play AND for rows where
     * {@code providerProductId} or {@code providerPackageName} is missing.
     */
    public String buildManageUrl() {
        if (!isGooglePlay()) return null;
        if (providerProductId == null || providerPackageName == null) return null;
        return "https://play.google.com/store/account/subscriptions"
                + "?sku=" + providerProductId
                + "&package=" + providerPackageName;
    }
}
