/*
 * Fills a public static set of Android package names once, when the class loads. Other code can
 * read the set and can also change it.
 */
package org.strongswan.android.utils;

import java.util.HashSet;

public class AppFilterUtils {

    public static HashSet<String> forbidApps = new HashSet<>();

    static {
        forbidApps.clear();
        forbidApps.add("com.utorrent.client");
        forbidApps.add("com.bittorrent.client");
        forbidApps.add("com.checketry.downloadmanager");
        forbidApps.add("com.delphicoder.flud");
        forbidApps.add("com.frostwire.android");
        forbidApps.add("org.proninyaroslav.libretorrent");
        forbidApps.add("intelligems.torrdroid");
        forbidApps.add("hu.tagsoft.ttorrent.lite");
        forbidApps.add("com.easelifeapps.torrz");
        forbidApps.add("co.we.torrent");
    }
}
