/*
 * Checks the connect flow's transition table directly, then through VpnStateService.setFlowState,
 * which must ignore a step the table refuses and keep its current state.
 */
package com.fenrivel.halovpnpro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.logic.VpnRig;
import org.strongswan.android.logic.VpnStateService;

/** The steps the connect flow may take, as VpnStateService enforces them. */
@RunWith(RobolectricTestRunner.class)
public class VpnFlowStateTest {

    @After
    public void tearDown() {
        VpnRig.reset();
    }

    @Test
    public void onlyTheTableStepsAreTaken() {
        assertFalse(VpnFlowState.canTransition(VpnFlowState.IDLE, VpnFlowState.CONNECTED));
        assertTrue(VpnFlowState.canTransition(VpnFlowState.CONNECTED, VpnFlowState.CONNECTING));
        assertFalse(VpnFlowState.canTransition(VpnFlowState.WAITING_AD, VpnFlowState.CONNECTING));

        VpnStateService vs = VpnRig.stateService();
        vs.setFlowState(VpnFlowState.CONNECTING);
        // From DISCONNECTING, a step back to CONNECTING is refused, so the next assertion still
        // sees DISCONNECTING.
        vs.setFlowState(VpnFlowState.DISCONNECTING);
        vs.setFlowState(VpnFlowState.CONNECTING);
        assertEquals(VpnFlowState.DISCONNECTING, vs.getFlowState());
        // DISCONNECTING to IDLE is allowed, so this one takes effect.
        vs.setFlowState(VpnFlowState.IDLE);
        assertEquals(VpnFlowState.IDLE, vs.getFlowState());
    }
}
