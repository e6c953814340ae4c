/*
 * Loads the page named by the "url" extra in a WebView under the title from the "title" extra.
 * initViews finds the views and builds the loading dialog; handleIntent then reads the extras and
 * calls initWebView, which sets options, attaches the clients and starts the load. The
 * WebViewClient dismisses the dialog when a page finishes, fails or meets a certificate error, and
 * sends links with schemes other than http and https to other apps.
 */
package com.bralerix.wallpaper.activity;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.base.BaseActivity;

import dialog.LoadingDialog;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    public WebView webView;
    public TextView titleView;
    public String url = "";

    /**
     * Object exposed to page scripts under the name "control" by initWebView.
     */
    public class JavascriptControl {
        JavascriptControl() {
        }
    }
    public ImageView backView;
    public TextView tipView;
    public LoadingDialog loadingDialog;
    public int type = 0;

    /**
     * Uses titleView here, and webView and tipView through initWebView, so it must run after
     * initViews or it throws a NullPointerException.
     */
    @Override
    public void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            titleView.setText(title);
            url = intent.getStringExtra("url");
            type = intent.getIntExtra("type", 0);
        }
        initWebView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.r;
    }

    @Override
    public void initViews() {
        adjustTitleBar(R.id.N0, 0);
        titleView = findViewById(R.id.P0);
        tipView = findViewById(R.id.z0);
        backView = findViewById(R.id.f);
        loadingDialog = new LoadingDialog(this, R.style.a);
        backView.setOnClickListener(this);
        webView = findViewById(R.id.Z0);
    }

    public final void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the page with the certificate error from loading; the dialog is
                // then dismissed, as for other errors.
                handler.cancel();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        WebViewActivity.this.startActivity(intent);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new JavascriptControl(), "control");
        webView.loadUrl(url);
        // The tip view is hidden as soon as loading starts, before the page finishes.
        tipView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.f) {
            finish();
        }
    }
}
