/*
 * Shows a star-rating prompt and records each display in shared preferences. onViewReady
 * increments show_rate_count and stores the current time under rate_last_time. On confirm, zero
 * stars shows a hint, five stars sets rate_have_rated and opens the market through MarketLauncher,
 * and anything else just closes. The listeners set in onAfterCreate use views found in initViews,
 * so initViews must run first.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import app.util.MarketLauncher;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import app.prefs.SharedPrefs;

public class RateActivity extends BaseActivity {

    public TextView cancelView, sureView, hintView;
    public MaterialRatingBar ratingBar;
    /**
     * prefs and ratePrefs are built from the same activity; prefs holds the display counter and
     * time, ratePrefs the rated flag.
     */
    public SharedPrefs prefs;
    public SharedPrefs ratePrefs;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RateActivity.class));
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_rate);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        cancelView = findViewById(R.id.tvCancel);
        sureView = findViewById(R.id.tvSure);
        ratingBar = findViewById(R.id.rbRate);
        hintView = findViewById(R.id.tvHint);
    }

    @Override
    public void onAfterCreate() {
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);

        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // The hint reappears whenever the rating is cleared to zero.
                if (rating <= 0) {
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onViewReady() {
        prefs = new SharedPrefs(activity);
        int showRateCount = prefs.getInt("show_rate_count");
        // Example: a stored count of 2 becomes 3 on this display.
        prefs.putInt("show_rate_count", showRateCount + 1);
        prefs.putLong("rate_last_time", System.currentTimeMillis());

        ratePrefs = new SharedPrefs(activity);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Clicks act only while the inherited clickAllowed flag is true.
        if (clickAllowed) {
            int id = v.getId();
            if (id == R.id.tvCancel) {
                finish();
            } else if (id == R.id.tvSure) {
                if (ratingBar.getRating() <= 0f) {
                    hintView.setVisibility(View.VISIBLE);
                } else if (ratingBar.getRating() >= 5f) {
                    ratePrefs.putBoolean("rate_have_rated", true);
                    MarketLauncher.launch(activity);
                    finish();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
