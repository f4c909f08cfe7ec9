package app.servers;

import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ServerManager {

    public static ServerManager instance;
    public final ServerSession counter = new ServerSession();
    public String statusText = "";
    public List items = new ArrayList<>();
    public Boolean flag = null;
    public int retryCount = 0;
    public boolean active = true;
    public boolean bypassLanEnabled = true;
    public String key = "";
    public HaloServerTitle pendingTitle = null;

    public boolean isConnected() {
        return counter.isConnected();
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isExcluded() {
        Set set = SessionState.getInstance().profiles;
        Iterator iterator = SessionState.getInstance().servers.iterator();
        // Removes every listed server from the shared profile set before the lookup.
        while (iterator.hasNext()) {
            set.remove((String) iterator.next());
        }
        // A code that is also in servers has just been removed, so a listed country never reads as
        // excluded.
        return set.contains(resolveCountryCode().toUpperCase());
    }

    public boolean isListed() {
        // Codes are upper-cased before lookup, so servers must hold upper-case entries to match.
        return SessionState.getInstance().servers.contains(resolveCountryCode().toUpperCase());
    }

    public boolean isValid() {
        return counter.isValid();
    }

    public boolean hasItems() {
        List list = items;
        if (list == null) {
            return false;
        }
        if (list.size() > 0) {
            return true;
        }
        // A null list gives false, but an empty one still counts when attemptCount is exactly 1.
        return getInstance().attemptCount == 1;
    }

    public boolean isMatched() {
        Boolean boolean1 = flag;
        if (boolean1 == null) {
            return false;
        }
        // isEnabled always returns true, so this holds only when flag is TRUE; a null flag gives
        // false.
        return boolean1.booleanValue() == isEnabled();
    }
}
