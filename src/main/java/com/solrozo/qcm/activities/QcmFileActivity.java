/*
 * Lists QCM packages in a single-page fragment and, when started with a package id, filters the
 * list to that id and reports how many matches were found. start puts the id in the intent,
 * onCreate installs the list fragment with its callbacks and filter, and the fragment's state
 * callback drives updateResults. A static map keeps the last count per id across activity
 * instances, so the banner and its onboarding come back only when that count changes. The banner
 * is then slid away after a delay, when the hint button is pressed, or once onboarding finishes.
 */
package com.solrozo.qcm.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import resources.Ids;
import resources.Layouts;
import resources.Plurals;
import app.resources.ResourceIds;

import app.dialogs.FileDialogs;

import app.promise.FragmentPager;

import app.qcm.list.QPackageListFragment;

import async.AsyncTask;

import app.filter.ScanFilter;

import functions.SortOrder;

import utils.StringUtils;

import app.text.ClickableLinkMovement;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * QCM File browser
 */
public class QcmFileActivity extends AppCompatActivity implements View.OnClickListener, QPackageListFragment.ListStateListener, FragmentPager
{
    /**
     * Last known result count per package id
     */
    static HashMap resultCounts = new HashMap<>();
    /**
     * The package list fragment
     */
    QPackageListFragment listFragment;
    /**
     * Message view
     */
    TextView messageView;
    /**
     * banner view
     */
    View bannerView;
    /**
     * Hides the banner when clicked
     */
    View hintButton;
    /**
     * A container 1000 px high with a 120 px banner becomes 1120 px, then both views move up 120
     * px, so the banner leaves the screen and the list fills the space with no gap at the bottom.
     * Runs from a posted delay or directly from the hint button.
     */
    private Runnable hideBannerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            View layout = findViewById(Ids.fragment_container);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // Grow the container by the banner height before sliding both up
            params.height = layout.getHeight() + bannerView.getHeight();
            layout.setLayoutParams(params);

            layout.animate().translationY(-bannerView.getHeight());
            bannerView.animate().translationY(-bannerView.getHeight()).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }
            });
        }
    };
    /**
     * Loaded callback for the fragment; it inspects nothing and answers false for every task.
     */
    private ScanFilter<AsyncTask> itemFilter = new ScanFilter<AsyncTask>()
    {
        @Override
        public boolean check(AsyncTask task)
        {
            return false;
        }
    };

    /**
     * Builds the predicate handed to the fragment as its filter: a package passes when its summary
     * id equals the given id exactly.
     */
    private SortOrder filterById(final String id)
    {
        return new SortOrder<QPackage>()
        {
            @Override
            public boolean apply(QPackage entry)
            {
                return entry.getSummary().getId().equals(id);
            }
        };
    }

    /**
     * Called when list content was changed
     */
    private ScanFilter<List> listCallback = new ScanFilter<List>()
    {
        @Override
        public boolean check(List items)
        {
            // A null list is shown as zero packages instead of failing on size().
            items = items != null ? items : Collections.emptyList();

            // The plural form and the shown number both come from the item count, e.g. 3 items
            // selects the form for 3 and formats 3 into it.
            getSupportActionBar().setSubtitle(getResources().getQuantityString(Plurals.packages_count, items.size(), items.size()));
            return false;
        }
    };

    private void updateResults(String id, List list)
    {
        // put returns the count stored before, or null the first time this id is seen in the
        // process; the new size replaces it either way.
        Integer limit = (Integer) resultCounts.put(id, list.size());
        String message = getString(ResourceIds.packages_found_message, String.valueOf(list.size()));

        messageView.setText(Html.fromHtml(message));
        // Links in the HTML message open the file dialog; long clicks do nothing.
        messageView.setMovementMethod(new ClickableLinkMovement(new ClickableLinkMovement.LinkClickListener()
        {
            @Override
            public void onLinkClicked(String text, ClickableLinkMovement.LinkInfo linkInfo, String url)
            {
                FileDialogs.show(QcmFileActivity.this);
            }

            @Override
            public void onLongClick(String uri)
            {
            }
        }, this));

        // The banner is shown only when the count is new or has changed, e.g. stored 2 and now 3
        // shows it, while stored 3 and now 3 leaves it hidden as onCreate set it.
        if (limit == null || limit != list.size())
        {
            bannerView.setVisibility(View.VISIBLE);

            // The flag returned by start is used below; when onboarding finishes, hiding the
            // banner is scheduled six seconds later.
            boolean isFirsttime = OnboardingManager.getInstance().start(QcmFileActivity.this, "qcmfile_found_list", "overview", new Onboarding.Listener()
            {
                @Override
                public void onPrepare(Onboarding home)
                {

                }

                @Override
                public void onPrepared(Onboarding home)
                {

                }

                @Override
                public void onOnboardingStarted(Onboarding home)
                {

                }

                @Override
                public void onOnboardingFinished(Onboarding home, int option, PayLoad payLoad)
                {
                    QcmMaker.postDelayed(hideBannerRunnable, 6000);
                }
            });

            // With the banner visible and start returning false, the hide is scheduled here, since
            // no onboarding finish will schedule it; if the banner is gone, the message goes to a
            // six-second snackbar instead.
            if (bannerView.getVisibility() != View.GONE)
            {
                if (!isFirsttime)
                    QcmMaker.postDelayed(hideBannerRunnable, 6000);
            }
            else
                Snackbar.make(bannerView, message, 6000).show();
        }

    }

    public static final void startForPackage(Context context, QPackage qPackage)
    {
        start(context, qPackage.getSummary().getId());
    }

    /**
     * The id extra is added only when non-empty, so an empty or null id opens the unfiltered list.
     */
    public static final void start(Context context, String filterById)
    {
        Intent intent = new Intent(context, QcmFileActivity.class);

        if (!StringUtils.isEmpty(filterById))
            intent.putExtra("package_id", filterById);

        context.startActivity(intent);
    }

    @Override
    public Fragment getFragment(int i)
    {
        // Only page 0 exists; any other index yields null, matching getPageCount of 1.
        switch (i)
        {
            case 0:
                return listFragment;
        }
        return null;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == Ids.hint_button)
            hideBannerRunnable.run();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_qcm_file);
        Toolbar toolbar = (Toolbar) findViewById(Ids.toolbar);

        messageView = (TextView) findViewById(Ids.message);
        bannerView = findViewById(Ids.banner);
        hintButton = findViewById(Ids.hint_button);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle(ResourceIds.qcm_files_title);
        bannerView.setVisibility(View.GONE);

        final FragmentManager fragManager = getSupportFragmentManager();

        // After recreation the fragment manager still holds the tagged fragment, so it is reused
        // and only its callbacks and filter are attached again.
        listFragment = (QPackageListFragment) fragManager.findFragmentByTag("qcm_file_page");

        if (listFragment == null)
            listFragment = new QPackageListFragment();

        listFragment.setItemsCallback(listCallback);
        listFragment.setLoadedCallback(itemFilter);

        Bundle bundle = getIntent().getExtras();

        // The id filter is set before the fragment is attached, so its first load is already
        // filtered.
        if (bundle != null && bundle.containsKey("package_id"))
        {
            String filterById = bundle.getString("package_id");
            listFragment.setFilter(filterById(filterById));
        }

        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(Ids.fragment_container, listFragment, "qcm_file_page");
        transaction.commit();
        // Runs the replace right away instead of on a later pass of the main loop.
        fragManager.executePendingTransactions();

        hintButton.setOnClickListener(this);
        listFragment.setStateListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // Drops any pending delayed hide so it cannot run against the views of a destroyed
        // activity.
        QcmMaker.removeCallbacks(hideBannerRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow acts like back; the call still returns the superclass result.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Loading is paused while the activity is out of the foreground and resumed in onResume.
        if (listFragment != null)
            listFragment.pauseLoading();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listFragment != null)
            listFragment.resumeLoading();
    }

    @Override
    public int getPageCount()
    {
        return 1;
    }

    @Override
    public int getCurrentPosition()
    {
        return 0;
    }

    @Override
    public void onListStateChanged(List list, int state)
    {
        // State 1 is the only state handled, and results are reported only when the activity was
        // started for a package id.
        if (state == 1)
        {
            String id = getIntent().getStringExtra("package_id");
            if (!StringUtils.isEmpty(id))
                updateResults(id, list);
        }
    }
}
