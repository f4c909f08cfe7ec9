package event;

/**
 * Posted when the backend refuses to link a purchase because it belongs to another user or
 * device. code is the server's conflict reason (e.g. CROSS_USER_BLOCKED), message the owner hint
 * (the owner's e-mail), which may be null.
 */
public class ConflictEvent {
    public final String code;
    public final String purchaseToken;
    public final String message;

    public ConflictEvent(String code, String purchaseToken, String message) {
        this.code = code;
        this.purchaseToken = purchaseToken;
        this.message = message;
    }
}
