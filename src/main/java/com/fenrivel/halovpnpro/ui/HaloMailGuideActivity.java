/*
 * Shows a static, scrollable guide screen with a back-arrow toolbar. It can be launched from any
 * Context through start. Once the view is ready, the screen resets to the top, and the toolbar's
 * navigation button closes it.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import app.ui.ToolbarStyles;

public class HaloMailGuideActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, HaloMailGuideActivity.class));
    }

    public NestedScrollView guideScrollView;

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_guide);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        guideScrollView = findViewById(R.id.scrollHaloMailGuide);

        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.halo_mail_guide_title);
        }

        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    @Override
    public void onAfterCreate() {
    }

    @Override
    public void onViewReady() {
        // The scroll is posted so it runs after layout, when the content height is known, and the
        // guide always opens at its top.
        guideScrollView.post(this::scrollToTop);
    }

    private void scrollToTop() {
        guideScrollView.scrollTo(0, 0);
    }

    private void onBackClick(View view) {
        finish();
    }
}
