/*
 * Turns the app's status code and connection step into a ViewState and pushes that state onto a
 * StatusView. buildViewState picks one fixed ViewState per step, with the country-limit status
 * taking precedence. applyViewState then sets text, color, loading, icon, spread animation and
 * tips on the view. When the state carries a VPN flag, applyViewState stores it in AdManager's
 * vpnConnected. Both methods log through Logger while logEnabled is set, using stepName for
 * readable step labels.
 */
package app.status;

import android.content.Context;

import com.fenrivel.halovpnpro.R;

import app.ads.AdManager;
import app.servers.ServerManager;
import app.logging.Logger;

/**
 * Binds a {@link ViewState} to a {@link StatusView}.
 */
public abstract class MainStepBinder {
    /**
     * Shared by every call; clearing it silences all logging in this class, including the
     * logViewState calls made from buildViewState.
     */
    public static boolean logEnabled = true;

    /**
     * Apply a {@link ViewState} onto a {@link StatusView}.
     */
    public static void applyViewState(Context context, ViewState state, StatusView view) {
        // Any null argument makes the call a no-op, leaving the view as it was.
        if (context == null || state == null || view == null) {
            return;
        }
        if (logEnabled)
            Logger.log("MainStepBinder", "apply: statusText=" + context.getString(state.statusTextResId));
        view.setStatusText(context.getString(state.statusTextResId));
        view.setStatusColor(state.statusColor);
        view.setLoadingVisible(state.loadingVisible);
        // A negative progress, such as the -1 used by several steps, leaves the view's current
        // progress untouched instead of resetting it.
        if (state.loadingProgress >= 0) {
            view.setLoadingProgress(state.loadingProgress);
        }
        // An icon of 0 keeps whatever icon the view already shows; steps 2 and 3 and the default
        // loading state rely on this.
        if (state.connectIconResId != 0) {
            view.setConnectIcon(state.connectIconResId);
        }
        view.setSpreadVisible(state.spreadVisible);
        // A hidden spread is always stopped, even if the state asks for it to run.
        if (state.spreadVisible) {
            view.setSpreadRunning(state.spreadRunning);
        } else {
            view.setSpreadRunning(false);
        }
        view.setTipsVisible(state.tipsVisible);
        // Without a tips resource the text is cleared to an empty string, so no earlier tip stays
        // on screen.
        if (state.tipsTextResId != 0) {
            view.setTipsText(context.getString(state.tipsTextResId));
        } else {
            view.setTipsText("");
        }
        // Of the states buildViewState produces, only step 4 (false) and step 6 (true) carry a
        // flag; null leaves AdManager untouched.
        if (state.connectToVpnFlag != null) {
            AdManager.getInstance().vpnConnected.set(state.connectToVpnFlag);
        }
    }

    /**
     * Convert domain state into UI state for display.
     *
     * @param appStatus        current app status (100 means country limit)
     * @param status           current connection step
     * @param connectVpnCount  number of attempts to connect to vpn
     * @param blackColor       text color for neutral states
     * @param redColor         text color for error states
     * @param greenColor       text color for success states
     */
    public static ViewState buildViewState(int appStatus,
                                           int status,
                                           long connectVpnCount,
                                           int blackColor,
                                           int redColor,
                                           int greenColor) {
        if (logEnabled)
            Logger.log("MainStepBinder", "getViewState in: appStatus=" + appStatus + " connectStep=" + status + " connectVpnCount=" + connectVpnCount);
        ViewState state;
        // Status 100 short-circuits the step switch: every step yields the same country-limit
        // state, logged under its own label.
        if (appStatus == 100) {
            state = new ViewState(R.string.main_country_limit, redColor,
                    false, -1, R.drawable.ico_power_off,
                    false, false, false, 0, null);
            if (logEnabled) {
                logViewState("COUNTRY_LIMIT", state);
            }
            return state;
        }
        // The case labels are the step numbers that stepName names; their order here does not
        // change the result.
        switch (status) {
            case 10: // STEP_WAITING_AD
                state = new ViewState(R.string.main_preparing, blackColor,
                        true, -1, R.drawable.ico_power_off,
                        true, true, true, R.string.main_tips_waiting_ad, null);
                break;
            case 9: // STEP_INIT_SDK
                state = new ViewState(R.string.main_connecting, blackColor,
                        true, -1, R.drawable.ico_power_off,
                        true, true, true, R.string.main_tips_initializing_sdk, null);
                break;

            case 2: // STEP_SERVER_LOAD_FINISH
                state = new ViewState(R.string.main_server_loading_finish,
                        greenColor, false, 1, 0,
                        false, false, false, 0, null);
                break;

            case 3: // STEP_SERVER_LOAD_FAILURE
                state = new ViewState(R.string.main_api_loading_failure,
                        redColor, false, -1, 0,
                        false, false, false, 0, null);
                break;

            case 4: // STEP_SERVER_VPN_UNCONNECT
                state = new ViewState(R.string.main_server_loading_finish,
                        blackColor, false, 1, R.drawable.ico_power_off,
                        false, false, false, 0, false);
                break;

            case 6: // STEP_SERVER_VPN_CONNECTED
                state = new ViewState(R.string.main_protected,
                        blackColor, false, 1, R.drawable.ico_power_on,
                        false, false, false, 0, true);
                break;

            case 8: // STEP_SERVER_PINGING
                state = new ViewState(R.string.main_server_pinging,
                        blackColor, true, 1, R.drawable.ico_power_off,
                        true, true, false, 0, null);
                break;

            // Tips appear only from the second attempt on: a connectVpnCount of 1 gives no tips
            // and a text id of 0, while 2 or more shows main_tips_connecting_vpn.
            case 5: // STEP_SERVER_VPN_CONNECTING
                state = new ViewState(R.string.main_connecting,
                        blackColor, true, 1, R.drawable.ico_power_off,
                        true, true, connectVpnCount > 1,
                        connectVpnCount > 1 ? R.string.main_tips_connecting_vpn : 0, null);
                break;

            case 7: // STEP_SERVER_VPN_DISCONNECTING
                state = new ViewState(R.string.main_disconnecting,
                        blackColor, true, 1, R.drawable.ico_power_on,
                        true, true, false, 0, null);
                break;
            // Step 1 lands here too; the text is main_server_loading while ServerManager reports a
            // lastPingTime of 0, and the per-server loading text once it is non-zero.
            default: // STEP_SERVER_LOADING and any other step
                state = new ViewState(ServerManager.getInstance().lastPingTime == 0 ?
                        R.string.main_server_loading : R.string.main_server_loading_for_server,
                        blackColor, true, -1, 0, false, false, false, 0, null);
                break;
        }
        // Every path except country limit logs here, after the switch, so each state that is built
        // is reported with its step label.
        if (logEnabled)
            logViewState(stepName(status), state);
        return state;
    }

    /**
     * Writes every field except statusColor on one line, for tracing which state a step produced.
     */
    public static void logViewState(String step, ViewState state) {
        Logger.log("MainStepBinder", "getViewState -> " + step
                + " | statusTextResId=" + state.statusTextResId
                + " loadingVisible=" + state.loadingVisible
                + " loadingProgress=" + state.loadingProgress
                + " connectIconResId=" + state.connectIconResId
                + " spreadVisible=" + state.spreadVisible
                + " spreadRunning=" + state.spreadRunning
                + " tipsVisible=" + state.tipsVisible
                + " tipsTextResId=" + state.tipsTextResId
                + " connectToVpnFlag=" + state.connectToVpnFlag);
    }

    /**
     * Unknown steps fall back to their number, so 42 becomes STEP_42 and still gets a label in the
     * logs.
     */
    public static String stepName(int step) {
        switch (step) {
            case 1:
                return "STEP_SERVER_LOADING";
            case 2:
                return "STEP_SERVER_LOAD_FINISH";
            case 3:
                return "STEP_SERVER_LOAD_FAILURE";
            case 8:
                return "STEP_SERVER_PINGING";
            case 4:
                return "STEP_SERVER_VPN_UNCONNECT";
            case 5:
                return "STEP_SERVER_VPN_CONNECTING";
            case 6:
                return "STEP_SERVER_VPN_CONNECTED";
            case 7:
                return "STEP_SERVER_VPN_DISCONNECTING";
            case 9:
                return "STEP_INIT_SDK";
            case 10:
                return "STEP_WAITING_AD";
            default:
                return "STEP_" + step;
        }
    }
}
