/*
 * Describes one server entry: its address and country, per-protocol ports and paths, credentials
 * in raw and decrypted form, Xray transport settings and client-side runtime state such as ping
 * results and connection records. The protocol queue and currentProtocolIndex act as a cursor:
 * getCurrentProtocol reads the entry at the index, nextProtocol moves it forward until the last
 * entry, and resetProtocolIndex sets it back to zero. Identity rests only on serverIp, so equals,
 * hashCode and any set or map keyed by this type treat two entries with the same IP as one server,
 * whatever their other fields hold. copy duplicates every field and gives the copy its own
 * protocol list, so cursor moves on one object do not affect the other.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HaloServer implements Serializable {

    // ==========================
    // IP & 国家信息
    // ==========================
    public String serverCountry;        // 服务器所在国家
    public String serverCountryCode;    // 国家代码
    public String serverIp;             // 服务器IP，用于判断是否为同一服务器
    public String serverOutIp;          // 服务器出口IP地址
    public String serverCity;           // 服务器所在城市
    public String serverCfDomain;       // 服务器CF域名
    public String serverDomain;         // 服务器域名

    public int serverPort;              // 服务器端口
    public int serverPortTls;           // 服务器tls端口
    public int serverPortIk;            // 服务器ike端口
    public int serverPortReality;       // 服务器reality端口
    public int serverPortHy2;           // 服务器hysteria2端口
    public int serverPortWs;            // 服务器ws端口
    public int serverPortGrpc;          // 服务器grpc端口
    public String serverPathGrpc;       // 服务器grpc路径
    public int serverPortXhttp;         // 服务器xhttp端口
    public String serverPathXhttp;      // 服务器xhttp路径

    /**
     * Filled from the short record's pr field by HaloServerShort.parseServer; it is also carried
     * over by copy.
     */
    public int serverPeriodRound;
    public int serverOutPeriodRound;

    // ==========================
    // 用户认证信息
    // ==========================
    public String account;              // 用户账号
    public String password;             // 用户密码
    public int connectionsMax;          // 服务器最大连接数

    // ==========================
    // 服务器能力
    // ==========================
    public String serverType;           // 服务器类型 "vip" 为VIP服务器
    public String serverTag;            // 服务器标签
    public String serverProtocol;       // 支持的协议
    public String serverFlow;           // 服务器flow
    public String serverSni;            // 服务器SNI
    public String serverName;		    // 服务器名字 用于显示名称
    public String serverShortId;        // 服务器短id
    public String serverStatus;         // 服务器状态

    // ==========================
    // IpSec IKEv2 配置
    // ==========================
    public int ipsecStatus;             // IPsec状态
    public String psk;                  // IPsec IKE预共享密钥
    public String passwordIk;           // IKEv2密码
    public String passwordObfs;         // 混淆密码

    public String passwordXray;         // Xray密码

    // ==========================
    // Xray 配置
    // ==========================
    public String raySslSecurity;       // 传输层安全
    public String rayNet;               // 网络协议
    public String rayEncryption;        // 加密方式
    public String rayHeaderType;        // 头伪装
    public String rayPath;              // 路径
    public int rayMuxCount;             // 多路复用 连接数
    public int rayUseIp;                // 是否使用IP
    public String rayPubkey;            // 公钥

    // ==========================
    // 解密后的密码
    // ==========================
    public String decryptPassword;      // 解密后的密码
    public String decryptPsk;           // 解密后的IPsec IKE预共享密钥
    public String decryptShortId;       // 解密后的短id
    public String decryptPasswordIk;    // 解密后的IKEv2密码
    public String decryptPasswordXray;  // 解密后的Xray密码
    public String decryptPasswordObfs;  // 解密后的混淆密码

    // ==========================
    // 运行时动态字段（客户端本地使用）
    // ==========================
    public long id;                     // 服务器ID
    /**
     * Valid range is 0 to supportedProtocolQueue.size() - 1; a value outside it makes
     * getCurrentProtocol return null rather than throw.
     */
    public int currentProtocolIndex = 0;        // 协议重试轮询索引
    public int connections = 0;         // 连接数
    public int ping = 0;                     // ping 状态 PING_NONE/PING_FAIL/PING_SUCCESS

    public int connectionsWeight = 0;    // 连接数权重
    public int vpsWeight = 0;            // VPS权重
    public int openFixCache = 0;         // 0 : 默认
    /**
     * Separate from ping, which holds one of the PING_ constants; copy carries both values over.
     */
    public int pingResult2 = 0;          // ping 的结果
    public int connectRecord = 0;        // 本地连接记录
    public String connectRole = CONNECT_ROLE_DEFAULT; // 连接角色 default/incumbent/challenger
    /**
     * Stored as text, defaulting to "0.00", so callers must parse it before doing any arithmetic.
     */
    public String pingRatio = "0.00";     // ping 成功的比例
    public int queueStatus = 0;          // QUEUE_NORMAL/QUEUE_HIGH
    public long pingDelayTime = 0;      // ping 延时
    /**
     * Null until assigned; getCurrentProtocol and nextProtocol treat a null list and an empty list
     * alike, as having no protocol at all.
     */
    public List<String> supportedProtocolQueue; // 协议优先级队列

    /**
     * Values for the ping field; the field's default of 0 equals PING_NONE.
     */
    public static final int PING_NONE = 0;
    public static final int PING_FAIL = 1;
    public static final int PING_SUCCESS = 2;
    /**
     * Connection outcome codes; connectRecord's default of 0 equals CONNECT_NONE, and failure is
     * negative.
     */
    public static final int CONNECT_NONE = 0;
    public static final int CONNECT_FAIL = -1;
    public static final int CONNECT_SUCCESS = 1;
    /**
     * Values for queueStatus, whose default of 0 equals QUEUE_NORMAL.
     */
    public static final int QUEUE_NORMAL = 0;
    public static final int QUEUE_HIGH = 1;
    /**
     * Role names; connectRole starts as CONNECT_ROLE_DEFAULT.
     */
    public static final String CONNECT_ROLE_DEFAULT = "default";
    public static final String CONNECT_ROLE_INCUMBENT = "incumbent";
    public static final String CONNECT_ROLE_CHALLENGER = "challenger";

    /**
     * 返回当前协议
     */
    public String getCurrentProtocol() {
        // Covers a null queue and an index outside the list: for example, index 3 on a three-entry
        // queue returns null instead of throwing IndexOutOfBoundsException.
        if (supportedProtocolQueue == null || currentProtocolIndex < 0 || currentProtocolIndex >= supportedProtocolQueue.size()) {
            return null;
        }
        return supportedProtocolQueue.get(currentProtocolIndex);
    }

    /**
     * Returns the live list rather than a copy, so any change the caller makes alters this
     * server's queue and may shift what the current index points to.
     */
    public List<String> getProtocolQueue() {
        return supportedProtocolQueue;
    }

    public long getPingDelayTime() {
        return pingDelayTime;
    }

    /**
     * 切换到下一个协议
     *
     * @return true 成功，false 已无下一个协议
     */
    public boolean nextProtocol() {
        // A null or empty queue has nothing to switch to, and the index is left unchanged.
        if (supportedProtocolQueue == null || supportedProtocolQueue.isEmpty()) {
            return false;
        }
        // Advances only while a later entry exists. With three entries the index goes 0, 1, 2; a
        // call at index 2 returns false and leaves the index at 2.
        if (currentProtocolIndex + 1 < supportedProtocolQueue.size()) {
            currentProtocolIndex++;
            return true;
        }
        return false;
    }

    /**
     * 重置协议到第一个
     */
    public void resetProtocolIndex() {
        // Does not look at the queue, so after a reset with a null or empty queue
        // getCurrentProtocol still returns null.
        currentProtocolIndex = 0;
    }

    /**
     * Copies every field by hand, so a field added to this class must also be added here or copies
     * will lose its value. Strings are shared, since they are immutable; only the protocol list is
     * duplicated.
     */
    public HaloServer copy() {
        HaloServer haloServer = new HaloServer();
        haloServer.id = id;
        haloServer.serverName = serverName;
        haloServer.serverIp = serverIp;
        haloServer.serverCountry = serverCountry;
        haloServer.serverCountryCode = serverCountryCode;
        haloServer.serverCity = serverCity;
        haloServer.serverDomain = serverDomain;
        haloServer.serverCfDomain = serverCfDomain;
        haloServer.serverProtocol = serverProtocol;
        haloServer.serverStatus = serverStatus;
        haloServer.serverType = serverType;
        haloServer.serverTag = serverTag;
        haloServer.serverPort = serverPort;
        haloServer.serverPortTls = serverPortTls;
        haloServer.serverPortIk = serverPortIk;
        haloServer.serverPortReality = serverPortReality;
        haloServer.serverPortHy2 = serverPortHy2;
        haloServer.serverPortWs = serverPortWs;
        haloServer.serverPortGrpc = serverPortGrpc;
        haloServer.serverPathGrpc = serverPathGrpc;
        haloServer.serverPortXhttp = serverPortXhttp;
        haloServer.serverPathXhttp = serverPathXhttp;
        // A new ArrayList gives the copy an independent queue, while a null queue stays null.
        haloServer.supportedProtocolQueue = supportedProtocolQueue != null ? new ArrayList<>(supportedProtocolQueue) : null;
        // The index is kept, so the copy points at the same protocol as the original.
        haloServer.currentProtocolIndex = currentProtocolIndex;
        haloServer.ipsecStatus = ipsecStatus;
        haloServer.serverPeriodRound = serverPeriodRound;
        haloServer.serverOutIp = serverOutIp;
        haloServer.serverOutPeriodRound = serverOutPeriodRound;
        haloServer.serverSni = serverSni;
        haloServer.serverShortId = serverShortId;
        haloServer.serverFlow = serverFlow;
        haloServer.account = account;
        haloServer.password = password;
        haloServer.psk = psk;
        haloServer.passwordIk = passwordIk;
        haloServer.passwordObfs = passwordObfs;
        haloServer.passwordXray = passwordXray;

        haloServer.rayEncryption = rayEncryption;
        haloServer.raySslSecurity = raySslSecurity;
        haloServer.rayHeaderType = rayHeaderType;
        haloServer.rayNet = rayNet;
        haloServer.rayPath = rayPath;
        haloServer.rayMuxCount = rayMuxCount;
        haloServer.rayUseIp = rayUseIp;
        haloServer.rayPubkey = rayPubkey;

        haloServer.decryptPassword = decryptPassword;
        haloServer.decryptPsk = decryptPsk;
        haloServer.decryptShortId = decryptShortId;
        haloServer.decryptPasswordIk = decryptPasswordIk;
        haloServer.decryptPasswordXray = decryptPasswordXray;
        haloServer.decryptPasswordObfs = decryptPasswordObfs;

        haloServer.connections = connections;
        haloServer.connectionsMax = connectionsMax;
        haloServer.ping = ping;
        haloServer.connectionsWeight = connectionsWeight;
        haloServer.vpsWeight = vpsWeight;
        haloServer.openFixCache = openFixCache;
        haloServer.pingResult2 = pingResult2;
        haloServer.pingDelayTime = pingDelayTime;
        haloServer.connectRecord = connectRecord;
        haloServer.connectRole = connectRole;
        haloServer.pingRatio = pingRatio;
        haloServer.queueStatus = queueStatus;
        return haloServer;
    }

    /**
     * Only serverIp is compared. Two entries with the same IP but different ports or credentials
     * are equal, and two entries whose IPs are both null are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HaloServer that = (HaloServer) o;
        return Objects.equals(serverIp, that.serverIp);
    }

    /**
     * Hashes the same single field that equals compares, which keeps HashSet and HashMap lookups
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(serverIp);
    }

    /**
     * Builds "Country - City" and appends the name in parentheses only when it is non-null and
     * differs from the country. For example, Japan, Tokyo with name "JP-2" gives "Japan -
     * Tokyo(JP-2)", while name "Japan" gives plain "Japan - Tokyo". A null country or city prints
     * as "null".
     */
    public String getShowName() {
        String showName = serverCountry + " - " + serverCity;
        if (serverCountry != null && this.serverName != null && !serverCountry.equals(this.serverName)) {
            showName += "(" + serverName + ")";
        }
        return showName;
    }

    /**
     * The match is exact and case-sensitive, so "VIP" or a null type is not treated as vip.
     */
    public boolean isVipServer() {
        return "vip".equals(this.serverType);
    }

    /**
     * password, psk, decryptPassword and decryptPsk print as '***' when set. The other password
     * fields are not printed at all, while account and decryptShortId appear in full.
     */
    @Override
    public String toString() {
        return "HaloServer{" +
                "id=" + id +
                ", serverName='" + serverName + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverCountry='" + serverCountry + '\'' +
                ", serverCountryCode='" + serverCountryCode + '\'' +
                ", serverCity='" + serverCity + '\'' +
                ", serverDomain='" + serverDomain + '\'' +
                ", serverProtocol='" + serverProtocol + '\'' +
                ", serverStatus='" + serverStatus + '\'' +
                ", serverType='" + serverType + '\'' +
                ", serverTag='" + serverTag + '\'' +
                ", serverPort=" + serverPort +
                ", ipsecStatus=" + ipsecStatus +
                ", account='" + account + '\'' +
                ", password=" + (password != null ? "'***'" : "null") +
                ", psk=" + (psk != null ? "'***'" : "null") +
                ", serverOutIp='" + serverOutIp + '\'' +
                ", rayEncryption='" + rayEncryption + '\'' +
                ", raySslSecurity='" + raySslSecurity + '\'' +
                ", rayHeaderType='" + rayHeaderType + '\'' +
                ", rayNet='" + rayNet + '\'' +
                ", rayPath='" + rayPath + '\'' +
                ", rayMuxCount=" + rayMuxCount +
                ", rayUseIp=" + rayUseIp +
                ", rayPubkey='" + rayPubkey + '\'' +

                ", serverPortWs=" + serverPortWs +
                ", serverPortGrpc=" + serverPortGrpc +
                ", serverPortXhttp=" + serverPortXhttp +
                ", serverPathXhttp='" + serverPathXhttp + '\'' +
                ", serverPathGrpc='" + serverPathGrpc + '\'' +
                ", supportedProtocolQueue=" + supportedProtocolQueue +
                ", currentProtocolIndex=" + currentProtocolIndex +
                ", getCurrentProtocol='" + getCurrentProtocol() + '\'' +
                ", decryptPassword=" + (decryptPassword != null ? "'***'" : "null") +
                ", decryptPsk=" + (decryptPsk != null ? "'***'" : "null") +
                ", decryptShortId='" + decryptShortId + "'" +

                ", connections=" + connections +
                ", connectionsMax=" + connectionsMax +
                ", ping=" + ping +
                ", connectionsWeight=" + connectionsWeight +
                ", vpsWeight=" + vpsWeight +
                ", pingResult2=" + pingResult2 +
                ", connectRecord=" + connectRecord +
                ", connectRole='" + connectRole + '\'' +
                ", pingRatio='" + pingRatio + '\'' +
                ", queueStatus=" + queueStatus +
                '}';
    }
}
