/*
 * Shows markdown in a MarkdownView. The start helpers put the source URI in the intent data, with
 * an optional title. prepareContent looks up the view. onStreamLoaded reads the URI on a
 * background task and passes the text to loadText, or the error to handleLoadError. onTextLoaded
 * renders text into the view, and the view's scroll and content state is saved and restored with
 * the instance state.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import async.AsyncTask;
import async.CacheFactory;

import com.mukesh.MarkdownView;

import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.thread.ResultTask;
import app.thread.ThreadTask;
import utils.IOUtils;
import utils.StringUtils;

import java.io.IOException;
import java.net.URL;

public class MarkdownActivity extends BaseContentActivity {
    MarkdownView markdownView;

    /**
     * Reads argument 0 as a Uri and fetches it through java.net.URL. Schemes URL has no handler
     * for, such as content:, fail when the URL is built.
     */
    class MarkdownLoader extends ResultTask {
        @Override
        protected void execute(AsyncTask.PromiseArgs promiseArgs) throws IOException {
            String uri = promiseArgs.getTypedObject(0, Uri.class).toString();
            publishResult(IOUtils.readFully(new URL(uri).openStream()));
        }
    }

    /**
     * Kept so a second stream load can't start while one is running.
     */
    MarkdownLoader loadTask;

    /**
     * The title extra is added only when non-empty, so a blank title leaves it absent.
     */
    public static void startWithTitle(Activity activity, String title, String uri) {
        Intent intent = new Intent(activity, MarkdownActivity.class);
        if (!StringUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        intent.setData(Uri.parse(uri));
        activity.startActivity(intent);
    }

    public static void startWithUri(Context context, Uri uri) {
        Intent intent = new Intent(context, MarkdownActivity.class);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void startWithUrl(Context context, String url) {
        startWithUri(context, Uri.parse(url));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResIdsBlockG.activity_markdown);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        MarkdownView markdownView = this.markdownView;
        // Null-checked because the view is set only once prepareContent runs.
        if (markdownView != null) {
            markdownView.restoreState(bundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        MarkdownView markdownView = this.markdownView;
        if (markdownView != null) {
            markdownView.saveState(bundle);
        }
    }

    @Override
    protected void onTextLoaded(String content) {
        this.markdownView.setMarkDownText(content);
        // Links tapped in the rendered markdown open in the browser.
        this.markdownView.setOpenUrlInBrowser(true);
    }

    @Override
    protected void onStreamLoaded(Uri uri) {
        ThreadTask threadTask = this.loadTask;
        // A new load starts only when none exists or the previous one has stopped; a URI arriving
        // mid-load is dropped.
        if (threadTask == null || !threadTask.isRunning()) {
            this.loadTask = new MarkdownLoader();
            this.loadTask.addSuccessListener(new AsyncTask.PromiseCallback() {
                public void handleSuccess(String text) {
                    MarkdownActivity.this.loadText(text);
                }

                @Override
                public void onPromise(Object text) {
                    handleSuccess((String) text);
                }
            }).addErrorListener(new AsyncTask.PromiseCallback() {
                public void handleError(Throwable error) {
                    MarkdownActivity.this.handleLoadError(error);
                }

                @Override
                public void onPromise(Object error) {
                    handleError((Throwable) error);
                }
            });
            // The URI becomes argument 0, which MarkdownLoader reads.
            CacheFactory.getDefault().execute(this.loadTask, uri);
        }
    }

    @Override
    protected void prepareContent() {
        this.markdownView = (MarkdownView) findViewById(ResIdsBlockF.markdown_view);
    }
}
