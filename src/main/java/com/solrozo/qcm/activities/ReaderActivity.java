/*
 * Shows a markdown document chosen by intent extras: inline text, a raw resource, or a URL fetched
 * on a background task. Every load goes through onRefresh, which reload calls at creation and the
 * swipe gesture calls later. Results go to showMarkdown, which also stops the refresh indicator.
 * Failures produce a toast and a dialog that either retries through reload or closes the activity.
 */
package com.solrozo.qcm.activities;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.CommonDialog;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.mukesh.MarkdownView;

import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Menus;
import resources.Raws;
import app.resources.ResourceIds;

import app.dialogs.MessageDialog;

import app.promise.CompletionCallback;

import async.AsyncTask;
import async.CacheFactory;

import app.thread.ThreadTask;

import java.io.IOException;
import java.net.URL;

import utils.IOUtils;
import utils.IconUtils;
import utils.StringUtils;

@Deprecated
public class ReaderActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{

    MarkdownView markdownView;
    String actionLabel;
    String actionUri;

    /**
     * Kept so a second remote load is refused while one is still running.
     */
    UrlLoadTask loadTask;

    SwipeRefreshLayout refreshLayout;

    private void showMarkdown(String content)
    {
        markdownView.setMarkDownText(content);
        // Links tapped in the rendered markdown open in a browser.
        markdownView.setOpenUrlInBrowser(true);

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    private void loadUri(Uri uri)
    {
        // A refresh during a running fetch is ignored; the earlier fetch's callbacks will show its
        // result.
        if (loadTask != null && loadTask.isRunning())
            return;

        (loadTask = new UrlLoadTask())
                .then(new AsyncTask.PromiseCallback<String>()
                {
                    @Override
                    public void onPromise(String s)
                    {
                        showMarkdown(s);
                    }
                })
                .catchError(new AsyncTask.PromiseCallback<Throwable>()
                {
                    @Override
                    public void onPromise(Throwable throwable)
                    {
                        showError(throwable);
                    }
                });

        // The URI becomes the task's first argument, which UrlLoadTask.execute reads back.
        CacheFactory.getInstance().execute(loadTask, uri);
    }

    private void showError(Throwable err)
    {
        // err is null when the data type is unknown, so only a real throwable is printed.
        if (err != null)
            err.printStackTrace();

        {
            ToastUtils.makeToastFromResource(this, ResourceIds.loading_failed, Toast.LENGTH_LONG).show();

            CommonDialog dialog = MessageDialog.showDialogWithButtons(this,
                    Drawables.ic_error,
                    getString(ResourceIds.error_title),
                    getString(ResourceIds.loading_failed_message),
                    new String[]{
                            getString(ResourceIds.retry),
                            getString(ResourceIds.close)},
                    new CompletionCallback<Integer>()
                    {
                        @Override
                        public void onComplete(Integer choice)
                        {
                            // Retry runs the whole load again from the intent; any other button
                            // closes the activity.
                            if (choice == Dialog.BUTTON_POSITIVE)
                            {
                                reload();
                            }
                            else
                                finish();
                        }
                    });

            // The dialog cannot be dismissed without a choice, so the user must retry or close.
            dialog.setCancelable(false);
            dialog.setCancelableOnTouchOutside(false);
        }
    }

    @Override
    public void onRefresh()
    {
        Bundle bundle = getIntent().getExtras();

        // Without extras there is nothing to show, so the activity closes.
        if (bundle == null)
        {
            finish();
            return;
        }

        // Defaults: data type text, and data pointing at the bundled default raw document.
        String dataType = bundle.getString("data_type", "text");
        String pkg = bundle.getString("data", "raw:///" + Raws.default_document);
        String tabTitle = bundle.getString("android.intent.extra.TITLE");
        actionLabel = bundle.getString("action_label", null);
        actionUri = bundle.getString("action_uri", null);

        if (!StringUtils.isEmpty(tabTitle))
        {
            setTitle(tabTitle);
            getSupportActionBar().setTitle(tabTitle);
        }

        try
        {
            // For text, the data extra itself is the markdown.
            if ("text".equals(dataType))
            {
                showMarkdown(pkg);

            }
            else if ("uri".equals(dataType))
            {
                Uri uri = Uri.parse(pkg);
                if ("raw".equals(uri.getScheme()))
                {
                    int resid = IconUtils.toInt(uri.getLastPathSegment()
                    );

                    showMarkdown(IOUtils.readToString(getResources().openRawResource(resid)));
                }
                else
                    loadUri(uri);
            }
            else
                showError(null);

        }

        catch (Exception e)
        {

            // Parse, resource and read errors from the branches above all end in the error dialog.
            showError(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_reader);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        markdownView = (MarkdownView) findViewById(Ids.markdown_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(Ids.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);

        // The first load happens at creation, with the indicator shown.
        reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(Menus.menu_reader, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    public void reload()
    {
        // Shows the spinner first; the synchronous branches clear it again in showMarkdown before
        // this returns.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);

        onRefresh();
    }

    /**
     * Reads the whole body from the URL and publishes it as the promise value; an IOException is
     * thrown out of execute.
     */
    class UrlLoadTask extends ThreadTask
    {


        @Override
        protected void execute(AsyncTask.PromiseArgs completion_args) throws IOException
        {
            Uri uri = (Uri) completion_args.getTypedObject(0, Uri.class);
            publishResult(IOUtils.readToString(new URL(uri.toString()).openStream()));
        }
    }
}
