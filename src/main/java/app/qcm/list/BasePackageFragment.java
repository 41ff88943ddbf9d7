/*
 * Base fragment for pages that load a package once storage access is ready. While an asynchronous
 * share task runs it shows a blocking progress dialog, and it passes the outcome to an optional
 * callback only while the activity is alive. The package and callback are kept so that a
 * permission grant under request code 12 can resume the same load. It also owns a message overlay,
 * an icon plus HTML text whose links go to the HomeNavigation host, which is shown and hidden
 * through Handler posts.
 */
package app.qcm.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.ShareHelper;

import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;

import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import app.cache.PermissionUtils;

import app.navigation.HomeNavigation;

import app.utils.FileUtils2;

import app.text.ClickableLinkMovement;

import app.promise.ResultCallback;
import app.promise.Task2;

import app.qcm.list.ContentFragment;

abstract class BasePackageFragment extends ContentFragment implements ClickableLinkMovement.LinkClickListener {

    /**
     * Bound to the constructing thread's Looper. showMessage and hideMessage post their view
     * changes through it, so the changes run after the current call returns.
     */
    protected Handler handler = new Handler();
    ImageView iconView;
    TextView messageView;
    View overlayView;

    HomeNavigation host;
    protected ClickableLinkMovement linkHandler;
    /**
     * Passed unchanged to ShareHelper.shareWithOptions on every load.
     */
    boolean forceRefresh = false;

    /**
     * Saved by loadPackageWithCallback before any permission request, so
     * onRequestPermissionsResult can start the same load after a grant.
     */
    private QPackage pendingPackage;
    private ResultCallback pendingCallback;
    /**
     * The user cannot cancel the dialog; only the runnable below closes it. Both the then and
     * whenDone stages run that runnable, and the isShowing check stops the second run from
     * cancelling again. Results reaching the callback are dropped once the activity is gone or
     * finishing.
     */
    private void loadPackageWithProgress(QPackage qPackage, final ResultCallback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(ResourceIds.message_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (getActivity() != null) {
            FileUtils2.onTaskStarted(getActivity());
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                FileUtils2.onTaskFinished(getActivity());
            }
        };
        ShareHelper.shareWithOptions(qPackage, new ResultCallback() {
            @Override
            public void onError(Throwable throwable) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;
                if (callback != null) {
                    callback.onError(throwable);
                } else {
                    // With no callback, errors are only printed.
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onFinished(boolean shutdown) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;
                if (callback != null) {
                    callback.onFinished(shutdown);
                }
            }

            // This is not an override: the typed onSuccess(Object) below casts the result and
            // forwards it here.
            public void onSuccess(QPackage importedPackage) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;
                if (callback != null) {
                    callback.onSuccess(importedPackage);
                }
            }

            @Override
            public void onSuccess(Object result) {
                onSuccess((QPackage) result);
            }
        }, forceRefresh).then(new Task2.TaskHost<QPackage>() {
            @Override
            public void onPromise(QPackage result) {
                runnable.run();
            }
        }).whenDone(new Task2.TaskHost<Task2.TaskResult>() {
            @Override
            public void onPromise(Task2.TaskResult result) {
                runnable.run();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 12 is the request code used by loadPackageWithCallback and by the retry action below, so
        // only those requests are handled here.
        if(requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                QMService.startService(getActivity());
                // Only the first grant result is checked. The load resumes with the package and
                // callback saved by the last loadPackageWithCallback call.
                loadPackageWithProgress(pendingPackage, pendingCallback);
            } else {
                Snackbar.make(overlayView, ResourceIds.message_permission_denied, Snackbar.LENGTH_LONG)
                        .setAction(ResourceIds.action_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry asks for WRITE_EXTERNAL_STORAGE under the same code 12, so
                                // its result comes back into this method.
                                String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, 12);
                            }
                        }).show();
            }

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any of these can be null if the layout lacks the id, which is why the overlay methods
        // check each one before use.
        iconView = (ImageView) findViewById(ResIdsBlockF.overlay_icon);
        messageView = (TextView) findViewById(ResIdsBlockF.overlay_message);
        overlayView = findViewById(ResIdsBlockF.overlay);
    }

    protected View getOverlayView() {
        return overlayView;
    }

    protected void showMessageRes(final int iconRes, int textRes) {
        // Resolving the string needs an attached activity, hence this null check that showMessage
        // does not make.
        if (isDetached() || getActivity() == null) return;
        final String text = getString(textRes);
        showMessage(iconRes, text);
    }

    protected void showMessage(final int iconRes, final String text) {
        if (isDetached()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted runnable because the fragment can detach between
                // the post and the run.
                if (isDetached()) return;
                if (overlayView == null) return;
                overlayView.setVisibility(View.VISIBLE);
                if (iconView != null) {
                    iconView.setImageResource(iconRes);
                }
                if (messageView != null) {
                    // The text is parsed as HTML in legacy mode, and 0xff222299 is an opaque ARGB
                    // link colour. linkHandler, built in onAttach, routes link clicks to
                    // onLinkClicked.
                    messageView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                    messageView.setLinksClickable(true);
                    messageView.setLinkTextColor(0xff222299);
                    messageView.setMovementMethod(linkHandler);
                }
            }
        });
    }

    /**
     * The argument is not used; hiding only sets the overlay to GONE.
     */
    protected void hideMessage(Object obj) {
        if (isDetached()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) return;
                if (overlayView == null) return;
                overlayView.setVisibility(View.GONE);
            }
        });
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    protected void loadPackage(QPackage qPackage) {
        // Without a callback, load errors are only printed by loadPackageWithProgress.
        loadPackageWithCallback(qPackage, null);
    }

    protected void loadPackageWithCallback(QPackage qPackage, final ResultCallback resultCallback) {
        this.pendingPackage = qPackage;
        this.pendingCallback = resultCallback;
        // When storage is not ready, the load waits for onRequestPermissionsResult with code 12.
        if(PermissionUtils.isStorageReady(getActivity())) {
            loadPackageWithProgress(qPackage, resultCallback);
        } else {
            PermissionUtils.requestAllFilesAccess(this, 12);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the context does not implement HomeNavigation, host stays null and link clicks do
        // nothing.
        if (context instanceof HomeNavigation) {
            host = (HomeNavigation) context;
        }
        linkHandler = new ClickableLinkMovement(this, context);
    }

    @Override
    public void onLinkClicked(String originalUri, ClickableLinkMovement.LinkInfo linkInfo, String clickedUri) {
        if (host != null) {
            host.onInternalLink(clickedUri);
        }
    }

    /**
     * Long clicks on links are ignored.
     */
    @Override
    public void onLongClick(String uri) {

    }
}
