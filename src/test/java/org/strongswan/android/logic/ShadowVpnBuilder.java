/*
 * Replaces two VpnService.Builder methods under Robolectric. Each one looks the package up in the
 * installed packages and records it for the test only when that lookup succeeds. Both return the
 * real builder.
 */
package org.strongswan.android.logic;

import android.content.pm.PackageManager;
import android.net.VpnService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of VpnService.Builder: the per-app rules are checked against the installed packages
 * (the device's package service, which Robolectric does not reach) and recorded for the test.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> disallowed = new ArrayList<>();
    public static final List<String> allowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // An unknown package makes this lookup throw NameNotFoundException, so the package is not
        // recorded.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowed.add(packageName);
        // Returned for chaining; the real builder itself gets no rule.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowed.add(packageName);
        return realBuilder;
    }

    @Resetter
    public static void reset() {
        disallowed.clear();
        allowed.clear();
    }
}
