/*
 * Previews a QPackage named by a URI inside a collapsing-toolbar layout. setContentFromIntent or
 * initPreview inflates the layout, sets up the toolbar and views, creates the PackageSummaryView
 * and calls loadUri. loadUri serves a package from the static packageCache or starts the QcmMaker
 * engine and reads it through QcmFileManager, whose read task is kept under the tag "read->" plus
 * the URI. The result settles the loadTask DeferredPromise, which callers get from getLoadTask or
 * reload. When a finishing activity is destroyed, both cache entries for its URI are dropped.
 */
package com.solrozo.qcm.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import async.AsyncTask;
import async.ObjectCache;
import app.card.PackageSummaryView;
import app.dialog.CommonDialog;
import app.host.PreviewHost;
import network.NetworkUtils;
import app.core.PreviewOptions;
import app.promise.CompletionCallback;
import promise.Promise;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.bootstrap.QcmFileManager;
import app.cache.DeferredPromise;
import app.analytics.AppUtils;
import app.dialogs.MessageDialog;

import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;

import java.util.HashMap;
import java.util.Objects;

/**
 * A preview activity
 */
public abstract class BasePreviewActivity extends AppCompatActivity implements PackageSummaryView.Callback, PreviewHost {
    /**
     * Static, so shared by every preview activity in the process and keyed by the package URI
     * string.
     */
    static final HashMap<String, QPackage> packageCache = new HashMap<>();
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBar;
    View progressView;
    View contentView;
    /**
     * When false, loadUri neither reads from nor writes to packageCache.
     */
    boolean useCache = true;
    Toolbar toolbar;
    /**
     * Reused while unsettled so concurrent loads share one promise; loadUri replaces it once it
     * has settled.
     */
    DeferredPromise loadTask = new DeferredPromise();
    protected String currentUri;
    protected PackageSummaryView previewController;

    public static QPackage removeCachedPackage(String uri) {
        return packageCache.remove(uri);
    }

    /**
     * Routes the read task's success, error and cancel outcomes to onPackageLoaded, onLoadFailed
     * and onLoadCancelled, each of which settles loadTask.
     */
    private void observeRead(String uri, Promise.TaskResult taskResult) {
        readPackageAsync(uri).addSuccessListener(r -> {
            onPackageLoaded((QPackage) r);
        }).addErrorListener(error -> onLoadFailed(uri, (Throwable) error)).addCancelListener(r -> onLoadCancelled((Void) r));
    }

    private void refreshOptionsMenu(QPackage result) {
        invalidateOptionsMenu();
    }

    private void initViews() {
        collapsingToolbar = findViewById(ViewIds.collapsingToolbar);
        appBar = findViewById(ViewIds.appBar);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                BasePreviewActivity.this.updateTitleVisibility(appBarLayout, verticalOffset);
            }
        });
        progressView = findViewById(ViewIds.progress);
        contentView = findViewById(ViewIds.content);
        // Initial state: progress hidden, content visible; displayPackage flips both before
        // binding.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }

        onViewsInitialized();
    }

    private void onPackageLoaded(QPackage p) {
        showPackage(p);
        loadTask.resolve(p);
    }

    private void onLoadFailed(String uri, Throwable error) {
        showError(uri, error);
        loadTask.reject(error);
    }

    private void onLoadCancelled(Void error) {
        loadTask.cancel();
    }

    protected final void showPackage(QPackage p) {
        displayPackage(p, false);
    }

    /**
     * cached is true only for a package taken from packageCache, which is therefore not stored
     * again. Nothing happens while finishing, and a subclass returning true from interceptDisplay
     * takes over before any view changes.
     */
    protected final void displayPackage(QPackage result, boolean cached) {
        if (isFinishing()) return;
        if (result != null && !cached) {
            currentUri = result.getUriString();
            if (useCache)
                packageCache.put(result.getUriString(), result);
        }

        if (interceptDisplay(result, cached))
            return;

        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);


        if (contentView != null) {
            contentView.setVisibility(View.GONE);

        }

        // Passes this as callback, so summary events reach onSummaryChange.
        previewController.bindPackageWithCallback(result, this);

    }

    /**
     * throwable must be non-null, since both this method and showErrorDialog call printStackTrace
     * on it.
     */
    protected final void showError(String url, Throwable throwable) {
        if (isFinishing())
            return;
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }

        showErrorDialog(url, throwable);
        throwable.printStackTrace();
    }

    /**
     * verticalOffset is 0 when expanded and negative when collapsing. With a range of 500, offset
     * -300 gives 200 > 100, a blank title; offset -450 gives 50, the real title. The title shows
     * only in the last fifth of the collapse.
     */
    protected void updateTitleVisibility(AppBarLayout m, int offset) {
        if (m.getTotalScrollRange() + offset > m.getTotalScrollRange() * 0.2)
            collapsingToolbar.setTitle(" ");
        else collapsingToolbar.setTitle(getTitle());
    }


    protected void onViewsInitialized() {

    }

    protected boolean interceptDisplay(QPackage p, boolean from_cache) {
        return false;
    }

    protected void onPackageRead(QPackage p) {

    }

    protected void showErrorDialog(String url, Throwable error) {
        error.printStackTrace();
        int message = ResourceIds.errorReadFailed;

        // The no-connection message is chosen only for http or https URLs while offline; every
        // other failure shows the read-failed message.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            if (!NetworkUtils.isConnected(this)) {
                message = ResourceIds.errorNoConnection;
            }
        }

        url = AppUtils.getStringDisplayPath(this, url);

        // A single Close button that cannot be dismissed by back or outside touch; any result
        // finishes the activity.
        CommonDialog dialog = MessageDialog.showMessageWithCallback(this, getString(message), getString(ResourceIds.errorFileTitle, url), new String[]{getString(ResourceIds.actionClose)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);

    }

    /**
     * Repeated reads of one URI return the task already kept under its tag instead of opening the
     * path again. A new task gets that tag through swapTag, which is also what onDestroy removes;
     * a CacheException is only logged and the task is still returned.
     */
    protected AsyncTask readPackageAsync(String uri) {
        String tag = "read->" + uri;
        QcmFileManager fm = QcmFileManager.getInstance();
        if (fm.getCache().contains(tag)) {
            return fm.getCache().get(tag);
        }

        AsyncTask task = fm.openPathWithCallback(uri, null, result -> onPackageRead(result));
        task.clearTasks();
        try {
            task.swapTag(tag);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
        }
        return task;
    }

    protected void onPreviewCreated(PackageSummaryView controller) {

    }

    /**
     * currentUri is set before loading so error display and getCurrentUriString have it. A cache
     * hit displays and resolves at once; otherwise observeRead runs when the engine start
     * completes, whatever its result.
     */
    protected Promise loadUri(String tmp) {
        if (loadTask == null || loadTask.isSettled())
            loadTask = new DeferredPromise();

        currentUri = tmp;

        if (useCache && packageCache.containsKey(tmp)) {
            QPackage pk = packageCache.get(tmp);
            displayPackage(packageCache.get(tmp), true);
            loadTask.resolve(pk);

        } else
            QcmMaker.getInstance().startEngine().addCompleteListener(result -> observeRead(tmp, (Promise.TaskResult) result));

        return loadTask;
    }

    /**
     * Reloads currentUri and then refreshes the options menu; with useCache on and the package
     * cached, this shows the cached copy without reading it again.
     */
    public Promise reload() {
        return loadUri(currentUri).then(result -> refreshOptionsMenu((QPackage) result));
    }

    protected void setContentFromIntent(int layout, PreviewOptions options) {
        Intent i = getIntent();
        // The qcm_file_uri extra wins over the intent's data string.
        String uri = i.getStringExtra("qcm_file_uri");
        if (uri == null) {
            uri = i.getDataString();
        }
        initPreview(layout, options, uri);
    }

    protected void initPreview(int layout, PreviewOptions options, String uri) {
        super.setContentView(layout);

        Log.d("preview", "uri to preview:" + uri);

        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        initViews();
        // previewController must exist before loadUri, because a cache hit calls displayPackage at
        // once, which binds through it.
        onPreviewCreated(previewController = new PackageSummaryView(this, options));
        loadUri(uri);
    }


    @Override
    public QPackage getPackage() {
        return previewController.getPackage();
    }

    /**
     * Rebinds the current package without reading it again.
     */
    protected void refresh() {
        previewController.bindPackage(previewController.getPackage());
    }

    @Override
    public void onSummaryChange(View summaryView, PreviewOptions options, QPackage result, boolean error) {

    }

    /**
     * When the extras carry a ComponentName under navigation_back_component_name, back starts that
     * activity with CLEAR_TOP and SINGLE_TOP, which brings an existing instance forward, and
     * finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent i = getIntent();
        ComponentName na = null;
        if (i != null) {
            Bundle bu = i.getExtras();
            if (bu != null && bu.containsKey("navigation_back_component_name")) {
                na = bu.getParcelable("navigation_back_component_name");
            }
        }
        if (na != null) {
            i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setComponent(na);
            startActivity(i);
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (previewController != null) {
            previewController.unregister();
            // Only a finishing activity drops the cached task and package, so a recreated activity
            // still finds them.
            if (isFinishing()) {
                String uri = getCurrentUriString();
                QcmFileManager.getInstance().getCache().remove("read->" + uri);
                Log.d("absPreview", "qpremoved=" + removeCachedPackage(uri));
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public Promise getLoadTask() {
        return loadTask;
    }

    public Uri getCurrentUri() {
        String uri = getCurrentUriString();
        return uri != null ? Uri.parse(uri) : null;
    }

    /**
     * The bound package's own URI wins and overwrites currentUri: after loadUri("a"), a package
     * reporting "b" makes this return "b".
     */
    public String getCurrentUriString() {
        QFile file = getPackage();
        if (file != null) {
            String sn = file.getUriString();
            if (!Objects.equals(sn, currentUri))
                currentUri = sn;
        }
        return currentUri;
    }

}
