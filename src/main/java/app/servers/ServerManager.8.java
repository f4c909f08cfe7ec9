package app.servers;

import account.Subscription;

public class ServerManager {

    /**
     * This is final, so every setLabel call writes into the same holder instance.
     */
    public final FileUtils settings = new FileUtils();
    public Subscription callback;
    /**
     * This stays 0 until attach runs, and attach writes it back to 0 for a null callback.
     */
    public long baseElapsed = 0L;

    // Stores the label on the settings holder, using "" when the label is null.
    public void setLabel(String label) {
        String connectorString1 = "\u06e4\u06e5\u06d8\u06d8\u06dc\u06e7\u06e2\u06d7\u06e1\u06e5\u06d8\u06dc\u06e6\u06e5\u06e4\u06da\u06e1\u06d8\u06e6\u06d9\u06ec\u06e1\u06e2\u06db\u06d8\u06e1\u06e1\u06d7\u06e5\u06d8";
        String tMetadata = null;
        String mWifi = null;
        FileUtils fubar = null;
        outer: while (true) {
            // The state string's hash, XORed with these constants, picks the case. Each case sets
            // the next state and loops, and only the case that returns ends the method. A state
            // string and its case value must therefore be changed together.
            switch (connectorString1.hashCode() ^ 0x1da ^ 0x35955d2c) {
                case -1314080135:
                    return;
                case -814183936:
                    connectorString1 = "\u06d6\u06e8\u06e5\u06db\u06e2\u06eb\u06eb\u06ec\u06da\u06d8\u06df\u06d9\u06e0\u06e6\u06d8\u06eb\u06dc\u06dc\u06d6\u06da\u06df\u06e1\u06d8";
                    mWifi = tMetadata;
                    continue;
                case -775158731:
                    tMetadata = "";
                    connectorString1 = "\u06e4\u06dc\u06ec\u06db\u06db\u06e8\u06d8\u06da\u06e0\u06e7\u06e0\u06e4\u06d6\u06e6\u06e5\u06e5\u06d6\u06e6\u06e0\u06e1\u06d8";
                    continue;
                case -630773005:
                    connectorString1 = "\u06d6\u06d6\u06d9\u06e5\u06da\u06d8\u06da\u06e8\u06da\u06d7\u06e8\u06e8\u06d8\u06ec\u06e0\u06da\u06e6\u06dc\u06e8\u06ec\u06db\u06df\u06e5\u06d8\u06d8\u06d8\u06e1\u06d9\u06db";
                    // This is one of the two sources for mWifi. The other is tMetadata, which is
                    // set to "" above. The inner null test on label decides which path the state
                    // sequence takes.
                    mWifi = label;
                    continue;
                case -616701063:
                    // fubar stays null until the case that copies settings into it has run.
                    // Reaching this case before that one throws a NullPointerException.
                    fubar.label = mWifi;
                    connectorString1 = "\u06df\u06d9\u06dc\u06da\u06ec\u06e6\u06eb\u06e1\u06da\u06e1\u06eb\u06dc\u06eb\u06e8\u06d9\u06e2\u06d6\u06df";
                    continue;
                case 162593913:
                    connectorString1 = "\u06d6\u06e8\u06e5\u06db\u06e2\u06eb\u06eb\u06ec\u06da\u06d8\u06df\u06d9\u06e0\u06e6\u06d8\u06eb\u06dc\u06dc\u06d6\u06da\u06df\u06e1\u06d8";
                    continue;
                case 695152691:
                    connectorString1 = "\u06e7\u06d7\u06d7\u06d7\u06e0\u06e6\u06e7\u06e5\u06e4\u06e7\u06eb\u06eb\u06e2\u06e6\u06e4\u06da\u06ec\u06df\u06e1\u06e5\u06da\u06ec\u06eb\u06e6";
                    continue;
                case 701291182:
                    {
                        String nullCheckState = "\u06df\u06e6\u06d9\u06df\u06d6\u06e1\u06dc\u06e7\u06d8\u06e5\u06ec\u06e4\u06dc\u06e5\u06d9\u06e4\u06e8\u06e6\u06e5\u06e4\u06eb\u06da\u06e5\u06e1";
                        // This inner loop has no break and leaves only through continue outer,
                        // after choosing a new outer state. The enclosing case therefore never
                        // falls through into the next case.
                        while (true) {
                            switch (nullCheckState.hashCode() ^ 0x10309cee) {
                                case -2044494342:
                                    connectorString1 = "\u06e8\u06eb\u06d7\u06dc\u06df\u06df\u06df\u06d9\u06e1\u06eb\u06d8\u06eb\u06e7\u06e2\u06d7\u06e1\u06eb\u06da\u06dc\u06dc\u06d8";
                                    continue outer;
                                case -1473514669:
                                    connectorString1 = "\u06ec\u06d9\u06d7\u06da\u06e2\u06df\u06d7\u06e4\u06e2\u06d9\u06d8\u06d6\u06dc\u06dc\u06d8\u06d8\u06e6\u06dc\u06e5\u06d8\u06e2\u06da\u06e6\u06d8\u06df\u06e4\u06dc\u06d8";
                                    continue outer;
                                case -951452534:
                                    // This is the only place the label's nullness is checked. The
                                    // result only selects the next inner state; no value is
                                    // written here.
                                    nullCheckState = label != null
                                            ? "\u06ec\u06e8\u06df\u06e8\u06e6\u06e6\u06df\u06eb\u06d9\u06e8\u06e7\u06e8\u06e1\u06e6\u06e1\u06eb\u06e7\u06db\u06d9\u06db"
                                            : "\u06d9\u06ec\u06db\u06e1\u06dc\u06e1\u06d8\u06e0\u06d7\u06e7\u06db\u06db\u06e0\u06e2\u06d7\u06db\u06e0\u06e5\u06d7\u06e8\u06d9\u06e4";
                                    continue;
                                case 136349960:
                                    nullCheckState = "\u06e8\u06d6\u06e5\u06d8\u06e4\u06e5\u06dc\u06e8\u06d7\u06e8\u06ec\u06e7\u06e1\u06d8\u06e8\u06e8\u06d6\u06df\u06ec\u06d6\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1180482814:
                    connectorString1 = "\u06d6\u06db\u06e7\u06e8\u06e6\u06e1\u06e8\u06e4\u06e4\u06e8\u06dc\u06d8\u06eb\u06e5\u06dc";
                    continue;
                case 1661490691:
                    fubar = settings;
                    connectorString1 = "\u06d9\u06d8\u06e6\u06e1\u06db\u06d7\u06e2\u06d9\u06e7\u06e7\u06d7\u06e8\u06d9\u06dc\u06d9";
                    continue;
                default:
                    continue;
            }
        }
    }

    // Stores the callback and records the current time as the base, or 0 when the callback is null.
    public void attach(Subscription callback) {
        String connectorString = "\u06e8\u06d6\u06e1\u06e7\u06dc\u06d8\u06d8\u06df\u06e2\u06e5\u06d8\u06d7\u06d7\u06e4\u06df\u06eb\u06df\u06e0\u06e8\u06e8";
        long saver1 = 0L;
        long saver = 0L;
        outer: while (true) {
            switch (connectorString.hashCode() ^ 0x18d ^ 0xcfadc2ce) {
                case -1719092387:
                    {
                        String nullCheckState = "\u06d6\u06dc\u06d7\u06d9\u06e8\u06df\u06d7\u06e4\u06dc\u06e6\u06d8\u06df\u06eb\u06d9\u06d8\u06e7\u06e7\u06e8\u06d8\u06ec\u06e6\u06e6\u06db\u06d6\u06d8\u06d8\u06e1\u06eb\u06e6";
                        while (true) {
                            switch (nullCheckState.hashCode() ^ 0xfefb7423) {
                                case -1838459631:
                                    // This null test on the argument is the only branch point in
                                    // attach. It steers the sequence toward either copying the
                                    // time or zeroing saver1.
                                    nullCheckState = callback != null
                                            ? "\u06ec\u06d8\u06eb\u06e8\u06e8\u06d6\u06d8\u06d9\u06e7\u06eb\u06e8\u06dc\u06e7\u06d8\u06ec\u06d9\u06ec"
                                            : "\u06e1\u06d8\u06dc\u06d8\u06d9\u06dc\u06e1\u06d7\u06e8\u06e6\u06d8\u06e2\u06d7\u06d7\u06d7\u06db\u06dc\u06d8\u06e5\u06d9\u06d8\u06d8";
                                    continue;
                                case 300328597:
                                    connectorString = "\u06da\u06e0\u06df\u06e7\u06d9\u06e7\u06df\u06df\u06e7\u06ec\u06e5\u06e0\u06df\u06e1\u06da\u06e8\u06e8\u06e8\u06d8\u06ec\u06e1\u06d6\u06d8";
                                    continue outer;
                                case 1423793725:
                                    nullCheckState = "\u06dc\u06e1\u06e1\u06e1\u06e4\u06e2\u06d8\u06e6\u06d8\u06dc\u06e1\u06e7\u06e4\u06d8\u06d6\u06e6\u06d6\u06dc\u06d6\u06e0\u06e4\u06da\u06e1\u06eb\u06eb\u06dc\u06d6";
                                    continue;
                                case 1850590987:
                                    connectorString = "\u06e5\u06d8\u06db\u06da\u06df\u06d8\u06d8\u06e8\u06d6\u06e8\u06e6\u06db\u06e6\u06d8\u06df\u06da\u06e0\u06da\u06da\u06d8\u06d8\u06e5\u06d7\u06e0\u06d8\u06e1\u06df\u06e4\u06d6\u06d6";
                                    continue outer;
                                default:
                                    continue;
                            }
                        }
                    }
                case -1648016186:
                    connectorString = "\u06e2\u06db\u06e6\u06d8\u06e6\u06e6\u06df\u06d7\u06e6\u06e5\u06d6\u06ec\u06e5\u06d8\u06da\u06d7\u06d9\u06e1\u06da\u06df\u06e8\u06e4\u06df";
                    continue;
                case -947946608:
                    connectorString = "\u06df\u06e1\u06e1\u06d8\u06db\u06db\u06e0\u06db\u06d7\u06d8\u06e4\u06e1\u06d7\u06e0\u06d8\u06d8\u06da\u06d9\u06df";
                    continue;
                case -564967072:
                    // This is wall-clock time in milliseconds since the epoch, not a monotonic
                    // clock. A system clock change shifts any interval measured from this base.
                    saver = System.currentTimeMillis();
                    connectorString = "\u06e5\u06e2\u06e2\u06d6\u06e5\u06e5\u06da\u06d6\u06e2\u06d6\u06e0\u06db\u06e2\u06e7\u06e8\u06d8\u06d9\u06e6\u06d8\u06eb\u06dc\u06e8";
                    continue;
                case -456663047:
                    connectorString = "\u06da\u06e1\u06dc\u06d8\u06e5\u06e1\u06e6\u06eb\u06d6\u06da\u06e5\u06ec\u06eb\u06e8\u06d8\u06d6\u06d8\u06d9\u06e5\u06da\u06df\u06e4\u06e8\u06d8\u06d7\u06dc\u06d7\u06dc\u06e1\u06dc\u06d8";
                    saver1 = 0L;
                    continue;
                case 183362709:
                    return;
                case 306496157:
                    // baseElapsed gets whichever value saver1 holds at this point. That is the
                    // copied time or the 0 assigned in the other branch, so both assignments to
                    // saver1 must come before this case.
                    this.baseElapsed = saver1;
                    connectorString = "\u06d7\u06da\u06e5\u06d8\u06e7\u06d7\u06e4\u06db\u06d7\u06d8\u06d8\u06d9\u06e1\u06d7\u06df\u06e4\u06d7\u06e4\u06e1\u06eb\u06e8\u06e6\u06d8\u06e8\u06ec\u06eb\u06e8\u06db\u06e7";
                    continue;
                case 804349677:
                    // The argument is stored as given, null included; nothing on this path rejects
                    // a null callback.
                    this.callback = callback;
                    connectorString = "\u06e5\u06dc\u06d8\u06d8\u06d9\u06e4\u06eb\u06e6\u06e6\u06d8\u06d8\u06e0\u06d9\u06ec\u06da\u06e6\u06dc\u06d8\u06d7\u06eb\u06e4";
                    continue;
                case 1105577288:
                    connectorString = "\u06e8\u06d7\u06e6\u06d9\u06d6\u06ec\u06e6\u06d7\u06d6\u06d8\u06dc\u06e4\u06d9\u06db\u06e0\u06da\u06d9\u06d9\u06e1\u06db\u06dc\u06d8\u06eb\u06e8\u06dc";
                    continue;
                case 1321433630:
                    connectorString = "\u06e8\u06d8\u06e6\u06eb\u06e6\u06e6\u06d8\u06d7\u06d8\u06d9\u06d9\u06e6\u06eb\u06db\u06dc\u06df\u06dc\u06d8\u06e2\u06df\u06e6\u06e7\u06d6\u06e1\u06e6\u06d8\u06d7\u06db\u06e8\u06d8";
                    // saver must already hold the time read above. If this copy ran first, saver1
                    // would take the initial 0 instead.
                    saver1 = saver;
                    continue;
                case 1635656451:
                    connectorString = "\u06da\u06e1\u06dc\u06d8\u06e5\u06e1\u06e6\u06eb\u06d6\u06da\u06e5\u06ec\u06eb\u06e8\u06d8\u06d6\u06d8\u06d9\u06e5\u06da\u06df\u06e4\u06e8\u06d8\u06d7\u06dc\u06d7\u06dc\u06e1\u06dc\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

}
