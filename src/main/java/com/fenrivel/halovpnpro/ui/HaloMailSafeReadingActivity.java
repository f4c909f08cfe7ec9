/*
 * Shows a fixed information screen with three rows, each drawn from one shared row layout and
 * given its own icon, title and body text. initViews sets up the toolbar and finds the scroll
 * view, onViewReady fills the rows, and the view is then scrolled back to the top.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import app.ui.ToolbarStyles;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

public class HaloMailSafeReadingActivity extends BaseActivity {

    public NestedScrollView scrollView;

    public static void start(@NonNull Context context) {
        context.startActivity(new Intent(context, HaloMailSafeReadingActivity.class));
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_safe_reading);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onViewReady() {
        bindRow(R.id.rowHaloMailSafeReadingZeroStorage,
                R.drawable.ic_halo_mail_settings_shield_check,
                R.string.halo_mail_safe_reading_zero_storage_title,
                R.string.halo_mail_safe_reading_zero_storage_body);
        bindRow(R.id.rowHaloMailSafeReadingImages,
                R.drawable.ic_halo_mail_notification,
                R.string.halo_mail_safe_reading_images_title,
                R.string.halo_mail_safe_reading_images_body);
        bindRow(R.id.rowHaloMailSafeReadingLinks,
                R.drawable.ic_halo_mail_guide_arrow_right,
                R.string.halo_mail_safe_reading_links_title,
                R.string.halo_mail_safe_reading_links_body);
        // The scroll is posted so that it runs after the current layout pass, when the content
        // height is known. The null check covers a layout without the scroll view.
        if (scrollView != null) {
            scrollView.post(this::scrollToTop);
        }
    }

    @Override
    public void onAfterCreate() {
    }

    /**
     * Because the title is set only when an action bar exists, no title is set if
     * setSupportActionBar leaves none.
     */
    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        scrollView = findViewById(R.id.scrollHaloMailSafeReading);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.halo_mail_safe_reading_title);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }

    private void onNavigateBack(@NonNull View view) {
        finish();
    }

    private void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * Every row reuses the same child ids, so the children are looked up inside the given row, not
     * across the whole activity. A missing row or missing child is skipped silently.
     */
    public final void bindRow(@IdRes int rowId,
                              @DrawableRes int iconRes,
                              @StringRes int titleRes,
                              @StringRes int bodyRes) {
        View row = findViewById(rowId);
        if (row == null) {
            return;
        }
        ImageView icon = row.findViewById(R.id.ivHaloMailSafeReadingIcon);
        TextView title = row.findViewById(R.id.tvHaloMailSafeReadingRowTitle);
        TextView body = row.findViewById(R.id.tvHaloMailSafeReadingRowBody);
        if (icon != null) {
            icon.setImageResource(iconRes);
        }
        if (title != null) {
            title.setText(titleRes);
        }
        if (body != null) {
            body.setText(bodyRes);
        }
    }
}
