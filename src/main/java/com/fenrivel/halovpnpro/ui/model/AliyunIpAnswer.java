/*
 * Serializable record holding one answer entry's name, type, TTL and data string.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;

public class AliyunIpAnswer implements Serializable {

    public int TTL;
    public String data;
    public String name;
    public int type;
}
