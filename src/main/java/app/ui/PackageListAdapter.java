/*
 * Shows QPackage items as rows with title, description, subject, update date, icon, subject
 * thumbnail and a play-mode badge resolved in the background. Taps on the row's action views go to
 * a single OnPackageActionListener. Each bind first passes through an ordered list of
 * PackageInterceptor objects, and the first one that returns true takes over that row so the
 * default binding is skipped. Images load through two PackageImageLoader slots, primary and
 * fallback, where each getter falls back to the other slot, plus an optional plain ImageLoader
 * used for bundled resources. The play-mode engine is created lazily unless it is set by name, and
 * selection and highlight state come from the base list adapter.
 */
package app.ui;

import app.list.SimpleListAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AppUtils;

import app.bootstrap.PackagePlayConfig;

import app.cache.BackgroundTask;
import app.cache.DateFormatter;
import app.cache.PackageImageLoader;
import app.cache.ScaledBitmapListener;


import promise.Promise;

import app.resources.DimenIds;
import resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.BitmapUtils;
import utils.StringUtils;

import app.image.ImageLoader;

import app.core.PreviewOptions;

import async.AsyncTask;

public class PackageListAdapter extends SimpleListAdapter {

    /**
     * Layout inflated for every row; the two-argument constructor replaces it.
     */
    int layoutId = LayoutIds.item_package;

    /**
     * Icon shown when a package has no icon URI; a value of zero or below clears the icon instead.
     */
    private int defaultIconRes = DrawableIds.default_icon;
    OnPackageActionListener actionListener;
    PackageImageLoader primaryLoader;
    PackagePlayConfig.PlayConfigAccess engine;

    PackageImageLoader fallbackLoader;

    ImageLoader imageLoader;

    boolean hideActions = false;

    /**
     * Background color for highlighted rows; when it is null, highlighted rows get no background,
     * the same as normal rows.
     */
    Integer highlightColor = 1717876214;

    /**
     * Ordered interceptors that bindPackage consults before the default binding; list order
     * decides which interceptor gets the first chance.
     */
    final List interceptors = new ArrayList();


    public PackageListAdapter() {
    }

    public PackageListAdapter(int layoutId, List items) {
        this();
        this.layoutId = layoutId;
        // A null list leaves the base adapter's items untouched.
        if (items != null)
            setItems(items, false);
    }

    /**
     * Creates the play settings through QcmMaker on first use and reuses them afterwards;
     * setEngine replaces them with named settings.
     */
    private PackagePlayConfig.PlayConfigAccess getEngine(){
        if (this.engine==null){
            this.engine = QcmMaker.getPlaySettingsFactory();
        }

        return this.engine;
    }

    public void setDefaultIconRes(int defaultIconRes) {
        this.defaultIconRes = defaultIconRes;
    }

    /**
     * Shared icon callback: the icon is centered without cropping while loading and on failure,
     * and switched to center-crop once a bitmap arrives. Each method returns false.
     */
    ImageLoader.ImageCallback imageListener = new ImageLoader.ImageCallback() {
        @Override
        public boolean onStart(ImageLoader.ImageHolder holder) {
            if (holder.view != null) {
                holder.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            return false;
        }

        @Override
        public void onComplete(ImageLoader.ImageHolder holder, boolean readedFromCache) {
        }

        @Override
        public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp) {
            if (holder.view != null) {
                holder.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return false;
        }

        @Override
        public boolean onError(ImageLoader.ImageHolder holder, Throwable e) {
            if (holder.view != null) {
                holder.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            if (e != null)
                e.printStackTrace();
            return false;
        }
    };

    public void setHideActions(boolean hideActions) {
        this.hideActions = hideActions;
        // Rebinds all rows so the new flag takes effect at once on visible items.
        notifyDataSetChanged();
    }

    /**
     * Either package loader may be null; getActiveLoader and getSecondaryLoader substitute the
     * other one, so a single loader serves both icons and subject thumbnails.
     */
    public void setImageLoaders(PackageImageLoader startLoader,
                                PackageImageLoader secondaryImageLoader, ImageLoader imageLoader) {
        this.primaryLoader = startLoader;
        this.fallbackLoader = secondaryImageLoader;
        this.imageLoader = imageLoader;
    }

    public void setOnPackageActionListener(OnPackageActionListener listener) {
        this.actionListener = listener;
    }

    public void setEngine(String engine){
        this.engine = QcmMaker.getPlaySettings(engine);
    }

    /**
     * Adds or moves an interceptor. An absent one is inserted at location, or appended when
     * location is negative or not below the current size. An existing one is moved only when
     * location is a valid index different from its current index. Returns true when the list
     * changed. Example: with [A, B, C], inserting C at 0 gives [C, A, B] and true, while inserting
     * B at 1 or at 5 returns false.
     */
    public boolean insertInterceptor(int location, PackageInterceptor interceptor){
        synchronized (interceptor) {
            if(!interceptors.contains(interceptor)){
                if(location<0 || location>=interceptors.size()){
                    interceptors.add(interceptor);
                }
                else {
                    interceptors.add(location, interceptor);
                }

                return true;
            }
            else if(location>=0 && location < interceptors.size() && interceptors.indexOf(interceptor)!=location) {
                interceptors.remove(interceptor);
                interceptors.add(location, interceptor);
                return true;
            }
        }

        return false;
    }

    public boolean addInterceptor(PackageInterceptor interceptor){
        // A negative location appends a new interceptor and never moves an existing one.
        return insertInterceptor(-1, interceptor);
    }

    public PackageImageLoader getActiveLoader() {
        // Primary loader when set, otherwise the fallback, which may also be null.
        return primaryLoader == null ? fallbackLoader : primaryLoader;
    }

    /**
     * Linear search by URI string; uri must be non-null because equals is called on it, and null
     * is returned when no item matches.
     */
    public QPackage findPackageByUri(String uri) {
        List<QPackage> items = getItems();
        for (QPackage qp : items) {
            if (uri.equals(qp.getUriString()))
                return qp;
        }

        return null;
    }

    public int indexOfPackage(QPackage qPackage) {

        return indexOfUri(qPackage.getUriString());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Same linear scan as findPackageByUri, but it returns the position, or -1 when the URI is
     * absent.
     */
    public int indexOfUri(String uri) {

        int index = 0;

        for (QPackage qp : ((List<QPackage>) getItems())) {
            if (uri.equals(qp.getUriString()))
                return index;
            index++;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPackage((PackageHolder) holder, position);
    }

    public PackageImageLoader getSecondaryLoader() {
        // Mirror of getActiveLoader: prefers the fallback and uses the primary only when no
        // fallback is set.
        return fallbackLoader == null ? primaryLoader : fallbackLoader;
    }

    public void bindPackage(final PackageHolder holder, final int position) {

        final QPackage qPackage = (QPackage) getItem(position);

        // Interceptors run in list order. Once one reports that it handled the row, the later
        // interceptors, the highlight, the holder binding and the click wiring are all skipped for
        // this bind.
        for (PackageInterceptor interceptor : ((List<PackageInterceptor>) interceptors)) {
            if (interceptor.intercept(holder, position, qPackage))
                return;
        }

        // The background is reset on every bind because holders are recycled and would otherwise
        // keep an earlier row's highlight.
        if (holder.backgroundView != null) {
            if (isHighlighted(position)) {
                if (highlightColor != null)
                    holder.backgroundView.setBackgroundColor(highlightColor);
                else
                    holder.backgroundView.setBackground(null);
            } else {
                holder.backgroundView.setBackground(null);
            }
        }
        holder.bind(qPackage);

        // Actions are hidden while the base adapter is in selection mode or when the adapter-wide
        // flag is set.
        boolean hideActions = isSelectionMode() || this.hideActions;

        holder.labelView.setVisibility(hideActions ? View.GONE : View.VISIBLE);
        holder.actionView.setVisibility(hideActions ? View.GONE : View.VISIBLE);

        // One listener serves all tappable views, and the receiver tells them apart by the view
        // argument. The position is read at tap time through getAdapterPosition, so it stays
        // current after items move.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onPackageAction(v, qPackage, holder.getAdapterPosition());
                }
            }
        };

        holder.actionView.setOnClickListener(listener);
        holder.labelView.setOnClickListener(listener);
        if (holder.deleteView != null) {
            holder.deleteView.setVisibility(hideActions ? View.GONE : View.VISIBLE);
            holder.deleteView.setOnClickListener(listener);
        }

        // The overlay is disabled while actions are hidden, and its click listener is attached
        // only when they are shown.
        if (holder.overlayView != null) {
            holder.overlayView.setClickable(!hideActions);
            holder.overlayView.setEnabled(!hideActions);
            if (!hideActions)
                holder.overlayView.setOnClickListener(listener);
        }
        if (holder.menuView != null) {
            holder.menuView.setOnClickListener(listener);
        }

        if (holder.playBadgeView != null) {
            holder.playBadgeView.setOnClickListener(listener);
        }

        if (holder.detailView != null) {
            holder.detailView.setOnClickListener(listener);
        }

        if (holder.dateView != null) {
            holder.dateView.setOnClickListener(listener);
            holder.dateView.setClickable(!hideActions);
        }
    }

    @Override
    public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId,
                        parent, false);
        return new PackageHolder(view);
    }

    /**
     * Selects with detailMode true; returns the matched package, or null, in which case nothing is
     * selected.
     */
    public QPackage selectPackage(String uri){
        return selectPackageScrolled(uri, true);
    }

    public QPackage selectPackageScrolled(String uri, boolean detailMode) {
        QPackage qPackage = findPackageByUri(uri);
        if (qPackage != null)
            selectItem(qPackage, detailMode);

        return qPackage;
    }

    /**
     * findViewById returns null for ids absent from the inflated layout, which is why most of the
     * uses below check for null.
     */
    public class PackageHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView descriptionView;
        public TextView titleView;
        public TextView subjectView;
        public TextView dateView;
        public ImageView iconView;
        public ImageView thumbnailView;
        public View actionView;
        public View overlayView;
        public TextView countView;

        public TextView detailView;

        public View menuView;
        public ImageView playBadgeView;

        public TextView labelView;

        public View deleteView;

        public View backgroundView;

        public View extraView;

        /**
         * Package bound most recently; the background play-mode task compares against it and drops
         * results that arrive after the holder was rebound to another package.
         */
        QPackage boundPackage;

        public PackageHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            descriptionView = itemView.findViewById(ViewIds.description);
            titleView = itemView.findViewById(ViewIds.title);
            subjectView = itemView.findViewById(ViewIds.subject);
            labelView = itemView.findViewById(ViewIds.label);
            dateView = itemView.findViewById(ViewIds.date);
            iconView = itemView.findViewById(ViewIds.icon);
            playBadgeView = itemView.findViewById(ViewIds.play_mode);
            thumbnailView = itemView.findViewById(ViewIds.subject_icon);
            overlayView = itemView.findViewById(ViewIds.overlay);
            actionView = itemView.findViewById(ViewIds.action);
            menuView = itemView.findViewById(ViewIds.menu);
            deleteView = itemView.findViewById(ViewIds.delete);
            extraView = itemView.findViewById(ViewIds.extra);
            countView = itemView.findViewById(ViewIds.count);
            detailView = itemView.findViewById(ViewIds.detail);
            backgroundView = itemView.findViewById(ViewIds.background);
        }

        public boolean bind(final QPackage qPackage){

            QSummary summary = qPackage.getSummary();
            if(descriptionView!=null) {
                // Newlines are removed and the text goes through ToolKits.toSentence with "."
                // before display; an empty description clears the text so a recycled row shows
                // nothing stale.
                if (!StringUtils.isEmpty(summary.getDescription()))
                    descriptionView.setText(ToolKits.toSentence(summary.getDescription().replaceAll("\\n", ""), "."));
                else
                    descriptionView.setText("");
            }
            if(titleView!=null && !StringUtils.isEmpty(summary.getTitle())) {
                String title = summary.getTitle();
                // A title view limited to one line gets the title flattened with
                // StringUtils.toSingleLine first.
                if(titleView.getMaxLines()==1)
                    title = StringUtils.toSingleLine(title);

                titleView.setText(ToolKits.beginByUpperCase(title));
            } else if(titleView!=null) {
                titleView.setText("");
            }
            Subject subject = summary.getSubject();
            // Packages without a subject fall back to the default subject from PreviewOptions.
            if(subject==null)
                subject = PreviewOptions.SubjectFilter.DEFAULT_SUBJECT;

            if(subjectView!=null && subject!=null){
                subjectView.setText(ToolKits.beginByUpperCase(subject.getTitle()));
            }
            // Date fallback: when DateFormatter yields null the date is formatted as
            // year/month/day, and if that throws, the placeholder "- - -" stays.
            String updateDate=DateFormatter.format(summary.getUpdatedAt(), null);
            if(updateDate==null){
                updateDate="- - -";
                try {
                    updateDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date(summary.getUpdatedAt()));
                } catch (Exception e) {

                }
            }


            if(dateView!=null) {
                dateView.setText(updateDate);
            }

            // Icon rule: a non-empty icon URI loads through the active loader. Otherwise a default
            // resource of zero or below clears the image, and a positive one is shown centered,
            // through imageLoader when it is available. Nothing happens when there is no active
            // loader.
            if(iconView!=null && getActiveLoader()!=null) {

                String iconUri = summary.getIconUri();

                if(iconView!=null) {
                    if (!StringUtils.isEmpty(iconUri)) {
                        getActiveLoader().load(qPackage, iconUri, iconView, imageListener);
                    } else if (defaultIconRes<=0) {
                        iconView.setImageDrawable(null);
                    } else {
                        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if(imageLoader!=null){
                            imageLoader.loadResource(defaultIconRes, iconView, null);
                        }
                        else iconView.setImageResource(defaultIconRes);

                    }
                }
            }

            if(getSecondaryLoader()!=null){
                String subjectIconUri = null;
                if(subject!=null)
                    subjectIconUri = subject.getIconUri();

                if(thumbnailView!=null) {
                    if (!StringUtils.isEmpty(subjectIconUri)) {
                        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Thumbnail target size in pixels, read from the dimension resource and
                        // handed to ScaledBitmapListener together with thumbnailListener.
                        final int size = thumbnailView.getResources().getDimensionPixelSize(DimenIds.subject_icon_size);

                        getSecondaryLoader().load(qPackage, subjectIconUri, thumbnailView, new ScaledBitmapListener(size, thumbnailListener){

                            @Override
                            public boolean onError(ImageLoader.ImageHolder holder, Throwable t) {

                                // On failure the subject text takes the thumbnail's place, but
                                // only when the text was not already visible.
                                if (subjectView != null && subjectView.getVisibility() != View.VISIBLE) {
                                    subjectView.setVisibility(View.VISIBLE);
                                    thumbnailView.setVisibility(View.GONE);
                                }
                                return super.onError(holder, t);
                            }
                        });
                    } else {
                        // No subject icon URI: the default subject drawable is set, and the text
                        // label replaces the thumbnail when the label was hidden.
                        if(imageLoader!=null){
                            imageLoader.loadResource(DrawableIds.default_subject_icon, thumbnailView, null);
                        }
                        else {
                            thumbnailView.setImageResource(DrawableIds.default_subject_icon);
                        }
                        if (subjectView != null && subjectView.getVisibility() != View.VISIBLE) {
                            subjectView.setVisibility(View.VISIBLE);
                            thumbnailView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            final Context context = itemView.getContext();
            if(labelView!=null) {
                // String.toUpperCase without arguments uses the default locale for the
                // upper-casing.
                labelView.setText(context.getString(ResourceIds.label_action).toUpperCase());
            }

            // The play mode is resolved in the background, then the matching badge is shown.
            boundPackage = qPackage;
            // INVISIBLE rather than GONE keeps the badge's space while the mode is resolved, so
            // the row layout does not shift.
            if(playBadgeView!=null)
                playBadgeView.setVisibility(View.INVISIBLE);
            BackgroundTask.start(new AsyncTask() {
                @Override
                protected Integer doInBackground(AsyncTask.PromiseArgs session) {
                    // Runs in the background; loads the package's play settings and returns their
                    // play mode.
                    return getEngine().load(qPackage).getPlayMode();
                }
            }).onSettled(new Promise.TaskHost() {

                public void onResult(Promise.TaskResult result) {
                    int playMode;
                    // A null result counts as play mode 0.
                    if(result.getValue()!=null)
                        playMode = ((Integer) result.getValue()).intValue();
                    else
                        playMode = 0;

                    // Skips the update when the badge view is missing or the holder has since been
                    // bound to a different package.
                    if(playBadgeView!=null && boundPackage==qPackage) {

                        // Mode 1 selects the play_mode_one drawable; every other mode uses the
                        // default icon drawable.
                        int redId = DrawableIds.default_icon;
                        if (playMode == 1)
                            redId = DrawableIds.play_mode_one;

                        // The active loader's bitmap cache is keyed by the drawable id as a
                        // string, so decoding and optional rounding happen once per drawable while
                        // a loader exists.
                        String cacheId=""+redId;
                        Bitmap bmp=null;
                        PackageImageLoader loader = getActiveLoader();
                        if(loader!=null){
                            bmp = (Bitmap) loader.getImageLoader().getCache().get(cacheId);
                        }

                        if (bmp == null) {
                            bmp = BitmapFactory.decodeResource(playBadgeView.getResources(), redId);
                            // Badge views tagged "imageViewRoundPlayMode" get their bitmap passed
                            // through BitmapUtils.roundCorners with 50 before it is cached.
                            if("imageViewRoundPlayMode".equals(playBadgeView.getTag()))
                                bmp = BitmapUtils.roundCorners(bmp, 50);

                            if(loader!=null){
                                loader.getImageLoader().getCache().put(cacheId, bmp);
                            }
                        }
                        playBadgeView.setImageBitmap(bmp);
                        playBadgeView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPromise(Object payload) {
                    // Hands the payload to onResult, cast to a TaskResult.
                    onResult((Promise.TaskResult) payload);
                }
            });

            if(detailView!=null){
                detailView.setText(AppUtils.getPackageDisplayPath(context, qPackage));
            }

            return false;
        }


        /**
         * When a load completes and the subject text is not already visible, a result read from
         * cache shows the thumbnail and hides the text, and a result not read from cache does the
         * reverse.
         */
        ImageLoader.ImageCallback thumbnailListener = new ImageLoader.ImageCallback() {
            @Override
            public boolean onStart(ImageLoader.ImageHolder holder) {
                return false;
            }

            @Override
            public void onComplete(ImageLoader.ImageHolder holder, boolean readedFromCache) {
                if (subjectView.getVisibility() != View.VISIBLE) {
                    subjectView.setVisibility(readedFromCache ? View.GONE : View.VISIBLE);
                    thumbnailView.setVisibility(readedFromCache ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp) {
                return false;
            }

            @Override
            public boolean onError(ImageLoader.ImageHolder holder, Throwable e) {
                if (e != null)
                    e.printStackTrace();
                return false;
            }
        };
    }

    // Returning true means the interceptor handled the binding itself.
    public interface PackageInterceptor {
        /**
         * Called during bindPackage in list order, before any default binding of the row.
         */
        boolean intercept(PackageHolder holder, int position, QPackage pack);
    }

    public interface OnPackageActionListener {
        /**
         * Receives the tapped view, the bound package and the holder's adapter position at tap
         * time.
         */
        void onPackageAction(View view, QPackage qPackage, int pos);
    }
}
