/*
 * Tests the language picker, opened from the about screen. Picking an item and confirming it saves
 * the language, makes the legal page links carry it, and restarts the main screen in a new cleared
 * task using that locale. Before and After save and restore the JVM default locale and the saved
 * language, because the test changes both globally. After also calls
 * AboutActivityTest.forgetScreens to drop the screens the test opened.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.views.ConfirmDialog;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import app.servers.ServerManager;

/** The language picker, opened from settings: pick, confirm, saved, main screen restarted in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {
    /**
     * The JVM default locale before the test, restored afterwards.
     */
    private Locale locale;
    /**
     * The language saved before the test, written back afterwards.
     */
    private String label;

    @Before
    public void remember() {
        locale = Locale.getDefault();
        label = ServerManager.getInstance().getLanguage();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        ServerManager.getInstance().setLanguage(label);
        AboutActivityTest.forgetScreens();
    }

    @Test
    public void pickRestartsMainScreenInThatLanguage() {
        Activity about = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        about.findViewById(R.id.layoutLanguage).performClick();
        LanguageActivity language = (LanguageActivity) AppHost.start(shadowOf(about).getNextStartedActivity());
        RecyclerView list = ((PullToRefreshRecyclerView) language.findViewById(R.id.ptrList)).getRecyclerView();
        // English first, no Chinese, ten in all; English is the one selected.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("English", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(0, language.languageAdapter.selectedPosition);

        // Clicking the item only asks for a confirm; nothing is saved until the dialog's ok is
        // clicked.
        list.getChildAt(2).findViewById(R.id.layoutItem).performClick();   // fa-IR
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.okView.performClick();

        assertEquals("fa-IR", ServerManager.getInstance().getLanguage());
        // The legal pages are then asked for in that language.
        assertEquals("https://vpnapp.example/policy-app?lang=fa",
                AboutActivity.withLanguage("https://vpnapp.example/policy-app"));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The mask keeps just these two flags, so both must be set while any other flags are
        // ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        AppHost.bindServices();
        Activity main = AppHost.start(restart);
        // The restarted main screen's configuration should carry the picked language as its first
        // locale.
        assertEquals("fa", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
