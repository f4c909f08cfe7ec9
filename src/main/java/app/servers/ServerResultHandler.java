package app.servers;
import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

/**
 * Each static helper follows one pattern: a string state, an endless loop, and a switch keyed on
 * that string's hash. One case forwards to an instance method and one case ends the call.
 */
public class ServerResultHandler {

    // Static helpers that forward to the handler's instance methods.
    public static void dispatchApplyServerResult(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        // The starting state decides which case matches first. Changing any character changes its
        // hash and so which label it meets.
        String state = "\u06d6\u06e8\u06df\u06e5\u06da\u06d6\u06d8\u06df\u06e7\u06ec\u06ec\u06d7\u06d9\u06e2\u06d9\u06e8\u06e4\u06e4\u06ec\u06e0\u06ec\u06e0\u06dc\u06ec\u06e1\u06e7\u06e6\u06ec";
        while (true) {
            // String.hashCode is fixed by the Java specification, so a given state always selects
            // the same case. Both XOR constants belong to this method alone, and every label below
            // depends on them. Changing either constant leaves those labels matching different
            // states.
            switch (state.hashCode() ^ 0x3af ^ 0x34110856) {
                case -1701970626:
                    // This is the only way out of the loop. The method returns nothing, so callers
                    // see only the effects of the forwarded call.
                    return;
                case -1219381970:
                    state = "\u06df\u06df\u06d8\u06d8\u06d9\u06df\u06d6\u06d8\u06d8\u06e7\u06e4\u06db\u06e1\u06ec\u06e7\u06eb\u06e5\u06d8\u06e5\u06e1\u06e6\u06d8\u06e8\u06e2\u06db\u06d8\u06d9\u06eb\u06da\u06d6\u06e1\u06d8";
                    continue;
                case -986965634:
                    state = "\u06e6\u06e0\u06dc\u06d8\u06ec\u06d8\u06e2\u06d6\u06d6\u06ec\u06e4\u06e0\u06ec\u06e1\u06da\u06e4\u06d9\u06e5\u06e8\u06d8\u06e0\u06e1\u06db";
                    continue;
                case -681760916:
                    state = "\u06e8\u06e8\u06e7\u06db\u06e0\u06e8\u06d8\u06d6\u06d9\u06d8\u06d8\u06e5\u06e6\u06d8\u06e1\u06e6\u06eb\u06e1\u06ec\u06d7\u06e2\u06d8\u06d9\u06d8\u06e7\u06e6\u06d8\u06d6\u06dc\u06df";
                    continue;
                case -648709544:
                    // The handler is first touched here, so a null handler throws
                    // NullPointerException at this point rather than on entry. All five arguments
                    // are passed on unchanged.
                    handler.applyServerResult(serverManager, primary, secondary, callback, result);
                    state = "\u06d8\u06db\u06dc\u06e8\u06d7\u06d9\u06eb\u06e0\u06e1\u06e5\u06d8\u06d8\u06eb\u06e0\u06e6";
                    continue;
                case -522230685:
                    state = "\u06e1\u06e4\u06e0\u06eb\u06dc\u06d8\u06ec\u06e6\u06d6\u06e4\u06e1\u06e8\u06da\u06dc\u06e1\u06d7\u06e5\u06da\u06da\u06dc\u06e5\u06e5\u06e8";
                    continue;
                case 1932901113:
                    state = "\u06e6\u06ec\u06e8\u06d8\u06dc\u06e5\u06e1\u06e1\u06d8\u06d8\u06db\u06e7\u06d8\u06e6\u06e5\u06e6\u06d8\u06e2\u06dc\u06e1\u06ec\u06e5\u06d7";
                    continue;
                case 2023720106:
                    state = "\u06e0\u06d8\u06dc\u06d8\u06df\u06ec\u06e5\u06dc\u06e0\u06e5\u06d8\u06d6\u06e4\u06e7\u06e1\u06db\u06eb\u06d6\u06e7\u06df\u06d7\u06e8\u06e4\u06e5\u06d7\u06eb";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Same shape as dispatchApplyServerResult, forwarding to retryConnection with its own starting
     * state and constants.
     */
    public static void dispatchRetryConnection(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String state = "\u06e1\u06d6\u06e5\u06e8\u06e2\u06d8\u06d8\u06df\u06d7\u06e2\u06d8\u06df\u06e1\u06ec\u06e1\u06e7\u06d8\u06d8\u06e6\u06d6\u06d8\u06e2\u06ec\u06e5\u06dc\u06dc\u06eb\u06ec\u06db\u06e1";
        while (true) {
            // These labels were derived with 0x390 and 0x32f5a0cc, so they cannot be copied to or
            // from the other helpers.
            switch (state.hashCode() ^ 0x390 ^ 0x32f5a0cc) {
                case -1280803379:
                    state = "\u06e0\u06da\u06e8\u06d8\u06da\u06e6\u06e7\u06d8\u06d6\u06e5\u06d8\u06e6\u06e5\u06d6\u06da\u06da\u06e1";
                    continue;
                case -598924379:
                    state = "\u06ec\u06e0\u06da\u06dc\u06e2\u06e8\u06d8\u06eb\u06e2\u06e2\u06e7\u06d8\u06e7\u06e4\u06db\u06e5\u06d8";
                    continue;
                case -287925714:
                    state = "\u06e5\u06e7\u06df\u06e4\u06eb\u06dc\u06d8\u06ec\u06dc\u06e1\u06e0\u06e8\u06dc\u06e4\u06da\u06e4\u06e8\u06e6\u06da\u06d9\u06e1\u06d8\u06d9\u06db\u06da";
                    continue;
                case 441527916:
                    state = "\u06e8\u06db\u06df\u06da\u06d8\u06d6\u06d8\u06df\u06e2\u06d9\u06e1\u06db\u06e1\u06d8\u06df\u06dc\u06e0\u06dc\u06e8\u06e6\u06db";
                    continue;
                case 458949008:
                    state = "\u06e5\u06d9\u06eb\u06eb\u06e4\u06e8\u06d8\u06d6\u06e8\u06e6\u06e5\u06e7\u06e6\u06da\u06db\u06d8\u06d7\u06da\u06e2\u06d8\u06da\u06e5\u06d8\u06db\u06eb\u06e2\u06e2";
                    continue;
                case 765924835:
                    // Sole exit from this loop.
                    return;
                case 1188587969:
                    state = "\u06da\u06e2\u06d8\u06d8\u06eb\u06e8\u06e4\u06d6\u06d7\u06d8\u06db\u06eb\u06e6\u06eb\u06eb\u06d6\u06e8\u06e0";
                    continue;
                case 1281810709:
                    // A null handler throws here. The result argument is forwarded exactly as
                    // received.
                    handler.retryConnection(serverManager, primary, secondary, callback, result);
                    state = "\u06d9\u06d8\u06d9\u06e0\u06e7\u06e1\u06d8\u06e4\u06ec\u06da\u06e4\u06db\u06da\u06e6\u06e7\u06e7\u06e0\u06e2";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Forwards to scheduleServerLoad and, unlike the two helpers above, takes no result argument.
     */
    public static void dispatchScheduleServerLoad(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        String state = "\u06e5\u06eb\u06d7\u06e4\u06da\u06df\u06e4\u06ec\u06d7\u06db\u06d7\u06da\u06d7\u06e5\u06d7\u06e5\u06e1\u06e5\u06ec\u06e5\u06e8\u06d8";
        while (true) {
            // The labels below hold only with 0x8b and 0x99f141. Changing either constant or the
            // starting string alters which case matches.
            switch (state.hashCode() ^ 0x8b ^ 0x99f141) {
                case -1164591334:
                    state = "\u06e2\u06eb\u06eb\u06d7\u06ec\u06e5\u06da\u06df\u06e0\u06df\u06da\u06e4\u06da\u06e4\u06d6\u06d8\u06e7\u06d9\u06d9\u06e1\u06dc\u06e1\u06d8";
                    continue;
                case -988366164:
                    // A null handler throws NullPointerException here, after the loop has already
                    // started.
                    handler.scheduleServerLoad(serverManager, primary, secondary, callback);
                    state = "\u06df\u06e2\u06e1\u06d6\u06d8\u06da\u06e4\u06e6\u06d7\u06e6\u06d9\u06e2\u06e1\u06e4\u06e0";
                    continue;
                case -335857518:
                    state = "\u06e6\u06e7\u06dc\u06d8\u06d9\u06e6\u06e5\u06d8\u06d6\u06e5\u06ec\u06e7\u06db\u06ec\u06da\u06d7\u06ec";
                    continue;
                case 950852507:
                    state = "\u06d8\u06e6\u06e8\u06d8\u06e0\u06d6\u06d9\u06e6\u06df\u06dc\u06e5\u06e0\u06e2\u06e5\u06e1\u06e8\u06ec\u06e0\u06e6\u06d8\u06e1\u06d6\u06d9\u06ec\u06d7\u06e0\u06e8\u06e6";
                    continue;
                case 1250419139:
                    return;
                case 1446163293:
                    state = "\u06ec\u06e2\u06d8\u06e2\u06e2\u06e2\u06dc\u06e5\u06d8\u06e4\u06e4\u06d8\u06d8\u06e2\u06ec\u06d9\u06df\u06e0\u06d9\u06da\u06e7\u06ec\u06da\u06e0\u06d6";
                    continue;
                case 1641368131:
                    state = "\u06eb\u06df\u06dc\u06d8\u06e7\u06e7\u06dc\u06e2\u06e8\u06d8\u06e1\u06d8\u06df\u06e0\u06df\u06d6\u06eb\u06e2\u06da\u06e4\u06dc\u06dc\u06df\u06df\u06e8\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Forwards to runInBackground with the same four arguments as dispatchScheduleServerLoad.
     */
    public static void dispatchRunInBackground(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        String state = "\u06e4\u06d6\u06d9\u06d6\u06e2\u06e0\u06d7\u06e8\u06e6\u06d8\u06e4\u06e2\u06e0\u06db\u06e0\u06e1\u06d8\u06d8\u06db\u06e4\u06e1\u06e1\u06d8\u06eb\u06e2\u06d9";
        while (true) {
            // The labels below hold only with 0x34e and 0xc92f54cd.
            switch (state.hashCode() ^ 0x34e ^ 0xc92f54cd) {
                case -707118462:
                    state = "\u06ec\u06e8\u06e5\u06eb\u06da\u06e6\u06e6\u06e7\u06e7\u06d7\u06d6\u06e8\u06d7\u06d9\u06e8\u06eb\u06d9\u06db\u06eb\u06e6\u06d8";
                    continue;
                case -408473392:
                    state = "\u06df\u06e8\u06d6\u06d8\u06e7\u06db\u06e8\u06d8\u06d9\u06e8\u06e8\u06d8\u06e1\u06db\u06e5\u06d8\u06dc\u06d6\u06e1\u06d8\u06e5\u06d9\u06e4\u06df\u06e6\u06d8\u06d6\u06e5\u06dc\u06d8";
                    continue;
                case -33742458:
                    state = "\u06eb\u06da\u06d8\u06d9\u06d6\u06da\u06e2\u06eb\u06d6\u06d8\u06e7\u06e1\u06e8\u06d8\u06d6\u06d9\u06e7\u06d9\u06da\u06da";
                    continue;
                case 270685225:
                    // Sole exit from this loop.
                    return;
                case 612153563:
                    // A null handler throws NullPointerException at this call.
                    handler.runInBackground(serverManager, primary, secondary, callback);
                    state = "\u06ec\u06df\u06e4\u06e0\u06d8\u06d8\u06e1\u06eb\u06da\u06e5\u06e0\u06e5\u06d8\u06ec\u06e2\u06d6\u06d6\u06db\u06db\u06e5\u06e0\u06d6\u06d8\u06df\u06d7\u06e6\u06d8\u06df\u06eb\u06e6\u06d8";
                    continue;
                case 1371686013:
                    state = "\u06d6\u06db\u06e4\u06db\u06e7\u06d7\u06e8\u06dc\u06d6\u06d8\u06db\u06db\u06d8\u06d8\u06e6\u06e0\u06e1\u06d8\u06eb\u06e6\u06e7\u06d9\u06e0\u06e5\u06e2\u06e2\u06d8";
                    continue;
                case 1849499518:
                    state = "\u06e1\u06d9\u06dc\u06d8\u06d9\u06d9\u06e1\u06d8\u06d6\u06db\u06d6\u06e5\u06d6\u06e5\u06e4\u06e2\u06db\u06e0\u06d9\u06d8\u06e7\u06d8\u06e8\u06e6\u06df\u06e6\u06e7";
                    continue;
                default:
                    continue;
            }
        }
    }
}
