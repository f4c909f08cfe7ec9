/*
 * Shows the string passed in the tag_content intent extra in a TextView, under a toolbar whose up
 * arrow finishes the activity.
 */
package com.fenrivel.halovpnpro.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TextActivity extends BaseActivity {
    public TextView contentText;

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_text);
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar just installed the toolbar, so getSupportActionBar returns it here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

         contentText = findViewById(R.id.tvContent);
    }

    @Override
    public void onViewReady() {
        // Needs contentText from initViews; a missing extra gives null, and setText(null) shows
        // empty text.
        String stringExtra = getIntent().getStringExtra("tag_content");
        contentText.setText(stringExtra);
    }

    @Override
    public void onAfterCreate() {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {

    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }
}
