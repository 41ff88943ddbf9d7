/*
 * Shows the app's about screen, with a collapsing toolbar header, an HTML description read from a
 * raw resource, a version line, and a logo that changes for premium users. Links tapped in the
 * description and items picked from the options menu lead to the same helpers for feedback mail,
 * the Facebook page and the Play Store. Each helper logs its channel through the analytics
 * tracker. onCreate must set the tracker before any handler can fire, and it must find the views
 * before setupViews runs. Seven taps on the version deploy a demo profile, and seven taps on the
 * logo start a licence sync that LicenceRefreshCallback completes.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsTracker;
import app.analytics.ShareHelper;
import app.bootstrap.FeedbackManager;

import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.quizzer.core.R;

import app.text.ClickableLinkMovement;

import app.core.AnalyticsProvider;

import utils.DeviceUtils;
import utils.IOUtils;

import org.xml.sax.XMLReader;

public class AboutActivity extends AppCompatActivity implements ClickableLinkMovement.LinkClickListener {

    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    TextView descriptionView;
    TextView versionView;
    ImageView logoView;
    AppBarLayout appBarLayout;
    /**
     * Set first in onCreate, because every open and share handler below logs through it.
     */
    AnalyticsTracker tracker;


    /**
     * Asks the profile manager to deploy its demo profile, then confirms with a short toast. The
     * view argument is there only to match the multi-click listener's callback shape.
     */
    private void deployDemo(View view) {
        QcmMaker.getInstance().getProfileManager().deployDemo();
        ToastUtils.makeToast(this, "Demo deployed...", Toast.LENGTH_SHORT).show();
    }

    /**
     * When no TrialManager instance exists, nothing happens and no feedback is shown. Otherwise it
     * vibrates, shows a toast, and hands the sync task's completion to a LicenceRefreshCallback
     * bound to this activity. That callback then refreshes the licence, opens the welcome screen
     * and finishes this activity.
     */
    private void refreshLicences(View view) {
        TrialManager manager = TrialManager.getInstance();
        if (manager != null) {
            DeviceUtils.vibrate(this);
            Toast.makeText(this, "Licences refreshing", Toast.LENGTH_LONG).show();
            manager.newSyncTask(3).addCompletionListener(new LicenceRefreshCallback(this));

        }
    }

    /**
     * Reads logoView, so it only works after onCreate has found that view. The offset listener
     * drives the collapsing title. Premium users get the underground logo instead of the block
     * logo.
     */
    private void setupViews() {

        collapsingToolbar = findViewById(R.id.toolbar_layout);

        appBarLayout = findViewById(R.id.app_bar);

        appBarLayout.addOnOffsetChangedListener(this::updateTitleVisibility);

        int logoRes = R.drawable.ic_about_logo_block;

        if (QcmMaker.isPremium()) {
            logoRes = R.drawable.ic_about_logo_underground;
        }

        logoView.setImageResource(logoRes);
    }


    /**
     * Launches this screen with no extras.
     */
    public static final void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    private void openFacebook() {
        // ACTION_VIEW hands the page URL to whatever app can display it. A toast and the
        // "facebook" analytics event follow.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://web.facebook.com/example-page/"));
        startActivity(intent);
        ToastUtils.makeToastFromResource(this, R.string.message_facebook_opening, Toast.LENGTH_LONG).show();
        tracker.logCommunication(AboutActivity.class.getSimpleName(), "facebook");
    }

    /**
     * The channel string records whether the request came from a description link or from the
     * menu, and it is passed on to the Play Store helper.
     */
    private void openGooglePlay(String channel) {
        FeedbackManager.openPlayStore(this, channel, true);
        tracker.logCommunication(AboutActivity.class.getSimpleName(), "googleplay");
    }

    private void sendFeedbackMail() {
        // The mail subject comes from a format resource filled with the version name.
        FeedbackManager.sendFeedback(this, this.getString(R.string.mt_feedback_subject, "Apex.5.0.11"), null);
        ToastUtils.makeToastFromResource(this, R.string.text_feedback_sending, Toast.LENGTH_LONG).show();
        tracker.logCommunication(AboutActivity.class.getSimpleName(), "mailto");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = AnalyticsTracker.getInstance(this);

        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        descriptionView = findViewById(R.id.title);
        versionView = findViewById(R.id.version);
        logoView = findViewById(R.id.logo);

        descriptionView.setLinksClickable(true);
        // Passing this activity as the listener sends every tapped link in the description to
        // onLinkClicked.
        descriptionView.setMovementMethod(new ClickableLinkMovement(this, this));


        try {


            // Reads the raw HTML and replaces each "$appname" placeholder with the app-name
            // string. It then parses the result with ListTagHandler so that list items get
            // markers. A read or parse failure is only printed, and this code then sets no
            // description.
            String html = IOUtils.readText(getResources().openRawResource(R.raw.html_about)).replace("$appname", getString(R.string.dpr_appname));
            descriptionView.setText(Html.fromHtml(html, null, this.new ListTagHandler()));

        } catch (Exception e) {
            e.printStackTrace();
        }


        versionView.setText(String.format(getString(R.string.qrs_app_version_fmt), "Apex.5.0.11"));


        // Must come after the findViewById calls above, because setupViews uses logoView.
        setupViews();

        // Hidden actions, triggered after seven taps
        LayoutManagerFactory.setMultiClickListener(versionView, view -> {
            deployDemo(view);
        }, 7);

        // Same seven-tap gesture on the logo, which starts the licence refresh.
        LayoutManagerFactory.setMultiClickListener(logoView, view -> {
            refreshLicences(view);
        }, 7);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);

        // The lite edition hides the settings and share entries. The upgrade entry then takes over
        // app-link sharing in onOptionsItemSelected.
        if (QcmMaker.isLiteEdition()) {
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLinkClicked(String s, ClickableLinkMovement.LinkInfo linkInfo, String url) {

        // Matches by substring, in order, so a URL containing "mailto" anywhere goes to feedback
        // before the Facebook or Play Store checks run. Any URL that matches none of the checks is
        // opened with a plain ACTION_VIEW intent.
        if (url.contains("mailto")) {
            sendFeedbackMail();
        } else if (url.contains("fb.me")) {
            openFacebook();
        } else if (url.contains("details?id=com.quasatro.qcm.maker")) {
            openGooglePlay("about_link_gplay_rate_us");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The settings item is reused to share the app link. In the lite edition, where that item
        // is hidden, the upgrade item does the same job.
        if (id == R.id.action_settings || (QcmMaker.isLiteEdition() && id == R.id.action_upgrade)) {
            ShareHelper.shareResources(this, R.string.text_mail_share, R.string.text_fc_qcmmaker_appname, R.string.text_spread_it, R.string.ic_logo_qcm_maker);
            ToastUtils.makeToastFromResource(this, R.string.dpr_text_share_app, Toast.LENGTH_SHORT).show();
            tracker.logShareAppLink(AboutActivity.class.getSimpleName());
        } else if (id == R.id.share) {

            // Shares the installed APK rather than a store link, and logs it as a separate
            // analytics event.
            AnalyticsProvider.getInstance().shareApk();
            ToastUtils.makeToastFromResource(this, R.string.drp_msg_share_apk, Toast.LENGTH_LONG).show();
            tracker.logShareApk(AboutActivity.class.getSimpleName());
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_feedback) {
            sendFeedbackMail();
        } else if (id == R.id.action_facebook) {
            openFacebook();
        } else if (id == R.id.action_gplay_rate) {
            openGooglePlay("about_menu_gplay_rate_us");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLongClick(String s) {

    }


    /**
     * Renders list items of the about page as bullets or numbered lines,
     * since Html.fromHtml does not handle them.
     */
    public class ListTagHandler implements Html.TagHandler {
        /**
         * Html.fromHtml calls handleTag for both the opening and the closing of each li. The code
         * ignores the opening flag and flips this field instead, so the marker is written on the
         * opening tag and the closing tag only re-arms it.
         */
        boolean expectMarker = true;
        String listType = null;
        /**
         * Next number to print, advanced after each numbered marker. For example, an ol with three
         * items yields "\n\t1. ", "\n\t2. " and "\n\t3. ".
         */
        int itemIndex = 1;

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            // Set on both the opening and the closing of ul and ol, so an li uses the type of the
            // list tag seen most recently.
            if (tag.equals("ul"))
                listType = "ul";
            else if (tag.equals("ol"))
                listType = "ol";

            if (tag.equals("li")) {
                if (listType.equals("ul")) {
                    if (expectMarker) {
                        output.append("\n\t\t\t\u2022");
                        expectMarker = false;
                    } else
                        expectMarker = true;
                } else {
                    if (expectMarker) {
                        output.append("\n\t" + itemIndex + ". ");
                        expectMarker = false;
                        itemIndex++;

                    } else
                        expectMarker = true;

                }
            }
        }
    }

    /**
     * The offset i runs from 0 when the bar is fully expanded down to minus the scroll range when
     * it is collapsed. The title appears once the remaining height is at most 20% of the range.
     * For example, with a range of 500 and i = -400, 100 <= 100, so the title shows. With i =
     * -300, 200 > 100, so the title is blanked with a single space.
     */
    protected void updateTitleVisibility(AppBarLayout appBarLayout, int i) {

        if (appBarLayout.getTotalScrollRange() + i <= appBarLayout.getTotalScrollRange() * 0.2) {
            collapsingToolbar.setTitle(getTitle());
        } else {
            collapsingToolbar.setTitle(" ");
        }

    }
}
