/*
 * Moves VPN commands onto the main thread and routes each one to a callback supplied at
 * construction. Connect, disconnect and try-next commands each keep one pending slot and one
 * reusable task. Several submissions of one kind before the main looper runs therefore collapse
 * into a single run with the latest command. Other commands are posted one by one. On the main
 * thread, handleCommand checks the flow state from flowStateSupplier before try-next or
 * ad-complete work, and reports ad-complete state changes through stateConsumer.
 */
package app.vpn.command;

import android.os.Handler;
import android.os.Looper;

import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;

import app.logging.Logger;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class VpnCommandBus {

    @FunctionalInterface
    public interface TryNextRunner {
        void run(HaloServer server);
    }

    @FunctionalInterface
    public interface DisconnectRunner {
        void run();
    }

    @FunctionalInterface
    public interface AdCompleteRunner {
        void run(boolean success, String reason);
    }

    /**
     * Bound to the main looper, so every task posted by submit, and thus each handleCommand call
     * it causes, runs on the main thread.
     */
    public final Handler handler;
    public final Runnable connectRunner;
    public final TryNextRunner tryNextRunner;
    public final DisconnectRunner disconnectRunner;
    /**
     * flowStateSupplier must yield a VpnFlowState or null, because handleCommand casts its result.
     */
    public final Supplier flowStateSupplier;
    /**
     * Receives the VpnFlowState chosen on the ad-complete path: IDLE or CONNECTED.
     */
    public final Consumer stateConsumer;
    public final AdCompleteRunner adCompleteRunner;
    /**
     * Counts as a yes only when it yields Boolean.TRUE; null, FALSE or any other value means no.
     */
    public final Supplier shouldProceedSupplier;

    /**
     * Latest not-yet-run command of each coalesced kind; the matching task takes it and clears the
     * slot.
     */
    public VpnCommand pendingConnect;
    public VpnCommand pendingDisconnect;
    public VpnCommand pendingTryNext;

    /**
     * Fixed task instances, so removeCallbacks can find and drop an already-queued task of the
     * same kind before it is posted again.
     */
    public final Runnable connectTask = () -> runPendingConnect();
    public final Runnable disconnectTask = () -> runPendingDisconnect();
    public final Runnable tryNextTask = () -> runPendingTryNext();

    public VpnCommandBus(
            Runnable connectRunner,
            TryNextRunner tryNextRunner,
            DisconnectRunner disconnectRunner,
            Supplier flowStateSupplier,
            Consumer stateConsumer,
            AdCompleteRunner adCompleteRunner,
            Supplier shouldProceedSupplier) {
        this.connectRunner = connectRunner;
        this.tryNextRunner = tryNextRunner;
        this.disconnectRunner = disconnectRunner;
        this.flowStateSupplier = flowStateSupplier;
        this.stateConsumer = stateConsumer;
        this.adCompleteRunner = adCompleteRunner;
        this.shouldProceedSupplier = shouldProceedSupplier;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // Connect, disconnect and try-next commands are coalesced: a newer one replaces the pending one of its kind.
    public void submit(VpnCommand command) {
        if (command == null) {
            return;
        }

        if (command instanceof ConnectCommand) {
            pendingConnect = command;
            // Removing before posting keeps at most one connect task queued and moves it to the
            // back. For example, connect, disconnect, connect in quick succession runs disconnect,
            // then the second connect once.
            handler.removeCallbacks(connectTask);
            handler.post(connectTask);
            return;
        }

        if (command instanceof DisconnectCommand) {
            pendingDisconnect = command;
            handler.removeCallbacks(disconnectTask);
            handler.post(disconnectTask);
            return;
        }

        if (command instanceof TryNextCommand) {
            // The slot is written under the bus lock and read and cleared under it in
            // runPendingTryNext, so the two steps cannot interleave.
            synchronized (this) {
                pendingTryNext = command;
            }
            handler.removeCallbacks(tryNextTask);
            handler.post(tryNextTask);
            return;
        }

        // Any other command, such as AdCompleteCommand, is not coalesced: each one gets its own
        // posted lambda, and they run in submission order.
        handler.post(() -> dispatch(command));
    }

    /**
     * Drops a pending connect, disconnect or try-next command together with its queued task. Any
     * other class is ignored, and a task that is already running is not stopped.
     */
    public void clearPending(Class type) {
        if (type == TryNextCommand.class) {
            pendingTryNext = null;
            handler.removeCallbacks(tryNextTask);
        } else if (type == ConnectCommand.class) {
            pendingConnect = null;
            handler.removeCallbacks(connectTask);
        } else if (type == DisconnectCommand.class) {
            pendingDisconnect = null;
            handler.removeCallbacks(disconnectTask);
        }
    }

    public final void runPendingConnect() {
        // The slot is cleared before handling, so a command submitted during handleCommand stays
        // in the slot for its own newly posted task.
        VpnCommand c = pendingConnect;
        pendingConnect = null;
        if (c != null) {
            handleCommand(c);
        }
    }

    public final void runPendingDisconnect() {
        VpnCommand c = pendingDisconnect;
        pendingDisconnect = null;
        if (c != null) {
            handleCommand(c);
        }
    }

    public final void runPendingTryNext() {
        VpnCommand c;
        synchronized (this) {
            c = pendingTryNext;
            pendingTryNext = null;
        }
        if (c != null) {
            handleCommand(c);
        }
    }

    /**
     * Entry point for the per-command lambdas posted by submit for non-coalesced commands.
     */
    public final void dispatch(VpnCommand command) {
        handleCommand(command);
    }

    /**
     * Routes by command class. Each branch only logs when its runner is missing, and an
     * unrecognised class is only logged.
     */
    public final void handleCommand(VpnCommand command) {
        if (command == null) {
            return;
        }
        Logger.log("VpnCommandBus", "handleCommand " + command.getType());

        if (command instanceof ConnectCommand) {
            if (connectRunner != null) {
                connectRunner.run();
            } else {
                Logger.log("VpnCommandBus", "ConnectCommand ignored: no connectRunner");
            }
            return;
        }

        if (command instanceof TryNextCommand) {
            TryNextCommand tryNextCommand = (TryNextCommand) command;
            if (tryNextRunner == null || tryNextCommand.server == null) {
                Logger.log("VpnCommandBus", "TryNextCommand ignored: no runner or server");
                return;
            }
            // Without a flow-state supplier, try-next runs with no state check.
            if (flowStateSupplier != null) {
                VpnFlowState fs = (VpnFlowState) flowStateSupplier.get();
                // No switch to another server while an ad is awaited or a disconnect is in
                // progress.
                if (fs == VpnFlowState.WAITING_AD || fs == VpnFlowState.DISCONNECTING) {
                    Logger.log("VpnCommandBus", "TryNextCommand ignored: flowState=" + fs + " (WAITING_AD/DISCONNECTING)");
                    return;
                }
            }
            // The protocol index is logged one-based: currentProtocolIndex 0 with a queue of 3
            // prints "1/3".
            Logger.log("VpnCommandBus", "TryNextCommand run reason=" + tryNextCommand.reason
                    + " server=" + tryNextCommand.server.serverIp
                    + " protocol=" + tryNextCommand.server.getCurrentProtocol()
                    + " index=" + (tryNextCommand.server.currentProtocolIndex + 1) + "/" + (tryNextCommand.server.supportedProtocolQueue != null ? tryNextCommand.server.supportedProtocolQueue.size() : 0)
                    + " queue=" + (tryNextCommand.server.supportedProtocolQueue != null ? tryNextCommand.server.supportedProtocolQueue.toString() : "[]"));
            tryNextRunner.run(tryNextCommand.server);
            return;
        }

        if (command instanceof DisconnectCommand) {
            if (disconnectRunner != null) {
                disconnectRunner.run();
            } else {
                Logger.log("VpnCommandBus", "DisconnectCommand ignored: no disconnectRunner");
            }
            return;
        }

        if (command instanceof AdCompleteCommand) {
            AdCompleteCommand ac = (AdCompleteCommand) command;
            // Ad completion counts only in WAITING_AD or CONNECTED; a null state from the supplier
            // fails this check, so the command is ignored.
            if (flowStateSupplier != null) {
                VpnFlowState fs = (VpnFlowState) flowStateSupplier.get();
                if (fs != VpnFlowState.WAITING_AD && fs != VpnFlowState.CONNECTED) {
                    Logger.log("VpnCommandBus", "AdCompleteCommand ignored: flowState=" + fs + " (not WAITING_AD/CONNECTED)");
                    return;
                }
            }
            // A missing supplier means proceed. When the supplier says no, the flow goes back to
            // IDLE and adCompleteRunner is not called. The success flag does not choose the
            // branch; it is only logged and passed on.
            boolean shouldProceed = shouldProceedSupplier == null || Boolean.TRUE.equals(shouldProceedSupplier.get());
            if (!shouldProceed) {
                if (stateConsumer != null) {
                    stateConsumer.accept(VpnFlowState.IDLE);
                }
                Logger.log("VpnCommandBus", "AdCompleteCommand -> IDLE (success=" + ac.success + " shouldProceed=" + shouldProceed + ")");
                return;
            }
            // CONNECTED is reported before adCompleteRunner is called, and it is reported even
            // when that runner is missing.
            if (stateConsumer != null) {
                stateConsumer.accept(VpnFlowState.CONNECTED);
            }
            if (adCompleteRunner != null) {
                adCompleteRunner.run(ac.success, ac.reason);
            } else {
                Logger.log("VpnCommandBus", "AdCompleteCommand ignored: no adCompleteRunner");
            }
            return;
        }

        Logger.log("VpnCommandBus", "unknown command type: " + command.getType());
    }
}
