package org.strongswan.android.logic;

import org.strongswan.android.logic.VpnStateService.ErrorState;

/**
 * Time to wait before retrying a failed connection. The wait doubles with each retry, starting at
 * 2 s, up to VpnStateService.MAX_RETRY_INTERVAL. Errors the user has to fix get no retry (0).
 */
public class RetryTimeoutProvider {
    private static final long RETRY_BASE_INTERVAL = 2000L;
    private int mRetry;

    public void reset() {
        mRetry = 0;
    }

    public long getTimeout(ErrorState error) {
        switch (error) {
            case AUTH_FAILED:
            case PEER_AUTH_FAILED:
            case PASSWORD_MISSING:
            case CERTIFICATE_UNAVAILABLE:
                return 0;
            default:
                long timeout = RETRY_BASE_INTERVAL << Math.min(mRetry++, 16);
                return Math.min(timeout, VpnStateService.MAX_RETRY_INTERVAL);
        }
    }
}
