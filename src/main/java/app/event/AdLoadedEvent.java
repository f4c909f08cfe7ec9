package app.event;

/**
 * Posted when an ad finished loading: its ad type code (see VpnAnalytics.getAdTypeName) and status.
 */
public class AdLoadedEvent {
    public int type;
    public int status;

    public AdLoadedEvent(int type, int status) {
        this.type = type;
        this.status = status;
    }
}
