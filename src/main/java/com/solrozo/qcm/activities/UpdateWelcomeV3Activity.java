/*
 * Presents three update-info pages in a pager with dots and previous/next buttons, then opens home
 * and schedules an update dialog to appear there. It tracks the furthest page reached, kept in
 * saved state, and the time of the last selection. Reaching an unseen page within seven seconds
 * shows a dialog once per instance, and its positive button closes it only after its checkbox is
 * ticked. createUpdateDialog builds a message dialog with a single button. ButtonAnimatorListener
 * and ButtonCountdownListener hold that button disabled through a countdown, and a link in the
 * message starts a feedback email.
 */
package com.solrozo.qcm.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bootstrap.FeedbackManager;
import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.qcm.list.MessageFragment;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.MessagingService;

import app.text.ClickableLinkMovement;
import ui.LaunchActions;
import paging.Actions;

public class UpdateWelcomeV3Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private Actions pagerController;
    WelcomePagerAdapter pagerAdapter;
    com.android.qmaker.core.uis.views.ViewPager pager;

    /**
     * Furthest page index selected. Only moves beyond it are checked for fast sliding, and it
     * survives recreation through the saved-state bundle.
     */
    int greatestViewedPage = 0;
    /**
     * When the previous page was selected; starts at object creation and is refreshed on every
     * selection.
     */
    long lastPageTimeMillis = System.currentTimeMillis();
    /**
     * Limits the warning to once per instance and decides the event name logged on finish.
     */
    boolean fastSlideWarned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            greatestViewedPage = savedInstanceState.getInt("greatestViewedPageIndex");
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(ResIdsBlockG.activityUpdateWelcome);
        pager = findViewById(ResIdsBlockF.pager);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        dotsLayout = findViewById(ResIdsBlockF.dotsLayout);
        pagerController = new Actions(pager);
        pagerController.setScrollSettings(new Actions.ScrollSettings(4, 25));
        pager.setAdapter( pagerAdapter);
        primaryButton = findViewById(ResIdsBlockF.nextButton);
        secondaryButton = findViewById(ResIdsBlockF.previousButton);
        pager.addOnPageChangeListener(this);
        secondaryButton.setText(ResourceIds.previousLabel);
        MessagingService.setSuspended(false);
    }


    private LinearLayout dotsLayout;
    private TextView[] dots;

    /**
     * Recreates the bullets each time and highlights the bullet for currentPage, which must be
     * within the page count.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[pagerAdapter.getCount()];

        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(ResIdsBlockC.dotInactive));
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
            dots[currentPage].setTextColor(getResources().getColor(ResIdsBlockC.dotActive));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pager.removeOnPageChangeListener(this);
    }

    /**
     * On the last page the update dialog is scheduled through LaunchActions for the home activity
     * class, with 800L, before the home intent starts. The rate invitation is turned off and
     * update_info feedback state is reset, but feedback is not forced here.
     */
    public void onNextClicked(View view) {
        if(pager.getCurrentItem()==pagerAdapter.getCount()-1){

            QcmMaker.getAnalytics().logEvent("update_info_slide_"+(fastSlideWarned ? "done" : "ok")+"_v3");

            FeedbackManager feedbackManager = FeedbackManager.getInstance();
            feedbackManager.setRateInvitationAllowed(false);
            feedbackManager.resetFeedbackState("update_info");
            Intent i = QcmMaker.getHomeIntent(this);
            // Show the update dialog once the home activity is displayed
            LaunchActions.scheduleOnActivity(QcmMaker.getInstance(), QcmMaker.getHomeActivityClass(), (activity, tag) -> showUpdateDialog(activity, tag), LaunchActions.DEFAULT, 800L);
            startActivity(i);
            finish();

        }else {
            pagerController.next();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // Example: with greatestViewedPage at 0, selecting page 1 three seconds after opening
        // shows the warning; the same move after ten seconds does not.
        if(i>greatestViewedPage){
            greatestViewedPage = i;
            // Warn once when pages are swiped through too fast
            if(!fastSlideWarned && System.currentTimeMillis() - lastPageTimeMillis < 7_000){

                fastSlideWarned = true;

                ConfirmDialog dialog = ConfirmDialog.show(this, ResIdsBlockE.fastSlideIcon, getString(ResourceIds.fastSlideTitle), getString(ResourceIds.fastSlideMessage)+"\n\n"+getString(ResourceIds.fastSlideHint), getString(ResourceIds.fastSlideCheckboxLabel), new String[]{getString(ResourceIds.fastSlidePositiveLabel), getString(ResourceIds.fastSlideNegativeLabel)}, new CompletionCallback<Integer>() {

                    @Override
                    public void onComplete(Integer choice) {
                        // A choice with bit value 2 moves the pager back one page from i, never
                        // below 0, and logs the first event; any other choice logs the second.
                        if((choice & 2) == 2){
                            if(i > 0){
                                pager.setCurrentItem(i-1, true);
                            }
                            QcmMaker.getAnalytics().logEvent("update_info_fast_slide_1_v3");
                        }
                        else {
                            QcmMaker.getAnalytics().logEvent("update_info_fast_slide_2_v3");
                        }
                    }
                });
                // The checkbox requirement is attached once the dialog is shown.
                dialog.addShowListener(di -> validateCheckboxBehavior(dialog));
                dialog.setCancelable(false);
                // The dialog can be closed only through its buttons, not by back or an outside
                // touch.
                dialog.setCancelableOnTouchOutside(false);
            }
        }
        updateDots(i);
        if(i == 0){
            secondaryButton.setVisibility(View.INVISIBLE);
        }
        else {
            secondaryButton.setVisibility(View.VISIBLE);
        }
        // The last page shows done instead of next; previous is hidden only on page 0.
        primaryButton.setText(i == pagerAdapter.getCount() - 1 ? ResourceIds.doneLabel : ResourceIds.nextLabel);
        lastPageTimeMillis = System.currentTimeMillis();
    }

    private void validateCheckboxBehavior(final ConfirmDialog dialog) {
        // Replace the positive button's listener so the dialog stays open while the checkbox is unchecked
        final Button btnEnable = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnEnable.setOnClickListener(view -> validateCheckbox(dialog, view));
    }

    /**
     * Each press of the positive button runs this check. When the box is unchecked, an error is
     * put on the label and focused, the dialog stays open, and the first checkbox change clears
     * the error.
     */
    private void validateCheckbox(ConfirmDialog dialog, View button) {
        dialog.getCheckboxLabelView().setFocusable(true);
        dialog.getCheckboxLabelView().setFocusableInTouchMode(true);
        // Dismiss only if the checkbox is checked
        if (dialog.getCheckBox().isChecked()) {
            dialog.dismissWithButton(DialogInterface.BUTTON_POSITIVE, true);
        } else {
            dialog.getCheckboxLabelView().setError(getString(ResourceIds.checkboxRequiredError));
            dialog.getCheckboxLabelView().requestFocus();

            dialog.setOnCheckboxChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    dialog.getCheckboxLabelView().setError(null);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Matches the key read in onCreate, so the furthest page survives rotation or process
        // recreation.
        outState.putInt("greatestViewedPageIndex", greatestViewedPage);
    }
    TextView primaryButton, secondaryButton;


    public void onPreviousClicked(View view) {
        pagerController.previous();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies page state to the current item whenever the activity starts, which also restamps
        // the selection time.
        onPageSelected(pager.getCurrentItem());
    }

    /**
     * Three pages, created on first request and cached per position, each with a placeholder
     * layout set first.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        Fragment[] fragments;

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
            fragments = new Fragment[3];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }


        @Override
        public Fragment getItem(int position) {
            if (fragments[position] == null) {
                MessageFragment message = new MessageFragment();
                message.setPlaceholderRes(ResIdsBlockG.messagePlaceholder);
                switch (position) {

                    case 0:
                        message.setImageRes(ResIdsBlockE.welcomeV3Page1Image);
                        message.setTitle(getString(ResourceIds.welcomeV3Page1Title));
                        message.setMessageText(getString(ResourceIds.welcomeV3Page1Message));
                        break;
                    case 1:
                        message.setImageRes(ResIdsBlockE.welcomeV3Page2Image);
                        message.setTitle(getString(ResourceIds.welcomeV3Page2Title));
                        message.setMessage(getString(ResourceIds.welcomeV3Page2Message));
                        break;
                    case 2:
                        message.setImageRes(ResIdsBlockE.welcomeV3Page3Image);
                        message.setTitle(getString(ResourceIds.welcomeV3Page3Title));
                        message.setMessageText(getString(ResourceIds.welcomeV3Page3Message));
                        break;
                }

                fragments[position] = message;
            }
            return fragments[position];
        }
    }

    /**
     * The button's click shows a long toast. The countdown starts from the show listener, so it
     * runs only once the dialog is displayed.
     */
    public static CommonDialog createUpdateDialog(FragmentActivity activity) {
        CommonDialog dialog = Dialogs.createMessageDialog(activity, ResIdsBlockE.updateDialogIcon, activity.getString(ResourceIds.updateDialogTitle), activity.getString(ResourceIds.updateDialogMessage), new String[]{activity.getString(ResourceIds.updateDialogButton)}, (clickedDialog, which) -> Toast.makeText(activity, ResourceIds.updateDialogToast, Toast.LENGTH_LONG).show()
        );
        dialog.addShowListener(di -> startCountdown(dialog, activity, di));
        dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String text, ClickableLinkMovement.LinkInfo linkInfo, String url) {
                // Any link in the message opens a feedback email whose text is the link-message
                // resource formatted with a fixed tag string.
                FeedbackManager.sendEmail(activity, activity.getString(ResourceIds.updateDialogLinkMessage, "Apex.5.0.11"));
            }

            @Override
            public void onLongClick(String s) {

            }
        });

        // Cancelling is blocked only when QcmMaker reports the system locale as supported;
        // otherwise the dialog keeps its default cancel behaviour.
        if(QcmMaker.getInstance().isSystemLocaleSupported()) {
            dialog.makeNotCancelable().setCancelableOnTouchOutside(false);
        }
        return dialog;
    }

    // Keeps the positive button disabled while counting down from 5
    private static void startCountdown(CommonDialog dialog, FragmentActivity activity, DialogInterface dialogInterface_unused) {
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Values run from 0 to 5 over 6 seconds, so the label shows (5) falling to (0). On end or
        // cancel the plain label returns and the button is enabled.
        ValueAnimator va = ValueAnimator.ofInt(0, 5).setDuration(6_000);
        va.addListener(new ButtonAnimatorListener(button, activity));
        va.addUpdateListener(new ButtonCountdownListener(button, activity));
        va.start();
    }

    /**
     * Matches the callback shape LaunchActions expects. The activity it receives must be a
     * FragmentActivity, or the cast fails.
     */
    private static void showUpdateDialog(Activity activity, int tag) {

        createUpdateDialog((FragmentActivity) activity);

    }

}
