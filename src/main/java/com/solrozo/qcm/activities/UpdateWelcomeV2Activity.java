/*
 * Presents four update-info pages in a pager with dots and previous/next buttons, then opens home
 * with feedback prompts prepared. It tracks the furthest page reached, kept across recreation in
 * saved state, and the time of the last page selection. Reaching an unseen page within seven
 * seconds of the previous selection shows a dialog, once per activity instance. That dialog's
 * positive button will not close it until its checkbox is ticked. onPageSelected runs that check
 * and updates the dots, the button labels and the timestamp, and onStart calls it so the opening
 * page is handled too.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bootstrap.FeedbackManager;
import app.dialog.ConfirmDialog;
import app.promise.CompletionCallback;
import app.qcm.list.MessageFragment;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.MessagingService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import paging.Actions;

@Deprecated
public class UpdateWelcomeV2Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private Actions pagerController;
    WelcomePagerAdapter pagerAdapter;
    com.android.qmaker.core.uis.views.ViewPager pager;

    /**
     * Highest page index selected so far. Only moves beyond it trigger the fast-slide check, so
     * stepping back and forward again does not.
     */
    int greatestViewedPage = 0;
    /**
     * Time of the last page selection, starting when the activity object is created; the
     * fast-slide check measures the gap from here.
     */
    long lastPageTimeMillis = System.currentTimeMillis();
    /**
     * Set once the warning has been shown, which limits it to one per instance. It also picks the
     * analytics event name logged when the user finishes.
     */
    boolean fastSlideWarned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the furthest page, so a recreated activity does not re-check pages already
        // seen. Without saved state the value stays 0.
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
     * Clears and recreates one bullet per page on each selection, then colours only the current
     * page's bullet as active.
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
     * On the last page, finishing logs done or ok depending on whether the warning appeared. It
     * then disables the rate invitation, resets and forces feedback for the update_info key and
     * marks that key eligible. Finally it opens home with a delay_for_feedback_suggestion extra of
     * 800.
     */
    public void onNextClicked(View view) {
        if(pager.getCurrentItem()==pagerAdapter.getCount()-1){

            QcmMaker.getAnalytics().logEvent("update_info_slide_"+(fastSlideWarned ? "done" : "ok"));

            FeedbackManager feedbackManager = FeedbackManager.getInstance();
            feedbackManager.setRateInvitationAllowed(false);
            feedbackManager.resetFeedbackState("update_info");
            feedbackManager.forceFeedback();
            feedbackManager.setEligible("update_info", true);
            Intent i = QcmMaker.getHomeIntent(this);
            i.putExtra("delay_for_feedback_suggestion", 800);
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
        // Only forward moves to an unseen page are checked. Example: with greatestViewedPage at 1,
        // selecting page 2 four seconds after page 1 shows the dialog; going back to 1 and then to
        // 2 again does not.
        if(i>greatestViewedPage){
            greatestViewedPage = i;
            // Warn once when pages are swiped through too fast
            if(!fastSlideWarned && System.currentTimeMillis() - lastPageTimeMillis < 7_000){

                // Set before the dialog is built, so no later selection can show a second one.
                fastSlideWarned = true;

                ConfirmDialog dialog = ConfirmDialog.show(this, ResIdsBlockE.fastSlideIcon, getString(ResourceIds.fastSlideTitle), getString(ResourceIds.fastSlideMessage)+"\n\n"+getString(ResourceIds.fastSlideHint), getString(ResourceIds.fastSlideCheckboxLabel), new String[]{getString(ResourceIds.fastSlidePositiveLabel), getString(ResourceIds.fastSlideNegativeLabel)}, new CompletionCallback<Integer>() {

                    @Override
                    public void onComplete(Integer choice) {
                        // When the choice has bit value 2 set, the pager steps back to the page
                        // before i (not below 0) and the first event is logged; otherwise the
                        // second event is logged.
                        if((choice & 2) == 2){
                            if(i > 0){
                                pager.setCurrentItem(i-1, true);
                            }
                            QcmMaker.getAnalytics().logEvent("update_info_fast_slide_1");
                        }
                        else {
                            QcmMaker.getAnalytics().logEvent("update_info_fast_slide_2");
                        }
                    }
                });
                // Installs the checkbox rule on the positive button when the dialog is shown.
                dialog.addShowListener(di -> validateCheckboxBehavior(dialog));
                // Neither back nor a touch outside closes the dialog, so it ends only through its
                // buttons.
                dialog.setCancelable(false);
                dialog.setCancelableOnTouchOutside(false);
            }
        }
        updateDots(i);
        // Previous is hidden on page 0. The primary button reads done on the last page and next
        // elsewhere.
        if(i == 0){
            secondaryButton.setVisibility(View.INVISIBLE);
        }
        else {
            secondaryButton.setVisibility(View.VISIBLE);
        }
        primaryButton.setText(i == pagerAdapter.getCount() - 1 ? ResourceIds.doneLabel : ResourceIds.nextLabel);
        // Stamped after the check, so the next selection is timed from this one; the call from
        // onStart also resets it.
        lastPageTimeMillis = System.currentTimeMillis();
    }

    private void validateCheckboxBehavior(final ConfirmDialog dialog) {
        // Replace the positive button's listener so the dialog stays open while the checkbox is unchecked
        final Button btnEnable = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnEnable.setOnClickListener(view -> validateCheckbox(dialog, view));
    }

    /**
     * Making the label focusable lets requestFocus bring up its error. If the checkbox is
     * unchecked, the error is set, the dialog stays open, and the next checkbox change clears the
     * error.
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
        // Saved under the same key that onCreate reads back.
        outState.putInt("greatestViewedPageIndex", greatestViewedPage);
    }
    TextView primaryButton, secondaryButton;


    /**
     * Reachable only from page 1 onward, because the button is invisible on page 0.
     */
    public void onPreviousClicked(View view) {
        pagerController.previous();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs page setup for the current item, including the dots and the timestamp, each time
        // the activity starts.
        onPageSelected(pager.getCurrentItem());
    }

    /**
     * Four pages, created lazily and cached per position. Each page gets a placeholder layout
     * before its image, title and text.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        Fragment[] fragments;

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
            fragments = new Fragment[4];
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
                        message.setImageRes(ResIdsBlockE.welcomeV2Page1Image);
                        message.setTitle(getString(ResourceIds.welcomeV2Page1Title));
                        message.setMessageText(getString(ResourceIds.welcomeV2Page1Message));
                        break;
                    case 1:
                        message.setImageRes(ResIdsBlockE.welcomeV2Page2Image);
                        message.setTitle(getString(ResourceIds.welcomeV2Page2Title));
                        // Page 2's text depends on the current time. Before a fixed deadline the
                        // early message is used, otherwise the regular one. If parsing fails, the
                        // regular message stays.
                        int res = ResourceIds.welcomeV2Page2Message;
                        try {
                            // SimpleDateFormat parses in the device's default time zone, so the
                            // exact switch moment depends on that zone.
                            Date deadline = new SimpleDateFormat("yyyy/MM/dd").parse("2022/11/01");
                            if(System.currentTimeMillis() < deadline.getTime()){
                                res = ResourceIds.welcomeV2Page2EarlyMessage;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        message.setMessageText(getString(res));
                        break;
                    case 2:
                        message.setImageRes(ResIdsBlockE.welcomeV2Page3Image);
                        message.setTitle(getString(ResourceIds.welcomeV2Page3Title));
                        message.setMessageText(getString(ResourceIds.welcomeV2Page3Message));
                        break;
                    case 3:
                        message.setImageRes(ResIdsBlockE.welcomeV2Page4Image);
                        message.setTitle(getString(ResourceIds.welcomeV2Page4Title));
                        message.setMessageText(getString(ResourceIds.welcomeV2Page4Message));
                        break;
                }

                fragments[position] = message;
            }
            return fragments[position];
        }
    }

}
