/*
 * Serializable holder of remote settings: sort strings, several country values, domain and server
 * strings, flags, a domain-to-IP map and an ik delay. geoCountry starts as "" while bProxyC2 and
 * nCountry start null, and domainToIp starts as an empty map.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;
import java.util.HashMap;

public class HaloServerRemote implements Serializable {
    public int dp;
    public String dServer2;
    public String serverDomain;         // 服务器域名
    public String vDns;
    public String tcpSort;
    public String udpSort;
    public String vlCountry;
    public String geoCountry = "";
    public String bProxyC2 = null;
    public String tCountry;
    public String sdkInit;
    public String admobInterstitial;
    public String preServer2;
    public String normalSort;
    public String restrictedSort;
    public String nCountry = null;
    public int cType;
    public HashMap<String, String> domainToIp = new HashMap<>(); //域名的ip
    public int ikWait = 0; //ik延时连接
}
