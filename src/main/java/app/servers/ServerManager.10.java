package app.servers;

import com.fenrivel.halovpnpro.ui.model.ConnectResult;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central holder for connection state: the in-progress flag, stats, session counter and settings.
 * Several methods route every step through a string-hash state machine.
 */
public class ServerManager {

    /**
     * Starts false. It is read and cleared as one atomic step in consumePending, so only one
     * caller can see a given true.
     */
    public final AtomicBoolean connectInProgress =
            new AtomicBoolean(false);

    /**
     * These three fields are final, so every caller sees the same instances for the life of this
     * manager.
     */
    public final ConnectionStats protocolHelper = new ConnectionStats();
    public final ServerSession counter = new ServerSession();
    public final FileUtils settings = new FileUtils();



    /* ================= CONNECT RESULT ================= */

    public ConnectResult connectResult;

    public long connectTime;

    /**
     * Starts true, and reset sets it back to true.
     */
    public AtomicBoolean active2 = new AtomicBoolean(true);

    /**
     * A raw map, so each read needs a cast. The LinkedHashMap keeps entries in insertion order.
     */
    public Map cache = new LinkedHashMap();

    /**
     * Three states: null means unset, which is what reset restores, as distinct from an explicit
     * true or false.
     */
    public Boolean flag = null;

    // Control flow is a state machine: the hash of each state string selects the next step.
    public void reset() {

        // Each state string selects its case through its hash combined with the XOR constants.
        // Changing a string or a constant moves it to a different case, or to none, in which case
        // the loop never returns.
        String state = "\u06eb\u06da\u06e4\u06d6\u06db\u06e8\u06d8\u06eb\u06d6\u06e5\u06d8\u06e1\u06e2\u06e1\u06db\u06e5\u06e5\u06df\u06e1\u06e2";

        HaloServerTitle titleServer = null;

        outer:
        while (true) {

            // Only case -683214495 returns. Every other case sets the next state and breaks back
            // into the loop.
            switch (state.hashCode() ^ 0x5C ^ 0x329B731C){


                case -683214495:

                    return;



                case -1013988760:

                    stopProbing();

                    state = "\u06e1\u06ec\u06e8\u06d8\u06e7\u06e1\u06d8\u06d8\u06e6\u06d8\u06d8\u06db\u06e1\u06e4\u06dc\u06e4\u06d7\u06e6\u06df\u06e8\u06d8\u06df\u06d6\u06db\u06da\u06e8\u06e1\u06d8";

                    break;
                

                case 1486156623:

                    applyIndex(0);

                    state = "\u06dc\u06da\u06e6\u06d8\u06e2\u06eb\u06df\u06e7\u06d7\u06e5\u06d8\u06e2\u06db\u06d8\u06d8\u06df\u06d9\u06d8\u06e7\u06e5\u06e2\u06e6\u06dc\u06e5\u06e7\u06da\u06df\u06d6\u06dc\u06dc\u06d8";

                    break;

                case -675200961:

                    String state2 = "\u06d8\u06e5\u06e4\u06e0\u06e0\u06da\u06e6\u06e0\u06d8\u06d8\u06e1\u06d8\u06da\u06e7\u06db\u06e2\u06e2\u06e5\u06e6\u06d8\u06dc\u06d8\u06d9";

                    // The inner loop only sets the next outer state. A plain break here leaves
                    // just the inner switch, so the inner loop exits only through continue outer.
                    while (true){

                        switch (state2.hashCode() ^ 0xDD285690){

                            case 1220927248:

                                // The next step depends on whether the smart entry was found. The
                                // branch for a non-null value leads to the step that touches its
                                // list.
                                state2 = titleServer!= null ? "\u06e6\u06e5\u06d8\u06d8\u06e8\u06df\u06db\u06ec\u06e1\u06e5\u06ec\u06e1\u06e8\u06d8\u06d9\u06db\u06d7" : "\u06e0\u06ec\u06da\u06e6\u06da\u06e7\u06df\u06df\u06e2\u06e2\u06e1\u06e5\u06d8\u06e5\u06d8\u06db\u06e0\u06da\u06db\u06e5\u06d8\u06da\u06e1\u06e6";

                                break;



                            case -1128789561:

                                state = "\u06db\u06e0\u06db\u06e4\u06d6\u06e1\u06d8\u06ec\u06dc\u06dc\u06e2\u06d7\u06e1\u06d8\u06e4\u06df\u06d6\u06d8";

                                continue outer;

                            case 1294052244:

                                state = "\u06db\u06e1\u06ec\u06df\u06ec\u06e5\u06d8\u06df\u06e5\u06e0\u06d9\u06d8\u06dc\u06d8\u06db\u06da\u06e5";

                                continue outer;



                            case 1462962773:

                                state2 = "\u06e2\u06d8\u06d9\u06e0\u06e2\u06e2\u06e1\u06d8\u06e7\u06e6\u06db\u06e6\u06e6\u06dc\u06e2\u06e7\u06d9\u06e1\u06d8";

                                break;

                            // A state2 value that matches no case leaves it unchanged, so the
                            // inner loop keeps spinning on it.
                            default:

                                continue;



                        }

                    }

                case -1381791703:

                    // The cast throws ClassCastException if the smart key holds some other type. A
                    // missing key yields null, which the inner branch checks.
                    titleServer = (HaloServerTitle) cache.get("smart");

                    state = "\u06dc\u06d8\u06e4\u06eb\u06e7\u06da\u06e8\u06ec\u06e4\u06e6\u06e0\u06da\u06e2\u06e0\u06e7\u06eb\u06ec\u06dc\u06e1\u06dc\u06e2";

                    break;

                case 1489838366:

                    setActive(false);

                    state = "\u06e1\u06db\u06da\u06e0\u06e8\u06d6\u06e6\u06d7\u06d6\u06d8\u06d6\u06e4\u06d6\u06e4\u06df\u06d7\u06db\u06e8\u06d6\u06e7\u06ec\u06e5\u06ec\u06da\u06df";

                    break;



                case -8296457:

                    // Clears the flag back to unset, not to false.
                    flag = null;

                    state = "\u06df\u06ec\u06e8\u06d8\u06e8\u06e6\u06df\u06d6\u06db\u06df\u06dc\u06d8\u06da\u06d7";

                   break;



                case -1484074553:

                    setServer(null);

                    state = "\u06d7\u06e4\u06e0\u06e8\u06e6\u06d9\u06eb\u06e5\u06ec\u06e1\u06d9\u06d7\u06e5\u06d8\u06d8\u06d8";

                    break;



                case 551364029:

                    state = "\u06d6\u06df\u06eb\u06d9\u06e7\u06e6\u06d8\u06eb\u06e8\u06e8\u06e2\u06e6\u06d8\u06d8\u06df\u06d8\u06e7\u06d8\u06db\u06d7\u06da\u06e1\u06d6\u06e5";

                    break;

                case -1782004475:

                    active2.set(true);

                    state = "\u06e1\u06e0\u06eb\u06d9\u06d9\u06e5\u06d8\u06eb\u06e1\u06df\u06da\u06d9\u06d8\u06e2\u06e7\u06dc\u06e5\u06da\u06d6\u06d8\u06e8\u06eb\u06e1\u06d8\u06db\u06e6\u06e5";

                    break;

                case 2031672630:

                    // Requires a non-null titleServer. Assigning a fresh list leaves any other
                    // holder of the old list with its old contents.
                    titleServer.usefulHaloServers = new ArrayList<>();

                    state = "\u06db\u06e1\u06ec\u06df\u06ec\u06e5\u06d8\u06df\u06e5\u06e0\u06d9\u06d8\u06dc\u06d8\u06db\u06da\u06e5";

                   break;

            }

        }

    }

    /**
     * Forwards the flag to the session counter's connecting state. Nothing else is changed.
     */
    public void applyFlag(boolean active) {

        String state = "\u06e4\u06d9\u06e5\u06d8\u06e4\u06db\u06e0\u06eb\u06d9\u06e0\u06ec\u06d6\u06e7\u06dc\u06df\u06d7";

        while (true) {

            switch (state.hashCode() ^ 0x269 ^ 0xAE51087D) {

                case 139367674:

                    state = "\u06e4\u06d7\u06d7\u06d8\u06e0\u06e5\u06d8\u06df\u06e1\u06e7\u06d8\u06e2\u06e0\u06eb\u06e0\u06e2";

                    break;

                case -90300324:

                    state = "\u06e0\u06eb\u06e8\u06eb\u06eb\u06df\u06e7\u06e7\u06e7\u06e1\u06e0\u06db\u06df\u06e5\u06ec\u06e1\u06e0";

                    break;

                case 1562918729:

                    counter.setConnecting(active);

                    state = "\u06e4\u06eb\u06e2\u06e6\u06e1\u06da\u06ec\u06e6\u06e4\u06ec\u06e6\u06e4\u06e1\u06d8\u06e6\u06dc\u06dc\u06e8\u06d7\u06e8";

                    break;

                case 163041082:

                    return;

            }

        }

    }
    /**
     * Returns whether a connect was pending and clears it in the same step. A second call returns
     * false until the flag is set again.
     */
    public boolean consumePending() {

        String state = "\u06e0\u06e6\u06da\u06e5\u06e7\u06e4\u06eb\u06e1\u06d7\u06e0\u06ec\u06e7\u06dc\u06e4\u06df\u06d7\u06e0\u06e8\u06d8\u06df\u06e8\u06e7\u06d8\u06eb\u06e1\u06e5";

        while (true) {

            switch (state.hashCode() ^ 0x286 ^ 0x792D47CC) {

                case 1035094527:

                    return connectInProgress.getAndSet(false);

                case 2118191303:

                    state = "\u06df\u06d6\u06e7\u06d6\u06e6\u06e5\u06d8\u06dc\u06d7\u06d6\u06e1\u06d8\u06d7\u06d9\u06d9\u06e1\u06d6\u06ec\u06df\u06e2\u06e4\u06da\u06eb\u06e8";

                    break;

            }

        }

    }

    /**
     * Passes the index to the session counter unchanged, with no range check here. Reset uses 0.
     */
    public void applyIndex(int index) {

        String state = "\u06df\u06e5\u06e7\u06d8\u06eb\u06e4\u06eb\u06e4\u06e1\u06df\u06d9\u06e6\u06e2\u06db\u06df\u06e8\u06df\u06db\u06ec\u06e0\u06e7";

        while (true) {

            switch (state.hashCode() ^ 0x160 ^ 0xC2C2658D) {

                case -653428367:

                    return;

                case 814852114:

                    counter.setIndex(index);

                    state = "\u06d9\u06eb\u06e1\u06d8\u06d8\u06eb\u06e8\u06d8\u06d9\u06eb\u06e1\u06d9\u06e0\u06e5\u06d8\u06e8\u06ec\u06e1\u06e2\u06dc\u06d6\u06d8\u06d9\u06dc\u06dc\u06d8\u06e0\u06d8\u06e6\u06d8\u06e7\u06e0\u06da";

                    break;

                case 524374006:

                    state = "\u06e7\u06d8\u06eb\u06e2\u06d9\u06e7\u06da\u06e0\u06d6\u06d8\u06d8\u06d9\u06d6\u06ec\u06e4\u06e8\u06e6\u06ec";

                    break;

                case -1641669140:

                    state = "\u06e6\u06e4\u06e2\u06e5\u06d7\u06db\u06e6\u06e6\u06df\u06da\u06d8\u06e8\u06db\u06e1\u06e6\u06e1\u06db\u06e5";

                   break;

            }

        }

    }

    // Stores the given title in the settings, or an empty string when it is null.
    public void setSelectedTitle(String selected) {

        String state = "\u06da\u06dc\u06d6\u06ec\u06eb\u06d6\u06d8\u06d7\u06e4\u06da\u06ec\u06dc\u06e7\u06e7\u06e0\u06df";

        String fallback = null;

        String temp = null;

        FileUtils p  = null;

        outer:
        while (true) {

            // The same hash scheme as reset applies here: a state string that matches no case
            // keeps this loop running without end.
            switch (state.hashCode() ^ 0x10A ^ 0x5FC3E3F2) {

                case 523519215:

                    state = "\u06eb\u06e2\u06eb\u06dc\u06e6\u06d6\u06d8\u06df\u06d7\u06e1\u06e8\u06df\u06e0\u06db\u06e7\u06d7\u06db\u06d9\u06e8\u06d8\u06dc\u06d8\u06e2";

                    break;

                case -1142848136:

                    state = "\u06d7\u06d8\u06e6\u06e1\u06e1\u06d6\u06e2\u06e7\u06e6\u06d8\u06e2\u06e7\u06d9\u06e5\u06dc\u06e7\u06d8\u06e4\u06e6\u06e6\u06e5\u06d7\u06dc\u06d8";

                    temp = selected;

                    break;

                case -1254409338:

                    state = "\u06dc\u06e8\u06df\u06e1\u06da\u06ec\u06e7\u06e4\u06d6\u06ec\u06e5\u06da\u06d7\u06eb\u06e2";

                    break;

                case -270738484:

                    state = "\u06dc\u06e8\u06df\u06e1\u06da\u06ec\u06e7\u06e4\u06d6\u06ec\u06e5\u06da\u06d7\u06eb\u06e2";

                    temp = fallback;

                    break;

                case 441900028:

                    return;

                case 846328498:

                    String state2 = "\u06e1\u06e2\u06dc\u06d8\u06e8\u06db\u06d8\u06d8\u06e1\u06eb\u06e1\u06d8\u06e1\u06e1\u06da\u06e8\u06d9\u06d8\u06d8\u06e4\u06ec\u06dc";

                    while (true) {

                        switch (state2.hashCode() ^ 0x88C1C339) {

                            case -34581660:

                                state = "\u06e5\u06e2\u06da\u06ec\u06e2\u06e5\u06d7\u06d8\u06e6\u06d8\u06e1\u06eb\u06d8\u06d8\u06e1\u06e1\u06da\u06db\u06e2\u06e1\u06d8\u06e8\u06db\u06e8\u06d8\u06e4\u06ec\u06e6\u06d8\u06e8\u06e2\u06e0";

                                continue outer;

                            case 857410577:

                                state = "\u06d7\u06e7\u06eb\u06e8\u06e6\u06da\u06dc\u06d7\u06d8\u06db\u06dc\u06dc\u06d8\u06e0\u06e2\u06dc\u06da\u06e4\u06d7\u06d7\u06db\u06e8\u06d8";

                                continue outer;

                            case 1305222642:

                                state2 = "\u06d7\u06dc\u06e1\u06d8\u06dc\u06e5\u06d8\u06e2\u06e8\u06eb\u06ec\u06e7\u06db\u06da\u06dc\u06e8\u06e1\u06d7\u06e7\u06e8\u06d7\u06d7\u06d7";

                            break;



                            case 1561820579:

                                // A non-null title is stored as given. A null title takes the path
                                // that stores the empty fallback, so selectedTitle never ends up
                                // null.
                                state2 = selected!=null ? "\u06da\u06dc\u06e4\u06e1\u06ec\u06d6\u06d8\u06eb\u06d9\u06eb\u06e2\u06e0\u06e6\u06e2\u06e5\u06e0\u06ec\u06e6\u06e8" : "\u06d7\u06d9\u06d6\u06e6\u06dc\u06e5\u06dc\u06d7\u06d8\u06df\u06e2\u06e2\u06e4\u06e7\u06dc\u06d7\u06d7\u06d9";

                                break;

                            default:

                                continue;



                        }

                    }

                case 1534339733:

                    p = settings;

                    state = "\u06da\u06d6\u06e1\u06d8\u06e6\u06dc\u06e1\u06e6\u06e2\u06e1\u06d6\u06db\u06e4\u06d9\u06e1\u06d6\u06d8\u06e7\u06e6\u06dc\u06d6\u06ec\u06d6\u06e7\u06df\u06e5\u06d8";

                    break;

                case 395010463:

                    state = "\u06e4\u06d8\u06dc\u06e0\u06e6\u06db\u06e1\u06ec\u06df\u06e5\u06e6\u06e5\u06d8\u06d9\u06eb\u06d7\u06d6\u06e4\u06e8\u06d6\u06e8\u06e0\u06e1\u06e8\u06e6\u06d8";

                    break;

                case 1395603544:

                    fallback = "";

                    state = "\u06dc\u06db\u06ec\u06d6\u06ec\u06dc\u06d6\u06e7\u06e8\u06eb\u06e1\u06e6\u06d8\u06e8\u06e5\u06d6\u06d8\u06d9\u06e8\u06e8";

                    break;

                case 1184297502:

                    // Writes whichever of the title or the fallback the earlier states put in
                    // temp.
                    p.selectedTitle = temp;

                    state = "\u06d7\u06e4\u06d6\u06e1\u06d6\u06e1\u06d8\u06eb\u06eb\u06d7\u06d6\u06d9\u06e4\u06db\u06e4\u06dc\u06d8";

                    break;

            }

        }

    }

    /**
     * Returns the shared final instance rather than a copy, so changes made through it are visible
     * to every caller.
     */
    public ConnectionStats getStats() {

        String state = "\u06dc\u06d6\u06e1\u06e5\u06e8\u06e7\u06d8\u06e0\u06d7\u06dc\u06dc\u06d8\u06eb\u06e1\u06da\u06e2\u06e8\u06e0\u06d6\u06d8\u06df\u06e8\u06e8\u06df\u06e0\u06e8\u06d8";

        while (true) {

            switch (state.hashCode() ^ 0x156 ^ 0x478808B3) {

                case -278267017:

                    state = "\u06d6\u06da\u06e8\u06d8\u06e2\u06d8\u06e8\u06d7\u06d9\u06e6\u06df\u06e1\u06e1\u06d8\u06e0\u06da\u06e8";

                  break;

                case 2110450154:

                    return protocolHelper;

            }

        }

    }

}
