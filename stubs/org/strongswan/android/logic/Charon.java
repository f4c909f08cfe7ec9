// Stand-in for the native charon IKE daemon (strongSwan's libcharon, reached through the
// androidbridge JNI library) that CharonVpnService drives. It does no IKE exchange: initiate
// reports the CHILD_SA as up, or the failure a test asked for, back through
// CharonVpnService.updateStatus, as the daemon does once the gateway answers.
package org.strongswan.android.logic;

import org.strongswan.android.data.VpnProfile;

/**
 * One daemon instance per CharonVpnService.
 */
public final class Charon {

    /** Status the next initiate reports instead of success (0 = succeed). */
    private static volatile int failNextWith = 0;

    private final CharonVpnService service;

    public Charon(CharonVpnService service) {
        this.service = service;
    }

    /** Test control: the next initiate reports this CharonVpnService.STATE_* error. */
    public static void failNextWith(int status) {
        failNextWith = status;
    }

    /** Sets up the IKE and CHILD SA to the profile's gateway and reports the outcome. */
    public void initiate(VpnProfile profile) {
        int fail = failNextWith;
        failNextWith = 0;
        if (fail != 0) {
            service.updateStatus(fail);
            return;
        }
        service.updateStatus(CharonVpnService.STATE_CHILD_SA_UP);
    }

    /** Deletes the SAs; nothing more is reported. */
    public void terminate() {
    }
}
