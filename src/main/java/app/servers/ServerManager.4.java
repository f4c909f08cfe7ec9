package app.servers;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerManager {
    /**
     * Server groups keyed by name, such as "smart". LinkedHashMap keeps the order in which the
     * groups were added.
     */
    public Map<String, HaloServerTitle> cache = new LinkedHashMap<>();

    public int connectType = 0;

    // Servers of the cached "smart" group, or an empty list when that group is missing.
    public List<HaloServer> getSmartServers() {
        String getSmartServers = "\u06d6\u06ec\u06db\u06e2\u06e8\u06d9\u06df\u06d7\u06d6\u06d7\u06ec\u06d9\u06e7\u06e4\u06dc\u06d8\u06ec\u06ec\u06db\u06dc\u06df\u06d6\u06d8\u06e5\u06e2\u06d7";
        List<HaloServer> haloServers = null;
        HaloServerTitle serverTitle = null;
        List list = null;
        ArrayList arrayList = null;
        stateLoop: while (true) {
            // Each case sets the next state string, and its hashCode XOR these constants picks the
            // following case. Only case 1505407265 returns. An unmatched value falls to default
            // and loops again with the same string.
            stateSwitch: switch (getSmartServers.hashCode() ^ 0x1aa ^ 0x1c538b17) {
                case -2107957086:
                    // The empty result is a new ArrayList on each path that builds it, so callers
                    // never share it.
                    arrayList = new ArrayList<>();
                    getSmartServers = "\u06d8\u06e6\u06e8\u06d8\u06da\u06e7\u06d8\u06d8\u06d8\u06ec\u06e1\u06e5\u06e7\u06d7\u06da\u06dc\u06e8";
                    continue;
                case -949195969:
                    // containsKey can be true while the stored value is null, so serverTitle may
                    // still be null here. The check at case 628889811 covers that.
                    serverTitle = this.cache.get("smart");
                    getSmartServers = "\u06e7\u06d7\u06d6\u06ec\u06e7\u06e2\u06e0\u06e8\u06e0\u06df\u06e2\u06d6\u06e4\u06e0\u06d8\u06d8\u06e4\u06d7\u06e0";
                    continue;
                case -588484775:
                    // This is the title's own list, not a copy, so a caller that changes the
                    // returned list changes the cached group too.
                    haloServers = serverTitle.haloServers;
                    getSmartServers = "\u06e0\u06d6\u06d9\u06d9\u06e5\u06ec\u06e7\u06dc\u06e5\u06db\u06dc\u06e8\u06dc\u06e4\u06e6\u06d8\u06df\u06df\u06eb\u06dc\u06d8\u06e1\u06d7\u06e6\u06d9";
                    continue;
                case -530864600:
                    getSmartServers = "\u06d8\u06ec\u06e2\u06db\u06ec\u06e5\u06d8\u06e1\u06e5\u06d6\u06d8\u06e5\u06e6\u06e7\u06d8\u06d6\u06ec\u06e5\u06ec\u06d8\u06db\u06d9\u06e6\u06e1\u06d8";
                    list = arrayList;
                    continue;
                case 31319573:
                    {
                        String containsCache = "\u06db\u06df\u06dc\u06d6\u06e2\u06e6\u06d8\u06dc\u06e6\u06d6\u06d8\u06eb\u06dc\u06e2\u06da\u06e1\u06e8\u06d6\u06d8\u06eb";
                        while (true) {
                            // The containsKey result chooses which state string is used next.
                            // break stateSwitch leaves both switches and lands on the reassignment
                            // after the outer switch.
                            switch (containsCache.hashCode() ^ 0xf2128bfc) {
                                case -2013054059:
                                    getSmartServers = "\u06e0\u06e5\u06e4\u06df\u06d9\u06e2\u06d8\u06d9\u06e7\u06d7\u06e4\u06e5\u06df\u06dc\u06e1\u06df\u06e6\u06d8\u06d6\u06e8\u06d8\u06e8\u06da\u06e6\u06d8";
                                    continue stateLoop;
                                case -1215790133:
                                    containsCache = this.cache.containsKey("smart")
                                            ? "\u06eb\u06df\u06db\u06dc\u06da\u06df\u06df\u06d8\u06d8\u06e2\u06e6\u06e6\u06df\u06e4\u06d6\u06df\u06d7\u06d7\u06df\u06e6\u06e4"
                                            : "\u06d8\u06e1\u06e4\u06e2\u06e2\u06e8\u06e1\u06ec\u06dc\u06d8\u06d8\u06ec\u06da\u06d8\u06e5\u06d8\u06da\u06df";
                                    continue;
                                case 658347618:
                                    break stateSwitch;
                                case 1427934702:
                                    containsCache = "\u06e8\u06d6\u06df\u06e4\u06e4\u06d8\u06e1\u06e6\u06eb\u06e2\u06eb\u06e7\u06df\u06e5\u06e5\u06d8\u06e8\u06e2\u06e1\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 578551226:
                    getSmartServers = "\u06da\u06dc\u06e0\u06e1\u06dc\u06e7\u06e2\u06df\u06d8\u06dc\u06e8\u06e2\u06e1\u06e8\u06da\u06ec\u06e1";
                    continue;
                case 628889811:
                    {
                        String titleCheck = "\u06da\u06d9\u06e1\u06e8\u06e1\u06df\u06e6\u06e6\u06e7\u06e8\u06d8\u06df\u06df\u06e5\u06d6\u06d8\u06db\u06db\u06d6\u06e1\u06dc\u06e7\u06e5\u06d8\u06e0\u06e2\u06d8\u06d8";
                        while (true) {
                            // The null check on serverTitle decides whether haloServers is read,
                            // so serverTitle.haloServers is never dereferenced on a null title.
                            switch (titleCheck.hashCode() ^ 0x8569b63f) {
                                case -736522328:
                                    titleCheck = "\u06d6\u06eb\u06df\u06dc\u06d9\u06da\u06e0\u06da\u06d6\u06e4\u06e5\u06eb\u06d6\u06e8\u06dc";
                                    continue;
                                case 361792470:
                                    getSmartServers = "\u06e6\u06e5\u06db\u06df\u06d9\u06e1\u06d7\u06e5\u06e5\u06d8\u06d8\u06e1\u06da\u06d8\u06e7\u06e8\u06d8";
                                    continue stateLoop;
                                case 1484761934:
                                    break stateSwitch;
                                case 1787799264:
                                    titleCheck = serverTitle != null
                                            ? "\u06e8\u06e0\u06e7\u06e2\u06d7\u06d8\u06d8\u06e1\u06e7\u06dc\u06e2\u06db\u06e1\u06dc\u06e5\u06e0\u06eb\u06d8\u06d8\u06eb\u06d9\u06eb\u06e8\u06ec"
                                            : "\u06d7\u06e7\u06e4\u06e7\u06e6\u06e8\u06d8\u06e8\u06e2\u06e7\u06e6\u06d9\u06dc\u06d8\u06e5\u06e2\u06d6\u06d8\u06e6\u06e6\u06db\u06e6\u06e0\u06e6\u06db\u06d8\u06e6\u06e1\u06dc\u06ec";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 767440287:
                    getSmartServers = "\u06e8\u06ec\u06e0\u06d9\u06eb\u06e1\u06e4\u06da\u06e1\u06d8\u06e6\u06e7\u06e6\u06d8\u06dc\u06e5";
                    list = haloServers;
                    continue;
                case 1138865934:
                    getSmartServers = "\u06e8\u06d8\u06e8\u06d9\u06e7\u06d9\u06d8\u06d8\u06df\u06e8\u06eb\u06e5\u06e4\u06e6\u06db\u06e0\u06da\u06e5\u06e1\u06da\u06d7\u06eb\u06d8\u06e7\u06d8\u06e2\u06e7\u06e1";
                    list = arrayList;
                    continue;
                case 1505407265:
                    return list;
                default:
                    continue;
            }
            // Both inner loops reach this line when they break. It sets the same state string as
            // case 767440287.
            getSmartServers = "\u06e8\u06ec\u06e0\u06d9\u06eb\u06e1\u06e4\u06da\u06e1\u06d8\u06e6\u06e7\u06e6\u06d8\u06dc\u06e5";
        }
    }

}
