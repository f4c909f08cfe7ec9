/*
 * Bundles the outcome of a connection attempt: its error state, the server used, an attempt count
 * and a step number; getServerDomain returns an empty string rather than null when no server is
 * set.
 */
package com.fenrivel.halovpnpro.ui.model;

import org.strongswan.android.logic.VpnStateService;

public class ConnectResult {

  public VpnStateService.ErrorState error;
  public HaloServer server;
  public int connectCount;

  public int connectStep;

  public String getServerDomain() {
    return server != null ? server.serverDomain : "";
  }
}
