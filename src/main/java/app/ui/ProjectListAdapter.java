/*
 * Shows project entries as rows with description, title, update date and icon, and passes taps on
 * two of the row's views to a ProjectActionListener. onBindViewHolder casts the holder and hands
 * off to bindProject, which fills the row through ProjectHolder.bind and sets one click listener
 * on both views. The holder is also the image callback for its own icon loads and changes the
 * icon's scale type as each load moves along. Lookup by URI scans the item list linearly.
 */
package app.ui;

import app.list.BaseListAdapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.ToolKits;

import app.cache.DateFormatter;
import app.cache.PackageImageLoader;

import resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.List;

import utils.StringUtils;

import app.image.ImageLoader;

public class ProjectListAdapter extends BaseListAdapter {

    PackageImageLoader imageLoader;
    private int defaultIconRes= DrawableIds.default_icon;
    ProjectActionListener actionListener;

    /**
     * Linear search by URI; uri must be non-null and the items must be QPackage instances for the
     * loop's cast to succeed. Returns null when nothing matches.
     */
    public QPackage findProjectByUri(String uri) {
        List<QPackage> items = getItems();
        for (QPackage qp : items) {
            if (uri.equals(qp.getUriString()))
                return qp;
        }

        return null;
    }

    /**
     * Same scan, returning the position or -1.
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

    public void bindProject(final ProjectHolder holder, final int position) {
        // The cast requires the item at every bound position to be a QProject.
        final QProject project = (QProject) getItem(position);
        holder.bind(project);

        // The delete view (id menu) triggers onPrimaryAction and the edit view (id action)
        // triggers onSecondaryAction. The position is read at tap time, and taps are dropped while
        // no listener is set.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    if (v == holder.deleteView)
                        actionListener.onPrimaryAction(v, project, holder.getAdapterPosition());
                    else if (v== holder.editView)
                        actionListener.onSecondaryAction(v, project, holder.getAdapterPosition());
                }
            }
        };

        holder.editView.setOnClickListener(listener);
        holder.deleteView.setOnClickListener(listener);
    }

    @Override
    public ProjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_project,
                        parent, false);
        return new ProjectHolder(view);
    }

    public QPackage selectProject(String uri){
        return selectProjectScrolled(uri, true);
    }

    /**
     * Returns the found package even when it is not a QProject, in which case nothing is selected;
     * returns null when no item matches.
     */
    public QPackage selectProjectScrolled(String uri, boolean detailMode) {
        QPackage qPackage = findProjectByUri(uri);
        if (qPackage != null && qPackage instanceof QProject)
            selectItem((QProject) qPackage, detailMode);

        return qPackage;
    }

    public void setDefaultIconRes(int defaultIconRes) {
        this.defaultIconRes = defaultIconRes;
    }

    public void setImageLoader(PackageImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnActionListener(ProjectActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProject((ProjectHolder) holder, position);
    }

    /**
     * Unlike the package holder, this holder uses its views without null checks, so the row layout
     * must contain the description, title and date ids, plus action and menu for bindProject.
     */
    public class ProjectHolder extends RecyclerView.ViewHolder implements ImageLoader.ImageCallback {

        public View itemView;
        TextView descriptionView;
        TextView titleView;
        TextView dateView;
        ImageView iconView;
        View editView;
        View deleteView;


        public ProjectHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            descriptionView = itemView.findViewById(ViewIds.description);
            titleView = itemView.findViewById(ViewIds.title);
            dateView = itemView.findViewById(ViewIds.date);
            iconView = itemView.findViewById(ViewIds.icon);
            editView = itemView.findViewById(ViewIds.action);
            deleteView = itemView.findViewById(ViewIds.menu);
        }

        /**
         * An empty description or title clears that view's text.
         */
        public boolean bind(QPackage qPackage){

            QSummary summary = qPackage.getSummary();
            if(!StringUtils.isEmpty(summary.getDescription()))
                descriptionView.setText(ToolKits.toSentence(summary.getDescription().replaceAll("\\n", ""), "."));
            else
                descriptionView.setText("");

            if(!StringUtils.isEmpty(summary.getTitle()))
                titleView.setText(ToolKits.beginByUpperCase(summary.getTitle()));
            else
                titleView.setText("");

            // An icon load needs both the loader and the view; without a loader the icon view
            // keeps whatever it showed before.
            if(imageLoader!=null && iconView!=null) {

                if (!StringUtils.isEmpty(summary.getIconUri())) {
                    String iconUrl = summary.getIconUri();
                    // Center-crop is set first, and the onStart callback below may switch it to
                    // centered while the load runs.
                    iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    imageLoader.load(qPackage, iconUrl, iconView, this);

                } else if ((defaultIconRes) <= 0)
                    iconView.setImageDrawable(null);

                else
                    iconView.setImageResource(defaultIconRes);
            }

            // Date formatting is left entirely to DateFormatter.formatDate.
            dateView.setText(DateFormatter.formatDate(summary.getUpdatedAt()));

            return false;
        }

        /**
         * Loading and failure show the icon centered without cropping, and success switches it to
         * center-crop. Each callback returns false.
         */
        @Override
        public boolean onStart(ImageLoader.ImageHolder holder) {
            if(holder.view!=null)
                holder.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            return false;
        }

        @Override
        public void onComplete(ImageLoader.ImageHolder holder, boolean readedFromCache) {

        }

        @Override
        public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bmp) {
            if(holder.view!=null)
                holder.view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            return false;
        }

        @Override
        public boolean onError(ImageLoader.ImageHolder holder, Throwable e) {
            if(holder.view!=null)
                holder.view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            return false;
        }
    }

    /**
     * Both callbacks receive the tapped view, the project and its adapter position at tap time.
     */
    public interface ProjectActionListener {
        void onPrimaryAction(View view, QProject qPackage, int pos);
        void onSecondaryAction(View view, QProject qPackage, int pos);
    }
}
