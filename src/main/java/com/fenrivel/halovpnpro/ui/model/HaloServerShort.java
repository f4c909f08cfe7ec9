/*
 * Compact server record whose terse fields are expanded into a full HaloServer by parseServer.
 * Each field is copied into one HaloServer field, and the country code is normalised and turned
 * into a country name on the way. Some fields are private and reached only through accessors,
 * while others are public and read directly; parseServer uses both styles. HaloServer fields with
 * no counterpart here, such as the decrypted passwords, protocol queue and runtime counters, keep
 * their defaults.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;

import SessionHolder.CountryNameHelper;

public class HaloServerShort implements Serializable {
    public String sn;		    // 服务器名字
    public int sp;              // 服务器端口


    public String sip;          // 服务器IP
    public String oip;          // 服务器出口IP地址
    public String a;            // 用户账号
    public String p;            // 用户密码

    public String st;           // 服务器类型
    /**
     * Unless something overwrites it, the default "VM" is what parseServer copies into
     * serverProtocol.
     */
    public String pt = "VM";    // 服务器支持的协议，默认VM
    /**
     * Private with accessors; parseServer copies it into serverPeriodRound.
     */
    private int pr;

    public String psk;          // IPsec IKE预共享密钥
    /**
     * These private fields, and px below, reach HaloServer as passwordIk, passwordObfs and
     * passwordXray; parseServer reads them through their getters.
     */
    private String pik;         // IKEv2密码
    private String po;          // 混淆密码
    private String px;          // Xray密码

    public String re;           // 加密方式
    public String rht;          // 头伪装
    /**
     * Private; parseServer copies it into serverPathGrpc through getSpag.
     */
    private String spag;        // 服务器grpc路径
    public int rmc;             // 多路复用 连接数
    public String rn;           // 网络协议
    public String rp;           // 路径
    public String rpk;          // 公钥
    public String rss;          // 传输层安全
    public int rui;             // 是否使用IP

    public String sf;           // 服务器flow
    public String sni;          // 服务器SNI
    /**
     * Copied into serverShortId unchanged; decryptShortId on HaloServer is not filled from it.
     */
    public String ssid;         // 服务器短id

    public String scc;          // 服务器国家代码
    public String scity;        // 服务器城市
    public String sd;           // 服务器域名
    /**
     * Has no getter or setter, so parseServer reads it directly into serverCfDomain.
     */
    public String scfd;         // 服务器CF域名
    /**
     * Copied into connectionsWeight, and vw into vpsWeight; both stay 0 unless set.
     */
    public int cw = 0;          // 连接数权重
    public int vw;              // VPS权重

    /**
     * Private ports and the xhttp path below are copied one-to-one into serverPortGrpc,
     * serverPortHy2, serverPortIk, serverPortReality, serverPortTls, serverPortWs, serverPortXhttp
     * and serverPathXhttp, staying 0 or null unless set.
     */
    private int spg;            // 服务器grpc端口
    private int sph;            // 服务器hysteria2端口
    private int spi;            // 服务器ike端口
    private int spr;            // 服务器reality端口
    private int spt;            // 服务器tls端口
    private int spw;            // 服务器ws端口
    private int spxh;           // 服务器xhttp端口
    private String spaxh;       // 服务器xhttp路径

    /**
     * Plain getters with no checks or defaults; they are the only read path for the private
     * fields.
     */
    public String getA() {
        return a;
    }

    public int getCw() {
        return cw;
    }

    public String getOip() {
        return oip;
    }

    public String getP() {
        return p;
    }

    public String getPik() {
        return pik;
    }

    public String getPo() {
        return po;
    }

    public int getPr() {
        return pr;
    }

    public String getPsk() {
        return psk;
    }

    public String getPt() {
        return pt;
    }

    public String getPx() {
        return px;
    }

    public String getRe() {
        return re;
    }

    public String getRht() {
        return rht;
    }

    public int getRmc() {
        return rmc;
    }

    public String getRn() {
        return rn;
    }

    public String getRp() {
        return rp;
    }

    public String getRpk() {
        return rpk;
    }

    public String getRss() {
        return rss;
    }

    public int getRui() {
        return rui;
    }

    public String getScc() {
        return scc;
    }

    public String getScity() {
        return scity;
    }

    public String getSd() {
        return sd;
    }

    public String getSf() {
        return sf;
    }

    public String getSip() {
        return sip;
    }

    public String getSn() {
        return sn;
    }

    public String getSni() {
        return sni;
    }

    public int getSp() {
        return sp;
    }

    public String getSpag() {
        return spag;
    }

    public String getSpaxh() {
        return spaxh;
    }

    public int getSpg() {
        return spg;
    }

    public int getSph() {
        return sph;
    }

    public int getSpi() {
        return spi;
    }

    public int getSpr() {
        return spr;
    }

    public int getSpt() {
        return spt;
    }

    public int getSpw() {
        return spw;
    }

    public int getSpxh() {
        return spxh;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSt() {
        return st;
    }

    public int getVw() {
        return vw;
    }
    /**
     * Setters store values as given, with no validation, trimming or case change.
     */
    public void setA(String a) {
        this.a = a;
    }

    public void setCw(int cw) {
        this.cw = cw;
    }

    public void setOip(String oip) {
        this.oip = oip;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setPik(String pik) {
        this.pik = pik;
    }

    public void setPo(String po) {
        this.po = po;
    }

    public void setPr(int pr) {
        this.pr = pr;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setPx(String px) {
        this.px = px;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setRht(String rht) {
        this.rht = rht;
    }

    public void setRmc(int rmc) {
        this.rmc = rmc;
    }

    public void setRn(String rn) {
        this.rn = rn;
    }

    public void setRp(String rp) {
        this.rp = rp;
    }

    public void setRpk(String rpk) {
        this.rpk = rpk;
    }

    public void setRss(String rss) {
        this.rss = rss;
    }

    public void setRui(int rui) {
        this.rui = rui;
    }

    public void setScc(String scc) {
        this.scc = scc;
    }

    public void setScity(String scity) {
        this.scity = scity;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public void setSf(String sf) {
        this.sf = sf;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public void setSpag(String spag) {
        this.spag = spag;
    }

    public void setSpaxh(String spaxh) {
        this.spaxh = spaxh;
    }

    public void setSpg(int spg) {
        this.spg = spg;
    }

    public void setSph(int sph) {
        this.sph = sph;
    }

    public void setSpi(int spi) {
        this.spi = spi;
    }

    public void setSpr(int spr) {
        this.spr = spr;
    }

    public void setSpt(int spt) {
        this.spt = spt;
    }

    public void setSpw(int spw) {
        this.spw = spw;
    }

    public void setSpxh(int spxh) {
        this.spxh = spxh;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setVw(int vw) {
        this.vw = vw;
    }

    /**
     * Builds a new HaloServer with id fixed at 1, so every parsed server carries the same id, and
     * identity between them rests on serverIp through HaloServer.equals. Credentials are copied as
     * received, and no decrypted field is set here.
     */
    public HaloServer parseServer() {
        HaloServer haloServer = new HaloServer();
        haloServer.id = 1;
        haloServer.serverName = getSn();
        haloServer.serverIp = getSip();
        String serverCountryCode = getScc();
        // A missing code becomes "" so the toUpperCase calls below cannot throw, and the stored
        // code is then "" rather than null.
        if (serverCountryCode == null) serverCountryCode = "";
        // The check ignores case: "hk", "HK" and "tw" all become "CN". Any other code is stored in
        // its original case, so "jp" stays "jp".
        if ("TW".equals(serverCountryCode.toUpperCase()) || "HK".equals(serverCountryCode.toUpperCase())) {
            serverCountryCode = "CN";//按照CN来识别国家
        }
        // TW and HK entries are looked up under "CN", and that replaced code is also what
        // serverCountryCode stores.
        haloServer.serverCountry = CountryNameHelper.getCountryName(serverCountryCode);
        haloServer.serverCountryCode = serverCountryCode;
        haloServer.serverCity = scity;
        haloServer.serverDomain = sd;
        haloServer.serverCfDomain = scfd;
        haloServer.serverType = st;
        haloServer.serverPort = sp;
        haloServer.serverProtocol = pt;
        haloServer.serverPeriodRound = pr;
        haloServer.serverOutIp = oip;
        // Private ports and paths come through getters, while the public fields around them are
        // read directly; both ways give the same values.
        haloServer.serverPortTls = getSpt();
        haloServer.serverPortIk = getSpi();
        haloServer.serverPortReality = getSpr();
        haloServer.serverPortHy2 = getSph();
        haloServer.serverPortWs = getSpw();
        haloServer.serverPortGrpc = getSpg();
        haloServer.serverPathGrpc = getSpag();
        haloServer.serverPortXhttp = getSpxh();
        haloServer.serverPathXhttp = getSpaxh();
        haloServer.serverFlow = sf;
        haloServer.serverSni = sni;
        haloServer.raySslSecurity = rss;
        haloServer.rayNet = rn;
        haloServer.rayEncryption = re;
        haloServer.rayHeaderType = rht;
        haloServer.rayPath = rp;
        haloServer.rayMuxCount = rmc;
        haloServer.rayUseIp = rui;
        haloServer.rayPubkey = rpk;
        haloServer.account = a;
        haloServer.password = p;
        haloServer.psk = psk;
        haloServer.serverShortId = ssid;
        haloServer.passwordXray = getPx();
        haloServer.passwordIk = getPik();
        haloServer.passwordObfs = getPo();
        haloServer.connectionsWeight = cw;
        haloServer.vpsWeight = vw;
        return haloServer;
    }
}
