/*
 * Runs one in-app purchase for the SKU and SKU type in its launch intent. onCreate takes the
 * billing manager from QcmMaker; when it is connected the purchase flow starts at once, otherwise
 * it waits for the manager's ready promise behind a progress fragment. The purchase callback shows
 * toasts and logs the outcome to analytics. It sets an activity result only when the activity was
 * started for one, finishes on a state change, and opens the optional redirect URL from the intent
 * extras on success or failure. Static helpers build the launch intent, and purchase turns the
 * activity's lifecycle and the billing purchase observers into a promise.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.bootstrap.FeedbackManager;
import app.cache.DeferredPromise;
import app.dialog.ProgressDialogFragment;
import app.promise.Task2;
import app.resources.ResourceIds;
import resources.Strings;
import helpers.ActivityLifecycleWatcher;
import async.AsyncTask;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.views.Toaster;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.BillingManager;

/**
 * This class is used for purchase. Optional URLs can be opened on success and on failure.
 */
public class PurchaseActivity extends AppCompatActivity {

    /**
     * Intent extra keys; launchIntent writes the two URL keys only when they are non-empty and the
     * request-code key only for a request code of zero or more.
     */
    public static String EXTRA_SKU = "sku";
    public static String EXTRA_SKU_TYPE = "sku_type";
    public static String EXTRA_ON_FAILURE = "on_failure";
    public static String EXTRA_ON_SUCCESS = "on_success";
    public static String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Null when QcmMaker has no monetization profile, in which case onCreate finishes right away.
     */
    BillingManager billing;

    /**
     * Routes the failure URL through QcmMaker's URI router and does nothing when the extra is
     * absent or empty.
     */
    private void openFailureUrl(Throwable e) {
        String url = getIntent().getStringExtra(EXTRA_ON_FAILURE);
        if(!Strings.isEmpty(url)) {
            QcmMaker.createUriRouter().open(this, url);
        }
    }

    /**
     * A success URL takes precedence. Without one, further navigation happens only when no
     * activity is waiting for a result. If either the premium activity or the previous activity
     * class is missing, the user goes to the "activated_licence" onboarding when the "welcome"
     * onboarding is completed, and otherwise to home. When both are present, nothing more happens
     * here.
     */
    private void handleSuccess(BillingManager.PurchaseInfo purchaseInfo) {
        String url = getIntent().getStringExtra(EXTRA_ON_SUCCESS);
        if(!Strings.isEmpty(url)) {
            QcmMaker.createUriRouter().open(this, url);
        } else if(getCallingActivity() == null) {

            Activity premiumActivity = QcmMaker.getInstance().getPremiumActivity();
            Class<?> type = QcmMaker.getInstance().getPreviousActivityClass();
            if(premiumActivity == null || type == null) {

                if (Onboarding.isCompleted("onboarding_group", "welcome")) {
                    QcmMaker.playOnboarding(this, "activated_licence");
                } else {
                    QcmMaker.openHome(this);
                }
            }
        }

    }

    /**
     * The progress dialog is created here but shown only when the flow calls onStart. It is
     * dismissed from onStateChanged, from the state-65 task below, and by cancelling it, which
     * also cancels the task.
     */
    private void startPurchase(String sku, final String skuType) {


        Toaster.makeToastFromResource(this, ResourceIds.preparing_purchase, 0).show();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(ResourceIds.purchase_in_progress));
        AsyncTask task = QcmMaker.getInstance().getMonetizationProfile().launchPurchaseFlow(this, sku, skuType, new BillingManager.PurchaseCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onCancelled() {
                Toaster.makeToastFromResource(PurchaseActivity.this,ResourceIds.operation_cancelled, 0).show();
            }

            @Override
            public void onError(Throwable e) {
                // The cast means every error delivered through onError must be a BillingException.
                handleBillingError((BillingManager.BillingException)e);
            }

            public void handleBillingError(BillingManager.BillingException e) {
                Toaster.makeToast(PurchaseActivity.this, "error: "+e.getResponseCode()+", "+e.getMessage(), 0).show();
                openFailureUrl(e);
                e.printStackTrace();
            }

            @Override
            public void onStateChanged(int code) {
                // Logs the state and closes the dialog. When a caller awaits a result, 255 maps to
                // RESULT_OK, 95 maps to RESULT_CANCELED, and any other code is passed on as the
                // result code (for example 7 becomes result 7). The activity finishes in every
                // case.
                QcmMaker.getAnalytics().logPurchaseCompleted(skuType, sku, code);
                progressDialog.dismiss();
                if(getCallingActivity() != null) {
                    if(code == 255) {
                        setResult(RESULT_OK);
                    } else if(code ==95) {
                        setResult(RESULT_CANCELED);
                    } else {
                        setResult(code);
                    }
                }
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                // Unlike handleBillingError, this toast shows only the message with no response
                // code; both paths open the failure URL.
                Toaster.makeToast(PurchaseActivity.this, "failure:"+e.getMessage(), 0).show();
                openFailureUrl(e);
                e.printStackTrace();
            }

            @Override
            public void onSuccess(Object result) {
                handlePurchaseSuccess((BillingManager.PurchaseInfo) result);
            }

            // Records a feedback time on every success, but hands off to handleSuccess only when
            // no caller waits for a result. Finishing is left to onStateChanged.
            public void handlePurchaseSuccess(BillingManager.PurchaseInfo purchaseInfo) {
                Toaster.makeToast(PurchaseActivity.this, "success", 0).show();
                FeedbackManager.getInstance().markFeedbackTime();
                if(getCallingActivity() == null) {
                    handleSuccess(purchaseInfo);
                }
            }

        });
        // Registers a second dismissal of the dialog, tied to task state 65.
        task.addStateTask(new Runnable(){
            public void run(){
                progressDialog.dismiss();
            }

        }, 65);
        // Cancelling the progress dialog, for example with back, cancels the purchase task.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface p){
                task.cancel();
            }
        });



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values may be null when the activity is started without launchIntent, which is the
        // only path shown that ensures they are non-empty.
        final String sku = getIntent().getStringExtra(EXTRA_SKU);
        final String skuType = getIntent().getStringExtra(EXTRA_SKU_TYPE);
        billing = QcmMaker.getInstance().getMonetizationProfile();
        if(billing != null) {
            if(billing.isConnected()) {
                startPurchase(sku, skuType);
            } else {

                // The fragment is dismissed in onCancel and again in onFinally, so it closes
                // whichever way the readiness promise ends.
                final ProgressDialogFragment progressFragment = ProgressDialogFragment.createAndShow(PurchaseActivity.this, getString(ResourceIds.preparing_purchase));
                billing.getReadyInstanceAsync().then(new Task2.TaskHost<BillingManager>() {
                    @Override
                    public void onPromise(BillingManager b) {
                        startPurchase(sku, skuType);
                    }
                }).catchError(new Task2.TaskHost<Throwable>() {
                    @Override
                    public void onPromise(Throwable ex) {
                        // Only a toast is shown here; the activity is not finished on this path.
                        Toaster.makeToastFromResource(PurchaseActivity.this, ResourceIds.billing_unavailable, 1).show();
                    }
                }).onCancel(new Task2.TaskHost<Void>(){
                    @Override
                    public void onPromise(Void r) {
                        progressFragment.dismiss();
                        Toaster.makeToastFromResource(PurchaseActivity.this, ResourceIds.operation_cancelled, 1).show();
                    }
                }).onFinally(new Task2.TaskHost<Task2.TaskResult>() {
                    @Override
                    public void onPromise(Task2.TaskResult taskResult) {
                        progressFragment.dismiss();
                    }
                });
            }

        } else {
            Toaster.makeToastFromResource(this, ResourceIds.billing_unavailable, 1).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Passing -1 as the request code makes launchIntent use startActivity, so no result is set and
     * the redirect logic applies.
     */
    public static boolean launch(Activity context, String sku, String skuType) {
        return launchIntent(context, sku, skuType, null, null, -1);
    }

    public static boolean launchWithUrls(Activity context, String sku, String skuType, String successUrl, String errorUrl) {
        return launchIntent(context, sku, skuType, successUrl, errorUrl, -1);
    }

    /**
     * Returns a promise that resolves with the first purchase reported to BillingManager while the
     * activity is open. It is rejected if the launch fails and cancelled when the activity exits
     * while finishing.
     */
    public static Task2 purchase(Activity context, String sku, String skuType) {
        final DeferredPromise promise =new DeferredPromise();
       ActivityLifecycleWatcher.register(context.getApplication(), PurchaseActivity.class, new ActivityLifecycleWatcher.ActivityEventCallback(){

           private BillingManager.PurchaseEventListener listener;

           // Resolves with the purchase info and detaches the observer, so only the first purchase
           // resolves the promise.
           private void complete(DeferredPromise promise, BillingManager.PurchaseInfo info) {
               promise.resolve(info);
               BillingManager.getInstance().removePurchaseObserver(listener);
               listener = null;
           }


            @Override
            public void onRun(Activity a, int event) {
                // The null-listener check limits setup to the first enter. The callback is then
                // also registered for EVENT_EXIT on the same activity class.
                if(listener == null && event == ActivityLifecycleWatcher.EVENT_ENTER) {

                    BillingManager.getInstance().addPurchaseObserver(listener = info -> complete(promise,info));
                    ActivityLifecycleWatcher.register(a.getApplication(), PurchaseActivity.class, this, ActivityLifecycleWatcher.EVENT_EXIT);
                } else if(event == ActivityLifecycleWatcher.EVENT_EXIT && a.isFinishing()) {
                    if(listener != null) {
                        BillingManager.getInstance().removePurchaseObserver(listener);
                    }
                    promise.cancel();
                    ActivityLifecycleWatcher.unregister(this);
                }
            }
        }, ActivityLifecycleWatcher.EVENT_ENTER);
        // launch returns false when the SKU or SKU type is empty, and the promise is rejected at
        // once.
        if(!launch(context, sku, skuType)) {
            promise.reject(new IllegalStateException("Unable to start the PurchaseActivity"));
        }
        return promise;
    }

    /**
     * A request code of zero or more uses startActivityForResult, which makes getCallingActivity
     * non-null inside the activity, so results are set and the redirect navigation in
     * handleSuccess is skipped. A negative code starts it normally.
     */
    public static boolean launchIntent(Activity context, String sku, String skuType, String redirectSuccessUrl, String redirectFailureUrl, int requestCode) {
        if(TextUtils.isEmpty(sku) || TextUtils.isEmpty(skuType)) {
            return false;
        }
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_SKU_TYPE, skuType);
        if(!TextUtils.isEmpty(redirectSuccessUrl)) {
            intent.putExtra(EXTRA_ON_SUCCESS, redirectSuccessUrl);
        }
        if(!TextUtils.isEmpty(redirectFailureUrl)) {
            intent.putExtra(EXTRA_ON_FAILURE, redirectFailureUrl);
        }
        if(requestCode >= 0 ) {
            intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
        return true;
    }
}
