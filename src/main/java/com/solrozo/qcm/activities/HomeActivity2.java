/*
 * Hosts the abstract home screen: a tabbed ViewPager of package pages, a navigation drawer, a
 * floating button for opening a project, and premium and points badges in the drawer. Page changes
 * drive most of the state. onPageSelected shows or hides the floating button and calls onLeave and
 * onEnter on the pages. It also rebuilds the drawer's subject submenu through SubjectMenuState: a
 * worker thread reads the page's subject filter, then a Runnable posted to the main thread fills
 * the menu. Monetization state arrives asynchronously from Monetizer and updates the drawer header
 * and badges. The package event listeners added in onPostCreate and the monetizer listener added
 * from onCreate are all removed in onDestroy.
 */
package com.solrozo.qcm.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsTracker;
import app.billing.dialogs.BillingDialogs;
import analytics.GroupLinkOpener;
import app.analytics.PackageFilters;
import app.analytics.ShareHelper;
import app.analytics.SubjectMenuHelper;
import app.badge.BadgeHelper;
import app.badge.BadgeShape;
import app.badge.CountBadge;
import app.bootstrap.FeedbackManager;
import app.bootstrap.WorkspaceStorage;
import app.cache.ButtonSpec;
import app.cache.NullableParcelable;
import app.cache.PermissionUtils;
import app.cache.ScaledBitmapListener;
import app.events.EventArgs;
import app.image.ImageLoader;
import app.core.MainThreadRunner;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.BasePackageDialog;
import app.dialogs.FileDialogs;
import app.navigation.DrawerProvider;
import app.navigation.HomeNavigation;
import network.NetworkUtils;
import paging.Actions;
import app.pages.PageView;
import app.promise.AnswerPresenter;
import app.promise.CompletionCallback;
import app.promise.FragmentPager;
import app.promise.NavigationControls;
import app.promise.Provider2;
import app.promise.SizeListener;
import app.qcm.list.CallbackFragment;
import app.qcm.list.PackageBrowserFragment;
import app.qcm.list.PackageListFragment;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResIdsBlockH;
import app.resources.ResourceIds;
import app.core.AnalyticsProvider;
import app.core.PreviewOptions;
import app.subjects.SubjectPage;
import app.ui.MainPagerAdapter;
import utils.IconUtils;
import app.util.PermissionChecker;
import utils.StringUtils;
import com.android.qmaker.core.entities.User;
import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the pager through createPagerAdapter and may override registerAdListener. Most
 * other collaborators are process-wide singletons reached through static calls.
 */
@SuppressWarnings("all")
public abstract class HomeActivity2 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, HomeNavigation, SubjectMenuHelper.SubjectSelectionListener, View.OnClickListener, AnswerPresenter, FragmentPager, DrawerProvider, DrawerLayout.DrawerListener {


    NavigationView navigationView;

    /**
     * Holds the per-page subject menus and the chosen subject ids. It is created with the
     * activity, so it is never null, even before onCreate.
     */
    SubjectMenuState subjectMenuState = new SubjectMenuState();
    View navHeader;
    /**
     * Set in setupViews and wraps viewPager. onInternalLink, onNewIntent and scheduleAction all
     * assume onCreate has already run.
     */
    Actions scroller;
    /**
     * Lets setupMonetization run on the first onStart only. Later starts just re-run
     * onPageSelected.
     */
    boolean firstStart = true;
    /**
     * Added in registerAdListener and removed in onDestroy. It rebuilds the whole drawer header on
     * every ad state change, and ignores the state and data it receives.
     */
    private Monetizer.EventListener monetizerListener = (state, data) -> onAdStateChanged(state, data);
    /**
     * Rebuilds the subject menu only while the visible page is a PackageListFragment, so events
     * for other pages leave the drawer unchanged.
     */
    private PreviewOptions.PackageEventListener playEventListener = new PreviewOptions.PackageEventListener() {
        @Override
        public void onEvent(QSystem source, int event, String path, EventArgs data) {
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof PackageListFragment)
                subjectMenuState.reloadSubjectMenu();
        }
    };
    /**
     * Reacts only to event code 1, and only while the activity is resumed and page 1 is showing.
     * Its snackbar action scrolls to the storage page and then asks the second fragment to
     * re-measure itself.
     */
    private PreviewOptions.PackageEventListener previewEventListener = new PreviewOptions.PackageEventListener() {
        @Override
        public void onEvent(QSystem source, int code, String data, EventArgs args) {
            if (code == 1 && !paused && getCurrentPosition() == 1)
                Snackbar.make(fab, ResourceIds.message_item_added, Snackbar.LENGTH_LONG).setAction(ResourceIds.action_show, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scheduleAction(Actions.SCROLL_TO_STORAGE, new Actions.PageCallback() {
                            @Override
                            public void onPageReached(ViewPager pager, int targetPage, int currentPage, int attempts) {
                                // Guards against an empty adapter before touching the second
                                // fragment once the scroll completes.
                                if (pagerAdapter.getCount() > 0)
                                    pagerAdapter.getSecondFragment().onSizeChanged(0, 0);
                            }
                        });
                    }
                }).show();
        }
    };
    /**
     * Same as playEventListener, but it fires only while the visible page is a
     * PackageBrowserFragment.
     */
    private PreviewOptions.PackageEventListener packageEventListener = new PreviewOptions.PackageEventListener() {
        @Override
        public void onEvent(QSystem source, int event, String path, EventArgs args) {
            if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof PackageBrowserFragment)
                subjectMenuState.reloadSubjectMenu();
        }
    };

    private void onAdStateChanged(int state, EventArgs data) {
        setupNavHeader();
    }

    private void onLoadChanged(Boolean loaded) {
        supportInvalidateOptionsMenu();
    }

    /**
     * The dialog's result is cast to Boolean and then invalidates the options menu, so
     * onPrepareOptionsMenu re-checks whether the notification item should still show. Returning
     * false leaves the click unconsumed.
     */
    private boolean onNotificationItemClick(MenuItem clicked) {
        FileDialogs.buildNotificationPermissionDialog(this, result -> onLoadChanged((Boolean) result));
        return false;
    }

    private void onHelpClick(View v) {
        WelcomeActivity.start(this);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The premium source answers asynchronously, so isFinishing stops drawer updates after the
     * activity has started to close. Only the first request, from setupMonetization, ends here and
     * registers the badge listeners.
     */
    private void onAdsReady(Monetizer.PremiumSnapshot snap) {
        if (!isFinishing()) applyPremiumState(snap);
    }

    /**
     * Refresh path used when the drawer opens or a licence changes. It redraws the badges without
     * registering new listeners.
     */
    private void onAdsUpdated(Monetizer.PremiumSnapshot snap) {
        if (!isFinishing()) applyFreeState(snap);
    }

    /**
     * Needs viewPager, pagerAdapter, tabLayout, drawerLayout and navigationView to be assigned
     * first, which is why onCreate calls it last.
     */
    private void setupViews() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        drawerLayout.addDrawerListener(this);

        scroller = new Actions(viewPager);

        // The Timing values are passed straight to the scroller used for scheduled page moves such
        // as SCROLL_TO_STORAGE.
        Actions.Timing t = new Actions.Timing(3, 20);
        scroller.setTiming(t);
        // Called after setAdapter, so the tabs are built from the adapter's pages and titles.
        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setNestedScrollingEnabled(true);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        onboarding = Onboarding.getInstance();
        MenuItem item = navigationView.getMenu().findItem(ResIdsBlockF.nav_reset);
        // The reset entry is hidden when QcmMaker reports a store install, so only other installs
        // can clear the store from the drawer.
        if (item != null) item.setVisible(!QcmMaker.isInstalledFromStore());
        registerAdListener();


    }

    Onboarding onboarding;
    FloatingActionButton fab;
    /**
     * Static, so every HomeActivity2 instance shares it. It is the last argument to each
     * playIfNeeded call in onPageSelected.
     */
    static boolean welcomeShown;

    public Fragment getCurrentFragment() {
        return getFragment(getCurrentPosition());
    }

    /**
     * Used by the "#select" link. While the picker dialog is open, the list fragment skips its
     * reload on resume. Reloads are re-enabled 800 ms after dismissal, which lets the dialog's own
     * reload run first. Pages other than PackageListFragment get no listeners.
     */
    private void bindDialogListeners(CommonDialog dialog) {
        Fragment page = getCurrentFragment();
        if (page instanceof PackageListFragment) {
            PackageListFragment listFragment = (PackageListFragment) page;
            dialog.addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    listFragment.setReloadOnResume(false);
                }
            });
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    QcmMaker.postDelayedOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listFragment.setReloadOnResume(true);
                        }
                    }, 800);
                }
            });
        }

    }

    /**
     * Refreshes the user block of the header and re-binds its settings view. It runs on first
     * start and on every monetizer event, so onClick may be set more than once on the same view.
     */
    private void setupNavHeader() {
        updateUserHeader();
        View notification = navHeader.findViewById(ResIdsBlockF.nav_header_settings);
        if (notification != null)
            notification.setOnClickListener(this);
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Keeps one SubjectMenuHelper and one chosen subject id per page index, keyed in SparseArrays.
     * The drawer's single subject submenu can then be rebuilt for whichever page is selected
     * without losing the choice made on the other pages.
     */
    class SubjectMenuState {

        /**
         * Delegates the click to the helper of the selected page. Only when that helper handles it
         * is the subject id remembered, so the next rebuild re-checks the same subject. If the
         * page has no helper yet, nothing happens.
         */
        public boolean selectItem(MenuItem i) {
            SubjectMenuHelper m = menus.get(selectedPage);
            if (m == null) return false;
            boolean b = m.onItemClicked(i);
            if (b) {
                Subject s = m.getSubject(i);
                subjectIds.put(selectedPage, s.getId());
            }
            return b;
        }

        public String getSubjectId() {
            return subjectIds.get(selectedPage);
        }

        /**
         * Returns the first checked item among the page helper's items. For example, with items
         * [all, A, B] and B checked, p stops at 2 and B is returned. With none checked, p reaches
         * 3, which equals size(), so the result is null.
         */
        public MenuItem getCheckedItem(int page) {
            SubjectMenuHelper helper = menus.get(page);
            if (helper == null) return null;
            int p = 0;
            for (MenuItem i : helper.menuItems) if (i.isChecked()) break;
            else p++;
            if (p < helper.menuItems.size()) return helper.menuItems.get(p);
            return null;
        }

        SparseArray<SubjectMenuHelper> menus = new SparseArray<>();
        SparseArray<String> subjectIds = new SparseArray<>();
        /**
         * Updated by every loadSubjectMenu call. selectItem and getSubjectId read it, so it must
         * match the visible page.
         */
        int selectedPage = 0;

        /**
         * Only pages implementing Provider2 get a subject menu. For any other page the submenu
         * keeps its previous content. getOptions runs on a fresh thread because it may be slow,
         * and the menu is then filled on the main thread by SubjectMenuUpdater.
         */
        public void loadSubjectMenu(int page) {
            this.selectedPage = page;
            Fragment fragment = getCurrentAdapter().getItem(page);
            MenuItem item = navigationView.getMenu().findItem(ResIdsBlockF.nav_subjects);
            if (fragment instanceof Provider2) {
                String subjectId = getSubjectId();
                // the menu group id is derived from the page index
                Thread th = new LoadSubjectMenuThread(this, HomeActivity2.this, fragment, page, item, page | 6, subjectId);
                th.start();

            }
        }

        public void reloadSubjectMenu() {
            loadSubjectMenu(selectedPage);
        }

        /**
         * Flat list of the items currently in the submenu: the "all subjects" entry first, then
         * the helper's items. It is cleared and refilled on each rebuild.
         */
        final public List<MenuItem> menuItems = new ArrayList<MenuItem>();

        public void restoreState(Bundle state) {

        }

        public void saveState(Bundle state) {

        }
    }


    /**
     * Forwards to the Actions scroller. The callback fires when the pager reaches the target page.
     */
    @Override
    public void scheduleAction(int action, Actions.PageCallback cb) {
        scroller.schedule(action, cb);
    }


    /**
     * Fills the header from the current user. With no user, it shows the default icon and the
     * guest texts. With a user, it shows initials and the email, or an HTML note when the email is
     * empty, and loads the picture only if a picture URI exists.
     */
    public void updateUserHeader() {
        User u = AnalyticsProvider.getCurrentUser();
        TextView title = (TextView) navHeader.findViewById(ResIdsBlockF.header_email);
        TextView initials = (TextView) navHeader.findViewById(ResIdsBlockF.header_name);
        ImageView userPicture = (ImageView) navHeader.findViewById(ResIdsBlockF.header_picture);
        int defaultIcon = ResIdsBlockE.ic_user_default;
        // Premium users get a different placeholder and fallback icon, used both for guests and
        // while a picture loads or fails.
        if (QcmMaker.isPremium())
            defaultIcon = ResIdsBlockE.ic_user_premium;
        if (u != null) {
            initials.setText(IconUtils.getInitials(u.getDisplayName()));
            if (StringUtils.isEmpty(u.getEmail()))
                title.setText(Html.fromHtml(getString(ResourceIds.html_no_email)));
            else title.setText(u.getEmail());
            if (!StringUtils.isEmpty(u.getPictureUri())) {
                ImageLoader imageLoader = AnalyticsProvider.getImageLoader();
                imageLoader.setFadeEnabled(false);
                imageLoader.setScaleType(ImageLoader.SCALE_CROP);
                imageLoader.setPlaceholder(defaultIcon);
                imageLoader.setFallback(defaultIcon);
                int iconSize = getResources().getDimensionPixelSize(ResIdsBlockD.header_picture_size);
                // The listener scales the bitmap to the header picture size. The background and
                // FIT_XY are set only after a successful load, and the base onComplete then runs
                // on both success and failure.
                imageLoader.load(u.getPictureUri(), userPicture, new ScaledBitmapListener(iconSize) {
                    @Override
                    public void onComplete(ImageLoader.ImageHolder h, boolean loaded) {
                        if (loaded) {
                            h.view.setBackgroundResource(ResIdsBlockE.bg_user_picture);
                            h.view.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        super.onComplete(h, loaded);
                    }
                });
            }
        } else {
            userPicture.setImageResource(defaultIcon);
            initials.setText(Html.fromHtml(getString(ResourceIds.html_guest_name)));
            title.setText(Html.fromHtml(getString(ResourceIds.html_guest_hint)));
        }

    }


    public BasePackageDialog pickProject() {

        return pickProjectWith(null);
    }

    /**
     * Wraps the caller's callback, which may be null. After a package loads, the caller is
     * notified first, then the project viewer opens 800 ms later. Errors are only forwarded and
     * open nothing.
     */
    public BasePackageDialog pickProjectWith(BasePackageDialog.PackageCallback callback) {
        return FileDialogs.buildWorkspaceDialog(HomeActivity2.this, new BasePackageDialog.PackageCallback() {
            @Override
            public void onPackageLoaded(QPackage qp) {
                if (callback != null)
                    callback.onPackageLoaded(qp);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QcmMaker.getInstance().getLauncher().forActivity(ProjectViewerActivity.class).withPackage(qp).start(HomeActivity2.this);
                    }
                }, 800);
            }

            @Override
            public void onPackageError(String action, Uri uri, Throwable e) {
                if (callback != null)
                    callback.onPackageError(action, uri, e);
            }
        });
    }

    /**
     * The toast shows the subject title even when no PageView is found for the current page. In
     * that case no filter is applied and nothing is logged.
     */
    @Override
    public void onSubjectSelected(MenuItem m, Subject s, PreviewOptions.SubjectFilter filter) {

        ToastUtils.fromText(HomeActivity2.this, s.getTitle(), Toast.LENGTH_SHORT).show();

        PageView page = (PageView) pagerAdapter.findFragment(viewPager.getCurrentItem(), PageView.class);
        if (page != null) {
            // The ALL constant maps to the "without subject" filter. Any other subject filters by
            // its id.
            page.setFilter(s == PreviewOptions.SubjectFilter.ALL ? PackageFilters.WITHOUT_SUBJECT : PackageFilters.withSubject(s.getId()));
            analytics.logContentFiltered(page, s, filter);
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Dispatches internal link paths by exact, case-insensitive name. Any path not matched,
     * including a URI whose scheme is not "settings", is ignored.
     */
    @Override
    public void onInternalLink(String path) {

        if ("projectPage".equalsIgnoreCase(path)) {
            // On page 1 the picker opens at once. Elsewhere the pager first scrolls to the
            // projects page and the picker opens when it arrives.
            if (viewPager.getCurrentItem() == 1) {
                pickProject();
            } else {
                scroller.schedule(Actions.SCROLL_TO_PROJECTS, new Actions.PageCallback() {

                    @Override
                    public void onPageReached(ViewPager pager, int targetPage, int currentPage, int attempts) {
                        pickProject();
                    }
                });
            }

        } else if ("storage_qcm_page".equalsIgnoreCase(path)) {

            viewPager.setCurrentItem(2, true);
        } else if ("#refresh".equalsIgnoreCase(path)) {

            final PackageListFragment packageList = getCurrentAdapter().getSecondFragment();
            // Asks for storage access only when strict access is missing and the app storage is
            // not in restricted mode. The list reloads after the user picks a location.
            if (!PermissionUtils.canAccessStorageStrict(this) && !QcmMaker.getAppStorage().isRestricted()) {
                FileDialogs.buildStorageAccessDialog(HomeActivity2.this, new CompletionCallback<Uri>() {
                    @Override
                    public void onComplete(Uri uri) {
                        packageList.reloadWithFlags(86);
                    }

                });
            } else {

                // On Android 11 and later, when storage is not yet ready, a dialog is shown on the
                // fragment instead of reloading.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !PermissionUtils.isStorageReady(this)) {
                    FileDialogs.buildFragmentDialog(packageList, 123);
                } else packageList.reloadWithFlags(342);
            }

        } else if ("#select".equalsIgnoreCase(path)) {

            // Starts the picker at the primary external storage root. When the app storage lacks
            // write access, it starts at the workspace default instead.
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
            if (!QcmMaker.getAppStorage().hasWritableAccess())
                uri = WorkspaceStorage.getDefaultUri();
            Fragment page = getCurrentFragment();
            // The picker is offered only from a list page, since its result reloads that same
            // fragment.
            if (page instanceof PackageListFragment) {
                final PackageListFragment packageList = (PackageListFragment) page;
                CommonDialog d = Dialogs.pickFile(HomeActivity2.this, new CompletionCallback<ButtonSpec>() {
                    @Override
                    public void onComplete(ButtonSpec s) {
                        packageList.reloadWithFlags(86);
                    }

                }, uri);
                bindDialogListeners(d);
            }
        } else if ("settings".equals(Uri.parse(path).getScheme())) {

            // Matches any path whose URI scheme is "settings". The whole path is passed on as the
            // settings route.
            SettingActivity.startWithRoute(this, path);
        }
    }

    /**
     * Set false in onResume and true in onPause. The preview listener checks it so no snackbar
     * appears while the screen is in the background.
     */
    boolean paused = false;

    @Override
    public int getCurrentPosition() {
        // Returns -1 before onCreate assigns the pager, so callers comparing with page numbers get
        // no match.
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    @Override
    public Fragment getFragment(int index) {
        return pagerAdapter == null ? null : pagerAdapter.getItem(index);
    }

    /**
     * A press first closes an open drawer and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout v = findViewById(ResIdsBlockF.drawer_layout);

        if (v.isDrawerOpen(GravityCompat.START))
            v.closeDrawer(GravityCompat.START);
        else super.onBackPressed();
    }

    /**
     * Handles the two header views registered in onCreate and setupNavHeader. Each opens its
     * screen, shows a toast and closes the drawer.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == ResIdsBlockF.nav_header_profile) {

            ProfileActivity.start(this);
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_opening_profile, Toast.LENGTH_SHORT).show();
            DrawerLayout drawer = findViewById(ResIdsBlockF.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        } else if (v.getId() == ResIdsBlockF.nav_header_settings) {
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_opening_settings, Toast.LENGTH_SHORT).show();
            SettingActivity.start(this);
            DrawerLayout drawer = findViewById(ResIdsBlockF.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }


    @Override
    public void onContentChanged() {
        super.onContentChanged();

    }

    androidx.viewpager.widget.ViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    DrawerLayout drawerLayout;

    /**
     * The order matters. The adapter is created before setupViews attaches it, and every view
     * field is looked up before setupViews uses them. Monetization setup waits for onStart, and
     * the event listeners wait for onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(ResourceIds.title_home);
        analytics = AnalyticsTracker.getInstance(this);

        setContentView(ResIdsBlockG.activity_home);
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(ResIdsBlockF.toolbar);
        setSupportActionBar(toolbar);
        fab = (FloatingActionButton) findViewById(ResIdsBlockF.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pickProject();
            }
        });
        // Goes through the overridable factory so subclasses can supply their own pages.
        pagerAdapter = createPagerAdapter();


        tabLayout = (TabLayout) findViewById(ResIdsBlockF.tabs);
        viewPager = (androidx.viewpager.widget.ViewPager) findViewById(ResIdsBlockF.view_pager);

        drawerLayout = (DrawerLayout) findViewById(ResIdsBlockF.drawer_layout);

        DrawerLayout drawer = (DrawerLayout) findViewById(ResIdsBlockF.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, ResourceIds.drawer_open, ResourceIds.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(ResIdsBlockF.nav_view);
        // navHeader is the profile view inside the first header, not the header root. Its sibling
        // views, settings and help, are still found through it.
        navHeader = navigationView.getHeaderView(0).findViewById(ResIdsBlockF.nav_header_profile);
        navHeader.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);

        setupViews();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ResIdsBlockH.menu_home, menu);
        final Menu m = menu;
        // Search expansion hides the overflow and page filter items. On collapse only the page
        // filter is reconsidered.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(ResIdsBlockF.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // When search collapses, the page filter reappears only on page 0. It is hidden
                // while search is expanded, and hidden at first.
                m.findItem(ResIdsBlockF.action_page_filter).setVisible(viewPager != null && viewPager.getCurrentItem() == 0);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                m.findItem(ResIdsBlockF.action_more).setVisible(false);
                m.findItem(ResIdsBlockF.action_page_filter).setVisible(false);
                return true;
            }


        });

        menu.findItem(ResIdsBlockF.action_page_filter).setVisible(false);
        return true;
    }

    /**
     * Undoes every registration made in onCreate, setupViews and onPostCreate, so these singletons
     * do not keep the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        viewPager.removeOnPageChangeListener(this);
        Monetizer.removeListener(monetizerListener);
        AnalyticsProvider.getPlayEvents().removePackageEventListener(playEventListener);
        AnalyticsProvider.getPreviewEvents().removePackageEventListener(previewEventListener);
        AnalyticsProvider.getPackageEvents().removePackageEventListener(packageEventListener);
        super.onDestroy();

    }

    @Override
    public void onDrawerClosed(View v) {

    }

    @Override
    public void onDrawerOpened(View v) {

    }

    @Override
    public void onDrawerSlide(View v, float delta) {


    }

    /**
     * Refreshes the premium data while the drawer is settling and not reported open, so the badges
     * are current when it shows.
     */
    @Override
    public void onDrawerStateChanged(int state) {
        if (!drawerLayout.isOpen()
                && state == DrawerLayout.STATE_SETTLING) {
            refreshMonetization();
        }
    }

    /**
     * Handles three actions: play an onboarding by name, move to a page, or finish. It is also
     * called from onPostCreate with the launch intent on a fresh start. Intents with any other
     * action are ignored.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (newIntent != null) {
            if ("action_play_onboarding".equals(newIntent.getAction())) {
                String oName = newIntent.getStringExtra("onboarding_name");
                if (!StringUtils.isEmpty(oName)) {
                    boolean playAgain = newIntent.getBooleanExtra("force_play", true);
                    Object[] vars = null;
                    // The optional string list is turned into an Object array used as the
                    // onboarding's variables. Without the extra, vars stays null.
                    if (newIntent.hasExtra("onboarding_vars")) {
                        List<String> varsList = newIntent.getStringArrayListExtra("onboarding_vars");
                        vars = varsList.toArray(new Object[varsList.size()]);
                    }
                    onboarding.play(this, "home", oName, playAgain, vars);
                }
            } else if ("action_goto_page".equals(newIntent.getAction())) {
                int page = newIntent.getIntExtra("page_index", -1);
                if (viewPager != null) {
                    int current = viewPager.getCurrentItem();
                    // A move to a neighbouring page goes through the scroller's previous or next.
                    // Any other non-negative index jumps directly. For example, from page 1, index
                    // 0 uses previous, 2 uses next and 4 jumps.
                    if (current - 1 == page) {
                        scroller.previous();
                    } else if (current + 1 == page) {
                        scroller.next();
                    } else if (page >= 0) viewPager.setCurrentItem(page);
                    // After the move, the target fragment, if it listens for size changes, is told
                    // to re-measure with zero sizes.
                    if (pagerAdapter.getCount() > 0) {
                        Fragment fr = pagerAdapter.getItem(page);
                        if (fr instanceof SizeListener)
                            ((SizeListener) fr).onSizeChanged(0, 0);
                    }
                }
            } else if ("action_finish".equals(newIntent.getAction())) {
                finish();
            }
        }

    }

    /**
     * The options, search and more items are consumed here without any action. Other ids go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ResIdsBlockF.action_options) {
            return true;
        }
        if (id == ResIdsBlockF.action_search) {
            return true;
        }
        if (id == ResIdsBlockF.action_more) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once per instance from the first onStart. It binds the header, wires the help button
     * and makes the first premium request, whose answer registers the balance and licence
     * listeners.
     */
    private void setupMonetization() {
        setupNavHeader();
        navHeader.findViewById(ResIdsBlockF.nav_header_help).setOnClickListener(v -> onHelpClick(v));
        Monetizer.getPremiumSource().request(data -> onAdsReady((Monetizer.PremiumSnapshot) data));
    }


    /**
     * Final, so subclasses cannot change it. It is called on drawer opening and by PremiumCallback
     * when a licence changes.
     */
    final void refreshMonetization() {
        Monetizer.getPremiumSource().request(data -> onAdsUpdated((Monetizer.PremiumSnapshot) data));
    }

    /**
     * One-shot balance listener. It redraws the points badge with the new balance, then schedules
     * BadgeRefreshTask to unregister itself. The NullableParcelable holds this same listener so
     * the task can find it.
     */
    static class BadgeCallback implements PremiumPointManager.BalanceListener {
        final HomeActivity2 activity;
        final MenuItem item;
        final Monetizer.PremiumSnapshot snapshot;
        final boolean hasLicence;
        final PremiumPointManager pm;
        final NullableParcelable<PremiumPointManager.BalanceListener> call;

        BadgeCallback(HomeActivity2 activity, MenuItem item, Monetizer.PremiumSnapshot snapshot, boolean hasLicence, PremiumPointManager pm, NullableParcelable<PremiumPointManager.BalanceListener> call) {
            this.activity = activity;
            this.item = item;
            this.snapshot = snapshot;
            this.hasLicence = hasLicence;
            this.pm = pm;
            this.call = call;
        }

        @Override
        public void onBalanceChanged(double balance, double oldBalance, int reason) {
            activity.updateBadge(item, snapshot.premium, hasLicence, balance);
            // Removal is deferred through MainThreadRunner with its default delay, rather than
            // done inside the balance callback itself.
            MainThreadRunner.runWhenReady(QcmMaker.getInstance(), activity.getClass(), new BadgeRefreshTask(this), MainThreadRunner.DEFAULT_DELAY);
        }
    }

    /**
     * Removes the listener stored in the callback's holder from the points manager it was added
     * to.
     */
    static class BadgeRefreshTask implements Runnable {
        final BadgeCallback callback;

        BadgeRefreshTask(BadgeCallback activity) {
            this.callback = activity;
        }

        @Override
        public void run() {
            callback.pm.removeListener(callback.call.getValue());
        }
    }

    /**
     * One-shot licence listener. A licence change triggers a premium refresh, then a deferred task
     * unregisters this listener from the same manager.
     */
    static class PremiumCallback implements LicenceManager.LicenceListener {
        final HomeActivity2 activity;
        final LicenceManager manager;
        final NullableParcelable<LicenceManager.LicenceListener> call;

        PremiumCallback(HomeActivity2 activity, LicenceManager manager, NullableParcelable<LicenceManager.LicenceListener> call) {
            this.activity = activity;
            this.manager = manager;
            this.call = call;
        }

        @Override
        public void onLicenceChanged(Subscription licence) {
            activity.refreshMonetization();

            MainThreadRunner.runWhenReady(QcmMaker.getInstance(), activity.getClass(), new PremiumRefreshTask(this), MainThreadRunner.DEFAULT_DELAY);
        }
    }

    static class PremiumRefreshTask implements Runnable {
        final PremiumCallback callback;

        PremiumRefreshTask(PremiumCallback activity) {
            this.callback = activity;
        }

        @Override
        public void run() {
            callback.manager.removeListener(callback.call.getValue());
        }
    }

    /**
     * Applies the first premium snapshot to the drawer. It sets the premium entry and its icon,
     * decides whether the rate entry shows, draws the points badge, and may register one-shot
     * listeners for later changes.
     */
    private void applyPremiumState(Monetizer.PremiumSnapshot snap) {
        FeedbackManager feedbackManager = FeedbackManager.getInstance();
        LicenceManager manager = QcmMaker.getInstance().getMonetizerSession();
        boolean premium = snap.premium;
        boolean hasLicence = snap.hasLicence();
        boolean trial = snap.trial;

        ImageView pv = new ImageView(this);
        pv.setImageResource(ResIdsBlockE.ic_premium_badge);
        pv.setMaxWidth(50);
        MenuItem item = navigationView.getMenu().findItem(ResIdsBlockF.nav_premium);
        MenuItem textItem = navigationView.getMenu().findItem(ResIdsBlockF.nav_points);
        item.setActionView(pv);

        // The premium entry is offered only to users who are not premium.
        item.setVisible(!premium);
        boolean canRateUs = feedbackManager.canAskRateInvitation();
        if (!canRateUs)
            navigationView.getMenu().findItem(ResIdsBlockF.nav_rate).setVisible(false);
        else {

            // Renewal counts only for premium users whose licence has more than 3 days left.
            boolean renew = premium && snap.licence != null && snap.licence.getRemaining(TimeUnit.DAYS) > 3;
            // Because && binds tighter than ||, this reads (!trial && !answered) || renew. For
            // example, a trial user who has answered still sees the rate entry when renew is true.
            boolean a = !trial && !feedbackManager.isUsefulnessAnswered() || renew;
            navigationView.getMenu().findItem(ResIdsBlockF.nav_rate).setVisible(a);
        }

        PremiumPointManager pointsManager = QcmMaker.getInstance().getPremiumSession();
        // With no points session the balance is taken as 0, so the badge falls through to the
        // licence or "X" cases.
        double balance = pointsManager != null ? pointsManager.getBalance() : 0;
        boolean balanceChanged = applyBadge(textItem, premium, hasLicence, balance, snap.licence);
        // Listeners are added only when the badge showed a points count or the Monetizer override
        // is active. pointsManager is dereferenced here without a null check.
        if (balanceChanged || Monetizer.isOverridden()) {
            NullableParcelable<PremiumPointManager.BalanceListener> balanceCall = new NullableParcelable<>();
            NullableParcelable<LicenceManager.LicenceListener> licenceCall = new NullableParcelable<>();
            // setValue fills each holder before the listener is added, so the refresh tasks can
            // later remove the same instance.
            pointsManager.addListener(balanceCall.setValue(new BadgeCallback(this, textItem, snap, hasLicence, pointsManager, balanceCall)));
            manager.addListener(licenceCall.setValue(new PremiumCallback(HomeActivity2.this, manager, licenceCall)));
        }
    }

    /**
     * Refresh counterpart of applyPremiumState. It uses the points from the snapshot instead of
     * asking the points session, and it never registers listeners.
     */
    private void applyFreeState(Monetizer.PremiumSnapshot snap) {
        boolean premium = snap.premium;
        boolean hasLicence = snap.hasLicence();
        double balance = snap.points;
        ImageView pv = new ImageView(this);
        pv.setImageResource(ResIdsBlockE.ic_premium_badge);
        pv.setMaxWidth(50);
        MenuItem item = navigationView.getMenu().findItem(ResIdsBlockF.nav_premium);
        MenuItem textItem = navigationView.getMenu().findItem(ResIdsBlockF.nav_points);
        item.setActionView(pv);
        item.setVisible(!premium);

        // The "my points" title is used when there is a licence, no active offer, or no
        // eligibility. Only an eligible user with no licence and an active offer sees the
        // free-offer title.
        textItem.setTitle(hasLicence || !snap.offerActive || !snap.eligible ? ResourceIds.title_my_points
            : ResourceIds.title_free_offer);
        applyBadge(textItem, premium, hasLicence, balance, snap.licence);
    }

    /**
     * Redraws the badge against the licence LicenceManager currently holds. BadgeCallback uses it
     * after a balance change.
     */
    final boolean updateBadge(MenuItem item, boolean premium, boolean hasLicence, double balance) {
        return applyBadge(item, premium, hasLicence, balance, LicenceManager.getInstance().getCurrentLicence());
    }

    /**
     * Badge priority is: lifetime licence hides it; a positive balance with point mode shows the
     * whole number of points; a timed licence shows the days left when fewer than 3 remain,
     * otherwise hides it; anything else shows "X". It returns true only when a points count was
     * drawn, and false when the item has no badge_text view.
     */
    private boolean applyBadge(MenuItem item, boolean premium, boolean hasLicence, double balance, Subscription licence) {
        TextView view = (TextView) item.getActionView().findViewById(ResIdsBlockF.badge_text);
        if (view != null) {
            if (licence != null && licence.isLifetime())
                view.setVisibility(View.GONE);
            else if (balance > 0 && Monetizer.isPointModeEnabled()) {
                view.setVisibility(View.VISIBLE);
                view.setText(String.valueOf((int) (balance)));
                return true;
            } else if (hasLicence) {
                if (licence != null) {
                    long remainingDays = licence.getRemaining(TimeUnit.DAYS);
                    // The shown count adds one day. For example, 1 remaining day shows "~2", and 0
                    // or fewer shows "?". Licences with 3 or more days left fall through and hide
                    // the badge.
                    if (remainingDays < 3) {
                        view.setVisibility(View.VISIBLE);
                        view.setText(remainingDays > 0 ? "~" + (remainingDays + 1) : "?");
                        return false;
                    }
                }
                view.setVisibility(View.GONE);

            } else {
                // No lifetime licence, no points to show and no licence.
                view.setVisibility(View.VISIBLE);
                view.setText("X");
            }
        }

        return false;
    }

    /**
     * Prefers the adapter actually attached to the pager. It falls back to the field before
     * setupViews attaches it.
     */
    MainPagerAdapter getCurrentAdapter() {
        return (MainPagerAdapter) (viewPager.getAdapter() != null ? viewPager.getAdapter() : pagerAdapter);
    }

    /**
     * Default factory. Subclasses override it to change the pages, which is why the class is
     * abstract in form.
     */
    protected MainPagerAdapter createPagerAdapter() {
        return new MainPagerAdapter(this);
    }

    AnalyticsTracker analytics;

    /**
     * Carries everything the worker thread and the follow-up Runnable need. It holds a strong
     * reference to the activity until both have run.
     */
    @SuppressLint("StaticFieldLeak")
    static class LoadSubjectMenuThread extends java.lang.Thread {
        final Fragment fragment;
        final MenuItem menuItem;
        final int page, group;
        final String subjectId;
        final HomeActivity2 activity;
        final SubjectMenuState subjectMenuState;


        LoadSubjectMenuThread(SubjectMenuState state, HomeActivity2 activity, Fragment f, int page, MenuItem menuItem, int group, String subjectId) {
            this.subjectMenuState = state;
            this.activity = activity;
            this.fragment = f;
            this.page = page;
            this.menuItem = menuItem;
            this.group = group;
            this.subjectId = subjectId;
        }

        @Override
        public void run() {

            // Reads the page's subject filter on this worker thread. The cast holds because
            // loadSubjectMenu starts the thread only for Provider2 fragments.
            PreviewOptions.SubjectFilter f = ((Provider2) fragment).getOptions();

            // Menu views must change on the main thread, so the result is posted through the
            // navigation view.
            activity.navigationView.post(new SubjectMenuUpdater(this, f));
        }
    }

    /**
     * Rebuilds the drawer's subject submenu for one page on the main thread. Each rebuild starts
     * from an empty submenu and a cleared item list, so repeated loads do not pile up entries.
     */
    static class SubjectMenuUpdater implements Runnable {
        final LoadSubjectMenuThread thread;
        final PreviewOptions.SubjectFilter filter;

        SubjectMenuUpdater(LoadSubjectMenuThread thread, PreviewOptions.SubjectFilter filter) {
            this.thread = thread;
            this.filter = filter;
        }

        @Override
        public void run() {
            SubjectMenuHelper subjectMenuHelper = thread.subjectMenuState.menus.get(thread.page);
            Menu dynMenu = thread.menuItem.getSubMenu();
            // The group is removed and then everything else is cleared, so items from a previous
            // page's group are dropped too.
            dynMenu.removeGroup(thread.group);
            dynMenu.clear();

            thread.subjectMenuState.menuItems.clear();
            // The "all subjects" entry has id 0, which onNavigationItemSelected treats as clearing
            // the filter. Its label shows the filter's label in brackets.
            MenuItem item = dynMenu.add(thread.group, 0, Menu.NONE,
                thread.activity.getString(
                    ResourceIds.label_all_subjects) + " (" + filter.getLabel() + ")");
            thread.subjectMenuState.menuItems.add(item);
            // The helper for a page is created once and reused on later rebuilds. Only page 0 and
            // page 1 get an image loader; other pages get none.
            boolean justCreated = subjectMenuHelper == null;
            if (justCreated) {
                subjectMenuHelper = new SubjectMenuHelper(thread.activity, dynMenu);
                subjectMenuHelper.setListener(thread.activity);
                ImageLoader l = null;
                if (thread.page == 0) {
                    l = AnalyticsProvider.getPlayEvents().getPackageImageLoader().getImageLoader();
                } else if (thread.page == 1) {
                    l = AnalyticsProvider.getImageLoader();
                }
                if (l != null) {
                    l.setScaleType(ImageLoader.SCALE_FIT);
                    subjectMenuHelper.setImageLoader(l);
                }
                thread.subjectMenuState.menus.put(thread.page, subjectMenuHelper);
            }
            subjectMenuHelper.populateMenu(thread.group, filter, thread.subjectId);
            thread.subjectMenuState.menuItems.addAll(subjectMenuHelper.menuItems);

            // Makes the group exclusive, so checking one subject unchecks the rest.
            dynMenu.setGroupCheckable(thread.group, true, true);
            MenuItem selected = thread.subjectMenuState.getCheckedItem(thread.page);
            // Checks the item the helper marked as checked. With none, id 0 is passed, which is
            // the "all subjects" entry.
            thread.activity.navigationView.setCheckedItem(selected != null ? selected.getItemId() : 0);
        }
    }

    /**
     * Every branch closes the drawer and returns true, so the tapped item is always treated as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == ResIdsBlockF.nav_premium) {
            LicenceManager buyfor = LicenceManager.getInstance();
            // The welcome screen with reason 1 is shown only when there is no active or pending
            // licence, requests on start are enabled, and Monetizer is not busy. No-ads, point
            // mode and a premium request must also all be off. Otherwise the purchase flow opens
            // directly.
            boolean showAd = !buyfor.hasActiveLicence() && !buyfor.hasPendingLicence()
                && Monetizer.isRequestEnabled(Monetizer.SuggestionMode.REQUEST_ON_START) && !Monetizer.isBusy() && !Monetizer.isNoAdsRequested() && !Monetizer.isPointModeEnabled() && !Monetizer.isPremiumRequested();
            if (!showAd) {
                Monetizer.showPurchase(this);
            } else {
                WelcomeActivity.startWithReason(this, 1);
            }
        } else if (id == ResIdsBlockF.nav_points) {
            QcmMaker.getInstance().showPremiumDialog();
        } else if (id == ResIdsBlockF.nav_group_header || id == ResIdsBlockF.nav_group_divider) {


        } else if (id == ResIdsBlockF.nav_extensions) {
            String url = QcmMaker.translate("https://docs.quizapp.example/documentations/extensions/list-${app.language}.md");
            MarkdownActivity.startWithTitle(this, getString(ResourceIds.title_extensions), url);

        } else if (id == ResIdsBlockF.nav_other_apps) {
            // The store page is opened through the store app first. If that fails, the package is
            // cleared and any app that can view the link is tried. Both failures are only printed.
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent();
                    i.setPackage("com.android.vending");
                    i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                    i.setAction(Intent.ACTION_VIEW);
                    try {
                        startActivity(i);
                        analytics.logEvent("show_other_quasatro_apps");
                    } catch (Exception e) {
                        try {
                            i.setPackage(null);
                            startActivity(i);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                }
            };
            // Online it runs at once. Offline it runs only when the user confirms the dialog.
            if (NetworkUtils.isOnline(this))
                r.run();
            else FileDialogs.buildRunOnOkDialog(HomeActivity2.this, r).setPositiveButtonText(getString(ResourceIds.action_continue)).setNegativeButtonText(
                getString(ResourceIds.action_cancel));
        } else if (id == ResIdsBlockF.nav_info) {
            BillingDialogs.createDialogForCurrentOrDefault(this);
        } else if (id == ResIdsBlockF.nav_share) {
            ShareHelper.shareResources(this, ResourceIds.share_app_title, ResourceIds.share_app_subject, ResourceIds.share_app_text, ResourceIds.share_app_chooser);
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_sharing_app, Toast.LENGTH_SHORT).show();
            analytics.logShareAppLink(getClass().getSimpleName());
        } else if (id == ResIdsBlockF.nav_reset) {
            // Clears the analytics provider's store. Any exception is caught and reported with a
            // failure toast instead of crashing the drawer.
            try {
                AnalyticsProvider.getStore().clear();
                ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_reset_done, Toast.LENGTH_SHORT).show();
                analytics.logShareApk(getClass().getSimpleName());

            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_reset_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResIdsBlockF.nav_terms) {
            TOSActivity.start(this);
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_opening_terms, Toast.LENGTH_SHORT).show();
        } else if (id == ResIdsBlockF.nav_web) {
            WebView2Activity.start(this);
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_opening_web, Toast.LENGTH_SHORT).show();
        } else if (id == ResIdsBlockF.nav_about) {

            AboutActivity.start(this);
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_opening_about, Toast.LENGTH_SHORT).show();
        } else if (id == ResIdsBlockF.nav_community) {
            GroupLinkOpener.openGroup(this);
            analytics.logCommunity(getClass().getSimpleName() + "_drawer");
        } else if (id == ResIdsBlockF.nav_contact) {
            FeedbackManager.sendEmailIntent(this, getString(ResourceIds.email_subject_format, "Apex.5.0.11"), null);
            ToastUtils.fromResource(HomeActivity2.this, ResourceIds.toast_opening_mail, Toast.LENGTH_LONG).show();
            analytics.logCommunication(getClass().getSimpleName(), "mailto");
        } else if (id == ResIdsBlockF.nav_rate) {
            FeedbackManager.getInstance().showMainGplayVote(this, false);

        } else {
            if (item.getItemId() != 0)
                navigationView.getMenu().findItem(0).setChecked(false);
            else if (item.getItemId() == 0) {
                // Choosing the "all subjects" entry clears the filter on the current page. Other
                // subject items get their filter later through onSubjectSelected.
                PageView pv = (PageView) pagerAdapter.findFragment(viewPager.getCurrentItem(), PageView.class);
                if (pv != null) pv.setFilter(null);
            }
            // Unknown ids are passed as subject items. The page's helper decides whether the item
            // is one of its subjects.
            subjectMenuState.selectItem(item);


        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The last page handled by onPageSelected, or -1 before the first call. It drives the leave
     * callbacks and onboarding.
     */
    int currentPage = -1;

    /**
     * Runs on every page change and on every onStart for the current page, so its steps must
     * tolerate the same position repeating. Leave, enter and onboarding react only to a real
     * change.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 1) fab.show();
        else fab.hide();

        // Only page 2 triggers a refresh of the second fragment, and only when that fragment has a
        // pending load. The subject menu is rebuilt again once the data arrives, because the first
        // rebuild below may see an empty list.
        if (position == 2 && getCurrentAdapter().getSecondFragment().hasPendingLoad()) {
            getCurrentAdapter().getSecondFragment().refresh();
            getCurrentAdapter().getSecondFragment().setPrimaryListener(new CallbackFragment.Listener<List>() {
                @Override
                public void onLoaded(List list) {
                    if (subjectMenuState != null)
                        subjectMenuState.reloadSubjectMenu();
                }
            });
        }
        Fragment selectedFragment = getCurrentAdapter().getItem(position);
        MenuItem item = navigationView.getMenu().findItem(ResIdsBlockF.nav_subjects);
        if (selectedFragment != null) {
            if (selectedFragment instanceof SubjectPage) {
                // The page title is lower-cased and turned into a sentence before becoming the
                // submenu title, so it only changes for SubjectPage pages.
                String title = "" + pagerAdapter.getPageTitle(position);
                if (!StringUtils.isEmpty(title))
                    item.setTitle(ToolKits.toSentence(title.toLowerCase(), ""));
            }
            // The previous page gets onLeave before the new one gets onEnter. The first call skips
            // onLeave because currentPage is still -1.
            if (currentPage != position && currentPage >= 0) {
                Fragment previousFragment = getCurrentAdapter().getItem(currentPage);
                if (previousFragment != null && previousFragment instanceof NavigationControls)
                    ((NavigationControls) previousFragment).onLeave();
            }

            if (selectedFragment instanceof NavigationControls)
                ((NavigationControls) selectedFragment).onEnter();
        }
        // Rebuilds the subject submenu for the new page and re-evaluates the options menu, whose
        // page filter depends on the page.
        subjectMenuState.loadSubjectMenu(position);
        supportInvalidateOptionsMenu();

        // Any running onboarding is dismissed on a real page change. The welcome onboarding may
        // play on page 0 and the create-first one on page 1.
        if (onboarding != null && currentPage != position) {
            onboarding.dismiss(this);
            if (position == 0) {
                onboarding.playIfNeeded(this, "home", "welcome", welcomeShown);
            } else if (position == 1) {
                onboarding.playIfNeeded(this, "home", "create_first", welcomeShown);
            }
        }
        // Recorded last, so the checks above still compare against the page that was shown before.
        currentPage = position;
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Registered here and removed in onDestroy.
        AnalyticsProvider.getPlayEvents().addPackageEventListener(playEventListener);
        AnalyticsProvider.getPreviewEvents().addPackageEventListener(previewEventListener);
        AnalyticsProvider.getPackageEvents().addPackageEventListener(packageEventListener);
        // the page or onboarding asked by the intent that started the screen (after onStart's page selection)
        if (savedInstanceState == null) onNewIntent(getIntent());
    }

    /**
     * The notification item is shown only when all of these hold: Android 13 or later, at least 2
     * days of app time elapsed, no feedback pending, notification permission missing, and the
     * request dialog still showable. It carries a "!" badge.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && QcmMaker.getElapsedTime(TimeUnit.DAYS) >= 2 && !FeedbackManager.getInstance().hasPendingFeedback() && !PermissionChecker.isGranted(this, "android.permission.POST_NOTIFICATIONS") &&
            Dialogs.isShowable("request_notification_permission")) {
            MenuItem item = menu.findItem(ResIdsBlockF.action_notifications);
            item.setVisible(true);
            BadgeShape shape = BadgeShape.circle(0.5f, Gravity.END | Gravity.TOP);
            // The badge is drawn as a half-size circle at the item's top end, with its colours
            // taken from resources.
            CountBadge badge = (CountBadge) BadgeHelper.attachToMenuItem(item, new CountBadge.Factory(shape, getResources().getColor(ResIdsBlockC.badge_background), getResources().getColor(ResIdsBlockC.badge_text_color)));
            badge.setText("!");
            item.setOnMenuItemClickListener(clicked -> onNotificationItemClick(clicked));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result, whatever its request code, is forwarded to the onboarding with
        // a fixed code so a waiting step can continue.
        if (onboarding != null)
            onboarding.onPermissionResult(this, -406040016, null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        subjectMenuState.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
        paused = false;
        // Feedback may be offered after a delay taken from the launch intent, 1250 ms by default.
        // It draws on the listed feedback kinds.
        FeedbackManager.showFeedbackIfDue(HomeActivity2.this, getIntent().getIntExtra("delay_for_feedback_suggestion", 1250), "usefulness",
            "gplay_rate_5_stars", "gplay_vote", "pro_discover", "fbk_like", "fbk_gp_join", "update_info", "update_rating");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        subjectMenuState.saveState(outState);
    }

    /**
     * Selecting the current page again on every start rebuilds the subject menu and options menu.
     * Monetization is set up only on the first start of this instance.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (viewPager != null)
            onPageSelected(viewPager.getCurrentItem());
        if (firstStart) {
            setupMonetization();
            firstStart = false;

        }
    }

    protected void registerAdListener() {
        Monetizer.addListener(monetizerListener);
    }

    @Override
    public int getPageCount() {
        // Returns 0 before the adapter exists, so callers can loop safely before onCreate
        // finishes.
        return pagerAdapter == null ? 0 : pagerAdapter.getCount();
    }

    /**
     * Empties the drawer's subject menu (it lists the subjects of the page that built it).
     */
    void closeSubjectMenu() {
        MenuItem item = navigationView.getMenu().findItem(ResIdsBlockF.nav_subjects);
        if (item != null && item.getSubMenu() != null)
            item.getSubMenu().clear();
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return super.getDrawerToggleDelegate();
    }
}
