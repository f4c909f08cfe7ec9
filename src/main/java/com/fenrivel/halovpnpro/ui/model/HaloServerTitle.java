/*
 * Groups servers under one heading made of country, city and server type, and holds the full
 * server list, a second list of useful servers, a ping success count and a connect type. equals,
 * hashCode and getKey use only country, city and type, so two titles with different lists, counts
 * or country codes still match.
 */
package com.fenrivel.halovpnpro.ui.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class HaloServerTitle implements Serializable {
    public String serverCountry;        // 国家名称
    public String serverCountryCode;    // 国家代码
    public String serverType;           // 服务器类型
    public String serverCity;           // 城市名称
    public int pingSuccessCount;//ping成功的个数
    public List<HaloServer> haloServers;
    /**
     * Starts at 1, unlike the other int field here, which defaults to 0.
     */
    public int connectType = 1;
    public List<HaloServer> usefulHaloServers;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HaloServerTitle that = (HaloServerTitle) o;
        return Objects.equals(serverCountry, that.serverCountry) && Objects.equals(serverCity, that.serverCity) && Objects.equals(serverType, that.serverType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverCountry, serverCity, serverType);
    }

    /**
     * serverType is ignored here, so a title with only a type set still counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(serverCountry) && TextUtils.isEmpty(serverCity);
    }

    /**
     * Unlike getTitle, the type is joined with "-" without spaces: Japan, Tokyo, vip gives "Japan
     * - Tokyo-vip". Null parts print as "null".
     */
    public String getKey() {
        return serverCountry + " - " + serverCity + "-" + serverType;
    }

    public String getTitle() {
        return serverCountry + " - " + serverCity;
    }

    @Override
    public String toString() {
        // Labels itself "HaloServer{" and leaves out the lists, count and connect type.
        return "HaloServer{" +
                "serverCountry='" + serverCountry + '\'' +
                ", serverCountryCode='" + serverCountryCode + '\'' +
                ", serverType='" + serverType + '\'' +
                ", serverCity='" + serverCity + '\'' +
                '}';
    }
}
