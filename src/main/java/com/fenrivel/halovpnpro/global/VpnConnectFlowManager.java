/*
 * Drives one connection attempt over a copied server list, trying each server's remaining
 * protocols before moving to the next server and stopping once the list is used up. startFlow
 * resets the state and makes the first attempt through tryNextLocked. onEvent drops events that
 * are cancelled, arrive before any flow, carry another connection id or repeat a failure, then
 * either reports success or advances again. Cancellation, the current position, the active
 * connection id and the last event key are shared by all of these steps, and every UI or network
 * effect goes through FlowCallback.
 */
package com.fenrivel.halovpnpro.global;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 连接流程引擎：
 *
 * - 只在有限事件时才推进流程，避免“随意触发就连接下一个”
 */
public final class VpnConnectFlowManager {

    // ---- flow control ----
    public final AtomicLong flowIdGenerator = new AtomicLong(1L);
    /**
     * Stays 0 until the first startFlow, disconnectManually or cancelManually, and onEvent ignores
     * everything while it is 0 or less; each of those calls takes a fresh id from flowIdGenerator,
     * so the first id handed out is 2.
     */
    public long activeFlowId = 0L;
    /**
     * Set on manual stop, on success and on every final failure, and it makes both onEvent and
     * tryNextLocked return at once; only startFlow and resetCancelled clear it.
     */
    public volatile boolean cancelled = false;

    // ---- flow state ----
    public List<HaloServer> serverList = Collections.emptyList();
    /**
     * Index of the next server to try; tryNextLocked raises it by one after each new server, but
     * not when it only switches protocol.
     */
    public int selectServerPosition = 0;
    /**
     * triedCount counts servers started in this flow, and maxTries is set to the list size by
     * startFlow.
     */
    public int triedCount = 0;
    public int maxTries = 0;
    public HaloServer currentServer = null;
    
    /**
     * -1 accepts events from any connection, 0 adopts the first positive id that arrives, and any
     * other value drops events whose id differs; tryNextLocked refreshes it from
     * callback.getConnId() after each connectServer.
     */
    public long activeConnId = -1L; 
    /**
     * Key of the last failure event that advanced the flow, so a second failure report for the
     * same connection cannot skip a server.
     */
    public String lastEventKey = null;
    /**
     * List index of currentServer, or -1 when no server has been picked yet in this flow.
     */
    public int currentConnectedPosition = -1;

    public final FlowCallback callback;

    /**
     * Events fed to onEvent; INIT_FAIL, PROBE_FAIL, UNREACHABLE and DISCONNECTED advance the flow,
     * while the others only update status or end it as connected.
     */
    public enum Evt {
        INIT_OK,
        INIT_FAIL,
        PROBE_OK,
        PROBE_FAIL,
        CONNECTED,
        DISCONNECTED,
        UNREACHABLE,
        ;

        /** All defined event constants in declaration order. */
        public static Evt[] allEvents() {
            // Builds a new array on each call, so a caller may change it without touching the
            // enum.
            return new Evt[]{
                    INIT_OK,
                    INIT_FAIL,
                    PROBE_OK,
                    PROBE_FAIL,
                    CONNECTED,
                    DISCONNECTED,
                    UNREACHABLE,
            };
        }
    }

    /**
     * Status codes passed to showStatus here are 4 for manual stop, 5 while trying and 6 when
     * connected; getConnId is read right after connectServer, and a negative getStartPosition
     * means there is no start position.
     */
    public interface FlowCallback {
        void showStatus(int status, HaloServer server, String msg);

        long getConnId();

        void stopConnection(int position);

        void connectServer(HaloServer server, String reason);

        void disconnect(String msg);

        void bindServer(HaloServer server, int position);

        boolean isReconnectCurrent();

        void notifyFinalFail(HaloServer lastTried, String msg);

        int getStartPosition();
    }

    public VpnConnectFlowManager(FlowCallback callback) {
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }


    /** 事件去重用的键：有 connId 时用 connId，否则用 server 描述 */
    public static String flowKey(long connId, HaloServer server) {
        // For example connId 7 gives "conn:7", so DISCONNECTED followed by UNREACHABLE for
        // connection 7 counts as a duplicate and only the first one advances; a negative id falls
        // back to the server description.
        if (connId >= 0) {
            return "conn:" + connId;
        }
        return "server:" + describeServer(server);
    }

    public static boolean isFailureEvent(Evt evt) {
        // Exactly these four events make onEvent call tryNextLocked and pass the duplicate-key
        // check.
        return evt == Evt.INIT_FAIL || evt == Evt.PROBE_FAIL || evt == Evt.UNREACHABLE || evt == Evt.DISCONNECTED;
    }

    /** 生成用于日志的 server 描述 */
    public static String describeServer(HaloServer server) {
        if (server == null) {
            return "null";
        }
        String currentProtocol = server.getCurrentProtocol();
        String queueText = server.supportedProtocolQueue != null ? server.supportedProtocolQueue.toString() : "[]";
        int queueSize = server.supportedProtocolQueue != null ? server.supportedProtocolQueue.size() : 0;
        // The index is shown 1-based, so currentProtocolIndex 0 with three queued protocols prints
        // "1/3"; a null queue prints "[]" and size 0.
        return server.serverIp
                + " domain=" + server.serverDomain
                + " protocol=" + currentProtocol
                + " index=" + (server.currentProtocolIndex + 1) + "/" + queueSize
                + " queue=" + queueText;
    }

    // ===================== Flow control =====================

    public synchronized void disconnectManually(String reason) {
        // The fresh flow id plus cancelled makes onEvent ignore every later event until startFlow
        // or resetCancelled; unlike cancelManually, this one also asks the callback to disconnect.
        activeFlowId = flowIdGenerator.incrementAndGet();
        cancelled = true;
        callback.disconnect("user");
        callback.showStatus(4, currentServer,
                "manual disconnect: " + reason);
    }

    public synchronized void cancelManually(String reason) {
        // Same stop as disconnectManually but without calling callback.disconnect.
        activeFlowId = flowIdGenerator.incrementAndGet();
        cancelled = true;
        callback.showStatus(4, currentServer,
                "manual disconnect: " + reason);
    }

    /**
     * Not synchronized; in this class it is only called from onEvent, which holds the lock.
     * Setting cancelled ends the flow, so later failure events for this connection do not start
     * another attempt.
     */
    public final void onConnected(HaloServer server, String msg) {
        cancelled = true;
        // Runs only once a server has been picked in this flow and passes its list index to
        // stopConnection.
        if (currentConnectedPosition >= 0) {
            callback.stopConnection(currentConnectedPosition);
        }
        callback.showStatus(6,
                server == null ? currentServer : server,
                msg == null ? "connected" : msg);
    }

    // ===================== Public events =====================

    /**
     * 流程事件入口（过滤过期与重复事件后推进流程）
     */
    public synchronized void onEvent(Evt evt, long eventConnId, HaloServer eventServer, String msg) {
        // Filter order matters: cancellation, then a started flow, then connection id, then
        // duplicate failures, so a stale or repeated event never reaches the switch.
        if (cancelled) {
            Logger.log("VpnConnectFlowManager", "onEvent skip: cancelled=true evt=" + evt);
            return;
        }
        if (activeFlowId <= 0) {
            Logger.log("VpnConnectFlowManager", "onEvent skip: activeFlowId=" + activeFlowId + " evt=" + evt);
            return;
        }

        // Example: with activeConnId 0, an event for id 12 makes 12 the active id, and a later
        // event for id 13 is dropped; with activeConnId -1 every id passes.
        if (activeConnId != -1 && eventConnId != activeConnId) {
            if (activeConnId == 0 && eventConnId > 0) {
                activeConnId = eventConnId;
            } else {
                Logger.log("VpnConnectFlowManager", "onEvent skip: connId mismatch activeConnId=" + activeConnId + " eventConnId=" + eventConnId + " evt=" + evt);
                return;
            }
        }

        Logger.log("VpnConnectFlowManager", "onEvent evt=" + evt + " eventConnId=" + eventConnId
                + " activeConnId=" + activeConnId
                + " eventServer=" + describeServer(eventServer)
                + " currentServer=" + describeServer(currentServer));

        boolean tryNext = isFailureEvent(evt);

        // Only failure events are deduplicated and recorded, so a success event never changes
        // lastEventKey.
        if (tryNext) {
            String key = flowKey(eventConnId, eventServer);
            if (key.equals(lastEventKey)) {
                Logger.log("VpnConnectFlowManager", "onEvent skip duplicate advance event key=" + key
                        + " evt=" + evt);
                return;
            }
            lastEventKey = key;
        }

        switch (evt) {
            case INIT_OK: {
                callback.showStatus(5, 
                        currentServer, 
                        "init ok, probing...");
                break;
            }
            // A successful probe and a CONNECTED event both finish the flow the same way.
            case PROBE_OK: {
                onConnected(eventServer, msg);
                break;
            }
            case CONNECTED: {
                onConnected(eventServer, msg);
                break;
            }
            case INIT_FAIL:
            case PROBE_FAIL:
            case UNREACHABLE: {
                // A null msg becomes an empty string, so the reason reads like "PROBE_FAIL ".
                tryNextLocked(evt.name() + " " + (msg == null ? "" : msg));
                break;
            }
            case DISCONNECTED: {
                tryNextLocked("DISCONNECTED " + (msg == null ? "" : msg));
                break;
            }
            default: {
                // ignore
                break;
            }
        }

    }

    public synchronized void resetCancelled() {
        cancelled = false;
    }

    public synchronized void setActiveConnId(long connId) {
        activeConnId = connId;
    }

    /**
     * Copies the list so later changes by the caller do not affect this flow, and returns the new
     * flow id even when it ends at once.
     */
    public synchronized long startFlow(List<HaloServer> list, boolean resetProtocolIndex) {
        long flowId = flowIdGenerator.incrementAndGet();
        activeFlowId = flowId;
        cancelled = false;
        serverList = list == null ? Collections.emptyList() : new ArrayList<>(list);
        Logger.log("VpnConnectFlowManager", "startFlow listSize=" + serverList.size()
                + " resetIndex=" + resetProtocolIndex);

        // With resetProtocolIndex every server starts again at its first protocol from position 0;
        // otherwise the flow resumes from the callback's start position.
        if (resetProtocolIndex) {
            selectServerPosition = 0;
        } else {
            selectServerPosition = 0;
            int initialPosition = callback.getStartPosition();
            if (initialPosition >= 0) {
                boolean reconnect = callback.isReconnectCurrent();
                // Example: start position 2 without reconnect gives 3, so a three-server list
                // fails right away with "queue exhausted or at end", while reconnect keeps 2 and
                // retries that server.
                selectServerPosition = initialPosition + (reconnect ? 0 : 1);
                Logger.log("VpnConnectFlowManager", "startFlow initialPosition=" + initialPosition
                        + " reconnectCurrent=" + reconnect
                        + " selectServerPosition=" + selectServerPosition);
            }
            if (selectServerPosition < 0) {
                selectServerPosition = 0;
            }
            if (serverList.isEmpty() || selectServerPosition >= serverList.size()) {
                cancelled = true;
                callback.notifyFinalFail(null, "queue exhausted or at end");
                return flowId;
            }
        }

        // Per-flow state is cleared only after the end-of-list check, so a flow that fails at once
        // leaves the previous flow's server and positions in place.
        triedCount = 0;
        maxTries = serverList.size();
        currentServer = null;
        activeConnId = -1L;
        lastEventKey = null;
        currentConnectedPosition = -1;

        if (resetProtocolIndex && serverList != null) {
            for (HaloServer s : serverList) {
                if (s != null) {
                    s.resetProtocolIndex();
                }
            }
        }

        tryNextLocked("startFlow");
        return flowId;
    }

    /**
     * 尝试下一个协议/Server。
     * 只在有限事件触发下推进，避免无限递增。
     */
    public final void tryNextLocked(String reason) {
        // Not synchronized; in this class it runs only from startFlow and onEvent, which hold the
        // instance lock, and it reads and writes all flow state.
        if (cancelled) return;
        int size = serverList == null ? 0 : serverList.size();
        Logger.log("VpnConnectFlowManager", "tryNextLocked reason=" + reason
                + " size=" + size
                + " maxTries=" + maxTries
                + " triedCount=" + triedCount
                + " selectServerPosition=" + selectServerPosition
                + " currentConnectedPosition=" + currentConnectedPosition
                + " currentServer=" + describeServer(currentServer));

        if (serverList == null || serverList.isEmpty()) {
            Logger.log("VpnConnectFlowManager", "tryNextLocked -> empty list, notifyUiFinalFail");
            callback.notifyFinalFail(null, "empty server list");
            cancelled = true;
            return;
        }

        // 优先尝试当前 Server 的下一个协议
        if (currentServer != null && currentServer.nextProtocol()) {
            Logger.log("VpnConnectFlowManager", "tryNextLocked -> next protocol on current server " + describeServer(currentServer));
            // Without a recorded position it binds the previous slot, wrapping around:
            // selectServerPosition 0 in a four-server list gives (0 - 1 + 4) % 4 = 3.
            int bindPos = currentConnectedPosition >= 0
                    ? currentConnectedPosition
                    : (selectServerPosition - 1 + serverList.size()) % serverList.size();
            if (bindPos < 0) {
                bindPos = 0;
            }
            callback.bindServer(currentServer, bindPos);
            callback.showStatus(5, currentServer,
                    "trying protocol " + (currentServer.currentProtocolIndex + 1)
                            + "/" + (currentServer.supportedProtocolQueue != null ? currentServer.supportedProtocolQueue.size() : 0));
            callback.connectServer(currentServer, "nextProtocol");
            activeConnId = callback.getConnId();
            return;

        }

        // The try limit is checked only after the current server has no protocols left.
        if (triedCount >= maxTries) {
            Logger.log("VpnConnectFlowManager", "tryNextLocked -> triedCount>=maxTries, notifyUiFinalFail");
            callback.notifyFinalFail(currentServer, "all failed, lastReason=" + reason);
            cancelled = true;
            return;
        }

        // When the server that just ran out of protocols is the last one in the list, the flow
        // ends instead of running off the end.
        if (currentServer != null && size > 0 && currentConnectedPosition == size - 1) {
            Logger.log("VpnConnectFlowManager", "tryNextLocked -> last server in list failed, notifyUiFinalFail");
            callback.notifyFinalFail(currentServer, "last server failed, lastReason=" + reason);
            cancelled = true;
            return;
        }

        // Positions are not wrapped back to the start: once selectServerPosition reaches the list
        // size the flow fails with "queue exhausted".
        int currentPosition = selectServerPosition;
        if (currentPosition >= size) {
            Logger.log("VpnConnectFlowManager", "tryNextLocked -> selectServerPosition>=size, notifyUiFinalFail");
            callback.notifyFinalFail(currentServer, "queue exhausted, lastReason=" + reason);
            cancelled = true;
            return;
        }

        int realPosition = currentPosition % size;
        if (realPosition < 0) {
            realPosition += size;
        }
        if (realPosition >= size) {
            callback.notifyFinalFail(currentServer, "invalid realPosition=" + realPosition + ", lastReason=" + reason);
            cancelled = true;
            return;
        }

        currentServer = serverList.get(realPosition);
        // The first server of a flow keeps its current protocol index, so a resumed flow continues
        // from where that server stopped; every later server starts at its first protocol.
        if (currentServer != null && triedCount > 0) {
            currentServer.resetProtocolIndex();
        }
        currentConnectedPosition = realPosition;
        callback.bindServer(currentServer, selectServerPosition);

        triedCount++;
        Logger.log("VpnConnectFlowManager", "tryNextLocked -> connect next server realPosition=" + realPosition
                + " triedCount=" + triedCount + "/" + maxTries
                + " server=" + describeServer(currentServer));
        callback.showStatus(5, currentServer,
                "trying " + triedCount + "/" + maxTries);
        callback.connectServer(currentServer, reason);
        // The new attempt's id replaces the old one, so onEvent drops late events from the
        // previous attempt.
        activeConnId = callback.getConnId();

        // Advanced only after the connect has started, so it always points at the next server to
        // try.
        selectServerPosition++;
    }

}
