/*
 * Loads content for display either as text, from the "data" extra or an app raw resource, or as a
 * stream from the intent's data URI, and hands it to subclasses through onTextLoaded or
 * onStreamLoaded. Loading starts when a subclass calls setContentView, which runs applyIntent:
 * display flags from the extras, view lookup, prepareContent, then the first reload.
 * Swipe-to-refresh, the Retry button of the error dialog and onNewIntent all run onRefresh again
 * through the same path. The optional action button opens action_data as a VIEW intent or passes
 * the intent to the QcmMaker handler, then closes the activity.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import utils.BundleUtils;
import app.dialog.CommonDialog;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.analytics.AppUtils;
import app.dialogs.MessageDialog;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;

import utils.DeviceUtils;
import utils.IOUtils;
import utils.IconUtils;
import utils.StringUtils;

/**
 * An abstract activity with data loader
 * from :
 * <p>
 * text : a data
 * stream : an uri path
 */
public abstract class BaseContentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Looked up in applyIntent; reload shows its spinner, and loadText or handleLoadError hides
     * it.
     */
    SwipeRefreshLayout swipeRefresh;
    TextView actionView;
    /**
     * Copied from the extras on each onRefresh, with action_data taking precedence over
     * action_uri.
     */
    String actionLabel, actionData;
    boolean firstLoad = true;


    /**
     * Applies the display extras first, then looks up the views and calls prepareContent before
     * reload, so subclass views exist before any onTextLoaded or onStreamLoaded call.
     */
    private void applyIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (intent.hasExtra("lock_screen_orientation")
                && IconUtils.toBoolean(
                intent.getExtras().get("lock_screen_orientation")))
            DeviceUtils.lockScreenOrientation(this);

        if (intent.hasExtra("screen_hide_system_ui")
                && IconUtils.toBoolean(
                intent.getExtras().get("screen_hide_system_ui")))
            DeviceUtils.showSystemUI(this, false);

        if (getSupportActionBar() != null) {
            if (intent.hasExtra("screen_hide_action_bar")
                    && IconUtils.toBoolean(
                    intent.getExtras().get("screen_hide_action_bar")))
                getSupportActionBar().hide();
            else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

        }
        actionView = findViewById(ViewIds.actionButton);
        swipeRefresh = findViewById(ViewIds.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        prepareContent();
        reload();
        if (actionView != null) {
            if (extras == null)
                actionView.setVisibility(View.GONE);
            else {
                String label = extras.getString("action_label", null);
                // getString returns the fallback when the key is absent, so action_uri is read
                // only when action_data is missing.
                String data = extras.getString("action_data", extras.getString("action_uri", null));
                // The button is hidden only when both label and data are empty; a data value
                // without a label shows the default action text.
                if (StringUtils.isEmpty(label) & StringUtils.isEmpty(data))
                    actionView.setVisibility(View.GONE);
                else {
                    actionView.setText(StringUtils.isEmpty(label) ? getString(ResourceIds.actionDefault) : label);
                    actionView.setVisibility(View.VISIBLE);

                }
                // The listener is set even when the button is hidden.
                actionView.setOnClickListener(this);
            }
        }
        // The enabled state changes only when the key is present, so the layout default holds
        // otherwise.
        if (swipeRefresh != null && extras != null && extras.containsKey("content_refreshable"))
            swipeRefresh.setEnabled(IconUtils.toBoolean(extras.get("content_refreshable")));
    }

    private void onActionResult(Integer result) {
        // The positive button retries the load. Any other, quit included, finishes the activity.
        if (result == DialogInterface.BUTTON_POSITIVE)
            reload();

        else finish();
    }

    private void onStreamUri(Uri uri) {

        onStreamLoaded(uri);

    }

    /**
     * Receives any URI whose scheme is not raw; the base class leaves the spinner running, so the
     * subclass ends it with hideRefreshing, loadText or handleLoadError.
     */
    protected abstract void onStreamLoaded(Uri uri);

    @Override
    public void onRefresh() {

        Bundle params = getIntent().getExtras();
        if (params == null && StringUtils.isEmpty(getIntent().getDataString())) {
            finish();
            return;
        }
        String target = getIntent().getDataString();
        String type = "stream";
        if (StringUtils.isEmpty(target)) {
            // params is non-null here, because the check above finished when both the extras and
            // the data string were missing.
            target = params.getString("data");
            type = "text";
        }
        if (StringUtils.isEmpty(target)) {
            finish();
            return;
        }
        String title = null;
        if (params != null) {
            // Intent.EXTRA_TITLE wins over the plain "title" extra.
            title = params.getString(Intent.EXTRA_TITLE, params.getString("title", null));
            actionLabel = params.getString("action_label", null);
            actionData = params.getString("action_data", params.getString("action_uri", null));
        }

        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
        }
        try {
            if ("text".equals(type))
                loadText(target);
            else if ("stream".equals(type)) {
                Uri uri = Uri.parse(target);
                if ("raw".equals(uri.getScheme())) {
                    int res = 0;
                    String authority = uri.getAuthority();
                    if (authority == null || "integer".equals(authority))
                        res = IconUtils.toInt(uri.getLastPathSegment());
                    else if ("string".equals(authority))
                        res = AppUtils.getResourceId(this, "R.raw." + uri.getLastPathSegment());

                    loadText(IOUtils.readToString(getResources().openRawResource(res)));

                } else
                    onStreamUri(uri);
            } else
                handleLoadError(null);
        } catch (Exception err) {
            // Catches failures from URI parsing, resource reading and the subclass callbacks
            // alike, since loadText and onStreamLoaded run inside this try.
            handleLoadError(err);

        }
    }

    /**
     * Only the action button is handled. Extras whose keys start with action_extras_ are forwarded
     * either to the VIEW intent or to the QcmMaker handler; the toast appears only when one of
     * them reports success, and the activity finishes in every case.
     */
    @Override
    public void onClick(View v) {
        if (v == actionView) {
            Bundle extras = getIntent().getExtras();
            boolean done;
            String data = null;
            if (extras != null) {
                data = extras.getString("action_data", extras.getString("action_uri", null));
            }
            if (!StringUtils.isEmpty(data)) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(data));
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtras(BundleUtils.filterByPrefix("action_extras_", extras));
                startActivity(intent);
                done = true;
            } else done = QcmMaker.getIntentHandler().handle(this, getIntent(), "action_extras_");

            if (done) {
                ToastUtils.makeToastFromResource(this, ResourceIds.actionLaunched, Toast.LENGTH_SHORT).show();
            }
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because onRefresh and onClick read the extras through getIntent.
        setIntent(intent);
        applyIntent(intent);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Shows the spinner before loading; for text it is hidden again by loadText, for streams by
     * the subclass.
     */
    public final void reload() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        onRefresh();

    }

    /**
     * Applies the intent, and with it the load, on every creation, a recreated activity included.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must be inflated before applyIntent looks up the action and refresh views.
        applyIntent(getIntent());

    }

    protected final void hideRefreshing() {

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    /**
     * onTextLoaded runs before the spinner is hidden, so if it throws inside onRefresh the catch
     * there shows the error dialog.
     */
    protected final void loadText(String content) {
        onTextLoaded(content);
        hideRefreshing();

    }

    /**
     * Accepts a null error, which is passed on unchanged to showErrorDialog.
     */
    protected final void handleLoadError(Throwable error) {
        if (error != null)
            error.printStackTrace();
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        showErrorDialog(error);

    }

    protected abstract void onTextLoaded(String content);

    /**
     * Shows a toast plus a dialog that cannot be dismissed by back or outside touch, so the user
     * must pick Retry or Quit; onActionResult retries only on BUTTON_POSITIVE.
     */
    protected void showErrorDialog(Throwable error) {
        ToastUtils.makeToastFromResource(this, ResourceIds.errorLoadContent, Toast.LENGTH_LONG).show();
        CommonDialog d = MessageDialog.
                showDialogWithButtons(
                        this,
                        DrawableIds.errorIcon, getString(ResourceIds.title_load_error),
                        getString(ResourceIds.errorLoadContent),
                        new String[]{getString(ResourceIds.actionRetry), getString(ResourceIds.actionQuit)}, result -> onActionResult((Integer) result));
        d.setCancelable(false);
        d.setCancelableOnTouchOutside(false);
    }

    /**
     * Called on every applyIntent, before that pass's reload.
     */
    protected abstract void prepareContent();
}
