/*
 * Opens the web page screen two ways and checks its fragment. The first test goes through the
 * policy row on the about screen and expects the policy URL and a matching toolbar title. The
 * other tests open the screen directly: inline content must be loaded instead of the URL, tel,
 * mailto and PDF links must be handed to other apps, and a tel link with no dialer must end in a
 * toast.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ui.WebViewFragment;

/** The web page screen, opened from settings' policy row, or with inline content. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @After
    public void tearDown() {
        // This test also opens AboutActivity, so it uses the about test's cleanup to drop opened
        // screens.
        AboutActivityTest.forgetScreens();
    }

    private static WebViewFragment fragment(Activity web) {
        // Assumes the page fragment is the first one in the manager.
        return (WebViewFragment) ((WebViewActivity) web).getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void policyRowLoadsThePolicyPage() {
        Activity about = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        about.findViewById(R.id.layoutPolicy).performClick();
        // The click only records the started intent; AppHost.start launches it for real.
        Activity web = AppHost.start(shadowOf(about).getNextStartedActivity());
        WebViewFragment page = fragment(web);
        assertEquals("https://vpnapp.example/policy-app", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(web.getString(R.string.protocol_policy), page.toolbar.getTitle().toString());
    }

    @Test
    public void inlineContentWinsAndOtherAppsGetTelMailAndPdfLinks() {
        Activity web = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("webUrl", "https://vpnapp.example/terms-app")
                .putExtra("webContent", "<p>Hello</p>"));
        WebViewFragment page = fragment(web);
        // Both a URL and content were given, and the content is what gets loaded.
        assertEquals("<p>Hello</p>", shadowOf(page.webView).getLastLoadData().data);

        // handleUrl returns true when it hands the link to another app, here a dial intent.
        assertTrue(page.handleUrl(page.webView, "tel:12345"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
        assertTrue(page.handleUrl(page.webView, "mailto:support@vpnapp.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(web).getNextStartedActivity().getAction());
        assertTrue(page.handleUrl(page.webView, "https://vpnapp.example/guide.pdf"));
        assertEquals("https://vpnapp.example/guide.pdf", shadowOf(web).getNextStartedActivity().getDataString());
        // A plain web link returns false, so the page stays in the WebView.
        assertFalse(page.handleUrl(page.webView, "https://vpnapp.example/faq"));
    }

    @Test
    public void telLinkWithoutADialerShowsAToast() {
        Activity web = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("webUrl", "https://vpnapp.example/terms-app"));
        WebViewFragment page = fragment(web);
        // With activity checks on, starting an intent that no installed app resolves fails, so the
        // tel link finds no dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(page.handleUrl(page.webView, "tel:12345"));
        assertEquals("There are no phone applications installed.", ShadowToast.getTextOfLatestToast());
    }
}
