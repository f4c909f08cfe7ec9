/*
 * Opens the rating prompt directly, sets the stars and taps submit, then checks the outcome. Five
 * stars mark the app rated, open its store page and finish; three stars finish with no store page
 * and no rated mark; zero stars leave the prompt open with its hint. Each showing is counted in
 * prefs, so two showings in one test give a count of two.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.SharedPrefs;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/** The rating prompt: five stars rate in the store, fewer close, every showing is counted. */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    @After
    public void tearDown() {
        AboutActivityTest.forgetScreens();
    }

    /** Starts the prompt by the intent RateActivity.start sends and submits the given stars. */
    private static RateActivity rate(float stars) {
        // The prompt is started the way RateActivity.start starts it, then the stars are set
        // before submit is tapped.
        RateActivity rate = (RateActivity) AppHost.start(
                new Intent(RuntimeEnvironment.getApplication(), RateActivity.class));
        ((MaterialRatingBar) rate.findViewById(R.id.rbRate)).setRating(stars);
        rate.findViewById(R.id.tvSure).performClick();
        return rate;
    }

    @Test
    public void fiveStarsMarkRatedAndOpenTheStore() {
        RateActivity rate = rate(5f);
        assertTrue(new SharedPrefs(rate).getBoolean("rate_have_rated"));
        // The store page is the market details link for this app's package name.
        assertEquals("market://details?id=" + rate.getPackageName(),
                shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(rate.isFinishing());
    }

    @Test
    public void fewerStarsCloseWithoutRatingAndNoneKeepsThePromptOpen() {
        RateActivity three = rate(3f);
        assertTrue(three.isFinishing());
        assertNull(shadowOf(three).getNextStartedActivity());
        assertFalse(new SharedPrefs(three).getBoolean("rate_have_rated"));

        RateActivity none = rate(0f);
        // No stars: the prompt stays open and shows its hint.
        assertFalse(none.isFinishing());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvHint).getVisibility());
        // Each showing is counted with its time.
        assertEquals(2, new SharedPrefs(none).getInt("show_rate_count"));
        // A nonzero last-shown time proves the showing was stored with its time.
        assertTrue(new SharedPrefs(none).getLong("rate_last_time", 0L) > 0L);
    }
}
