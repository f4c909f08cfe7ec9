/*
 * Shows a fixed list of language tags in a pull-to-refresh list with refreshing turned off, and
 * marks the entry that matches the language ServerManager currently reports. The two Chinese tags
 * are added only when LanguageUtils.isNotChinese returns true for them, while every other tag is
 * always listed. Choosing an entry asks AdManager to sync its ad configs, saves the tag through
 * LanguageSetter and records in SettingsStore that the language was switched. It then restarts
 * MainActivity in a new task, so the app is rebuilt with the saved language.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.model.LanguageItem;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshResultType;

import java.util.ArrayList;
import java.util.List;

import app.adapter.LanguageAdapter;

import org.greenrobot.eventbus.ThreadMode;

import app.ads.AdManager;
import app.core.LanguageSetter;
import app.servers.ServerManager;
import app.util.LanguageUtils;

import app.prefs.SettingsStore;

import org.greenrobot.eventbus.Subscribe;

public class LanguageActivity extends BaseActivity {

    public PullToRefreshRecyclerView languageList;

    public LanguageAdapter languageAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, LanguageActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_language);
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.title_language));
        languageList = findViewById(R.id.ptrList);
        // The adapter is created here but handed to the RecyclerView only in onViewReady, after
        // the layout manager is set.
        languageAdapter = new LanguageAdapter(activity);
        languageAdapter.setListener(itemClickListener);
        // The list is local and static, so the success state is shown at once and swipe-to-refresh
        // is disabled.
        languageList.showResultType(PullToRefreshResultType.LOAD_SUCCESS);
        languageList.getLayoutSwipeRefresh().setEnabled(false);
    }

    @Override
    public void onAfterCreate() {
    }

    @Override
    public void onViewReady() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        languageList.getRecyclerView().setLayoutManager(layoutManager);
        languageList.getRecyclerView().setAdapter(languageAdapter);

        // List order defines the adapter positions: with both Chinese tags included, "ar-AR" is at
        // index 3, and without them it is at index 1.
        List<LanguageItem> languageItems = new ArrayList<>();
        languageItems.add(new LanguageItem("en-GB"));
        addIfSupported(languageItems, "zh-CN");
        addIfSupported(languageItems, "zh-TW");
        languageItems.add(new LanguageItem("ar-AR"));
        languageItems.add(new LanguageItem("fa-IR"));
        languageItems.add(new LanguageItem("ru-RU"));
        languageItems.add(new LanguageItem("ja-JP"));
        languageItems.add(new LanguageItem("my-MM"));
        languageItems.add(new LanguageItem("hi-IN"));
        languageItems.add(new LanguageItem("id-ID"));
        languageItems.add(new LanguageItem("ur-PK"));
        languageItems.add(new LanguageItem("bn-BD"));
        // Preselects the first item whose tag equals ServerManager's getLanguage(). If
        // nothing matches, no position is set.
        for (int i = 0; i < languageItems.size(); i++) {
            if (languageItems.get(i).languageCountry.equals(ServerManager.getInstance().getLanguage())) {
                languageAdapter.setSelectedPosition(i);
                break;
            }
        }
        languageAdapter.setItems(languageItems);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * When LanguageUtils.isNotChinese returns false, the tag is skipped and every later entry
     * moves up one position.
     */
    public final void addIfSupported(List<LanguageItem> languageItems, String languageTag) {
        if (LanguageUtils.isNotChinese(languageTag)) {
            languageItems.add(new LanguageItem(languageTag));
        }
    }

    /**
     * Initialized as a field, so it already exists when initViews passes it to the adapter.
     */
    public LanguageAdapter.OnLanguageSelectedListener itemClickListener = new LanguageAdapter.OnLanguageSelectedListener() {
        @Override
        public void onLanguageSelected(View view, LanguageItem languageItem) {
            applyLanguage(languageItem);
        }
    };

    /**
     * Ad configs are synced and the tag is saved before the restart, so the relaunched
     * MainActivity sees the new language. The switch flag is stored as true on every selection,
     * even when the chosen tag is already the current one, and clearing the task also removes this
     * screen.
     */
    public final void applyLanguage(LanguageItem languageItem) {
        AdManager.getInstance().syncAdConfigs();
        LanguageSetter.saveLanguage(activity, languageItem.languageCountry);
        new SettingsStore(activity).putBoolean("settings_has_switch_language", true);
        // Restart the main screen as a fresh task
        MainActivity.start(this, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other);
    }
}
