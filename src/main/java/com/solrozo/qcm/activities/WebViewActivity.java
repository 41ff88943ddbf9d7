/*
 * Loads the intent's data uri into a WebView with JavaScript enabled. Each finished page with a
 * non-empty title sets the screen title. Back steps through the page history before leaving the
 * screen, while the up arrow closes the screen at once.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.quasatro.quizzer.core.R;

/**
 * Shows the web page of its intent data in the platform's WebView; links open in the same view
 * and back goes back in the page history first.
 */
public class WebViewActivity extends AppCompatActivity {
    WebView webView;

    /**
     * The url becomes the intent data that onCreate loads.
     */
    public static void startWithUrl(Context context, String url) {
        context.startActivity(new Intent(context, WebViewActivity.class).setData(Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps followed links inside this view instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A null or empty page title keeps the previous screen title.
                if (view.getTitle() != null && !view.getTitle().isEmpty())
                    setTitle(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getDataString());
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only after the page history is used up.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up ignores the page history and closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
