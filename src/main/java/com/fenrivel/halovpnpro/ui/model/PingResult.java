/*
 * Holds servers split into a ping-success list and a ping-failure list.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;
import java.util.List;

public class PingResult implements Serializable {
    public List<HaloServer> pingSuccessList;//ping成功的服务器
    public List<HaloServer> pingFailList; //ping失败的服务器
}
