/*
 * Hosts a WebViewFragment for a titled web page: launch puts the title and URL in the extras under
 * webTitle and webUrl, and onViewReady passes all extras to the fragment. The back key goes to the
 * fragment instead of closing the activity, and activity results and resumes are passed on to
 * every attached fragment.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;

import app.ui.WebViewFragment;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import app.logging.Logger;

public class WebViewActivity extends BaseActivity {

    private BaseFragment webFragment;

    public static void launch(Context c, String title, String url) {
        Intent intent = new Intent(c, WebViewActivity.class);
        intent.putExtra("webTitle", title);
        intent.putExtra("webUrl", url);
        c.startActivity(intent);
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_common_webview);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onViewReady() {
        webFragment = WebViewFragment.newInstance(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, webFragment, "WebViewFragment").commit();
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() <= 0) {
            return;
        }
        // Every attached fragment receives the result, not only the one that started the request.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back is always consumed and handled by the fragment; an IllegalStateException while
            // handling any key returns false, reporting the key as not handled.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                webFragment.onBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (IllegalStateException e2) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() <= 0) {
            return;
        }
        // Each attached fragment has its onResume invoked directly after the activity resumes.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onResume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // A throwaway WebView is created and destroyed before super.onCreate; any exception is
            // only logged and creation goes on.
            new WebView(this).destroy();
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        super.onCreate(savedInstanceState);
    }
}
