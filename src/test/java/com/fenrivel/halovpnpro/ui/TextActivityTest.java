/*
 * Starts the text page with an intent carrying a "tag_content" extra and checks that tvContent
 * shows that string unchanged, line break included; after each test, cleanup is handed to
 * AboutActivityTest.forgetScreens.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text page, started by its intent as a caller would start it. */
@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {

    @After
    public void tearDown() {
        AboutActivityTest.forgetScreens();
    }

    @Test
    public void showsTheContentExtra() {
        Activity text = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TextActivity.class)
                .putExtra("tag_content", "Line one\nLine two"));
        assertEquals("Line one\nLine two", ((TextView) text.findViewById(R.id.tvContent)).getText().toString());
    }
}
