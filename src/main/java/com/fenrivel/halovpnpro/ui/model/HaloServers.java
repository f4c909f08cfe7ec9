/*
 * Serializable wrapper that carries a list of HaloServer entries as one object.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;
import java.util.List;

public class HaloServers implements Serializable {
    public List<HaloServer> list;

    public HaloServers(List<HaloServer> list) {
        this.list = list;
    }
}
