package com.fenrivel.halovpnpro.pay.link;

/**
 * A purchase link not yet accepted by the backend, kept by PendingLinkManager until it is sent
 * again.
 */
public class PendingLink {
    public String purchaseToken;
    public String subscriptionId;
    public String packageName;
    public String externalId;
    /** The offer tag the link carries. */
    public String source;
    public boolean completed;
    /** The link was started by the user, so a conflict on retry is shown. */
    public boolean fromWeb;

    public PendingLink(String purchaseToken, String subscriptionId, String packageName,
                       String externalId, String source, boolean completed, boolean fromWeb) {
        this.purchaseToken = purchaseToken;
        this.subscriptionId = subscriptionId;
        this.packageName = packageName;
        this.externalId = externalId;
        this.source = source;
        this.completed = completed;
        this.fromWeb = fromWeb;
    }
}
