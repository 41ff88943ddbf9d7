/*
 * Fills an Android menu with one item per subject from a subject filter and maps clicks back to
 * subjects. populateMenu adds the items, records each one in menuItems and in the id-to-subject
 * array, and starts an icon load for each. onItemClicked and getSubject look subjects up by item
 * id. The filter used by the latest populateMenu call is passed back to the listener.
 */
package app.analytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import app.image.ImageLoader;
import app.core.AnalyticsProvider;
import app.core.PreviewOptions;
import app.resources.ResIdsBlockD;
import app.util.BitmapUtils;
import utils.IconUtils;
import utils.StringUtils;

import com.quasatro.core.entities.Subject;

import java.util.ArrayList;
import java.util.List;

public class SubjectMenuHelper {
    /**
     * Keys are the item ids that populateMenu assigns, counting up from 1.
     */
    SparseArray<Subject> subjects = new SparseArray<>();
    Context context;
    Menu menu;
    public final List<MenuItem> menuItems = new ArrayList<>();
    PreviewOptions.SubjectFilter source;
    SubjectSelectionListener listener;
    ImageLoader iconLoader;

    public SubjectMenuHelper(Context context, Menu menu) {
        this.menu = menu;
        this.context = context;
        // The provider's image loader is the default; setImageLoader can replace it, and a null
        // loader turns icons off.
        this.iconLoader = AnalyticsProvider.getImageLoader();

    }

    /**
     * An icon loads only when there is a loader and a non-empty icon uri. On success the bitmap is
     * scaled to the menu_icon_size dimension and set as the item's action view; a scaling error
     * leaves the item without an icon.
     */
    private void loadSubjectIcon(final MenuItem item, Subject subject) {
        String iconUrl = subject.getIconUri();

        if (iconLoader != null && !StringUtils.isEmpty(iconUrl)) {
            final ImageView iconView = new ImageView(context);
            iconLoader.load(iconUrl, iconView, new ImageLoader.ImageCallback() {
                @Override
                public void onComplete(ImageLoader.ImageHolder holder, boolean received) {

                }

                @Override
                public boolean onStart(ImageLoader.ImageHolder holder) {
                    return false;
                }

                @Override
                public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bitmap) {
                    int size = context.getResources().getDimensionPixelSize(ResIdsBlockD.menu_icon_size);
                    try {
                        Bitmap scaledIcon = BitmapUtils.resize(bitmap, size);
                        holder.imageView.setImageBitmap(scaledIcon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    item.setActionView(holder.imageView);

                    return true;
                }

                @Override
                public boolean onError(ImageLoader.ImageHolder holder, Throwable e) {
                    return false;
                }
            });
        }
    }

    /**
     * Returns true only for items that populateMenu created, and calls the listener only when one
     * is set.
     */
    public boolean onItemClicked(MenuItem item) {
        Subject subject = subjects.get(item.getItemId());
        if (listener != null && subject != null)
            listener.onSubjectSelected(item, subject, source);
        return subject != null;

    }

    public Subject getSubject(MenuItem item) {
        return subjects.get(item.getItemId());
    }

    public SparseArray<Subject> populateMenu(int grpId, PreviewOptions.SubjectFilter source, String checkedId) {
        this.source = source;
        // Item ids and order both start at 1 and rise by one per subject. For example, a subject
        // whose normalized title is Algebra and that has 12 counted entries gets the title
        // "Algebra (12)".
        int i = 1;
        for (Subject subject : source.getSubjects()) {
            String name = IconUtils.normalize(subject.getTitle());
            String title = name + " (" + source.countOf(subject) + ")";
            MenuItem item = menu.add(grpId, i, i, title);
            // Only the subject whose id equals checkedId is checked. An empty checkedId checks none.
            if (!StringUtils.isEmpty(checkedId) && checkedId.equals(subject.getId())) {
                item.setChecked(true);
            }
            loadSubjectIcon(item, subject);

            menuItems.add(item);
            subjects.put(i, subject);
            i++;
        }
        return subjects;
    }

    public void setImageLoader(ImageLoader iconLoader) {
        this.iconLoader = iconLoader;
    }

    public void setListener(SubjectSelectionListener listener) {
        this.listener = listener;
    }

    public interface SubjectSelectionListener {
        public void onSubjectSelected(MenuItem item, Subject subject, PreviewOptions.SubjectFilter source);
    }
}
