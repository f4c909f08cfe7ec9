/*
 * Feeds a command bus with counting lambdas for connect, try-next and disconnect, plus a getter
 * and setter over a shared flow state. Every command is submitted twice before the main looper
 * runs, so merging shows as exactly one call of each kind. The flow is then set to DISCONNECTING,
 * and a further try-next makes no call.
 */
package app.vpn.command;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrivel.halovpnpro.vpn.VpnFlowState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.logic.VpnRig;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The command bus: repeated commands merge, and retries wait out a disconnect. */
@RunWith(RobolectricTestRunner.class)
public class VpnCommandBusTest {

    @Test
    public void repeatedCommandsMergeAndRetriesWaitOutADisconnect() {
        AtomicInteger connects = new AtomicInteger();
        AtomicInteger tries = new AtomicInteger();
        AtomicInteger disconnects = new AtomicInteger();
        // The bus reads the state through flow::get and writes it through the setter lambda, so
        // the test and the bus share one value.
        AtomicReference<VpnFlowState> flow = new AtomicReference<>(VpnFlowState.CONNECTING);
        VpnCommandBus bus = new VpnCommandBus(connects::incrementAndGet, s -> tries.incrementAndGet(),
                disconnects::incrementAndGet, flow::get, s -> flow.set((VpnFlowState) s), null, null);
        bus.submit(new ConnectCommand());
        bus.submit(new ConnectCommand());
        bus.submit(new TryNextCommand(VpnRig.server("a.example", "tls"), "PROBE_FAIL"));
        bus.submit(new TryNextCommand(VpnRig.server("a.example", "tls"), "PROBE_FAIL"));
        bus.submit(new DisconnectCommand("user"));
        bus.submit(new DisconnectCommand("user"));
        // Nothing runs until the looper idles, so all six commands are queued by the time the bus
        // handles them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connects.get());
        assertEquals(1, tries.get());
        assertEquals(1, disconnects.get());

        // Set directly; the bus sees it only through flow::get when it handles the next command.
        flow.set(VpnFlowState.DISCONNECTING);
        bus.submit(new TryNextCommand(VpnRig.server("a.example", "tls"), "PROBE_FAIL"));
        shadowOf(Looper.getMainLooper()).idle();
        // tries stays at 1: the retry made no call while the flow read DISCONNECTING.
        assertEquals(1, tries.get());
    }
}
