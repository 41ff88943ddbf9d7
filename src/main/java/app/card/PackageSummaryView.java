/*
 * Binds a QPackage's summary into views looked up under one root view: title, description, dates,
 * icon, knowledge level, subject, author with photo, the configuration properties list and the
 * rating policy. bindPackage is the entry point: it cancels pending delayed work, stores the
 * package, runs each bind step (or writes placeholder texts when the package is null), and ends by
 * telling the optional Callback through notifyBound. Clicks on panels and property rows go to the
 * Callback first and open dialogs only if it does not consume them. The constructor registers with
 * the PreviewOptions host for package events, and unregister removes that registration. All images
 * go through the loader the host returns for the current package, and each caller sets that
 * loader's size limits, fallback and placeholder before loading.
 */
package app.card;

import app.adapters.PropertyAdapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ZoomCropDialog;

import app.dialogs.KnowledgeLevelDialog;
import app.dialogs.MessageDialog;
import app.dialogs.FileDialogs;
import app.dialogs.SubjectDialogs;

import app.cache.DateFormatter;
import app.cache.PackageImageLoader;
import app.cache.ScaledBitmapListener;

import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

import com.android.qmaker.core.entities.Property;
import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import decoration.GridSpacingItemDecoration;

import app.util.BitmapUtils;
import utils.IconUtils;
import utils.StringUtils;

import resources.Dimens;

import app.events.EventArgs;
import app.image.ImageLoader;

import app.core.AnalyticsProvider;
import app.core.PreviewOptions;

import app.qcm.util.MediaUtils;

import app.host.PreviewHost;

/**
 * Holds the current package, the callback and the views. Every setter and event handler reads the
 * summary from the stored package, so most public methods need bindPackage to have been called
 * with a non-null package first.
 */
public class PackageSummaryView extends BaseOnboarding implements View.OnClickListener, PreviewOptions.PackageEventListener, PropertyAdapter.Listener, PreviewHost
{

    public final TextView authorView;
    public final TextView descriptionView;
    public final TextView titleView;
    public final TextView updatedView;
    public final TextView createdView;
    public final ImageView iconView;
    public final TextView levelView;
    public final TextView difficultyView;
    public final TextView ratingView;
    public final TextView moreButton;
    public final TextView infoButton;
    public final TextView subjectDescView, subjectTitleView;
    public final ImageView subjectIcon;
    public final ImageView ratingIcon;
    public final TextView actionButton, editQuestionsButton, defaultTextView;
    /**
     * Supplies the image loaders and the package event registration; it is set once in the
     * constructor.
     */
    final PreviewOptions host;
    protected PropertyAdapter adapter;
    public RecyclerView recyclerView;
    final View subjectContainer;
    final View ratingContainer;
    final View levelContainer;
    /**
     * The bound package; null means the views show placeholder texts and the summary getters
     * return null.
     */
    QPackage pack;
    /**
     * Set only by bindPackageWithCallback; while it is null, clicks get their default handling and
     * the bound and change notifications are skipped.
     */
    Callback callback;
    /**
     * Runs the delayed gravity adjustment of the subject description on the main thread;
     * bindPackage empties its queue before each bind.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Image shown when the package has no icon URI; a value of zero or less skips the placeholder,
     * so the icon view keeps whatever it showed before.
     */
    private int placeholderRes = ResIdsBlockE.packageIconPlaceholder;
    /**
     * Shared callback for the subject and rating icons. It only swaps the view background: the
     * plain background when a load starts, and on completion the loaded background or the plain
     * one.
     */
    ImageLoader.ImageCallback iconListener = new ImageLoader.ImageCallback()
    {
        @Override
        public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp)
        {
            return false;
        }

        @Override
        public boolean onStart(ImageLoader.ImageHolder holder)
        {
            holder.view.setBackgroundResource(ResIdsBlockE.iconBackground);
            return false;
        }

        @Override
        public boolean onError(ImageLoader.ImageHolder holder, Throwable error)
        {
            return false;
        }

        @Override
        public void onComplete(ImageLoader.ImageHolder holder, boolean incache)
        {
            // The loaded background is used only when the image came from the cache and its key is
            // not made of digits alone; any other completion restores the plain background.
            holder.view.setBackgroundResource((incache && !TextUtils.isDigitsOnly(holder.key)) ? ResIdsBlockE.iconBackgroundLoaded : ResIdsBlockE.iconBackground);
        }
    };

    /**
     * Uses the activity window's decor view as the root, so every id is looked up across the whole
     * screen.
     */
    public PackageSummaryView(FragmentActivity activity, PreviewOptions options)
    {
        this(activity, activity.getWindow().getDecorView(), options);
    }

    /**
     * Looks up each view by id under the given root, wires the properties list to its adapter,
     * attaches this as click listener and registers for package events. Binding happens later, in
     * bindPackage.
     */
    public PackageSummaryView(FragmentActivity activity, View view, PreviewOptions host)
    {
        super(activity, view);
        this.host = host;
        authorView = (TextView) findView(ResIdsBlockF.authorText);
        descriptionView = (TextView) findView(ResIdsBlockF.descriptionText);
        titleView = (TextView) findView(ResIdsBlockF.titleText);
        updatedView = (TextView) findView(ResIdsBlockF.updatedText);
        createdView = (TextView) findView(ResIdsBlockF.createdText);
        recyclerView = (RecyclerView) findView(ResIdsBlockF.propertiesList);
        iconView = (ImageView) findView(ResIdsBlockF.iconImage);
        levelView = (TextView) findView(ResIdsBlockF.levelText);
        difficultyView = (TextView) findView(ResIdsBlockF.difficultyText);
        ratingView = (TextView) findView(ResIdsBlockF.ratingText);
        moreButton = (TextView) findView(ResIdsBlockF.moreButton);
        infoButton = (TextView) findView(ResIdsBlockF.infoButton);
        subjectDescView = (TextView) findView(ResIdsBlockF.subjectDescriptionText);
        subjectTitleView = (TextView) findView(ResIdsBlockF.subjectTitleText);
        subjectIcon = (ImageView) findView(ResIdsBlockF.subjectIcon);
        ratingIcon = (ImageView) findView(ResIdsBlockF.ratingIcon);
        subjectContainer = findView(ResIdsBlockF.subjectPanel);
        ratingContainer = findView(ResIdsBlockF.ratingPanel);
        levelContainer = findView(ResIdsBlockF.levelPanel);
        // This id comes from the core R class rather than the resource id blocks, and no click
        // listener is attached to this button here.
        actionButton = (TextView) findView(com.quasatro.quizzer.core.R.id.playButton);
        editQuestionsButton = (TextView) findView(ResIdsBlockF.edit_questions);
        // Refers to the same view object as descriptionView.
        defaultTextView = descriptionView;

        adapter = new PropertyAdapter();
        // Routes property row clicks to onPropertyClick.
        adapter.setListener(this);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        subjectContainer.setOnClickListener(this);
        levelContainer.setOnClickListener(this);
        authorView.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        authorView.setOnClickListener(this);

        descriptionView.setOnClickListener(this);

        moreButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        ratingContainer.setOnClickListener(this);
        // From this point onEvent can be called. unregister undoes the registration.
        host.addPackageEventListener(this);
    }

    /**
     * With no summary, both date views show "..."; otherwise each shows its label, a space and the
     * formatted date, such as the created-on label followed by the created date.
     */
    private void bindDates(QSummary summary)
    {
        if (summary == null) {
            createdView.setText("...");
            updatedView.setText("...");
            return;
        }
        String createdAt = DateFormatter.formatDate(summary.getCreatedAt());
        String updatedAt = DateFormatter.formatDate(summary.getUpdatedAt());
        this.createdView.setText(getContext().getString(ResourceIds.createdOn) + " " + createdAt);
        this.updatedView.setText(getContext().getString(ResourceIds.updatedOn) + " " + updatedAt);
    }

    /**
     * A null author gets the anonymous label and returns before any image work. Otherwise the text
     * becomes the author label, ": " and the display name, and the photo loads only when its URI
     * is not empty.
     */
    private void bindAuthor(Author author)
    {
        if (author == null) {
            authorView.setText(getContext().getString(ResourceIds.anonymousAuthor));
            return;
        }
        authorView.setText(getContext().getString(ResourceIds.author) + ": " + author.getDisplayName());
        String photoUri = author.photoUri;
        // Divides the pixel size by the screen density, giving the size in dp; for example 96 px
        // at density 2.0 gives 48, which becomes the loader's maximum size.
        int radius = (int) (getResources().getDimensionPixelSize(ResIdsBlockD.authorPhotoSize) / getResources().getDisplayMetrics().density);
        ImageLoader loader = getImageLoader();
        // Fade, crop and size are set on the loader before the load call so that this load uses
        // them.
        loader.setFadeEnabled(false);
        loader.setCropEnabled(false);
        loader.setMaxSize(radius);
        if (!StringUtils.isEmpty(photoUri))
            loader.load(photoUri, new ScaledBitmapListener()
            {
                @Override
                public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp)
                {

                    try {
                        // Places the rounded photo at the start of the author text and the end
                        // icon after it, then shifts nearby views by fixed pixel paddings. Any
                        // exception is printed and leaves the author text without the photo.
                        Drawable photo = new BitmapDrawable(BitmapUtils.roundCorners(bmp, 95));
                        Drawable endIcon = getContext().getResources().getDrawable(ResIdsBlockE.authorEndIcon);
                        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(photo, null, endIcon, null);
                        authorView.setCompoundDrawablePadding(10);
                        authorView.setPadding(16, 8, authorView.getPaddingRight(), 8);
                        createdView.setPadding(8, 0, 0, 0);
                        updatedView.setPadding(8, 0, 0, 0);
                        titleView.setPadding(2, 0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

            });
    }

    /**
     * A null config returns without touching the adapter, so the list keeps its current rows;
     * otherwise the rows are rebuilt from the config.
     */
    private void bindConfig(QSummary.Config config)
    {
        if (config == null) {
            return;
        }
        adapter.setProperties(DateFormatter.getConfigProperties(getContext(), config));
    }

    /**
     * An empty URI shows the placeholder, when one is set, fitted to the center. Otherwise the
     * icon loads through the loader limited to the screen width; when refresh is true, the URI is
     * first removed from the memory and disk caches so the image is fetched again.
     */
    private void bindIcon(String iconUri, boolean refresh)
    {
        if (StringUtils.isEmpty(iconUri)) {
            if (placeholderRes > 0) {
                iconView.setImageResource(placeholderRes);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else {

            ImageLoader loader = getWidthAdapter();
            if (refresh) {
                loader.getMemoryCache().remove(iconUri);
                loader.getDiskCache().remove(iconUri);
            }
            loader.load(iconUri, iconView, createIconListener());
        }
    }

    /**
     * Shows the capitalized level title and, when the difficulty label is not empty, that label in
     * parentheses, such as "(hard)"; an empty label hides the difficulty view. A null level writes
     * the not-defined string and leaves the difficulty view as it was. Exceptions are printed and
     * not rethrown.
     */
    private void bindLevel(KnowledgeLevel level)
    {
        try {
            if (level != null) {
                levelView.setText(IconUtils.capitalize(level.getTitle()));

                String description = DateFormatter.getDifficultyLabel(getContext(), level.getDifficulty());

                if (!StringUtils.isEmpty(description)) {

                    difficultyView.setText("(" + description + ")");
                    difficultyView.setVisibility(View.VISIBLE);
                } else {

                    difficultyView.setVisibility(View.GONE);
                }
            } else {

                this.levelView.setText(ResourceIds.notDefined);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the rating message in this order: the type-specific text, then the policy title, then
     * the no-rating-policy string. It then loads the policy icon, with the default rating icon as
     * fallback and placeholder. A null policy returns before touching any view.
     */
    private void bindRating(RatingPolicyDefinition rpd)
    {
        if (rpd == null) {
            return;
        }

        try {
            String defIconUri = "" + ResIdsBlockE.ratingPolicyIcon;

            String iconUri = rpd.getIconUri();

            String message = null;
            if (SimpleRatingPolicy.TYPE_NAME.equals(rpd.getType())) {
                SimpleRatingPolicy srp = new SimpleRatingPolicy(rpd);
                // Simple policies below type version 2.0, or with no description, get a label
                // computed from the policy; for example, version 1.5 uses the computed label even
                // when a description is present.
                if (srp.getTypeVersionNumber() < 2.0f || StringUtils.isEmpty(srp.getDescription())) {
                    message = MediaUtils.getRatingLabel(getContext(), srp);
                } else {
                    message = rpd.getDescription();
                }
            }

            if ("marks_policy_compat".equals(rpd.getType())) {

                // Compat policies are looked up by title in the analytics provider's marks
                // policies; when none is found, the title itself is the message.
                MarksPolicyDefinition mpd = AnalyticsProvider.getInstance().getMarksPolicies().get(rpd.getTitle());
                if (mpd != null) {
                    message = mpd.getDescription();
                } else {
                    message = rpd.getTitle();
                }
            }

            if (StringUtils.isEmpty(message)) {
                message = rpd.getTitle();
            }

            if (StringUtils.isEmpty(message)) {
                message = getContext().getString(ResourceIds.noRatingPolicy);
            }

            // After the fallbacks above, the message is empty only if the no-rating-policy string
            // is empty, and in that case the previous text is kept.
            if (!StringUtils.isEmpty(message)) {
                ratingView.setText(message);
            }

            ImageLoader loader = host.getImageLoader(pack);
            loader.setFallback(ResIdsBlockE.ratingPolicyIcon);
            loader.setPlaceholder(ResIdsBlockE.ratingPolicyIcon);
            {
                // The icon is scaled to the iconSize dimension, and iconListener handles its
                // background.
                int dimen = getResources().getDimensionPixelSize(Dimens.iconSize);
                loader.load(iconUri, ratingIcon, new ScaledBitmapListener(dimen, iconListener));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A subject with a description shows the title (or the no-subject label) above the
     * description. A subject without a description hides the title view and puts its title into
     * the description view at title text size. In both cases the subject icon is then loaded with
     * the default subject icon as fallback and placeholder.
     */
    private void bindSubject(Subject subject)
    {

        if (subject != null) {


            String desc = StringUtils.trim(subject.getDescription());
            boolean desc_empty = StringUtils.isEmpty(desc);
            boolean title_empty = StringUtils.isEmpty(subject.getTitle());

            subjectTitleView.setText(title_empty ? getContext().getString(ResourceIds.noSubject) : ToolKits.beginByUpperCase(subject.getTitle()));

            if (!desc_empty) {
                if (!title_empty) {
                    subjectTitleView.setVisibility(View.VISIBLE);
                    subjectDescView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    levelContainer.setPadding(0, 0, 0, 0);
                }
                LayoutManagerFactory.setTextSize(subjectDescView, ResIdsBlockD.subjectDescriptionTextSize);
                // A description with more than one whitespace-separated word gets a trailing ".";
                // a single word is passed an empty suffix. For example, "Basic algebra" becomes
                // "Basic algebra.".
                int dots = desc.split("\\s").length > 1 ? 1 : 0;
                desc = IconUtils.ensureEndsWith(desc, dots > 0 ? "." : "");
                subjectDescView.setText(desc);
                // Line count is only known after layout, so the gravity is adjusted a bit later.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // One line of text is centered and longer text is aligned to the start;
                        // this is decided only once the view has laid out its lines.
                        final int gravity = subjectDescView.getLineCount() <= 1 ? Gravity.CENTER : Gravity.START;
                        subjectDescView.setGravity(gravity | Gravity.CENTER);
                    }
                }, 50);
            } else {

                // With no description there is a single line of text, so the title view is hidden,
                // the text is centered and the level panel gets 6 px of vertical padding.
                subjectTitleView.setVisibility(View.GONE);
                subjectDescView.setGravity(Gravity.CENTER);
                levelContainer.setPadding(0, 6, 0, 6);
                LayoutManagerFactory.setTextSize(subjectDescView, ResIdsBlockD.subjectTitleTextSize);
                if (!title_empty) {
                    subjectDescView.setText(subject.getTitle());
                } else {
                    subjectDescView.setText(getContext().getString(ResourceIds.noSubject));
                }


            }
            // Fallback and placeholder are set before the load so that an empty or failing subject
            // icon URI shows the default subject icon.
            ImageLoader loader = getImageLoader();
            loader.setFallback(ResIdsBlockE.subjectDefaultIcon);
            loader.setPlaceholder(ResIdsBlockE.subjectDefaultIcon);
            {
                String iconUri = subject.getIconUri();
                int dimen = getResources().getDimensionPixelSize(Dimens.iconSize);
                loader.load(iconUri, subjectIcon, new ScaledBitmapListener(dimen, iconListener));
            }
        } else {

            // A null subject only resets the texts and gravity; the icon, visibility and paddings
            // from the previous subject stay.
            subjectTitleView.setText("...");
            subjectDescView.setText(ResourceIds.notDefined);
            subjectDescView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Builds a new callback on each call. The image is shown centered inside the view while
     * loading or after an error, and cropped to fill the view after a successful load.
     */
    private ImageLoader.ImageCallback createIconListener()
    {

        return new ImageLoader.ImageCallback()
        {

            @Override
            public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp)
            {
                holder.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }

            @Override
            public boolean onStart(ImageLoader.ImageHolder holder)
            {
                holder.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return false;
            }

            @Override
            public boolean onError(ImageLoader.ImageHolder holder, Throwable error)
            {
                if (holder.view != null)
                    holder.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (error != null)
                    error.printStackTrace();
                return false;
            }

            @Override
            public void onComplete(ImageLoader.ImageHolder holder, boolean cached)
            {

            }
        };
    }

    /**
     * The 300-character threshold is measured after trimming, and the same value is used for
     * truncation in bindPackage. The text must not be null.
     */
    private boolean isLongDescription(String txt)
    {
        return txt.trim().length() >= 300;
    }

    /**
     * Called only by refreshPackage, before the rebind; changeFile tells the callback whether the
     * package was synced.
     */
    private void notifyUpdate(boolean changeFile)
    {
        if (callback != null) {
            callback.onSummaryChange(getItemView(), host, pack, changeFile);
        }
    }

    /**
     * Called at the end of every bind, setter and matching event, so the callback always sees the
     * state just written to the views.
     */
    public void notifyBound()
    {
        if (callback != null) {
            callback.onSummaryUpdated(getItemView(), host, pack);
        }
    }

    public void refreshIcon()
    {
        reloadIcon(true);
    }

    /**
     * Needs a bound package, because it reads the summary's icon URI directly.
     */
    public void reloadIcon(boolean forceRefresh)
    {
        bindIcon(getSummary().getIconUri(), forceRefresh);
    }

    /**
     * Rebinds without syncing, which starts an icon load, then evicts the icon from both caches
     * and empties the image view. This needs a package to be bound.
     */
    public void clearIcon()
    {
        refreshPackage(false);
        ImageLoader loader = getWidthAdapter();
        String iconUri = getSummary().getIconUri();
        if (!StringUtils.isEmpty(iconUri)) {
            loader.getMemoryCache().remove(iconUri);
            loader.getDiskCache().remove(iconUri);
        }
        iconView.setImageDrawable(null);
    }

    /**
     * Takes effect at the next bindIcon call that has an empty URI.
     */
    public void setPlaceholder(int placeholder)
    {
        this.placeholderRes = placeholder;
    }

    /**
     * Returns false on every path.
     */
    public boolean bindPackage(QPackage pack)
    {

        // Drops any pending gravity runnable from the previous subject so it cannot run after the
        // new bind.
        this.handler.removeCallbacksAndMessages(null);

        this.pack = pack;
        if (pack != null) {

            QSummary summary = pack.getSummary();
            titleView.setText(ToolKits.toSentence(summary.getTitle(), ""));
            // A null or empty description hides the more button and clears the text.
            String description = StringUtils.isEmpty(summary.getDescription()) ? null : IconUtils.capitalize(summary.getDescription());
            if (description == null || StringUtils.isEmpty(description)) {
                moreButton.setVisibility(View.GONE);
                descriptionView.setText("");
            } else {
                // For example, a 450-character description shows the more button and the text
                // truncated at 300, while a 120-character one is shown whole with the button
                // hidden.
                if (isLongDescription(description)) {
                    moreButton.setVisibility(View.VISIBLE);
                    String des = description.trim();
                    des = IconUtils.truncate(des, 300);
                    descriptionView.setText(des);
                } else {
                    moreButton.setVisibility(View.GONE);
                    descriptionView.setText(description);
                }
            }
            bindDates(summary);
            bindIcon(summary.getIconUri(), false);
            bindLevel(summary.getLevel());
            bindSubject(summary.getSubject());
            bindAuthor(summary.getAuthor());
            bindConfig(summary.getConfig());
            bindRating(summary.getConfig().getRatingPolicyDefinition());
        } else {
            titleView.setText("...");
            descriptionView.setText("...");
            bindDates(null);
            // Passes a null URI, so the placeholder branch runs and the refresh flag has no
            // effect.
            bindIcon(null, true);
            bindLevel(null);
            bindSubject(null);
            bindAuthor(null);
            bindConfig(null);
            bindRating(null);

        }
        // Runs for both the null and the non-null package.
        notifyBound();
        return false;
    }

    /**
     * The callback is stored before binding so that notifyBound at the end already reaches it, and
     * it stays in place for later events and clicks.
     */
    public boolean bindPackageWithCallback(QPackage pack, Callback callback)
    {
        this.callback = callback;
        return this.bindPackage(pack);
    }


    @Override
    public QPackage getPackage()
    {
        return pack;
    }

    /**
     * A callback that returns true from onPropertyIntercept takes over the click. Otherwise the
     * property's extra key selects a title of the form "<label> : <value>" and a matching
     * description, shown in a dialog with one OK button. Unknown keys keep the empty title and the
     * default message.
     */
    @Override
    public void onPropertyClick(View propBtn, Property property, int index)
    {

        if (callback != null) {

            if (callback.onPropertyIntercept(propBtn, property, index))
                return;
        }
        String title = "";
        String message = "My hello description";

        switch (property.getExtra()) {

            case "codeVersion":

                title = activity.getString(ResourceIds.codeVersionTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.codeVersionDescription);
                break;
            case "buildToolsVersion":

                title = activity.getString(ResourceIds.buildToolsVersionTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.buildToolsVersionDescription);
                break;
            case "language":

                title = activity.getString(ResourceIds.languageTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.languageDescription);
                break;
            case "duration":

                title = activity.getString(ResourceIds.durationTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.durationDescription);
                break;

            case "randomEnable":

                title = activity.getString(ResourceIds.randomTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.randomDescription);
                break;
            case "maxRandom":

                title = activity.getString(ResourceIds.maxRandomTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.maxRandomDescription);
                break;
            case "totalQuestionCount":

                title = activity.getString(ResourceIds.questionCountTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.questionCountDescription);
                break;
            case "smartChoiceEnable":

                title = activity.getString(ResourceIds.smartChoiceTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.smartChoiceDescription);
                break;
            case "showCorrectionEnable":

                title = activity.getString(ResourceIds.showCorrectionTitle) + " : " + property.value;
                message = activity.getString(ResourceIds.showCorrectionDescription);
                break;

        }

        MessageDialog.show(activity, ResIdsBlockE.infoIcon, title, message, new String[]{activity.getString(ResourceIds.ok)}, null);
    }

    /**
     * Reacts only to events whose URI equals the bound package's URI, rebinding just the dates and
     * then notifying. The uri argument must not be null.
     */
    @Override
    public void onEvent(QSystem system, int event, String uri, EventArgs e)
    {

        if (pack != null && uri.equals(pack.getUriString())) {

            QSummary summary = getSummary();
            bindDates(summary);
            notifyBound();
        }
    }

    /**
     * Writes the level into the summary, then updates the view and notifies. This needs a bound
     * package.
     */
    public void setKnowledgeLevel(KnowledgeLevel level)
    {

        QSummary summary = getSummary();
        summary.setKnowledgeLevel(level);
        bindLevel(level);
        notifyBound();

    }

    /**
     * Stores the policy in the summary's config before rebinding, so later binds read the same
     * policy.
     */
    public void setRatingPolicy(RatingPolicyDefinition rpd)
    {
        QSummary summary = getSummary();
        QSummary.Config config = summary.getConfig();

        config.setRatingPolicyDefinition(rpd);
        bindRating(rpd);

        notifyBound();
    }

    /**
     * Stores the subject in the summary, then rebinds and notifies. This needs a bound package.
     */
    public void setSubject(Subject subject)
    {

        QSummary summary = getSummary();
        summary.setSubject(subject);
        bindSubject(subject);

        notifyBound();

    }

    /**
     * Returns false when nothing is bound. Otherwise it clears the loader from getWidthAdapter and
     * then the one from getImageLoader, printing any exception; the result is false on every path.
     */
    public boolean refreshAll()
    {

        try {
            if (getSummary() == null)
                return false;

            ImageLoader loader = getWidthAdapter();
            loader.clear();

            loader = getImageLoader();
            loader.clear();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Call this when the view is discarded so the host stops sending it package events.
     */
    public void unregister()
    {
        host.removePackageEventListener(this);
    }

    /**
     * Ids are resolved under the root view passed to the constructor.
     */
    protected View findView(int id)
    {
        return getItemView().findViewById(id);
    }

    public View getItemView()
    {
        return view;
    }

    public Context getContext()
    {
        // Prefers the activity and falls back to the root view's context when there is no
        // activity.
        return activity != null ? activity : view.getContext();
    }

    public QSummary.Config getConfig()
    {
        QSummary summary = getSummary();
        // Returns null when no package is bound, instead of throwing.
        return summary == null ? null : summary.getConfig();
    }

    public PropertyAdapter getAdapter()
    {
        return adapter;
    }

    public QSummary getSummary()
    {
        return pack == null ? null : pack.getSummary();
    }

    public String getUriString()
    {
        return getPackage() != null ? getPackage().getUriString() : null;
    }

    /**
     * Does nothing while no package is bound. The callback sees each click first and consumes it
     * by returning true. Otherwise the author, more button, long description, subject panel, icon
     * and level panel open their dialogs; the other clicked views have no default action here.
     */
    @Override
    public void onClick(View v)
    {
        if (pack == null) {
            return;
        }
        QSummary summary = pack.getSummary();

        if (callback != null) {

            if (callback.onViewClick(v, host, pack))
                return;
        }
        if (v.getId() == ResIdsBlockF.authorText) {

            FileDialogs.showAuthorOrContributorInfo(activity, getImageLoader(), pack);
        } else if (v.getId() == ResIdsBlockF.moreButton || (v.getId() == ResIdsBlockF.descriptionText && summary.getDescription() != null && isLongDescription(summary.getDescription()))) {

            // The cast relies on getContext returning the activity, which holds whenever one was
            // passed to the constructor.
            MessageDialog.showText(((FragmentActivity) getContext()), getContext().getString(ResourceIds.description), summary.getDescription());
        } else if (v.getId() == ResIdsBlockF.subjectPanel) {

            if (summary.getSubject() != null) {
                SubjectDialogs.show(((FragmentActivity) getContext()), getImageLoader(), summary.getSubject());
            }
        } else if (v.getId() == ResIdsBlockF.iconImage) {

            String iconUri = summary.getIconUri();
            if (!StringUtils.isEmpty(iconUri)) {
                // Uses the loader limited to the screen height, since the zoom dialog can show the
                // icon at full height.
                ZoomCropDialog.create(getContext(), getHeightAdapter(), iconUri);
            }
        } else if (v.getId() == ResIdsBlockF.levelPanel) {

            // Opens the recommended level, which is separate from the level shown by bindLevel.
            if (summary.getRecommendedLevel() != null) {
                KnowledgeLevelDialog.newKnowledgeLevelDialog(((FragmentActivity) getContext()), getImageLoader(), summary.getRecommendedLevel());
            }
        }
    }

    public Resources getResources()
    {
        return getContext().getResources();
    }

    public boolean hasIcon()
    {
        QSummary summary = getSummary();
        return summary != null && !StringUtils.isEmpty(summary.getIconUri());
    }

    /**
     * Sets the host's loader to a maximum size equal to the screen height in dp; for example, 1920
     * px at density 3.0 gives 640.
     */
    public ImageLoader getHeightAdapter()
    {
        ImageLoader resize = getImageLoader();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        resize.setMaxSize((int) (point.y / getResources().getDisplayMetrics().density));
        return resize;
    }

    /**
     * Same as getHeightAdapter, but uses the screen width; for example, 1080 px at density 3.0
     * gives 360.
     */
    public ImageLoader getWidthAdapter()
    {

        ImageLoader resize = getImageLoader();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        resize.setMaxSize((int) (point.x / getResources().getDisplayMetrics().density));
        return resize;
    }

    public PackageImageLoader getPackageImageLoader()
    {
        return host.getPackageImageLoader();
    }

    public ImageLoader getImageLoader()
    {
        return host.getImageLoader(pack);
    }

    public void refreshSynced()
    {
        refreshPackage(true);
    }

    /**
     * Acts only when the bound package is a QcmFile. A hard refresh syncs the file first, then the
     * change is reported and the package rebound. For any other package, or none, nothing happens.
     */
    public void refreshPackage(boolean hardRefresh)
    {
        if (this.pack != null && this.pack instanceof QcmFile) {
            if (hardRefresh)
                ((QcmFile) this.pack).sync();
            notifyUpdate(hardRefresh);
            bindPackage(pack);
        }

    }

    /**
     * onViewClick and onPropertyIntercept return true to consume a click. onSummaryUpdated follows
     * every bind. onSummaryChange precedes a refresh rebind and says whether a sync occurred.
     */
    public static interface Callback
    {

        public boolean onViewClick(View v, PreviewOptions options, QPackage pack);

        public void onSummaryUpdated(View view, PreviewOptions options, QPackage pack);

        boolean onPropertyIntercept(View propBtn, Property property, int index);

        void onSummaryChange(View view, PreviewOptions previewHost, QPackage pack, boolean syncOccurred);
    }

    // Names the previewer and the project viewer call.

    /** The subjects the user may give the package: every subject met in the library's packages. */
    public java.util.List<Subject> getSubjectOptions()
    {
        // Copies the catalog's result into a new list, so callers can change the returned list.
        return new java.util.ArrayList<Subject>(app.qcm.QcmManager.getCatalog().getSubjects().findAll());
    }

    /** The rows of the package's properties. */
    public PropertyAdapter getProperties()
    {
        // Returns the same adapter as getAdapter.
        return adapter;
    }

    /** The images of the host's packages (told of the entries added to the package). */
    public PackageImageLoader getHostState()
    {
        // Delegates to the host's package image loader.
        return getPackageImageLoader();
    }
}
