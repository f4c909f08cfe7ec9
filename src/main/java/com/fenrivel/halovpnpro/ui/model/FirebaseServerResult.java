/*
 * Carries a full server list together with its update time, a numeric list source and a client
 * key.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.util.List;

public class FirebaseServerResult {
    public String updateTime;//更新时间
    public int serverListSource;//服务器列表来源
    public String clientKey;//客户端key
    public List<HaloServer>  haloServers;
}
