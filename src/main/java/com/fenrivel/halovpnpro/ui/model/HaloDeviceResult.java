/*
 * Serializable device report with country and server country, network type and IP, a point value,
 * the package name and a server time.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;

public class HaloDeviceResult implements Serializable {
    public String country;
    public String serverCountry;
    public String networkType;
    public String networkIp;
    public long point;
    public String packageName;
    public long serverTime;

    /**
     * serverCountry is not part of this string, so logs built from it will not show that field.
     */
    @Override
    public String toString() {
        return "HaloDeviceResult{" +
                "country='" + country + '\'' +
                ", networkType='" + networkType + '\'' +
                ", networkIp='" + networkIp + '\'' +
                ", point=" + point +
                ", packageName='" + packageName + '\'' +
                ", serverTime=" + serverTime +
                '}';
    }
}
