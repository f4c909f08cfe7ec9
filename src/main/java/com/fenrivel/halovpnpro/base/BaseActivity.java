package com.fenrivel.halovpnpro.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenrivel.halovpnpro.R;

import java.util.HashMap;

import app.core.LoadingDialogHelper;
import app.theme.ActivityStack;
import app.util.LanguageUtils;
import app.vpn.WindowStyler;

import network.request.HttpTaskManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base activity for the app, contains common functions for all activities
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set by onClick. Subclasses that call super.onClick should check it afterwards.
     */
    public boolean clickAllowed = true;
    public LoadingDialogHelper loader;
    public long lastClickTime;
    public Context activity;
    public boolean inBackground;
    public HashMap extras = new HashMap<>();
    
    @Override
    public void onClick(View v) {
        // A click within 500 ms of the last accepted click is rejected and does not reset the
        // timer. Example: accepted at 1000, rejected at 1400, accepted at 1500.
        long elapsed = System.currentTimeMillis() - lastClickTime;
        if (elapsed < 500) {
            clickAllowed = false;
            return;
        }
        lastClickTime = System.currentTimeMillis();
        clickAllowed = true;

    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    // ==================== Lifecycle Methods Section ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        activity = this;

        loader = new LoadingDialogHelper(this);
        // Applied before super.onCreate.
        LanguageUtils.initLanguage(activity);
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        ActivityStack.getInstance().add(this);
        
        // Hook order: onPreCreate, status bar, insets listener, initViews, onViewReady,
        // onAfterCreate.
        onPreCreate();
        setupStatusBar();

        View contentView = this.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(
                contentView,
                (view, insets) -> {
                    // System bar insets become padding on the content view. Returning CONSUMED
                    // stops child views from receiving them.
                    Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    view.setPadding(
                            innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });

        initViews();
        onViewReady();
        onAfterCreate();
        inBackground = false;
    }


    // ==================== Cleanup/Destruction Section ====================
    @Override
    public void onDestroy() {
        super.onDestroy();
        loader.dismiss();
        EventBus.getDefault().unregister(this);
        ActivityStack.getInstance().remove(this);
        // Cancels the HTTP tasks tied to this activity.
        HttpTaskManager.cancelAll(this);

    }

    // ==================== Navigation Section ====================
    @Override
    public void finish() {
        super.finish();
        // Every finish and start uses the same fade animation pair.
        overridePendingTransition(R.anim.in_fade, R.anim.out_fade);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.in_fade, R.anim.out_fade);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.in_fade, R.anim.out_fade);
    }

    // ==================== Back Button and Key Handling Section ====================
    @Override
    public void onBackPressed() {
        // Back and key input are ignored while inBackground. It is set only in onStop and cleared
        // in onStart, onResume and onSaveInstanceState.
        if (this.inBackground) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.inBackground) {
            // Returning true marks the key as consumed.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public boolean shouldUseDarkStatusBar() {
        return isDarkTheme();
    }

    // 渐变起始色：暗色主题返回 dawn_sky_top，否则返回 common_black_33_color
    public int getGradientStartColor() {
        return isDarkTheme()
                ? R.color.dawn_sky_top
                : R.color.common_black_33_color;
    }

    /**
     * Non-dark themes use the start colour here too, so the two ends match.
     */
    public int getGradientEndColor() {
        return isDarkTheme()
                ? R.color.dawn_sky_bottom
                : R.color.common_black_33_color;
    }

    // Subclasses with a fixed dark/light theme override this. Used by setupStatusBar.
    public boolean isDarkTheme() {
        return false;
    }

    // isFloatingWindow(): 通过主题属性判断当前 Activity 是否为浮窗，true 时跳过状态栏设置
    public final boolean isFloatingWindow() {
        // Recycling in finally releases the TypedArray even if the read throws.
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    // Floating (dialog-style) activities skip the styling entirely.
    public final void setupStatusBar() {
        if (isFloatingWindow()) {
            return;
        }
        WindowStyler.applyWindowColors(
                this,
                getGradientStartColor(),
                getGradientEndColor(),
                shouldUseDarkStatusBar());
    }

    // ==================== Lifecycle State Management Section ====================
    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        inBackground = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.inBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.inBackground = true;
    }

    // ==================== Event Handling Section ====================
    @Subscribe
    public void onEvent(Object event) {
        // Default implementation - can be overridden by subclasses
    }

    // ==================== View Setup Methods Section ====================
    /**
     * Hook for subclass-specific configuration that must run before
     * {@link #setupStatusBar()}. Called from {@link #onCreate}.
     */
    public void onPreCreate() {
        // no-op by default
    }

    /**
     * Called from {@link #onCreate} after the status bar is styled and the
     * window insets listener is installed. Override to find views and set
     * click listeners.
     */
    public void initViews() {
        // no-op by default
    }

    /**
     * Fires immediately after {@link #initViews()}.
     */
    public void onViewReady() {
        // no-op by default
    }

    /**
     * Fires just before {@link #onCreate} returns. May be empty.
     */
    public void onAfterCreate() {
        // no-op by default
    }


}
