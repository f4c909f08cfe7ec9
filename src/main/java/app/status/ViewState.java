package app.status;

/**
 * What the main screen shows for one step; MainStepBinder builds and applies it.
 */
public class ViewState {
    public final int statusTextResId;
    public final int statusColor;
    public final boolean loadingVisible;
    /** Negative leaves the current progress. */
    public final int loadingProgress;
    /** Zero keeps the current icon. */
    public final int connectIconResId;
    public final boolean spreadVisible;
    public final boolean spreadRunning;
    public final boolean tipsVisible;
    /** Zero clears the tips text. */
    public final int tipsTextResId;
    /** Null leaves AdManager.vpnConnected unchanged. */
    public final Boolean connectToVpnFlag;

    public ViewState(int statusTextResId, int statusColor, boolean loadingVisible, int loadingProgress,
                     int connectIconResId, boolean spreadVisible, boolean spreadRunning,
                     boolean tipsVisible, int tipsTextResId, Boolean connectToVpnFlag) {
        this.statusTextResId = statusTextResId;
        this.statusColor = statusColor;
        this.loadingVisible = loadingVisible;
        this.loadingProgress = loadingProgress;
        this.connectIconResId = connectIconResId;
        this.spreadVisible = spreadVisible;
        this.spreadRunning = spreadRunning;
        this.tipsVisible = tipsVisible;
        this.tipsTextResId = tipsTextResId;
        this.connectToVpnFlag = connectToVpnFlag;
    }
}
