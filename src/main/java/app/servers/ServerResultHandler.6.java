package app.servers;
import app.util.ServerRepository;

public class ServerResultHandler {
    public void dispatch(ServerManager it, boolean allowFallbackToDefaultList, boolean recheckAfterConnection, ServerManager.ServerCallback callback) {
        // Flattened state machine: the hash of each state string selects the next step.
        String state = "\u06eb\u06eb\u06e1\u06d8\u06df\u06d6\u06db\u06d8\u06d9\u06e5\u06e1\u06e8\u06e7\u06d8\u06e1\u06d6\u06d8\u06d9\u06e5\u06d8\u06e4\u06e5\u06e6\u06d8";
        outer:
        while (true) {
            // Each state string's hash is XORed with both masks and matched to a case label, so
            // changing any string or mask means recomputing the labels too.
            switch (state.hashCode() ^ 0x146 ^ 0x6fe357a1) {
                case -1974807695:
                    // The handler receives the flags and callback, so the outcome of this fetch
                    // reaches the caller through it rather than through dispatch.
                    ServerRepository.fetchServers(new ConnectResultHandler(this, it, allowFallbackToDefaultList, recheckAfterConnection, callback));
                    state = "\u06e1\u06e8\u06e0\u06e4\u06e7\u06e5\u06d9\u06e0\u06d8\u06dc\u06eb\u06db\u06d7\u06d7";
                    continue;
                case -1518917428:
                    state = "\u06e1\u06e5\u06e2\u06e8\u06e1\u06d7\u06d6\u06e7\u06da\u06d6\u06e4\u06e0\u06e1\u06ec\u06ec\u06da\u06e8\u06df";
                    continue;
                case -1394126786:
                    state = "\u06d6\u06dc\u06ec\u06df\u06e7\u06e8\u06db\u06d7\u06e1\u06d8\u06e0\u06e1\u06df\u06d9\u06e6\u06d7\u06df\u06e2\u06d8\u06d8\u06da\u06d9\u06e1";
                    continue;
                case -552132042:
                    // This path reads cached servers instead and passes the same four arguments to
                    // a reconnect handler.
                    ServerRepository.fetchCachedServersDefault(new ReconnectResultHandler(this, it, allowFallbackToDefaultList, recheckAfterConnection, callback));
                    state = "\u06df\u06d9\u06dc\u06d8\u06e5\u06e8\u06d7\u06e5\u06e0\u06da\u06dc\u06e2\u06df\u06d9\u06d9\u06da\u06e7\u06dc\u06e8\u06e5\u06e1\u06e4\u06e1\u06e6\u06d9";
                    continue;
                // These are the only cases where dispatch returns.
                case 724748355:
                case 987229434:
                    return;
                case 1000260556:
                    state = "\u06dc\u06e2\u06ec\u06e5\u06d6\u06d8\u06d8\u06d6\u06e6\u06e6\u06d6\u06df\u06d6\u06e6\u06db\u06d7\u06df\u06e1\u06e6\u06d8\u06e5\u06e2\u06ec";
                    continue;
                case 1316256128:
                    state = "\u06e0\u06e6\u06e8\u06e8\u06dc\u06d8\u06d8\u06ec\u06d7\u06e6\u06d7\u06d6\u06d6\u06d8\u06e2\u06e0\u06da\u06d6\u06da\u06d7\u06e8\u06df\u06d6\u06d8";
                    continue;
                case 1474541169:
                    {
                        // The inner loop uses its own mask and leaves only through continue outer,
                        // after setting the next outer state.
                        String innerState = "\u06e5\u06e5\u06e7\u06d8\u06e2\u06db\u06d6\u06d8\u06d9\u06eb\u06eb\u06e0\u06dc\u06df\u06e5\u06e6\u06d8\u06db\u06e0\u06e8\u06e4\u06e0\u06e4\u06dc\u06e5\u06da\u06d9\u06dc";
                        while (true) {
                            switch (innerState.hashCode() ^ 0xd08c5e6) {
                                case -705849150:
                                    innerState = "\u06d8\u06e4\u06e8\u06d8\u06e1\u06e6\u06dc\u06d8\u06e5\u06e6\u06e2\u06eb\u06d8\u06e6\u06e0\u06d6\u06e8\u06e1\u06e6\u06dc";
                                    continue;
                                case -131513048:
                                    // it.connected is read here, and its value alone picks which
                                    // inner state follows.
                                    innerState = it.connected
                                            ? "\u06d6\u06d9\u06eb\u06ec\u06d6\u06e2\u06e4\u06dc\u06da\u06db\u06ec\u06d9\u06e0\u06e0\u06dc\u06d8\u06e4\u06e7\u06e1\u06e0\u06eb\u06db\u06dc\u06e5\u06e1\u06d8"
                                            : "\u06e4\u06db\u06da\u06d6\u06d8\u06db\u06e0\u06e6\u06e8\u06eb\u06df\u06d8\u06e8\u06df\u06d6\u06e1\u06ec\u06d9\u06ec";
                                    continue;
                                case 159334371:
                                    state = "\u06e1\u06e5\u06dc\u06d8\u06e0\u06d8\u06d8\u06ec\u06da\u06dc\u06d8\u06dc\u06e7\u06d8\u06e2\u06d9\u06e1\u06d8";
                                    continue outer;
                                case 1798479004:
                                    state = "\u06eb\u06db\u06d8\u06eb\u06df\u06d7\u06ec\u06e2\u06e1\u06ec\u06db\u06e4\u06d6\u06e7\u06ec";
                                    continue outer;
                                // An unmatched hash keeps innerState unchanged, so this loop would
                                // spin without end.
                                default:
                                    continue;
                            }
                        }
                    }
                case 1646672161:
                    state = "\u06e5\u06e1\u06df\u06d8\u06d7\u06e6\u06d8\u06e8\u06da\u06e8\u06d8\u06df\u06d6\u06e6\u06e4\u06df\u06d7\u06eb\u06e6\u06db\u06eb\u06e7\u06e6\u06d8\u06da\u06e7\u06e5\u06d8";
                    continue;
                // The same holds here: an unknown state never advances and never returns.
                default:
                    continue;
            }
        }
    }
}
