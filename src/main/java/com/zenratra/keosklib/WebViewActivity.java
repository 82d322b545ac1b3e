/*
 * A full-screen browser. It builds a WebView in code, sets a plain WebViewClient so that followed
 * links load inside this view, and loads the URL passed in the launching intent.
 */
package com.zenratra.keosklib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page whose URL comes in the extra com.zenratra.startup.URL_STRING.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("com.zenratra.startup.URL_STRING"));
    }
}
