// Stand-in for com.mukesh.MarkdownView (not served by any registry here): a WebView that renders the
// markdown text it is given as HTML (with commonmark, served) and can open tapped links in the browser.
package com.mukesh;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownView extends WebView {
    private boolean openUrlInBrowser;

    public MarkdownView(Context context) { this(context, null); }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!openUrlInBrowser) return false;
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
    }

    public void setOpenUrlInBrowser(boolean openUrlInBrowser) { this.openUrlInBrowser = openUrlInBrowser; }

    /** Renders the markdown text as the page's HTML body. */
    public void setMarkDownText(String markdown) {
        String body = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown == null ? "" : markdown));
        loadDataWithBaseURL("file:///android_asset/", "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>",
                "text/html", "UTF-8", null);
    }
}
