/*
 * Hosts a WebView in a fragment and drives it from its arguments: initData reads the title, URL,
 * inline HTML and a progress-style flag, then configures the WebView and loads either the inline
 * HTML or the URL. The WebView is built in code and added to a container in bindViews, and two
 * inner clients handle navigation and page events. PageClient sends tel:, mailto: and .pdf links
 * to outside apps through handleUrl, while ChromeClient updates the toolbar title and progress
 * indicators and stores file-upload callbacks that onActivityResult later answers. Back presses
 * walk the WebView history before finishing the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.views.BaseWebView;
import com.fenrivel.halovpnpro.views.ProgressWheel;

import app.base.BaseFragment;
import app.logging.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewFragment extends BaseFragment {

    /**
     * Request code linking startActivityForResult in openChooser to the checks in onActivityResult
     * and handleFileResult.
     */
    private static final int REQ_FILE_UPLOAD = 21354;

    public Toolbar toolbar;
    public AppBarLayout appBar;
    public BaseWebView webView;
    public ProgressBar progressBar;
    public ProgressWheel progressWheel;
    public LinearLayout webContainer;

    public String title, url, agent, content;
    public boolean showLoading = true;
    public boolean circleProgress = false;
    /**
     * Keeps the wheel from being hidden again within one load; onResume resets it.
     */
    public boolean wheelHidden = false;
    /**
     * When true, the next finished page clears the WebView history and resets this flag.
     */
    public boolean clearHistoryPending = false;
    /**
     * Multi-file callback from onShowFileChooser, answered with a Uri array.
     */
    public ValueCallback uploadCallback;
    /**
     * Single-file callback from the openFileChooser overloads, answered with one Uri.
     */
    public ValueCallback legacyUploadCallback;

    public static WebViewFragment newInstance(Bundle extras) {

        WebViewFragment frag = new WebViewFragment();
        // Null extras become an empty Bundle so readArguments can read getArguments directly;
        // missing keys then come back as null or false.
        frag.setArguments(extras != null ? extras : new Bundle());

        return frag;
    }

    private void onNavigationClick(View v) {

        onBack();
    }

    @Override
    public void onBack() {

        goBack();
    }

    /**
     * Goes back in WebView history while there is any; with none left it finishes the host
     * activity, so the fragment must be attached when this runs.
     */
    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {

            getActivity().finish();
        }

    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    @Override
    public void onLayoutReady() {
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
        webContainer = rootView.findViewById(R.id.layoutWebViewContainer);
        // Empties whatever the layout placed in the container so the code-built WebView is its
        // only child.
        webContainer.removeAllViews();
        webView = new BaseWebView(getActivity());
        LinearLayout.LayoutParams webParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        webContainer.addView(webView, webParams);
        progressBar = rootView.findViewById(R.id.pbLoading);
        // The horizontal bar starts visible; initData hides it when circle progress is requested.
        progressBar.setVisibility(View.VISIBLE);
        progressWheel = rootView.findViewById(R.id.pwLoading);
        toolbar = rootView.findViewById(R.id.toolbar);
        appBar = rootView.findViewById(R.id.layoutTitle);

        toolbar.setNavigationOnClickListener(this::onNavigationClick);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_webview,
                container,
                false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignores other request codes and any result that arrives when no upload callback is
        // pending.
        if ((requestCode != REQ_FILE_UPLOAD)
                || (legacyUploadCallback == null && uploadCallback == null)) {
            return;
        }

        // Only the single-file path uses this value; a cancelled pick or a missing intent gives
        // null.
        Uri result = intent != null && resultCode == Activity.RESULT_OK
                ? intent.getData() : null;

        // The multi-file callback takes priority when both are set.
        if (uploadCallback != null) {
            handleFileResult(requestCode, resultCode, intent);
            return;
        } else if (legacyUploadCallback != null) {
            legacyUploadCallback.onReceiveValue(result);
            // Each callback is answered once and cleared, so a later result with the same request
            // code stops at the null check above.
            legacyUploadCallback = null;
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is detached from its parent, stopped and stripped of JavaScript before
        // destroy; any exception is only logged so it does not propagate out of onDestroyView.
        try {
            if (webView != null) {
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object ev) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the progress wheel be hidden once more on the next load after returning.
        wheelHidden = false;
    }

    @Override
    public void initData() {
        setHasOptionsMenu(true);
        // readArguments must come first, because the checks below read circleProgress and
        // setupWebView reads url and content.
        readArguments();
        // The wheel starts hidden and comes back only in circle mode, where it takes the
        // horizontal bar's place.
        if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
        }
        if (circleProgress) {
            progressBar.setVisibility(View.GONE);
            if (progressWheel != null) {
                progressWheel.setVisibility(View.VISIBLE);
            }
        }
        setupWebView();
    }

    public void readArguments() {

        // Relies on arguments having been set, as newInstance always does.
        Bundle extras = getArguments();
        title = extras.getString("webTitle");
        url = extras.getString("webUrl");
        agent = extras.getString("webAgent");
        content = extras.getString("webContent");
        circleProgress = extras.getBoolean("webContentCircleProgress");
        //check empty
        if (TextUtils.isEmpty(url)) {
            url = "";
        }
        // A null title leaves the toolbar title empty; onProgressChanged then fills it from the
        // page title.
        toolbar.setTitle(title);
        setShowLoading(true);
    }

    public void setupWebView() {
        // Skips setup when the fragment is not attached, since getResources below needs a host.
        if (!isAdded()) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        if (url.startsWith("file://")) {
            settings.setJavaScriptEnabled(false);
        } else {
            settings.setJavaScriptEnabled(true);
        }
        settings.setLoadsImagesAutomatically(true);
        // Remote debugging of web contents is turned on only when the application's test-device
        // flag is set, and the setting applies to every WebView in the process.
        if (SwanApplication.testDeviceMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //width
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        if (screenWidth > 720) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setDisplayZoomControls(false);
        }

        // Lets a secure page load some insecure subresources, as the platform's compatibility mode
        // allows.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        // Back key presses inside the WebView go back in its history and are consumed; with no
        // history the event is returned unhandled.
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && ((WebView) v).canGoBack()) {
                    ((WebView) v).goBack();
                    return true;
                }
            }
            return false;
        });
        Logger.i("WebViewFragment", url);
        // Non-empty inline HTML takes precedence over the URL, which is still logged above.
        if (!TextUtils.isEmpty(content)) {
            webView.loadData(content, "text/html; charset=utf-8", "UTF-8");
        } else {
            webView.loadUrl(url);
        }
    }

    public final void handleFileResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode != REQ_FILE_UPLOAD) || (uploadCallback == null)) {
            return;
        }

        // Stays null on a cancelled pick or missing intent, telling the WebView no file was
        // chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            // Multiple selections arrive as ClipData; each item's Uri fills the array in order.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }
            // When the intent also has a data string, a one-element array built from it replaces
            // the ClipData list.
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadCallback.onReceiveValue(results);
        uploadCallback = null;
    }

    /**
     * Any file type can be picked; if no app can show the chooser, the error is logged and the
     * stored callback is left set.
     */
    public final void openChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "Choose file to upload"),
                    REQ_FILE_UPLOAD);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.toString());
        }
    }

    /**
     * Returns true when the link was handed to another app, which keeps the WebView from loading
     * it; other links return false and load in place.
     */
    public boolean handleUrl(WebView view, String url) {
        Logger.d("WebViewFragment", url);
        boolean processed = true;
        if (url.startsWith("tel:")) {
            try {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(phoneIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "There are no phone applications installed.", Toast.LENGTH_LONG)
                        .show();
            }
        } else if (url.startsWith("mailto:")) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "There are no email applications installed.", Toast.LENGTH_LONG)
                        .show();
            }
        } else if (url.endsWith(".pdf")) {
            try {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                pdfIntent.setData(Uri.parse(url));
                startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "There are no browser applications installed.", Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            processed = false;
        }
        // After a handoff, a history index below zero means no page has been committed yet, so the
        // activity is finished.
        if (processed) {

            WebBackForwardList history = webView.copyBackForwardList();
            int pos = history.getCurrentIndex();
            Logger.d("WebBackForwardList", processed + "  " + pos + ":" + webView.getUrl()
                    + "  next:" + url);
            if (pos < 0 && getActivity() != null) {
                getActivity().finish();
            }
        }
        return processed;
    }

    public class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clearing after the page finished leaves the just-loaded page as the only history
            // entry.
            if (clearHistoryPending) {
                Logger.i("WebViewFragment", "clearHistory now");
                clearHistoryPending = false;
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * The newer error callback is reduced to the older four-argument form so both end in one
         * place.
         */
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            onReceivedError(view, error.getErrorCode(), error.getDescription()
                    .toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // When attached, every certificate error is logged with the page URL and the load is
            // cancelled.
            if (!isAdded()) {
                return;
            }
            Logger.w("webviewFragment", view.getUrl());
            handler.cancel();
        }

        /**
         * Both overloads route to handleUrl: the request form on newer platforms, the string form
         * on older ones.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(webView, uri.toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

    public class ChromeClient extends WebChromeClient {

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // A detached fragment returns true without showing a dialog or calling confirm or
            // cancel.
            if (!isAdded()) {
                return true;
            }
            // Shows the page's confirm message; OK confirms and Cancel cancels the JavaScript
            // result.
            new androidx.appcompat.app.AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.dialog_info)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .create()
                    .show();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Past 30% the page title replaces the toolbar title, but only when no title argument
            // was given.
            if (progress > 30) {
                if (TextUtils.isEmpty(title)) {
                    toolbar.setTitle(view.getTitle());
                }
            }
            // Circle mode keeps the bar hidden and hides the wheel once progress passes 80; bar
            // mode hides the bar past 80 and shows it again when a new load reports 80 or less,
            // e.g. 50 shows it, 90 hides it, then 10 shows it again.
            if (circleProgress) {
                progressBar.setVisibility(View.GONE);
                if (progress > 80 && !wheelHidden) {
                    wheelHidden = true;
                    progressWheel.setVisibility(View.GONE);
                }
            } else {
                if (progress > 80) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The bar's progress is updated even while it is hidden.
            progressBar.setProgress(progress);
            super.onProgressChanged(view, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        /**
         * Stores the callback and returns true, so this fragment must answer it later through
         * onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
                                         FileChooserParams fileChooserParams) {

            uploadCallback = filePathCallback;
            openChooser();
            return true;
        }

        /**
         * Older-platform chooser entry points; all three overloads store a single-file callback
         * and share openChooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            legacyUploadCallback = uploadMsg;
            openChooser();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

            legacyUploadCallback = uploadMsg;
            openChooser();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                    String capture) {

            legacyUploadCallback = uploadMsg;
            openChooser();
        }
    }
}
