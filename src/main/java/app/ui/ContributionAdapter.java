/*
 * Binds a list of Contribution items into rows that show the author's display name, a percentage
 * line and an avatar, and passes row taps to an optional listener. onCreateViewHolder inflates the
 * layout held in layoutId. onBindViewHolder casts the holder and hands off to bindHolder, which
 * fills the views through ContributionHolder.bind and sets the click handler. Avatars load through
 * an ImageLoader that is created on first need unless one was injected, and every load reports to
 * the shared imageListener.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrozo.qcm.entities.Contribution;

import app.list.BaseListAdapter;

import resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.util.List;

import utils.StringUtils;

import app.image.ImageLoader;

import app.core.AnalyticsProvider;

public class ContributionAdapter extends BaseListAdapter {

    ImageLoader imageLoader;

    private ImageLoader.ImageCallback imageListener;

    OnContributionClickListener clickListener;

    int layoutId= LayoutIds.item_contribution;

    public ContributionAdapter(List items) {
        super(items);
    }

    /**
     * Returns the injected loader, or on the first call fetches one from AnalyticsProvider and
     * keeps it, so later binds reuse the same instance.
     */
    public ImageLoader getImageLoader(){
        if(imageLoader==null){
            imageLoader= AnalyticsProvider.getImageLoader();
        }

        return imageLoader;
    }

    public void bindHolder(ContributionHolder holder, final int position){
        final Contribution contribution = (Contribution) getItem(position);
        holder.bind(contribution);
        // A new handler is set on each bind so a recycled holder never keeps the previous item's
        // contribution; the position given to the listener is the one captured at bind time.
        holder.clickTargetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set.
                if(clickListener!=null)
                    clickListener.onContributionClick(v, contribution, position);
            }
        });
    }

    @Override
    public ContributionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId,
                parent, false);
        return new ContributionHolder(view);
    }

    public void setImageListener(ImageLoader.ImageCallback imageListener) {
        this.imageListener = imageListener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnContributionClickListener(OnContributionClickListener listener){
        this.clickListener=listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContributionHolder) holder, position);
    }

    public class ContributionHolder extends RecyclerView.ViewHolder {

        TextView authorNameView;

        TextView percentView;

        View clickTargetView;

        ImageView avatarView;

        public ContributionHolder(View itemView) {
            super(itemView);
            authorNameView = itemView.findViewById(ViewIds.author_name);
            percentView = itemView.findViewById(ViewIds.percentage);
            clickTargetView = itemView.findViewById(ViewIds.clickable);
            avatarView = itemView.findViewById(ViewIds.avatar);
        }

        /**
         * Percentage rule: zero hides the line, and values at or below -1 show the undefined text.
         * Any other value shows the percentage label, a space, the number and a percent sign, so
         * 42 gives the label followed by " 42%".
         */
        public boolean bind(final Contribution contribution){
            authorNameView.setText(contribution.getAuthor().getDisplayName());
            if(contribution.getPercentage()==0){
                percentView.setVisibility(View.GONE);
            }
            else if(contribution.getPercentage()<=-1){
                percentView.setVisibility(View.VISIBLE);
                percentView.setText(percentView.getContext().getString(ResourceIds.percentage_undefined));
            }
            else {
                percentView.setVisibility(View.VISIBLE);
                percentView.setText(percentView.getContext().getString(ResourceIds.percentage)
                        +" "+contribution.getPercentage()+"%");
            }

            // A missing or empty photo URI shows the bundled default avatar instead of starting a
            // load.
            if(StringUtils.isEmpty(contribution.getAuthor().photoUri)){
                avatarView.setImageResource(DrawableIds.default_avatar);
            }
            else {
                getImageLoader().load(contribution.getAuthor().photoUri, avatarView,
                        imageListener);
            }

            return false;
        }
    }

    public interface OnContributionClickListener{
        void onContributionClick(View v, Contribution sender, int position);
    }
}
