package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;
import app.util.ServerRepository;

// Each method is a state machine keyed on string hashes; it runs until a state returns.
public class ServerResultHandler {

    /**
     * Runs its state machine until it reaches one of the two return cases. Along the way it can
     * call logServerResult with the given result or start a server fetch. Only the inner block
     * looks at whether result is null.
     */
    public final void connectToServer(ServerManager manager, boolean enabled, boolean retry, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String s = "\u06dc\u06d9\u06ec\u06e1\u06e2\u06e0\u06da\u06e0\u06e6\u06d8\u06eb\u06d8\u06e1\u06d8\u06d6\u06d8\u06d6\u06d8\u06df\u06dc\u06e5\u06df\u06e5\u06d8\u06df\u06d9\u06dc";
        outer:
        while (true) {
            // A state is reached only when its string's hashCode, XORed with both constants,
            // equals a case label. Changing either constant or any state string retargets
            // transitions across the whole method.
            switch (s.hashCode() ^ 0x1b5 ^ 0x9e7175fd) {
                case -2142165961:
                    {
                        // Picks the next outer state depending on whether a result is present.
                        String innerState = "\u06e1\u06e1\u06d6\u06d8\u06eb\u06d7\u06e1\u06e5\u06ec\u06df\u06da\u06e8\u06d7\u06eb\u06e8\u06e7\u06dc\u06dc\u06e5\u06d8\u06e4\u06e4\u06e6\u06d8\u06d8\u06e8\u06dc\u06dc\u06db\u06ec";
                        // This block has no break, yet it never falls through to the return cases
                        // below. The inner loop leaves only through continue outer, after s has
                        // been reassigned.
                        while (true) {
                            switch (innerState.hashCode() ^ 0x63e631c4) {
                                case -1430642101:
                                    s = "\u06db\u06e4\u06e2\u06e7\u06e4\u06d7\u06e1\u06d6\u06e6\u06d8\u06e7\u06d6\u06e7\u06d8\u06d8\u06e7\u06d9";
                                    // This must be continue outer, because a plain continue would
                                    // only re-run the inner switch with innerState unchanged.
                                    continue outer;
                                case 202339921:
                                    s = "\u06e4\u06eb\u06da\u06e4\u06d9\u06e6\u06ec\u06da\u06d6\u06d8\u06d8\u06e5\u06e5\u06d8\u06e7\u06eb\u06e4\u06e1\u06e6\u06e7\u06d8\u06df\u06e0\u06d6";
                                    continue outer;
                                case 1202084216:
                                    innerState = "\u06e5\u06e6\u06da\u06e0\u06ec\u06db\u06e4\u06d8\u06d8\u06ec\u06e5\u06e4\u06e0\u06e5\u06e1\u06d8\u06e2\u06e1\u06e7";
                                    continue;
                                case 1753304456:
                                    innerState = result == null
                                            ? "\u06e0\u06eb\u06e2\u06d7\u06d9\u06e1\u06dc\u06e2\u06e8\u06d8\u06e6\u06d6\u06e7\u06e4\u06e2\u06da\u06dc\u06e2\u06e5\u06d8"
                                            : "\u06e1\u06db\u06df\u06e6\u06df\u06e5\u06e4\u06e1\u06dc\u06d8\u06da\u06e1\u06ec\u06e1\u06e7\u06e8\u06d8\u06e6\u06da\u06e4";
                                    continue;
                                // An inner state that matches no case repeats the same dispatch,
                                // since innerState is not changed here.
                                default:
                                    continue;
                            }
                        }
                    }
                // These two labels are the only way out of the method.
                case -2010157950:
                case 586796398:
                    return;
                case -1595924832:
                    s = "\u06e1\u06e8\u06e8\u06df\u06e2\u06e4\u06d7\u06e5\u06dc\u06d8\u06ec\u06e0\u06dc\u06d8\u06eb\u06e4\u06e1\u06d8\u06d9\u06e4\u06e4";
                    continue;
                case -931088411:
                    // The result passed in goes to logServerResult as the second argument, ahead
                    // of the flags and callback.
                    logServerResult(manager, result, enabled, retry, callback);
                    s = "\u06e5\u06d8\u06d7\u06d7\u06d8\u06e7\u06d8\u06e7\u06e4\u06db\u06eb\u06dc\u06eb\u06e8\u06ec\u06d8\u06eb\u06d6\u06e7\u06d8\u06d7\u06eb\u06d8";
                    continue;
                case -884105317:
                    s = "\u06eb\u06e6\u06e7\u06d8\u06e6\u06d8\u06ec\u06db\u06db\u06db\u06dc\u06da\u06d6\u06d8\u06e8\u06d7\u06e8\u06e0\u06ec\u06d7\u06dc\u06d8\u06d8\u06da\u06e2\u06e4";
                    continue;
                case -448405668:
                    s = "\u06ec\u06da\u06e6\u06d8\u06eb\u06d8\u06df\u06e0\u06dc\u06e0\u06e8\u06ec\u06d7\u06e5\u06dc\u06e4\u06e1\u06d7\u06df";
                    continue;
                case -43507936:
                    s = "\u06db\u06df\u06d8\u06eb\u06e2\u06e8\u06dc\u06d9\u06d9\u06e6\u06d8\u06e2\u06ec\u06e4\u06e4\u06db\u06e7\u06e1\u06d8\u06e8\u06e7\u06dc\u06d8\u06d6\u06d8\u06e6\u06d8\u06df\u06d7\u06d9";
                    continue;
                case 125606119:
                    s = "\u06d7\u06d6\u06d8\u06d8\u06da\u06df\u06df\u06df\u06e7\u06e8\u06d8\u06dc\u06e4\u06d9\u06d8\u06d6\u06e2\u06d7\u06d8\u06d8\u06db\u06e6\u06e4";
                    continue;
                case 483167413:
                    s = "\u06e8\u06d9\u06df\u06dc\u06e7\u06d7\u06da\u06e7\u06e5\u06d9\u06e1\u06d9\u06dc\u06e6\u06e4\u06e2\u06df\u06dc\u06e4\u06ec\u06d7";
                    continue;
                case 1688470826:
                    // Each pass through this state builds a new ProfileResultHandler from this
                    // instance, manager, both flags and callback, but not result. Whatever
                    // fetchServers delivers reaches that handler, not this method.
                    ServerRepository.fetchServers(new ProfileResultHandler(this, manager, enabled, retry, callback));
                    s = "\u06e4\u06ec\u06e7\u06dc\u06d9\u06e6\u06dc\u06e6\u06d8\u06d9\u06eb\u06dc\u06d8\u06e0\u06e7\u06e5\u06d8\u06df\u06d8\u06e6\u06eb\u06ec\u06e4\u06e2\u06d8\u06e6\u06d8";
                    continue;
                // Every state string must hash to a listed case. Otherwise s stays the same and
                // the loop dispatches on it again without end.
                default:
                    continue;
            }
        }
    }

    /**
     * Its only side effect is one handleServerResult call; the other states just move s towards
     * the return.
     */
    public final void reconnectServer(ServerManager manager, boolean enabled, boolean retry, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String s = "\u06e8\u06e7\u06e5\u06d8\u06df\u06e8\u06da\u06e8\u06d7\u06d7\u06e4\u06dc\u06e7\u06d9\u06d6\u06e7\u06e5\u06d9\u06e8\u06d8\u06d9\u06e5\u06e6\u06d8";
        while (true) {
            // The constants here differ from those in the other methods, so a state string from
            // one method does not select the same case in another.
            switch (s.hashCode() ^ 0x13b ^ 0x6caa78c5) {
                case -1858556427:
                    s = "\u06ec\u06eb\u06d9\u06db\u06d7\u06e6\u06d8\u06e1\u06dc\u06e7\u06d8\u06eb\u06e6\u06e6\u06d8\u06e6\u06d8\u06e1\u06d8\u06ec\u06e8\u06e2\u06d8\u06d8\u06e0\u06e2\u06e1\u06d8";
                    continue;
                case -1807039428:
                    return;
                case -459028648:
                    s = "\u06e7\u06df\u06e7\u06db\u06db\u06e8\u06d8\u06d9\u06e1\u06d7\u06dc\u06d9\u06da\u06da\u06dc\u06e8\u06d6\u06dc\u06e2\u06db\u06d8\u06e4\u06e1\u06d9\u06e8";
                    continue;
                case 291932235:
                    s = "\u06e8\u06e5\u06e8\u06db\u06e5\u06d9\u06dc\u06dc\u06d8\u06e0\u06d8\u06e6\u06d8\u06e7\u06db\u06e5\u06d8\u06e6\u06d8\u06e6\u06e2\u06df\u06d8\u06eb\u06d7\u06d6\u06e4\u06d9\u06e5\u06d8";
                    continue;
                case 610281202:
                    s = "\u06e7\u06ec\u06e8\u06dc\u06e7\u06e5\u06df\u06e5\u06d8\u06d8\u06dc\u06e4\u06e6\u06d8\u06db\u06e5\u06da";
                    continue;
                case 625302919:
                    s = "\u06e0\u06d8\u06e0\u06d7\u06e1\u06db\u06e4\u06e2\u06dc\u06d8\u06dc\u06e4\u06eb\u06ec\u06e7\u06dc\u06db\u06db\u06db\u06e1\u06e5\u06d6\u06d8\u06d9\u06e6\u06d8\u06d9\u06e5\u06d9";
                    continue;
                case 1309872828:
                    s = "\u06e6\u06df\u06d8\u06d8\u06dc\u06e2\u06d6\u06d8\u06e6\u06e8\u06d8\u06df\u06d8\u06d6\u06e8\u06eb\u06e6\u06e7\u06e1\u06d7\u06df\u06da\u06e8";
                    continue;
                case 1536742104:
                    // Arguments are reordered: result is last in this method's signature but
                    // second in handleServerResult.
                    handleServerResult(manager, result, enabled, retry, callback);
                    s = "\u06ec\u06d8\u06e1\u06d8\u06e0\u06d6\u06e2\u06d6\u06e8\u06d6\u06d8\u06df\u06db\u06eb\u06e2\u06e5\u06eb\u06e0\u06df\u06d7";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Same shape as reconnectServer: it makes one handleServerResult call with the same argument
     * order and differs only in its states and constants.
     */
    public final void retryConnection(ServerManager manager, boolean enabled, boolean retry, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String s = "\u06e6\u06e6\u06e7\u06e1\u06e8\u06d8\u06d8\u06dc\u06e4\u06e7\u06e1\u06e7\u06dc\u06d8\u06e4\u06d7\u06e4\u06eb\u06e1\u06ec\u06d6\u06d8\u06d9\u06e6\u06d8\u06e1\u06dc\u06e8";
        while (true) {
            switch (s.hashCode() ^ 0x1b2 ^ 0x2156a093) {
                case -2100894905:
                    return;
                case -1466746819:
                    s = "\u06df\u06da\u06e2\u06ec\u06eb\u06d7\u06e0\u06d9\u06e8\u06d8\u06e7\u06d7\u06e5\u06d8\u06dc\u06da\u06e1\u06d8";
                    continue;
                case -860664876:
                    s = "\u06e6\u06d9\u06e5\u06e4\u06e8\u06d8\u06d9\u06df\u06e6\u06d8\u06d8\u06d6\u06d6\u06d7\u06e4\u06e0\u06e2\u06e4\u06dc\u06d8\u06e5\u06e5\u06e6\u06d8";
                    continue;
                case -435042492:
                    s = "\u06db\u06d8\u06db\u06eb\u06e0\u06df\u06e6\u06d8\u06e2\u06eb\u06e8\u06dc\u06e8\u06e1\u06d6";
                    continue;
                case 733090995:
                    s = "\u06eb\u06dc\u06dc\u06e7\u06eb\u06d9\u06e0\u06e6\u06dc\u06df\u06da\u06d8\u06e7\u06e2\u06e1\u06e2\u06e1\u06ec\u06db\u06e5\u06dc\u06e7\u06e2";
                    continue;
                case 1584652626:
                    s = "\u06d8\u06e6\u06ec\u06db\u06e7\u06db\u06dc\u06dc\u06d8\u06d8\u06eb\u06e1\u06e6\u06db\u06d9\u06e7\u06ec\u06ec\u06e0\u06e5\u06d6\u06dc\u06d8\u06db\u06df\u06da\u06e0\u06db\u06e8\u06d8";
                    continue;
                case 1753326015:
                    // The retry flag goes through unchanged; this method does not set or flip it.
                    handleServerResult(manager, result, enabled, retry, callback);
                    s = "\u06e6\u06da\u06e8\u06d8\u06e6\u06e0\u06ec\u06e4\u06e6\u06d6\u06d8\u06df\u06df\u06df\u06e6\u06e4\u06e8\u06d8\u06e5\u06db\u06ec\u06e5\u06d8\u06d8\u06d9\u06e8\u06df";
                    continue;
                case 1908870147:
                    s = "\u06eb\u06e6\u06e2\u06d9\u06db\u06d9\u06da\u06da\u06e7\u06e7\u06e1\u06d8\u06eb\u06dc\u06eb";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Unlike the other methods this one has no retry flag, and it forwards only manager, result,
     * enabled and callback.
     */
    public final void notifyServerResult(ServerManager manager, boolean enabled, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String s = "\u06e6\u06da\u06d8\u06e8\u06e0\u06d6\u06e0\u06d7\u06df\u06df\u06d8\u06d7\u06db\u06e8";
        while (true) {
            switch (s.hashCode() ^ 0x139 ^ 0x1cb63651) {
                case -1759005377:
                    s = "\u06da\u06d8\u06eb\u06e2\u06e5\u06d6\u06ec\u06db\u06da\u06e2\u06e2\u06dc\u06ec\u06e4\u06dc\u06dc\u06e1\u06e5\u06d8\u06e6\u06df\u06e7";
                    continue;
                case -1538870549:
                    s = "\u06e0\u06df\u06e8\u06e0\u06d9\u06ec\u06d9\u06e8\u06e1\u06d8\u06ec\u06e8\u06e8\u06e5\u06e0\u06e0\u06ec\u06da\u06d8\u06d8\u06dc\u06db\u06e0";
                    continue;
                case -735785543:
                    s = "\u06e0\u06ec\u06eb\u06d6\u06e7\u06db\u06d8\u06e2\u06e1\u06e6\u06da\u06db\u06e7\u06da\u06d6\u06da\u06d8\u06d6\u06d8\u06d9\u06e6\u06d6\u06d8";
                    continue;
                case 383391247:
                    return;
                case 1461338722:
                    // The argument order is manager, result, enabled, callback, with result again
                    // moved ahead of the flag.
                    selectServer(manager, result, enabled, callback);
                    s = "\u06e8\u06db\u06d9\u06e1\u06d9\u06e5\u06d8\u06d9\u06dc\u06dc\u06d8\u06dc\u06d8\u06d8\u06e7\u06e2";
                    continue;
                case 1620723265:
                    s = "\u06d6\u06d9\u06dc\u06e5\u06e7\u06e7\u06ec\u06ec\u06e2\u06d9\u06d8\u06e8\u06d8\u06e4\u06e6\u06e5\u06e7\u06d9\u06d9\u06d6\u06d6\u06e7\u06d7\u06dc\u06d9\u06df\u06ec";
                    continue;
                case 2123814805:
                    s = "\u06d7\u06d6\u06e7\u06d8\u06e8\u06d6\u06e2\u06db\u06d6\u06d6\u06d8\u06d7\u06eb\u06d8\u06dc\u06ec\u06e4";
                    continue;
                default:
                    continue;
            }
        }
    }
}
