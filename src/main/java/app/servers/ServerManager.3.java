package app.servers;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerManager {
    /**
     * This holds the shared instance and stays null until getInstance first runs. The field is
     * public, so code outside this class can also replace it.
     */
    public static ServerManager instance;
    public final ServerStore store = new ServerStore();
    /**
     * Starts as an empty string rather than null.
     */
    public String current = "";
    /**
     * This is a raw Map. LinkedHashMap keeps entries in the order they were first inserted.
     */
    public Map entries = new LinkedHashMap<>();

    // Picks the server's IP or its domain; empty when neither applies.
    public static String getServerAddress(HaloServer server) {
        // The state string's hashCode, XORed with both constants, picks the case to run. Each case
        // either returns or sets the next state, so editing any state string or constant changes
        // the route through this method.
        String state = "\u06e7\u06e5\u06e4\u06df\u06db\u06d6\u06d8\u06da\u06e2\u06e2\u06e6\u06df\u06da\u06e0\u06ec\u06eb\u06e0\u06e5\u06db\u06d6\u06d8\u06e8\u06d8\u06e5\u06d9\u06e7";
        String ipCandidate = null;
        String domainCandidate = null;
        l1: while (true) {
            // A state whose hash matches no case label goes to default and repeats with the same
            // state, so every state string must map to one of these labels.
            l2: switch (state.hashCode() ^ 0x3f ^ 0xe3680d4c) {
                case -1454218359:
                    return "";
                case -890180872:
                    domainCandidate = server.serverDomain;
                    state = "\u06e5\u06da\u06e6\u06d8\u06e1\u06e8\u06e5\u06ec\u06e1\u06e5\u06e7\u06d6\u06da\u06e0\u06d8\u06e5\u06df\u06e1\u06e2\u06e2\u06e7\u06d7";
                    continue;
                case -880921603:
                    return ipCandidate;
                case -429279492:
                    ipCandidate = server.serverIp;
                    state = "\u06d6\u06ec\u06d6\u06e6\u06da\u06df\u06e0\u06e4\u06eb\u06eb\u06e2\u06e5\u06e1\u06d7\u06ec\u06db\u06eb\u06e6\u06e5\u06df\u06e1\u06e6\u06e8\u06e7\u06d8";
                    continue;
                case -335205336:
                    return "";
                // The inner loop here leaves only through break l2 or continue l1, so control
                // never falls through into the next case label.
                case -188093072:
                    {
                        String branch = "\u06dc\u06e8\u06e5\u06d7\u06e6\u06d8\u06e0\u06e6\u06df\u06d7\u06e8\u06e7\u06e2\u06dc\u06dc\u06e1\u06e2\u06e8";
                        while (true) {
                            // Inner branch strings follow the same rule as the outer state: a hash
                            // that matches no label makes this inner loop repeat forever.
                            switch (branch.hashCode() ^ 0x44a93d89) {
                                case -1527128336:
                                    // Leaves the outer switch without returning, so execution
                                    // reaches the fixed state assignment after the switch.
                                    break l2;
                                case 877617865:
                                    branch = "\u06d9\u06e4\u06e6\u06df\u06d8\u06e6\u06d8\u06e7\u06e4\u06db\u06e4\u06e0\u06db\u06e8\u06e1\u06dc\u06d8\u06e7\u06d7\u06e0\u06dc\u06d9\u06eb\u06dc\u06e1\u06d6\u06e1\u06dc\u06e1";
                                    continue;
                                case 1138138043:
                                    // This dereferences domainCandidate, so it must only run once
                                    // the candidate is known to be non-null. An empty domain and a
                                    // non-empty domain lead to different branches.
                                    branch = !domainCandidate.isEmpty()
                                            ? "\u06e1\u06d8\u06e1\u06d8\u06d7\u06e6\u06e8\u06d8\u06da\u06e7\u06e6\u06e8\u06d8\u06e0\u06e7\u06d8\u06e5\u06e5\u06db\u06e6"
                                            : "\u06e5\u06db\u06dc\u06e0\u06da\u06dc\u06d8\u06e0\u06e7\u06df\u06da\u06df\u06eb\u06db\u06d9\u06d7\u06db\u06da\u06d9\u06db\u06eb\u06eb\u06d9\u06d6\u06e4\u06e8\u06da\u06e2";
                                    continue;
                                case 1239365926:
                                    state = "\u06e5\u06e4\u06db\u06e5\u06e6\u06e7\u06df\u06e2\u06e5\u06d8\u06db\u06e1\u06ec\u06d8\u06e7\u06d6\u06d8\u06d8\u06e2\u06ec";
                                    continue l1;
                                default:
                                    continue;
                            }
                        }
                    }
                case -128559733:
                    {
                        String branch = "\u06d7\u06eb\u06e1\u06df\u06d6\u06db\u06ec\u06d7\u06eb\u06df\u06e6\u06d7\u06df\u06dc\u06da\u06e5\u06d6\u06d8";
                        while (true) {
                            switch (branch.hashCode() ^ 0xc5978c5b) {
                                case -1650686817:
                                    state = "\u06d7\u06d6\u06d7\u06d7\u06e6\u06d6\u06ec\u06e6\u06e7\u06d8\u06db\u06db\u06e4\u06e0\u06d7\u06ec";
                                    continue l1;
                                case 995784500:
                                    branch = "\u06d8\u06da\u06d8\u06d8\u06e1\u06e1\u06dc\u06df\u06da\u06e6\u06d9\u06d7\u06e6\u06e8\u06dc\u06e6\u06d8";
                                    continue;
                                case 1205641350:
                                    state = "\u06dc\u06d8\u06e2\u06e2\u06d9\u06df\u06e4\u06da\u06d6\u06e2\u06e5\u06ec\u06eb\u06ec\u06d9\u06e8\u06e0\u06e0";
                                    continue l1;
                                case 1807175466:
                                    // A null server has to be routed away before any serverIp or
                                    // serverDomain read, or those reads throw.
                                    branch = server == null
                                            ? "\u06dc\u06e0\u06dc\u06d8\u06e8\u06d6\u06e1\u06d8\u06e2\u06e0\u06e5\u06d8\u06da\u06dc\u06e5\u06e8\u06ec\u06e8\u06d8\u06da\u06db\u06e7\u06d8\u06e5\u06e1"
                                            : "\u06eb\u06e5\u06e8\u06db\u06eb\u06e6\u06d8\u06d9\u06e6\u06d7\u06ec\u06d8\u06d7\u06e5\u06e1\u06e1\u06d8\u06e1\u06e4\u06d7\u06e0\u06e0\u06d6\u06df\u06e1\u06ec";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 31044780:
                    state = "\u06e0\u06e7\u06e7\u06d6\u06d7\u06e1\u06d8\u06e8\u06d7\u06ec\u06e5\u06d7\u06e5\u06ec\u06e5\u06e7\u06d8";
                    continue;
                case 1169750680:
                    return server.serverDomain;
                case 1645546395:
                    {
                        String branch = "\u06d7\u06e8\u06e6\u06d8\u06d9\u06d8\u06e1\u06d8\u06e4\u06db\u06e5\u06d8\u06e5\u06da\u06e1\u06d8\u06eb\u06d7\u06e7\u06d7\u06e5\u06e6\u06d8\u06e5\u06e5\u06d6\u06e0\u06ec\u06dc\u06d7\u06e0\u06e1";
                        while (true) {
                            switch (branch.hashCode() ^ 0xf985329) {
                                case -1896129932:
                                    state = "\u06dc\u06e6\u06db\u06e7\u06d6\u06e7\u06d8\u06dc\u06d9\u06df\u06e6\u06d8\u06e5\u06e1\u06d9";
                                    continue l1;
                                case -995627493:
                                    // A null IP takes a different branch from a present one, so
                                    // the domain can still be tried when the IP is absent.
                                    branch = ipCandidate != null
                                            ? "\u06d7\u06da\u06e6\u06d8\u06eb\u06e7\u06e5\u06ec\u06e0\u06e4\u06db\u06da\u06da\u06e6\u06e8\u06d7\u06e8\u06e6\u06d8\u06e7\u06d9\u06e2\u06df\u06eb\u06e1\u06d8"
                                            : "\u06e7\u06e0\u06e1\u06d8\u06e1\u06d7\u06df\u06ec\u06d7\u06e6\u06ec\u06e5\u06e5\u06d8\u06eb\u06ec\u06d9\u06d8\u06ec\u06db";
                                    continue;
                                case -755231618:
                                    state = "\u06dc\u06d6\u06e5\u06e6\u06ec\u06da\u06d7\u06df\u06e6\u06d7\u06d7\u06eb\u06e0\u06e8\u06d6\u06d8\u06e2\u06e6\u06e5\u06d8\u06df\u06e2\u06e8";
                                    continue l1;
                                case 1888066374:
                                    branch = "\u06dc\u06e6\u06d8\u06d8\u06e0\u06df\u06e4\u06e8\u06e0\u06e7\u06e7\u06e1\u06e7\u06d8\u06ec\u06e6\u06e2\u06d7\u06d6\u06d9\u06ec\u06e7\u06e4\u06ec\u06e1\u06dc\u06db\u06e1\u06ec";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1939029246:
                    {
                        String branch = "\u06eb\u06dc\u06eb\u06e6\u06da\u06d8\u06e6\u06d7\u06e2\u06e7\u06e8\u06eb\u06e5\u06e8\u06e0\u06e4\u06da\u06e2\u06e6";
                        while (true) {
                            switch (branch.hashCode() ^ 0x48c7149c) {
                                case -1616789702:
                                    state = "\u06df\u06e5\u06df\u06da\u06d6\u06e4\u06e6\u06d7\u06e6\u06e5\u06e1\u06e7\u06d6\u06e6\u06dc\u06d8\u06da\u06ec\u06d8\u06d8";
                                    continue l1;
                                case 1203130507:
                                    // Same exit as the other break l2: the fixed state after the
                                    // switch decides the next step.
                                    break l2;
                                case 1433755144:
                                    // The null test has to come before any isEmpty call on the
                                    // domain.
                                    branch = domainCandidate != null
                                            ? "\u06d9\u06e4\u06dc\u06e1\u06e1\u06ec\u06da\u06e2\u06e6\u06d8\u06df\u06e0\u06e8\u06e5\u06e5\u06e4\u06e2\u06ec\u06e2\u06e2\u06e2\u06da\u06d8\u06dc\u06d8\u06db\u06e7\u06eb"
                                            : "\u06e0\u06e5\u06df\u06df\u06e1\u06da\u06db\u06d8\u06d8\u06d7\u06d8\u06e1\u06d8\u06db\u06d8\u06e7\u06d8\u06eb\u06df";
                                    continue;
                                case 1796938083:
                                    branch = "\u06e7\u06e0\u06df\u06e5\u06eb\u06e6\u06d8\u06ec\u06e5\u06e5\u06e0\u06d9\u06e6\u06d8\u06db\u06e2\u06df\u06e5\u06d6\u06d6\u06d8\u06df\u06e5\u06eb\u06d6\u06e2\u06e5\u06d7\u06d7";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                default:
                    continue;
            }
            // This runs only after a break l2. It sends the machine to a fixed state instead of
            // leaving the state unchanged.
            state = "\u06d9\u06e5\u06e2\u06db\u06df\u06e8\u06d8\u06db\u06e6\u06d8\u06d8\u06e0\u06ec\u06d8\u06d8\u06d7\u06df\u06d8";
        }
    }

    // Returns the shared instance, creating it on first use.
    public static ServerManager getInstance() {
        String state = "\u06e1\u06e1\u06d8\u06d7\u06d9\u06d6\u06d8\u06ec\u06e2\u06d6\u06e8\u06da\u06da\u06d9\u06d7\u06e2\u06d9\u06dc\u06e7\u06ec\u06da\u06e4\u06db\u06e6\u06e5\u06d8\u06ec\u06d6\u06df";
        l1: while (true) {
            // This uses the same dispatch as the other methods: hashCode XOR two constants. A
            // state that matches no case repeats forever through default.
            switch (state.hashCode() ^ 0x2de ^ 0xf0e09229) {
                case -1861051086:
                    {
                        String branch = "\u06e7\u06e7\u06dc\u06d8\u06da\u06db\u06dc\u06d8\u06e0\u06d8\u06eb\u06ec\u06e2\u06e8\u06d7\u06df\u06e6\u06d8\u06da\u06d9\u06e8\u06d8\u06e1\u06eb\u06dc\u06e4\u06e1\u06d6\u06d8\u06e4\u06d8\u06e6\u06d8";
                        while (true) {
                            switch (branch.hashCode() ^ 0x731eb3a7) {
                                case -769055020:
                                    branch = "\u06eb\u06d6\u06ec\u06e2\u06e8\u06ec\u06e2\u06e7\u06dc\u06e2\u06e6\u06e1\u06df\u06e7\u06e2\u06df\u06e7\u06e6\u06e6\u06d6\u06d6\u06d8";
                                    continue;
                                case -110719767:
                                    state = "\u06e8\u06e5\u06d7\u06e0\u06e7\u06db\u06e1\u06d7\u06d8\u06e7\u06d8\u06e6\u06d8\u06d9\u06dc\u06e1\u06d8";
                                    continue l1;
                                case 13416657:
                                    // Only a null instance leads to the creating state. A non-null
                                    // one goes toward the return, so later calls return the same
                                    // object.
                                    branch = instance == null
                                            ? "\u06d9\u06e8\u06e8\u06e2\u06e6\u06d9\u06da\u06e6\u06e5\u06e4\u06da\u06db\u06db\u06db\u06e6\u06e6\u06d9\u06e1\u06e7\u06d8\u06e8\u06d8\u06da\u06d6\u06e8\u06e4\u06ec\u06e8\u06d8"
                                            : "\u06e7\u06db\u06e5\u06d8\u06e6\u06d8\u06df\u06e0\u06e4\u06d7\u06e2\u06ec\u06e4\u06df\u06e8\u06e1\u06e4\u06db\u06e5\u06d9\u06e6\u06d6\u06e5\u06e4\u06e4\u06d6\u06e5";
                                    continue;
                                case 1738848422:
                                    state = "\u06da\u06d8\u06e1\u06d8\u06d7\u06da\u06e8\u06d8\u06df\u06dc\u06eb\u06e2\u06e6\u06df\u06e7\u06dc\u06e5\u06d9\u06df\u06e5\u06d8";
                                    continue l1;
                                default:
                                    continue;
                            }
                        }
                    }
                case 249012675:
                    // The static field is assigned before the state moves on to the return. The
                    // caller therefore receives the object that was just stored, and later calls
                    // reuse it.
                    instance = new ServerManager();
                    state = "\u06e8\u06e5\u06d7\u06e0\u06e7\u06db\u06e1\u06d7\u06d8\u06e7\u06d8\u06e6\u06d8\u06d9\u06dc\u06e1\u06d8";
                    continue;
                case 896781682:
                    return instance;
                default:
                    continue;
            }
        }
    }

    // Maps a request type (1 or 2, anything else) to its display label.
    public static String getRequestLabel(int requestType) {
        String state = "\u06eb\u06da\u06e4\u06e8\u06e5\u06e2\u06e7\u06df\u06df\u06dc\u06d6\u06d9\u06d9\u06eb\u06e5";
        l1: while (true) {
            // This is declared fresh on each pass. Only the three cases that assign it break out
            // to the return, and every other case continues or jumps, so the return never sees an
            // unassigned value.
            String requestLabel;
            switch (state.hashCode() ^ 0x1e4 ^ 0xcb3e1b9f) {
                case -1875858070:
                    {
                        String branch = "\u06e2\u06d6\u06e7\u06da\u06d6\u06e1\u06d8\u06e1\u06df\u06e2\u06d6\u06e4\u06e1\u06d8\u06e5\u06d9\u06dc\u06d8\u06d7\u06df\u06e1\u06d8\u06dc\u06e5\u06e4\u06e1\u06d9\u06d8\u06d8\u06e8\u06df\u06d6";
                        while (true) {
                            switch (branch.hashCode() ^ 0xdf09e020) {
                                case -2032678561:
                                    state = "\u06db\u06e7\u06ec\u06eb\u06d6\u06e5\u06d8\u06e2\u06e6\u06e8\u06d8\u06df\u06eb\u06e5\u06d8\u06eb\u06e8\u06e0\u06df\u06eb\u06d6\u06d8\u06dc\u06d7\u06e0\u06e6\u06e1\u06eb\u06db\u06e8";
                                    continue l1;
                                case -925155490:
                                    // When the type is 2, control takes the branch that leads to
                                    // one of the label assignments below.
                                    branch = requestType != 2
                                            ? "\u06e7\u06e0\u06e5\u06df\u06e8\u06e0\u06e0\u06e4\u06e8\u06d8\u06e4\u06e7\u06e6\u06d8\u06e2\u06d9\u06d7"
                                            : "\u06ec\u06d9\u06df\u06e8\u06da\u06e6\u06d8\u06e8\u06eb\u06d9\u06e0\u06da\u06e6\u06d8\u06e0\u06eb\u06da\u06e7\u06ec\u06e1\u06d8";
                                    continue;
                                case 440235970:
                                    state = "\u06d9\u06e7\u06d6\u06ec\u06e5\u06e8\u06e7\u06e1\u06e5\u06d8\u06dc\u06e4\u06e6\u06d8\u06e0\u06d8\u06d8";
                                    continue l1;
                                case 2002040332:
                                    branch = "\u06e6\u06e6\u06da\u06e0\u06df\u06d9\u06e6\u06e0\u06e5\u06ec\u06e8\u06df\u06ec\u06d6\u06d8\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case -1103228752:
                    state = "\u06e8\u06e1\u06db\u06eb\u06e8\u06e6\u06e2\u06e4\u06da\u06d8\u06df\u06df\u06e2\u06db\u06eb\u06d8\u06e7\u06d8\u06dc\u06da\u06d6\u06eb\u06d9\u06db\u06e2\u06eb\u06d9";
                    continue;
                case -305400052:
                    // This is one of exactly three possible results. It breaks to the return
                    // instead of looping again.
                    requestLabel = "\u9759\u9ed8\u8bf7\u6c42";
                    break;
                case 402468649:
                    requestLabel = "\u666e\u901a\u8bf7\u6c42";
                    break;
                case 834882499:
                    requestLabel = "vpn\u8fde\u63a5\u540e\u8bf7\u6c42";
                    break;
                case 1592772166:
                    {
                        String branch = "\u06e5\u06d7\u06d8\u06d8\u06e4\u06dc\u06e1\u06df\u06ec\u06e7\u06dc\u06e1\u06d6\u06d8\u06e6\u06d6\u06e4\u06d7\u06e0\u06d9";
                        while (true) {
                            switch (branch.hashCode() ^ 0xe6457d52) {
                                case -1434195841:
                                    state = "\u06dc\u06da\u06e8\u06e7\u06d6\u06e1\u06db\u06eb\u06d7\u06d7\u06eb\u06dc\u06eb\u06e7\u06e2\u06d7\u06db\u06e5\u06d8\u06e2\u06e2\u06eb\u06da\u06da";
                                    continue l1;
                                case -1111402483:
                                    state = "\u06db\u06d8\u06d8\u06d8\u06e1\u06da\u06ec\u06e0\u06e6\u06e7\u06d8\u06e6\u06dc\u06e2\u06e4\u06e0\u06d9\u06e6\u06df\u06e8\u06eb\u06e1\u06e0\u06e6\u06d8\u06e6\u06d8\u06e7\u06da\u06e1";
                                    continue l1;
                                case -38663724:
                                    // This tests for 1, so 1, 2 and every other value reach
                                    // separate label assignments. Negative and out-of-range values
                                    // all share the fallback.
                                    branch = requestType != 1
                                            ? "\u06d6\u06e7\u06e2\u06e1\u06ec\u06e5\u06e0\u06e6\u06eb\u06e8\u06da\u06ec\u06e7\u06db\u06eb"
                                            : "\u06dc\u06e6\u06e6\u06d8\u06d7\u06e4\u06e0\u06e5\u06e0\u06e0\u06e4\u06e1\u06db\u06e1\u06e5\u06dc\u06d8\u06eb\u06d6\u06e6\u06d8";
                                    continue;
                                case 621542027:
                                    branch = "\u06e6\u06e6\u06e6\u06d8\u06da\u06d8\u06d6\u06e5\u06e2\u06d8\u06ec\u06dc\u06df\u06e7\u06e0\u06d9\u06e7\u06eb\u06e5\u06d8\u06d6\u06e1\u06da\u06d9\u06d7\u06d7\u06dc\u06e4\u06e8\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                default:
                    continue;
            }
            // Reached only through the breaks in the three label cases.
            return requestLabel;
        }
    }
}
