/*
 * Shows a dialog that breaks down how much each author contributed to a QPackage, with the
 * package's main author in a header and every author in a scrolling list. buildContributions turns
 * the per-author counts from the package summary, or from the questionnaire when the summary is
 * empty, into truncated percentages. onPostLayout fills the header from the first built entry,
 * then sorts the list by descending percentage and binds it to a ContributionAdapter. Clicks on
 * the header or on a row's author area reach showAuthorContribution, which logs the event and
 * opens an AuthorDialog, or an alert when the author is null. Author photos load through the
 * dialog's ImageLoader with callbacks from createImageCallback.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.cache.ScaledBitmapListener;
import app.dialog.CommonDialog;
import app.resources.DimenIds;
import resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.ui.ContributionAdapter;
import utils.StringUtils;
import app.image.ImageLoader;
import app.widget.DividerDecoration;

import com.solrozo.qcm.entities.Contribution;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AuthorContributionDialog extends CommonDialog implements ContributionAdapter.OnContributionClickListener, View.OnClickListener, ImageLoader.ImageCallback {
    /**
     * Assigned only by newInstance and read without a null check in onPostLayout, onClick and
     * buildContributions, so it must be set before the dialog lays out.
     */
    QPackage qPackage;

    /**
     * Converts the photo dimension from pixels back to dp and asks for a bitmap 8 dp smaller,
     * passing this dialog along as the second argument; e.g. 144 px at density 3.0 gives 48 dp and
     * a target size of 40. Each call builds a new listener, so the header photo and the adapter
     * get separate instances.
     */
    private ImageLoader.ImageCallback createImageCallback() {
        int sizePx = getResources().getDimensionPixelSize(DimenIds.authorPhotoSize);
        int sizeDp = (int) (sizePx / getResources().getDisplayMetrics().density);
        return new ScaledBitmapListener(sizeDp - 8, this);
    }

    /**
     * Truncates toward zero instead of rounding: 33.3367 with 2 decimals becomes 3333.67, is cast
     * to 3333 and is returned as 33.33.
     */
    private double roundDown(double value, int decimalCount) {
        double f = Math.pow(10, decimalCount);
        int i = (int) (value * f);
        return i / f;
    }

    /**
     * All content, title, message and icon settings are applied before show, so the dialog is
     * already being shown under the tag "AuthorContributionDialog" when it is returned.
     */
    public static AuthorContributionDialog newInstance(final FragmentActivity hostActivity, ImageLoader imageLoader, QPackage qPackage) {

        AuthorContributionDialog dialog = new AuthorContributionDialog();
        dialog.qPackage = qPackage;
        dialog.setImageLoader(imageLoader);
        dialog.setContentLayout(LayoutIds.dialogAuthorContribution);
        dialog.setTitle(hostActivity.getString(ResourceIds.contributionDialogTitle));
        dialog.setMessage(hostActivity.getString(ResourceIds.contributionDialogMessage));

        dialog.setIcon(DrawableIds.contributionIcon);

        dialog.show(hostActivity.getSupportFragmentManager(), "AuthorContributionDialog");
        return dialog;
    }

    /**
     * The analytics event is logged before the null check, so a click on an unknown author is
     * counted too.
     */
    private void showAuthorContribution(Author author) {
        FragmentActivity ctx = getActivity();
        AnalyticsTracker.getInstance(ctx).logAuthorInfoShown("contribution", qPackage);

        if (author == null) {

            CommonDialog.showAlert(ctx, ResourceIds.contributionDialogTitle, ResourceIds.unknownAuthor, ResourceIds.action_ok);
            return;
        }

        AuthorDialog authorDialog = AuthorDialog.newAuthorDialog(ctx, getImageLoader(), author);
        authorDialog.setCancelableOnTouchOutside(false);
    }

    @Override
    public boolean onError(ImageLoader.ImageHolder holder, Throwable error) {
        return false;
    }

    @Override
    public boolean onStart(ImageLoader.ImageHolder holder) {
        return false;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder holder, Bitmap bitmap) {
        // holder.view can be null; when it is present, its background is cleared so the backdrop
        // does not show behind the loaded photo.
        if (holder.view != null) {
            holder.view.setBackgroundResource(0);
        }
        return false;
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);

        view.findViewById(ViewIds.closeButton).setOnClickListener(this);
        // A vertical LinearLayoutManager must be set before an adapter can lay out rows.
        RecyclerView recyclerView = ((RecyclerView) view.findViewById(ViewIds.contributionList));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setScrollBarSize(8);

        // The entries come back in the order of the summary's authors and are not sorted yet; the
        // count in the contributors title is only added when the list is non-empty.
        final List<Contribution> contributions = buildContributions();
        if (contributions != null && !contributions.isEmpty())
            ((TextView) view.findViewById(ViewIds.contributorsTitle)).setText(getString(ResourceIds.contributorsHeader) + " (" + contributions.size() + ")");


        Author defaultAuthor = qPackage.getSummary().getAuthor();
        // Taken before the sort below, so the header shows the first author in summary order, not
        // the top contributor; it stays null when the package has no main author or no
        // contributions.
        final Contribution defaultContribution = defaultAuthor != null && contributions != null && !contributions.isEmpty() ? contributions.get(0) : null;
        TextView txtAuthorName = (TextView) view.findViewById(ViewIds.authorName);
        TextView txtDefaultPercentage = (TextView) view.findViewById(ViewIds.authorPercentage);
        ImageView imgDefaultCover = (ImageView) view.findViewById(ViewIds.authorPhoto);
        View imgAuthor = view.findViewById(ViewIds.authorInfo);
        imgAuthor.setOnClickListener(this);

        if (defaultAuthor != null) {
            txtAuthorName.setText(defaultAuthor.getDisplayName());
            // A percentage of 0, including the all-zero fallback from buildContributions, hides
            // the label. Values of -1 or less show the "unknown" text. Anything else reads as the
            // label plus the value, e.g. "… 33.33%".
            if (defaultContribution == null || defaultContribution.getPercentage() == 0) {
                txtDefaultPercentage.setVisibility(View.GONE);
            } else if (defaultContribution.getPercentage() <= -1) {
                txtDefaultPercentage.setText(txtDefaultPercentage.getContext().getString(ResourceIds.contributionUnknown));
            } else {
                txtDefaultPercentage.setVisibility(View.VISIBLE);
                txtDefaultPercentage.setText(txtDefaultPercentage.getContext().getString(ResourceIds.contributionLabel) + " " + defaultContribution.getPercentage() + "%");

            }
            if (!StringUtils.isEmpty(defaultAuthor.photoUri)) {
                getImageLoader().load(defaultAuthor.photoUri, imgDefaultCover, createImageCallback());
            } else {
                imgDefaultCover.setImageResource(DrawableIds.defaultAuthorAvatar);
            }
        } else {
            txtAuthorName.setText(getContext().getString(ResourceIds.unknownAuthor));
            txtDefaultPercentage.setVisibility(View.GONE);
            imgDefaultCover.setImageResource(DrawableIds.defaultAuthorAvatar);
        }

        // Sorts in descending order of percentage. Collections.sort is stable, so authors with
        // equal shares keep their summary order.
        Collections.sort(contributions, new Comparator<Contribution>() {
            public int compare(Contribution o1, Contribution o2) {
                return Double.compare(o2.getPercentage(), o1.getPercentage());
            }
        });

        ContributionAdapter contributionAdapter = new ContributionAdapter(contributions);
        contributionAdapter.setImageLoader(getImageLoader());
        contributionAdapter.setOnContributionClickListener(AuthorContributionDialog.this);
        contributionAdapter.setImageListener(createImageCallback());

        recyclerView.setAdapter(contributionAdapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DrawableIds.divider, 1));
    }

    @Override
    public void onComplete(ImageLoader.ImageHolder holder, boolean selected) {

    }

    @Override
    public void onClick(View v) {
        // A header tap opens the package's main author. The close button first routes a
        // positive-button click through the CommonDialog click handler and then dismisses.
        if (v.getId() == ViewIds.authorInfo) {
            showAuthorContribution(qPackage.getSummary().getAuthor());
        } else if (v.getId() == ViewIds.closeButton) {
            AuthorContributionDialog.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            AuthorContributionDialog.this.dismiss();
        }
    }

    @Override
    public void onContributionClick(View view, Contribution summary, int pos) {
        // Only the author area of a row opens the author; other views passed in are ignored.
        if (view.getId() == ViewIds.authorInfo) {
            showAuthorContribution(summary.getAuthor());
        }
    }

    /**
     * Worked example: the total is 5, A has 2 and B has 3. The weight is 6, A gets (2+1)/6 → 50.0
     * and B gets 3/6 → 50.0. Any exception inside the try discards the partial list and gives
     * every author 0.
     */
    public List<Contribution> buildContributions() {
        List<Contribution> list = new ArrayList<>();
        List<Author> authors = qPackage.getSummary().getAuthors();
        try {
            QSummary.ContributionSummary summary = qPackage.getSummary().getContributionSummary();
            if (summary.isEmpty()) {
                summary = qPackage.getQuestionnaire().getContributionSummary();
            }

            // The +1 offsets the extra contribution credited to the first author, so when the
            // per-author counts add up to the total, the shares add up to 100 before truncation.
            double weight = summary.getContributionCount() + 1;
            int p = 0;


            for (Author author : authors) {
                double authorWeight = summary.getAuthorContributionCount(author);
                // the first author gets one extra contribution
                if (p == 0) {
                    authorWeight++;
                }
                double percentage = roundDown((authorWeight / weight) * 100, 2);
                list.add(new Contribution(author, percentage));
                p++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            list.clear();
            for (Author author : authors) {
                list.add(new Contribution(author, 0));
            }
        }
        return list;
    }

}
