/*
 * Shows a screen where the user types an activation code, checks only that the input is non-empty
 * and exactly six characters long, then shows a progress dialog for two seconds and always ends on
 * the same activation-result dialog. Submission comes from three paths, the validate button, the
 * keyboard's editor action and a "#validate" link in the help text, and all of them run
 * validateCode. Each submission that passes the length checks increments attemptCount and sends
 * one of two analytics events. The keyboard helper is attached in onStart and detached in onPause,
 * and pending delayed work is cleared in onDestroy.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsTracker;
import app.dialog.Dialogs;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.android.qmaker.core.uis.views.Toaster;
import com.solrozo.qcm.engines.QcmMaker;

import async.AsyncTask;

import utils.StringUtils;
import app.utils.ViewUtils;

import app.text.ClickableLinkMovement;
import app.widget.KeyboardHelper;

/**
 * The activity is its own listener for link clicks, button clicks, editor actions and keyboard
 * state, so every callback below runs on this instance and shares its fields.
 */
public class ActivationCodeActivity extends AppCompatActivity implements ClickableLinkMovement.LinkClickListener, View.OnClickListener, TextView.OnEditorActionListener, KeyboardHelper.KeyboardStateListener {
    TextView messageView;
    TextView linkTextView;
    EditText codeInput;
    Button validateButton;
    KeyboardHelper keyboardHelper;
    AnalyticsTracker analytics;
    /**
     * Bound to the main looper so the delayed result dialog runs on the UI thread; all its
     * callbacks are removed in onDestroy.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first submission that passes the length checks and reused for later ones.
     */
    ProgressDialog progressDialog;
    /**
     * Counts submissions that pass the length checks and is never reset while the activity lives.
     */
    int attemptCount = 0;
    /**
     * Read by the progress dialog's back handler, which cancels it only when it is non-null and
     * still running.
     */
    AsyncTask pendingTask;

    private void validateCode()
    {
        String code = codeInput.getText().toString();
        // The keyboard is hidden and focus cleared before any dialog appears, on both the error
        // and the success path.
        ViewUtils.hideKeyboard(this);
        codeInput.clearFocus();
        // The "6" argument fills the expected length into the message text.
        if(StringUtils.isEmpty(code)) {
            Dialogs.createMessageDialog(this,
                    ResIdsBlockE.ic_invalid_code,
                    getString(ResourceIds.empty_code_title),
                    getString(ResourceIds.empty_code_message, "6"));
            return;
        }else if(code.length() != 6)
        {
            // A code of 5 or 7 characters ends here; only the length is checked, never the
            // characters themselves.
            Dialogs.createMessageDialog(this,
                    ResIdsBlockE.ic_invalid_code,
                    getString(ResourceIds.invalid_code_length_title),
                    getString(ResourceIds.invalid_code_length_message, "6"));
            return;
        }
        // On a repeat submission the existing dialog is reused, and it is dismissed first if it is
        // still showing.
        if(progressDialog == null)
        progressDialog = new ProgressDialog(this){
            @Override
            public void onBackPressed() {
                // Pressing back cancels the pending task if one is running, shows a cancellation
                // toast, and then lets the dialog close normally.
                if(pendingTask != null && pendingTask.isRunning())
                    pendingTask.cancel();
                Toaster.makeToastFromResource(getContext(), ResourceIds.operation_cancelled, 0).show();
                super.onBackPressed();
            }
        };
        else if(progressDialog.isShowing())
            progressDialog.dismiss();
        attemptCount++;
        // The first and second counted submissions log "try_fake_code"; the third and every later
        // one log "fake_code_piracy".
        if(attemptCount >= 3) {
            analytics.logSystemEvent("fake_code_piracy");
        } else {
            analytics.logSystemEvent("try_fake_code");
        }
        progressDialog.setMessage(getString(ResourceIds.checking_code));
        progressDialog.show();
        // Every entered code ends on the same result dialog after a short delay.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                // Skips the dialog if the activity is finishing when the two-second delay ends.
                if(isFinishing())return;
                progressDialog.dismiss();
                Dialogs.createMessageDialog(ActivationCodeActivity.this,
                        ResIdsBlockE.ic_activation_result,
                        getString(ResourceIds.activation_result_title),
                        getString(ResourceIds.activation_result_message)

                );

            }
        }, 2000);
    }


    public static final void start(Activity activity)
    {
        activity.startActivity(new Intent(activity, ActivationCodeActivity.class));
    }

    @Override
    public void onKeyboardStateChanged(int nw) {
        // Only keyboard state 0 triggers the action; focus is cleared 500 ms later through
        // QcmMaker's main-thread poster.
        if(nw == 0)
        {

            QcmMaker.postDelayedOnMain(new Runnable(){

                public void run(){
                    codeInput.clearFocus();
                }
            }, 500);

        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View view) {
        validateCode();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResIdsBlockG.activity_activation_code);
        analytics = AnalyticsTracker.getInstance(this);
        messageView = findViewById(ResIdsBlockF.message_text);
        linkTextView = findViewById(ResIdsBlockF.link_text);
        codeInput = findViewById(ResIdsBlockF.code_input);
        validateButton = findViewById(ResIdsBlockF.validate_button);
        validateButton.setOnClickListener(this);
        linkTextView.setMovementMethod(new ClickableLinkMovement(this, this));
        linkTextView.setText(Html.fromHtml(getString(ResourceIds.activation_code_help_html)));
        codeInput.setOnEditorActionListener(this);
        keyboardHelper = new KeyboardHelper(this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        validateCode();
        // Returning false leaves the editor's default handling of the action in place after
        // validation runs.
        return false;
    }

    @Override
    public void onLinkClicked(String display, ClickableLinkMovement.LinkInfo linkInfo, String url) {
        // The "#validate" link goes through the button's click, so it takes the same path as a
        // tap; any other URL opens in a viewer with ACTION_VIEW.
        if("#validate".equals(url))
        {
            validateButton.performClick();

        }else{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(String url) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item acts as back, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the attach call in onStart.
        keyboardHelper.detach();
    }

    @Override
    protected void onStart() {
        super.onStart();
        keyboardHelper.attach(this);
    }

}
