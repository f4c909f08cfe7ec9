/*
 * Holds the state of one server session: the chosen HaloServer, an index, an atomic counter and
 * flags for active, connecting and verbose. Every field is public, so callers can read or write
 * any of them directly as well as through the accessor methods. Each accessor reads, assigns or
 * zeroes a single field and calls no other method. It does that work inside a loop that picks a
 * switch case from the hash of a local string XORed with two constants. A case either puts a new
 * string into the local and loops again, or does its work and returns.
 */
package app.servers;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

import java.util.concurrent.atomic.AtomicInteger;

// يحفظ الخادم المحدد وعدادات الجلسة وأعلام حالتها.
public final class ServerSession {

    /**
     * Starts null, so getServer returns null until a server is assigned through setServer or a
     * direct write to this field.
     */
    public HaloServer server = null;

    /**
     * Starts at 0. Nothing in this class checks its range, so setIndex or a direct write can store
     * any int, including a negative one.
     */
    public int index = 0;

    /**
     * Final, so the AtomicInteger object is never replaced. Only its value changes, and in this
     * class only resetCounter does that, by setting it back to 0. Any other change has to go
     * through the public field.
     */
    public final AtomicInteger counter = new AtomicInteger(0);

    /**
     * False by default. It changes only through setActive or a direct write to the field.
     */
    public boolean active = false;

    /**
     * False by default. It changes only through setConnecting or a direct write to the field.
     */
    public boolean connecting = false;

    /**
     * Has a setter but no getter in this class, so code that needs the value reads the field
     * itself.
     */
    public boolean verbose = false;

    // كل دالة تدور على قيمة تجزئة النص حتى تصل إلى حالة الإرجاع.
    public HaloServer getServer() {
        // The starting string feeds the first dispatch. Each case label is compared with the
        // string's hash XORed with the two constants on the switch line below.
        String state = "\u06ec\u06d8\u06e6\u06e0\u06e6\u06ec\u06ec\u06e4\u06e2\u06e2\u06e5\u06e4\u06df\u06dc\u06e8\u06d9\u06e6\u06dc\u06d8\u06dc\u06d6\u06e5\u06d8\u06d6\u06e1\u06d7\u06dc\u06d9";
        while (true) {
            // Both XOR constants are fixed inside this method, so the case taken depends only on
            // the current value of the local string.
            switch (state.hashCode() ^ 0x37F ^ 0xAC728803) {
                case 1813016645:
                    // Returns the field as it stands at the moment this case runs. A concurrent
                    // setServer may have replaced it just before.
                    return server;
                // Swaps in another string and continues, so the next pass dispatches on that
                // string's hash.
                case -1968293033: state = "\u06d9\u06e6\u06d6\u06d8\u06e4\u06e5\u06db\u06e7\u06e1\u06d6\u06d8\u06e1\u06e1\u06d9\u06e7\u06d8\u06d9\u06dc\u06e1\u06e1\u06d8\u06e4\u06e4\u06eb"; continue;
                default: continue;}
        }
    }

    public int getIndex() {
        String state = "\u06d7\u06e7\u06d8\u06d8\u06e7\u06e1\u06e6\u06d6\u06df\u06e8\u06e5\u06e2\u06d8\u06d8\u06d9\u06da\u06ec\u06e7\u06e1\u06eb\u06e6\u06d6\u06da\u06d7\u06d7";
        while (true) {
            // Works the same way as getServer, with its own pair of XOR constants and its own case
            // values.
            switch (state.hashCode() ^ 9 ^ 0x1A6348B2) {
                case -1370901185: state = "\u06d7\u06e2\u06e2\u06d6\u06d7\u06d9\u06e0\u06e1\u06d6\u06d8\u06dc\u06e7\u06df\u06d6\u06eb\u06d8\u06d8\u06e7\u06e2\u06e0\u06e1\u06dc\u06d6\u06e1\u06dc\u06e6\u06d8\u06eb\u06d8\u06d6"; continue;
                case -377559750:
                    // Reads index at the time this case runs; the value is not copied or checked.
                    return index;
                default: continue;
            }
        }
    }

    public boolean isActive() {
        String state = "\u06e2\u06dc\u06d8\u06d8\u06db\u06da\u06e1\u06d8\u06e7\u06da\u06e7\u06e2\u06e7\u06e5\u06d8\u06dc\u06dc\u06e1\u06d7\u06db\u06e1\u06d8";
        while (true) {
            // Same dispatch scheme, with this method's own constants.
            switch (state.hashCode() ^ 0xA4 ^ 0x4BC24C78) {
                case 1458581571:
                    return active;
                case 100813852: state = "\u06d6\u06eb\u06e1\u06d8\u06d8\u06ec\u06d6\u06d8\u06eb\u06e0\u06e5\u06d6\u06e7\u06dc\u06eb\u06e2\u06ec\u06ec\u06db\u06d9\u06e2\u06d9\u06e6\u06d8\u06d7\u06d9\u06e5\u06d8\u06dc\u06d8\u06e5\u06d8"; continue;
                default: continue;}
        }
    }

    public boolean isConnecting() {
        String state = "\u06ec\u06d7\u06eb\u06e5\u06e2\u06da\u06eb\u06e4\u06e0\u06e4\u06d9\u06d6\u06da\u06df\u06dc\u06e2\u06e4\u06eb\u06eb\u06dc\u06e7\u06d6\u06e5";
        while (true) {
            // Same dispatch scheme, with this method's own constants.
            switch (state.hashCode() ^ 0xD4 ^ 0xED95B0A3) {
                case -1523717825:
                    return connecting;
                case 206003243: state = "\u06e1\u06df\u06e2\u06dc\u06d6\u06dc\u06d8\u06d7\u06e5\u06da\u06e8\u06e4\u06d9\u06e6\u06df\u06dc\u06d8\u06e1\u06d7\u06e6\u06d8\u06e0\u06e0\u06e1\u06d8\u06d7\u06d7\u06d7\u06e4\u06e4\u06e0"; continue;
                default: continue;}
        }
    }

    public void resetCounter() {
        String state = "\u06e2\u06da\u06db\u06d7\u06e6\u06db\u06db\u06e8\u06d8\u06eb\u06eb\u06d6\u06d7\u06e0\u06e4\u06e4\u06e5\u06e6\u06e1\u06e8\u06dc\u06d8";
        while (true) {
            switch (state.hashCode() ^ 0x2C9 ^ 0x18CD639B) {
                case 35492720: return;
                case 1207105491: state = "\u06e2\u06e7\u06db\u06e8\u06e5\u06df\u06e5\u06e4\u06d6\u06d8\u06da\u06e2\u06db\u06d8\u06e8\u06d8\u06e4\u06e5\u06e7\u06d8"; continue;
                // set(0) writes through the AtomicInteger, so threads that read counter through
                // its own methods see the reset. After that, the local string is replaced before
                // the loop dispatches again.
                case 333818758: counter.set(0); state = "\u06dc\u06dc\u06d7\u06d7\u06e4\u06e0\u06e7\u06e1\u06e1\u06e1\u06e4\u06d7\u06db\u06e8\u06d8"; continue;
                default: continue;}
        }
    }

    public void setServer(HaloServer val) {
        String state = "\u06e2\u06d6\u06e8\u06e7\u06d8\u06e7\u06d8\u06e0\u06e7\u06e1\u06d8\u06ec\u06e6\u06dc\u06ec\u06e8";
        while (true) {
            switch (state.hashCode() ^ 0x22F ^ 0x62FE2FED) {
                // Assigns val as given, null included, with no check. It then moves to another
                // string before looping.
                case 1635671532: server = val; state = "\u06e1\u06e1\u06e5\u06d8\u06e5\u06db\u06d6\u06d8\u06dc\u06df\u06e5\u06ec\u06db\u06e5\u06d8\u06e0\u06e6\u06e7\u06d8\u06df\u06df\u06d7\u06ec\u06d8\u06eb\u06e4\u06db\u06e8"; continue;
                case 1018533115: return;
                case -533873688: state = "\u06dc\u06e0\u06e5\u06d8\u06e6\u06e7\u06e4\u06dc\u06df\u06e7\u06ec\u06d6\u06d8\u06e1\u06d8\u06da\u06e6\u06e8\u06e6\u06e8\u06d8\u06dc\u06d8"; continue;
                case 217181249: state = "\u06e6\u06e7\u06e6\u06d8\u06e4\u06d9\u06eb\u06dc\u06e6\u06d6\u06d8\u06e0\u06db\u06e8\u06eb\u06db\u06dc"; continue;
                default: continue;}
        }
    }

    public void setActive(boolean val) {
        String state = "\u06e8\u06eb\u06e5\u06d6\u06e4\u06e4\u06e2\u06e8\u06e8\u06d6\u06e7\u06d6\u06d8\u06e8\u06e2\u06e7\u06e5\u06e8\u06e7";
        while (true) {
            switch (state.hashCode() ^ 0x211 ^ 0xABF96D90) {
                case -731354562: state = "\u06e6\u06e6\u06e6\u06d8\u06da\u06d9\u06e2\u06d7\u06e8\u06e7\u06d8\u06ec\u06e4\u06d6\u06df\u06ec\u06ec\u06e6\u06e5\u06d8"; continue;
                case 728891827: return;
                case 854621689: state = "\u06e0\u06d7\u06e4\u06d6\u06e6\u06e8\u06dc\u06e1\u06d6\u06d8\u06dc\u06e2\u06e5\u06d8\u06e5\u06e6\u06e5\u06d8"; continue;
                // Stores the flag, then changes the string so that a later pass can reach the
                // return case.
                case -1575418908: active = val; state = "\u06e8\u06da\u06dc\u06d8\u06d9\u06e7\u06d8\u06d8\u06da\u06ec\u06db\u06ec\u06e7\u06d7\u06da\u06ec\u06e7\u06eb\u06e4\u06d7\u06d8\u06da\u06eb\u06db\u06e4\u06ec"; continue;
                default: continue;
            }
        }
    }

    public void setVerbose(boolean val) {
        String state = "\u06e1\u06d6\u06dc\u06d8\u06e0\u06ec\u06e7\u06d8\u06e0\u06e6\u06da\u06da\u06db\u06d9\u06d7\u06d8\u06e5\u06e0\u06da\u06e5\u06d7\u06d7\u06e8\u06d6\u06db\u06d7\u06da\u06e6";
        while (true) {
            switch (state.hashCode() ^ 0x17F ^ 0xCC703D09) {
                case -2102848196: return;
                case -2032796941: state = "\u06e4\u06d7\u06e5\u06dc\u06e4\u06e5\u06dc\u06eb\u06dc\u06eb\u06e4\u06e2\u06e4\u06dc\u06db\u06e4\u06e4\u06db\u06d9\u06db\u06e8"; continue;
                case -1858722247: state = "\u06d8\u06eb\u06e8\u06d8\u06dc\u06d8\u06d6\u06e2\u06d7\u06e5\u06db\u06dc\u06e5\u06e8\u06df\u06da\u06e5\u06e8\u06e0"; continue;
                // The next string is set before the field here. The order has no effect, because
                // val is a parameter and state is a local that nothing else reads.
                case 815981585: state = "\u06e6\u06e8\u06d9\u06e4\u06da\u06d8\u06d8\u06d8\u06db\u06eb\u06e5\u06e1\u06db\u06db\u06d9\u06ec"; verbose = val; continue;
                default: continue;}
        }
    }

    public void setConnecting(boolean val) {
        String state = "\u06ec\u06d6\u06db\u06ec\u06e6\u06e7\u06d7\u06dc\u06e2\u06e8\u06e1\u06e7\u06db\u06d8\u06d6\u06d8\u06e4\u06e8\u06e6\u06d7\u06dc\u06e0";
        while (true) {
            switch (state.hashCode() ^ 0x29D ^ 0xF5653D14) {
                case 1505523057: return;
                case 255891212: state = "\u06e6\u06d7\u06e7\u06d6\u06da\u06eb\u06d7\u06ec\u06ec\u06d6\u06eb\u06e2\u06e0\u06e7"; continue;
                case 853843271: state = "\u06ec\u06d6\u06d7\u06d9\u06df\u06df\u06d6\u06e5\u06e5\u06e4\u06ec\u06e1\u06e5\u06d9\u06d9\u06db\u06d9\u06eb"; continue;
                // Stores the flag, then replaces the string before the loop dispatches again.
                case -734398466: connecting = val; state = "\u06d9\u06d9\u06e4\u06db\u06da\u06da\u06e5\u06dc\u06e7\u06e6\u06e6\u06d8\u06d8\u06e7\u06dc\u06e5\u06d8\u06e6\u06e5\u06ec\u06e2\u06e5\u06d8\u06d8\u06d6\u06d9\u06e1\u06d7\u06d8\u06e8"; continue;
                default: continue;}
        }
    }

    public void setIndex(int val) {
        String state = "\u06eb\u06d9\u06e6\u06db\u06e7\u06e6\u06d8\u06e6\u06df\u06e6\u06d8\u06db\u06ec\u06ec\u06dc\u06e6\u06e8\u06da\u06dc\u06db\u06e5\u06e4\u06e6\u06d6\u06d6\u06d9";
        while (true) {
            switch (state.hashCode() ^ 0x357 ^ 0x39FEFC43) {
                case 670252952: state = "\u06d9\u06e6\u06da\u06e5\u06e4\u06e1\u06d9\u06e7\u06df\u06dc\u06eb\u06d8\u06e2\u06e7\u06d9\u06dc\u06e1\u06d8\u06eb\u06e1\u06e5\u06dc\u06e5\u06e8\u06e2\u06e6\u06db"; continue;
                case -311109911: return;
                case -910974413: state = "\u06ec\u06dc\u06d8\u06d8\u06e4\u06d8\u06df\u06e0\u06eb\u06eb\u06d9\u06df\u06d6\u06d8\u06dc\u06e8\u06e7\u06ec\u06e7\u06e8\u06d8\u06df\u06e5\u06eb"; continue;
                // Stores val as it is passed in. The index is not compared against any list size
                // or bound in this class.
                case 953916719: index = val; state = "\u06eb\u06df\u06eb\u06d6\u06e5\u06e8\u06db\u06e6\u06e2\u06e8\u06d8\u06e5\u06d8\u06e7\u06db\u06d6\u06d8\u06da\u06e8\u06e1\u06d8\u06e6\u06d8\u06e0\u06d6\u06d8"; continue;
                default: continue;}
        }
    }
}
