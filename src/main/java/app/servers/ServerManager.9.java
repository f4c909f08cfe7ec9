package app.servers;

import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import java.util.List;

public class ServerManager {

    public long baseElapsed = 0L;
    public HaloServerTitle selectedTitle = null;

    // Flattened state machine: the hash of the current state string picks the next step.
    public void tryNextProtocol(HaloServer server) {
        // Every step is chosen by the hashCode of this string, and String.hashCode is fixed by the
        // Java spec, so the flow stays the same across runs. Editing any state literal in this
        // method, even by one character, sends control to a different case or to none.
        String title = "\u06e7\u06d6\u06e0\u06e4\u06e8\u06ec\u06e1\u06e0\u06e6\u06d8\u06e1\u06e0\u06e8\u06d8\u06d7\u06d7\u06e4\u06ec\u06e1\u06d6\u06d8\u06db\u06e2";
        List<String> supportedProtocolQueue = null;
        int currentIdex = 0;
        List<HaloServer> usefulHaloServers = null;
        // This local shadows the field of the same name. Line 159 copies the field into it, and
        // line 55 deliberately reads the field through "this".
        HaloServerTitle selectedTitle = null;
        dispatch: while (true) {
            resetState: {
                // Both XOR constants apply to every key below. Changing either one re-routes every
                // state at once, so the case labels would all need recomputing with it.
                nextState: switch (title.hashCode() ^ 0x1c1 ^ 0x8b05a6d3) {
                    case -1982079040:
                        // This dereferences the local copy. It is only safe on paths that have
                        // passed the null test in the state at line 62.
                        usefulHaloServers = selectedTitle.usefulHaloServers;
                        title = "\u06e4\u06e8\u06db\u06d8\u06e7\u06d8\u06e7\u06e5\u06e4\u06e1\u06d9\u06e7\u06e1\u06e5\u06db";
                        continue;
                    case -1683815358:
                        // This mutates the server object passed in, so the caller sees the new
                        // index after return. The bound check at line 209 keeps it at most size -
                        // 1 when reached through that test.
                        server.currentProtocolIndex++;
                        title = "\u06ec\u06e2\u06e8\u06d8\u06d7\u06e4\u06e1\u06e6\u06d7\u06e0\u06e6\u06e4\u06da\u06df\u06d6\u06e8\u06d8\u06dc\u06e0\u06e8";
                        continue;
                    case -1611183808:
                        {
                            String branch = "\u06d7\u06e6\u06e8\u06e4\u06ec\u06df\u06e0\u06e0\u06d6\u06e4\u06d6\u06db\u06d7\u06e8\u06e2\u06e5\u06d8\u06dc\u06d9\u06da";
                            while (true) {
                                // Each inner loop uses its own XOR constant, so a branch literal
                                // only has meaning inside the switch it belongs to. Moving a
                                // branch string into another case's loop changes its target. An
                                // unmatched branch key spins in this inner loop just as the outer
                                // default does.
                                switch (branch.hashCode() ^ 0x4abfe62e) {
                                    case -2142129756:
                                        // This guards against the -1 from indexOf, so a negative
                                        // index is never passed on along the success branch.
                                        branch = currentIdex >= 0
                                                ? "\u06e1\u06e5\u06d9\u06e7\u06d6\u06e8\u06e7\u06e4\u06e5\u06d8\u06db\u06dc\u06e4\u06e4\u06dc\u06d8\u06ec\u06e7\u06d8\u06d8\u06e2\u06e1\u06d6\u06d8"
                                                : "\u06d7\u06e8\u06dc\u06d7\u06df\u06e4\u06d7\u06d6\u06e1\u06d8\u06eb\u06e6\u06da\u06d8\u06eb\u06e4\u06d8\u06dc\u06eb\u06df\u06e0\u06d7\u06e0\u06e7\u06e8";
                                        continue;
                                    case -2131891965:
                                        branch = "\u06e1\u06e0\u06e4\u06d9\u06df\u06da\u06e1\u06dc\u06dc\u06da\u06e1\u06df\u06e0\u06d8\u06df\u06db\u06e8\u06d8\u06d7\u06e8\u06e5";
                                        continue;
                                    case -1674856636:
                                        title = "\u06d9\u06da\u06e8\u06da\u06da\u06e2\u06e7\u06da\u06d7\u06d9\u06e2\u06e8\u06d8\u06d7\u06d6\u06d8\u06df\u06e8\u06e5\u06dc\u06e0";
                                        continue dispatch;
                                    case -667187049:
                                        // Leaving resetState jumps to line 228, skipping the
                                        // nextState follow-up at line 225.
                                        break resetState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -1074097675:
                        // indexOf compares with equals and returns the first match, or -1 when the
                        // server is absent. The -1 case is caught by the "currentIdex >= 0" test
                        // in the state at line 31.
                        currentIdex = this.selectedTitle.usefulHaloServers.indexOf(server);
                        title = "\u06e1\u06da\u06e6\u06e0\u06e5\u06dc\u06e8\u06e7\u06e4\u06e7\u06e1\u06e2\u06d8\u06d8\u06dc\u06d8\u06eb\u06d8\u06e8";
                        continue;
                    case -731089669:
                        applyIndex(currentIdex);
                        title = "\u06e1\u06dc\u06dc\u06d8\u06e8\u06df\u06e4\u06d8\u06d6\u06e7\u06d8\u06e1\u06e8\u06e6\u06e2\u06e7\u06eb\u06da\u06dc\u06e2\u06d7\u06d9\u06d8\u06d7\u06e1\u06d6";
                        continue;
                    case -403082664:
                        {
                            String branch = "\u06e8\u06da\u06e0\u06eb\u06db\u06e4\u06e2\u06eb\u06e6\u06e2\u06e2\u06e2\u06e6\u06e1\u06d9\u06eb\u06e5\u06e1\u06d8\u06e5\u06e1\u06e6\u06ec\u06e2\u06eb";
                            while (true) {
                                switch (branch.hashCode() ^ 0x9daf1f1c) {
                                    case -1908195364:
                                        title = "\u06eb\u06e7\u06e7\u06e8\u06e0\u06ec\u06da\u06d6\u06e8\u06d8\u06e4\u06e5\u06d7\u06db\u06ec";
                                        continue dispatch;
                                    case -1800685741:
                                        // This checks the local copy taken at line 159, not the
                                        // field. Reading the field again after this point would
                                        // bypass the check.
                                        branch = selectedTitle != null
                                                ? "\u06d8\u06e4\u06d6\u06da\u06d8\u06d6\u06d7\u06d8\u06dc\u06d6\u06e2\u06d8\u06d8\u06dc\u06db\u06dc\u06e6\u06d7\u06d8\u06d8\u06db\u06d6\u06d8\u06e6\u06e5\u06d9"
                                                : "\u06d8\u06e2\u06eb\u06e6\u06ec\u06e1\u06d8\u06dc\u06ec\u06e8\u06d8\u06e8\u06dc\u06e4\u06d9\u06df\u06d8\u06d7\u06ec\u06d7\u06e5\u06d6\u06e1\u06d6\u06dc\u06e1\u06d8\u06df\u06d9\u06e8";
                                        continue;
                                    case 830354286:
                                        branch = "\u06ec\u06df\u06d6\u06d8\u06e7\u06e8\u06e5\u06dc\u06e8\u06e8\u06d6\u06e5\u06dc\u06d8\u06e2\u06eb\u06e1";
                                        continue;
                                    case 2137214847:
                                        break resetState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -399668820:
                        {
                            String branch = "\u06e8\u06eb\u06e5\u06d8\u06e4\u06db\u06e8\u06d8\u06d8\u06eb\u06d6\u06d8\u06e5\u06e5\u06e8\u06e0\u06df\u06dc";
                            while (true) {
                                switch (branch.hashCode() ^ 0x25e60314) {
                                    case -1858012792:
                                        title = "\u06e1\u06ec\u06da\u06eb\u06e1\u06e4\u06e0\u06e1\u06d8\u06d7\u06e0\u06e0\u06e6\u06eb\u06e0\u06e4\u06df\u06e7\u06db\u06e2\u06d8";
                                        continue dispatch;
                                    case -1590435538:
                                        branch = "\u06d8\u06e1\u06e2\u06df\u06d6\u06e5\u06e1\u06e7\u06e7\u06e2\u06e6\u06e7\u06e0\u06e5\u06d8\u06d8\u06e6\u06e6";
                                        continue;
                                    case 357099795:
                                        // A null queue must divert before line 209 calls size() on
                                        // it.
                                        branch = supportedProtocolQueue != null
                                                ? "\u06d6\u06df\u06d7\u06da\u06e4\u06e6\u06d6\u06ec\u06dc\u06d8\u06e5\u06e1\u06ec\u06e0\u06df\u06db\u06df\u06df\u06df\u06e2\u06da\u06e0\u06e0\u06e5\u06d8\u06d8"
                                                : "\u06dc\u06da\u06ec\u06e1\u06e6\u06d8\u06d8\u06dc\u06e6\u06e7\u06ec\u06d7\u06e5\u06d8\u06e5\u06e7\u06e6\u06d8\u06e8\u06da\u06e1\u06e0\u06e1\u06d8";
                                        continue;
                                    case 1930410800:
                                        // Leaving nextState runs line 225 next, not the resetState
                                        // path at line 228.
                                        break nextState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 54340365:
                        title = "\u06e1\u06e4\u06e1\u06d8\u06d9\u06e5\u06e8\u06e2\u06dc\u06d8\u06e4\u06ec\u06ec\u06d6\u06eb\u06d9\u06e1\u06ec\u06eb";
                        continue;
                    case 282092046:
                        {
                            String branch = "\u06e0\u06e8\u06e6\u06d8\u06d6\u06e8\u06d8\u06db\u06da\u06df\u06da\u06d6\u06e6\u06d8\u06eb\u06e2\u06d7\u06db\u06e5\u06e6\u06d8";
                            while (true) {
                                switch (branch.hashCode() ^ 0x4a28a388) {
                                    case -1189610062:
                                        // The list comes from the selected title at line 24. A
                                        // null list must divert before line 186 calls contains on
                                        // it.
                                        branch = usefulHaloServers == null
                                                ? "\u06d8\u06ec\u06da\u06e4\u06dc\u06ec\u06e4\u06ec\u06d8\u06d8\u06da\u06d7\u06eb\u06eb\u06ec\u06e0\u06df\u06d6\u06e0\u06da\u06eb\u06d9\u06e1\u06df\u06ec\u06db\u06db\u06e0"
                                                : "\u06e0\u06e6\u06db\u06e8\u06ec\u06da\u06e0\u06e7\u06e1\u06d8\u06d9\u06d9\u06da\u06df\u06d6\u06eb";
                                        continue;
                                    case 47758608:
                                        branch = "\u06e1\u06d6\u06d6\u06e6\u06e0\u06da\u06e5\u06e5\u06e0\u06df\u06e6\u06dc\u06d8\u06d8\u06e5\u06dc\u06d8\u06d7\u06e2";
                                        continue;
                                    case 158441137:
                                        title = "\u06e7\u06e7\u06e8\u06df\u06df\u06dc\u06d8\u06dc\u06dc\u06e7\u06d8\u06da\u06e6\u06e7\u06d8\u06e8\u06d6\u06d8\u06d8\u06dc\u06e8\u06e7\u06d8\u06d8\u06e2\u06d9\u06eb\u06d9\u06e7";
                                        continue dispatch;
                                    case 672167952:
                                        title = "\u06e7\u06e5\u06e7\u06d8\u06e0\u06e1\u06d8\u06e1\u06e6\u06d9\u06e5\u06e4\u06e0\u06d7\u06e1\u06e2\u06ec\u06d8\u06ec";
                                        continue dispatch;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 559509718:
                        {
                            String branch = "\u06eb\u06d6\u06da\u06e2\u06e2\u06dc\u06ec\u06da\u06d6\u06d8\u06e1\u06eb\u06e1\u06e4\u06dc\u06e1";
                            while (true) {
                                switch (branch.hashCode() ^ 0xb505d03) {
                                    case -1261775128:
                                        title = "\u06e7\u06d6\u06e1\u06d8\u06db\u06d7\u06e8\u06d8\u06e5\u06e4\u06d6\u06df\u06d7\u06ec\u06e6\u06d9\u06d9\u06d8\u06e0\u06e5\u06d8\u06d8\u06eb\u06e7\u06dc\u06e8\u06e5\u06df\u06da\u06e2";
                                        continue dispatch;
                                    case 898815692:
                                        // States at lines 28, 209 and 219 dereference server, so
                                        // they must only be reachable after this test passes.
                                        branch = server != null
                                                ? "\u06e2\u06df\u06e7\u06e5\u06df\u06e0\u06da\u06df\u06e6\u06da\u06d6\u06e8\u06d8\u06d9\u06e0\u06e6\u06d8\u06df\u06e8\u06e4\u06e5\u06e0\u06d6\u06d8"
                                                : "\u06e2\u06d8\u06eb\u06d8\u06ec\u06ec\u06ec\u06d8\u06e5\u06db\u06e6\u06e2\u06d8\u06ec\u06d6\u06d8\u06e0\u06e8\u06e5\u06d8\u06eb\u06e8\u06e4";
                                        continue;
                                    case 1153388269:
                                        branch = "\u06e6\u06ec\u06e8\u06df\u06e0\u06da\u06eb\u06da\u06d7\u06e0\u06e0\u06e5\u06d8\u06e0\u06db\u06d9\u06d9\u06d7\u06d6\u06d8\u06da\u06e4\u06d9\u06e6\u06d9\u06e1\u06d8\u06df\u06da\u06e5";
                                        continue;
                                    case 1991450550:
                                        break resetState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 1121931170:
                        // This copy fixes the title for the rest of the call, so later null checks
                        // and list reads all see one value even if the field is reassigned.
                        selectedTitle = this.selectedTitle;
                        title = "\u06e0\u06d7\u06d7\u06da\u06eb\u06d7\u06e7\u06e1\u06d8\u06e5\u06dc\u06d9\u06df\u06e0\u06d9\u06d6\u06e6\u06e0\u06e6\u06e4\u06dc\u06d8\u06e5\u06df\u06e0";
                        continue;
                    case 1172669529:
                        title = "\u06e0\u06dc\u06e5\u06ec\u06da\u06d9\u06e1\u06e6\u06e6\u06e7\u06dc\u06eb\u06dc\u06d9\u06d6\u06e2\u06eb\u06e5\u06d8\u06e7\u06d8\u06e5\u06e8\u06da\u06e1\u06d8";
                        continue;
                    // Both keys share one target. Removing either label leaves any title that
                    // hashes to it looping at the default.
                    case 1214669487:
                    case 1953660265:
                        break resetState;
                    case 1462267448:
                    case 2000000144:
                        // These two keys are the method's only normal exit. Every other path
                        // either loops again or throws.
                        return;
                    case 1698524757:
                        {
                            String branch = "\u06d8\u06d6\u06e2\u06db\u06e7\u06e8\u06d8\u06e0\u06eb\u06e0\u06eb\u06e8\u06e8\u06d8\u06e5\u06d9\u06d9\u06ec\u06eb\u06e6\u06ec\u06e5\u06eb\u06e4\u06d8\u06eb\u06d8\u06e2";
                            while (true) {
                                switch (branch.hashCode() ^ 0xd3813cfe) {
                                    case -1011627288:
                                        title = "\u06dc\u06e2\u06db\u06e5\u06d6\u06e5\u06d8\u06e7\u06e1\u06e0\u06d7\u06db\u06e1\u06dc\u06e7\u06d6\u06d8\u06d6\u06e1\u06db\u06e8\u06e1\u06e5\u06d8\u06d7\u06da\u06e8\u06df\u06df\u06db";
                                        continue dispatch;
                                    case -600386834:
                                        title = "\u06db\u06e8\u06e5\u06d8\u06e6\u06d6\u06e8\u06e2\u06e1\u06e7\u06d8\u06e0\u06e5\u06dc\u06d8\u06d7\u06ec\u06dc\u06d8\u06da\u06e1\u06dc";
                                        continue dispatch;
                                    case 1077211662:
                                        branch = "\u06e7\u06ec\u06e2\u06d6\u06e4\u06d8\u06d8\u06ec\u06da\u06e1\u06e2\u06db\u06dc\u06db\u06df\u06e4\u06e2\u06da\u06d7\u06e7\u06e6\u06d8\u06ec\u06e8\u06da\u06e5\u06d7\u06e1";
                                        continue;
                                    case 1088952173:
                                        // contains uses equals, like indexOf at line 55. The two
                                        // agree on whether the server belongs to the current
                                        // title.
                                        branch = !usefulHaloServers.contains(server)
                                                ? "\u06dc\u06d9\u06e5\u06d8\u06d7\u06e8\u06e8\u06d8\u06d7\u06e7\u06e4\u06ec\u06e8\u06ec\u06e6\u06d7\u06da\u06d8\u06e8\u06da\u06da\u06dc\u06e5\u06d8\u06e6\u06e0\u06e5\u06d8"
                                                : "\u06e6\u06d6\u06d8\u06d8\u06e0\u06db\u06da\u06db\u06df\u06d8\u06dc\u06e2\u06e6\u06e2\u06e6\u06da\u06e6\u06dc\u06e7\u06d8\u06e2\u06e5\u06e7\u06d8";
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 1990672403:
                        {
                            String branch = "\u06eb\u06e8\u06e2\u06e1\u06d9\u06e8\u06eb\u06e8\u06e0\u06d8\u06d6\u06d6\u06d8\u06db\u06d7\u06db\u06dc\u06e0\u06da\u06d6\u06e1\u06d9\u06e0\u06dc\u06d9\u06da";
                            while (true) {
                                switch (branch.hashCode() ^ 0x80916a25) {
                                    case -2138205180:
                                        break nextState;
                                    case 813307489:
                                        branch = "\u06d6\u06d7\u06dc\u06eb\u06dc\u06d8\u06d8\u06d7\u06e7\u06e6\u06d8\u06d9\u06d8\u06e7\u06d8\u06d6\u06e5\u06e5\u06dc\u06df\u06da";
                                        continue;
                                    case 1690978106:
                                        title = "\u06e7\u06e7\u06d8\u06ec\u06e0\u06eb\u06db\u06e0\u06dc\u06d8\u06dc\u06ec\u06dc\u06d8\u06e7\u06ec\u06d7\u06d9\u06db\u06d8";
                                        continue dispatch;
                                    case 2079085081:
                                        // Advancing is allowed only while another protocol is
                                        // left. For example, with a queue of size 3 and index 1, 1
                                        // + 1 < 3 holds and the index may move to 2. At index 2, 3
                                        // < 3 fails and no increment follows.
                                        branch = server.currentProtocolIndex + 1 < supportedProtocolQueue.size()
                                                ? "\u06e7\u06e0\u06e4\u06e7\u06e6\u06d8\u06e2\u06e1\u06ec\u06e5\u06d7\u06d9\u06e8\u06d6\u06d8\u06d8\u06e8\u06e6\u06d8"
                                                : "\u06d6\u06ec\u06d6\u06d8\u06e1\u06eb\u06d9\u06df\u06e1\u06e7\u06e7\u06e7\u06d6\u06d8\u06da\u06e7\u06df\u06d9\u06e2\u06ec";
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 2013033863:
                        // Only the reference is held here, so size() at line 209 reflects the
                        // server's list as it is at that moment.
                        supportedProtocolQueue = server.supportedProtocolQueue;
                        title = "\u06e4\u06ec\u06eb\u06da\u06d6\u06da\u06dc\u06e1\u06e0\u06d7\u06db\u06db\u06e7\u06d6\u06d8\u06e2\u06dc\u06e6\u06d8";
                        continue;
                    default:
                        // A key that matches no case leaves title unchanged, so the loop repeats
                        // the same key forever. Every title assigned here must hash to one of the
                        // labels above.
                        continue;
                }
                // Reached only by "break nextState". It picks a shared follow-up state for the
                // branches that end that way.
                title = "\u06d9\u06e2\u06d6\u06d8\u06e4\u06e7\u06e1\u06e8\u06d6\u06e1\u06e7\u06da\u06d8\u06da\u06e5\u06e1\u06d8";
                continue;
            }
            // This is the same literal set after applyIndex at line 60, so every "break
            // resetState" rejoins the flow where applyIndex has just finished.
            title = "\u06e1\u06dc\u06dc\u06d8\u06e8\u06df\u06e4\u06d8\u06d6\u06e7\u06d8\u06e1\u06e8\u06e6\u06e2\u06e7\u06eb\u06da\u06dc\u06e2\u06d7\u06d9\u06d8\u06d7\u06e1\u06d6";
        }
    }
}
