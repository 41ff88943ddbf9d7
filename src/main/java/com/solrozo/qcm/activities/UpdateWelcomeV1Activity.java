/*
 * Shows welcome pages after an update in a pager, with a dot indicator and two buttons whose
 * labels and actions depend on the page. The adapter builds one page, or two when the analytics
 * provider reports migration items, and the second page offers migration. On the last page, the
 * next button either records migration and opens home (one page) or starts MigrationActivity (two
 * pages). There the secondary button asks to skip, and a confirmed skip records migration and
 * opens home. onPageSelected sets the buttons and dots and is also called from onStart, so the
 * first page is set up as well.
 */
package com.solrozo.qcm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bootstrap.ProjectMigrator;
import app.bootstrap.QcmFileManager;
import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;
import app.qcm.list.MessageFragment;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;

import java.util.List;
import java.util.concurrent.Callable;

import app.core.AnalyticsProvider;
import paging.Actions;

@Deprecated
public class UpdateWelcomeV1Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private Actions pagerController;
    WelcomePagerAdapter pagerAdapter;
    com.android.qmaker.core.uis.views.ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the status bar while keeping the insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(ResIdsBlockG.activityUpdateWelcome);
        pager = findViewById(ResIdsBlockF.pager);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        dotsLayout = findViewById(ResIdsBlockF.dotsLayout);
        pagerController = new Actions(pager);
        pagerController.setScrollSettings(new Actions.ScrollSettings(3, 20));
        pager.setAdapter(pagerAdapter);
        primaryButton = findViewById(ResIdsBlockF.nextButton);
        secondaryButton = findViewById(ResIdsBlockF.previousButton);
        // Registered here and removed in onDestroy, so a destroyed activity stays off the pager's
        // listener list.
        pager.addOnPageChangeListener(this);
    }


    private LinearLayout dotsLayout;
    private TextView[] dots;

    /**
     * Rebuilds every dot on each call. It makes one bullet TextView per page, all inactive, then
     * highlights the current one. currentPage must be a valid page index.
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
        // Skips the highlight when the adapter reports no pages, so an empty array is never
        // indexed.
        if (dots.length > 0) {
            dots[currentPage].setTextColor(getResources().getColor(ResIdsBlockC.dotActive));
        }
    }

    private void finishAndOpenQcm() {
        QcmMaker.openHome(this);
        finish();
    }

    private void openMigrationAndFinish() {

        ToastUtils.makeToastFromResource(this, ResourceIds.migrationToast, Toast.LENGTH_SHORT).show();
        Intent i = new Intent(this, MigrationActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The migration record and the migration-item listing are handed to
     * QcmFileManager.runCallable, and home opens right after the call returns.
     */
    private void completeUpdateAndExit() {

        ToastUtils.makeToastFromResource(this, ResourceIds.updateCompletedToast, Toast.LENGTH_SHORT).show();
        QcmFileManager.getInstance().runCallable(new Callable<List>() {
            @Override
            public List call() {
                ProjectMigrator.getInstance().recordMigration(255);
                return AnalyticsProvider.getInstance().listMigrationItems();
            }
        });
        finishAndOpenQcm();
    }

    /**
     * Asks the user to confirm skipping migration. Only a callback result of -1 completes the
     * update; any other result leaves the user on the migration page.
     */
    private void showConfirmDialog() {
        MessageDialog.showDialogWithButtons(this, ResIdsBlockE.skipMigrationIcon, getString(ResourceIds.skipMigrationTitle), getString(ResourceIds.skipMigrationMessage),
                new String[]{getString(ResourceIds.skipLabel), getString(ResourceIds.cancelLabel)}, new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer uiid) {
                        if (uiid == -1)
                            completeUpdateAndExit();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pager.removeOnPageChangeListener(this);
    }

    /**
     * On the last page, a one-page pager means no migration items were listed, so migration is
     * recorded and home opens; with two pages, migration continues in MigrationActivity. On any
     * earlier page the pager moves forward by one.
     */
    public void onNextClicked(View view) {
        if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {

            if (pagerAdapter.getCount() == 1) {
                ProjectMigrator.getInstance().recordMigration(255);
                finishAndOpenQcm();
            } else {//Show migration activity and remove this
                openMigrationAndFinish();
            }

        } else {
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
        updateDots(i);
        // Skip and migrate labels appear only on the last page of a two-page pager. A single page
        // keeps the secondary button hidden, and its primary button stays labelled next even
        // though it finishes the flow.
        if (i == pagerAdapter.getCount() - 1 && pagerAdapter.getCount() > 1) {
            secondaryButton.setText(ResourceIds.skipLabel);
            primaryButton.setText(ResourceIds.migrateLabel);
            secondaryButton.setVisibility(View.VISIBLE);

        } else {
            secondaryButton.setVisibility(View.INVISIBLE);
            primaryButton.setText(ResourceIds.nextLabel);
        }
    }

    TextView primaryButton, secondaryButton;


    /**
     * The secondary button is visible only on the last page, where it acts as skip and opens the
     * confirmation; the other branch moves back a page.
     */
    public void onPreviousClicked(View view) {
        if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            showConfirmDialog();
        } else
            pagerController.previous();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies page state for the current item, so buttons and dots are right when the screen
        // first appears and after a restart.
        onPageSelected(pager.getCurrentItem());
    }

    /**
     * Pages are created lazily and cached in fragments, so repeated calls for a position return
     * the same MessageFragment. The page count is fixed when the adapter is constructed.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        Fragment[] fragments;

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
            // One page when there are no migration items, two otherwise. The list is read only
            // once here, so later changes to it do not alter the count.
            fragments = new Fragment[AnalyticsProvider.getInstance().listMigrationItems().isEmpty() ? 1 : 2];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }


        @Override
        public Fragment getItem(int position) {
            if (fragments[position] == null) {
                MessageFragment message = new MessageFragment();

                switch (position) {

                    case 0:
                        message.setImageRes(ResIdsBlockE.welcomeV1Image);
                        // Strings come from the QcmMaker instance rather than from the activity.
                        message.setTitle(QcmMaker.getInstance().getString(ResourceIds.welcomeV1Title));
                        message.setMessageText(QcmMaker.getInstance().getString(ResourceIds.welcomeV1Message));
                        break;
                    case 1:
                        message.setImageRes(ResIdsBlockE.migrationPageImage);
                        message.setTitle(QcmMaker.getInstance().getString(ResourceIds.migrationPageTitle));
                        message.setMessageText(QcmMaker.getInstance().getString(ResourceIds.migrationPageMessage));
                        break;
                }

                fragments[position] = message;
            }
            return fragments[position];
        }
    }

}
