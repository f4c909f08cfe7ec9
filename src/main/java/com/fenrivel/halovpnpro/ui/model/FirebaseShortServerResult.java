/*
 * Compact counterpart that carries HaloServerShort entries along with an update time and a client
 * key.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.util.List;

public class FirebaseShortServerResult {

    public String updateTime;//更新时间
    public String clientKey;//客户端key
    public List<HaloServerShort> shortHaloServer;
}
