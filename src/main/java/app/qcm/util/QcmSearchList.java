/*
 * Searches a questionnaire and lists, for each matching Qcm, where the query first occurs, as rows
 * of a cursor-backed search list. searchQcms fills the result list and records in matchKinds, by
 * result position, whether the hit was the question, a proposition or a comment. buildRowValues
 * reads matchKinds at the same position, so it must be given the list searchQcms returned. From
 * that it picks each row's title suffix and label, and it highlights the query in HTML that the
 * adapter renders.
 */
package app.qcm.util;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AnalyticsProvider;
import app.image.ImageLoader;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;
import app.search.SearchProvider.AbstractQcmList;
import app.search.SearchProvider.SearchCallback;
import app.search.SearchProvider.Searchable;
import utils.StringUtils;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class QcmSearchList extends AbstractQcmList implements Searchable {

    Questionnaire questionnaire;
    ImageLoader imageLoader;
    String currentQuery = "";

    Context context;

    public QcmSearchList(Context context, QcmFile file) {
        this(context, file.getQuestionnaire(), AnalyticsProvider.getImageLoader(file));
    }

    public QcmSearchList(Context context, Questionnaire questionnaire, ImageLoader imageLoader) {
        this.questionnaire = questionnaire;
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * Wraps the first case-insensitive occurrence of match at or after startAt in a highlighted
     * bold span, and returns value unchanged when there is none. For example, "Paris is big" with
     * match "is" finds index 3 inside "Paris", giving "Par<span ...><b>is</b></span> is big".
     */
    private String highlight(String value, String match, int startAt) {
        int index = value.toLowerCase().indexOf(match.toLowerCase(), startAt);
        if (index < 0) {
            return value;
        }
        int end = index + match.length();

        String l = value.substring(0, index);

        String r = value.substring(end);

        return l + "<span style='background-color: #11FFFF00'><b>" + value.substring(index, end) + "</b></span>" + r;
    }

    @Override
    public android.widget.CursorAdapter createAdapter() {
        // The three field names map in order to the title, description and picture views; flag 2
        // is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
        return new android.widget.SimpleCursorAdapter(context, LayoutResIds.search_item, null, getFieldNames(), new int[]{IdResIds.search_item_title, IdResIds.search_item_description, IdResIds.search_item_picture}, 2) {
            @Override
            public void setViewImage(ImageView holder, String url) {
                // An empty URL, or having no image loader, hides the picture view.
                if (StringUtils.isEmpty(url)) {
                    holder.setVisibility(View.GONE);
                } else if (imageLoader != null) {
                    holder.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(url, holder);
                } else {
                    holder.setVisibility(View.GONE);
                }
            }

            @Override
            public void setViewText(TextView holder, String text) {
                // Text is parsed as HTML so the highlight markup from buildRowValues is rendered;
                // empty text hides the view.
                holder.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                holder.setText(Html.fromHtml(text));
            }
        };
    }


    @Override
    protected Object[] buildRowValues(int i, List data, String filter) {

        currentQuery = filter;

        // A null or empty result list yields a single placeholder row holding the empty-search
        // label.
        if (data == null || data.isEmpty()) {
            return new Object[]{"", context.getString(StringResIds.search_empty_label) + "...", ""};
        }

        // The question number is its 1-based position in the questionnaire, so the third Qcm gives
        // "... 3 / ".
        int index = questionnaire.getQcms().indexOf(data.get(i)) + 1;
        String title = context.getString(StringResIds.search_result_question) + " " + index + " / ";
        String description = ((Qcm) data.get(i)).getQuestion().getLabel();

        try {
            // Decodes matchKinds: 0 keeps the question label, -3 means comment index 2, and 4
            // means proposition index 2, shown as (3). A missing entry throws while unboxing; like
            // any exception here, it leaves the title without a match label and the question label
            // as description.
            int m = (Integer) matchKinds.get(i);
            if (m == 0) {

                title = title + " " + context.getString(StringResIds.search_match_question);

            } else if (m < 0) {
                title = title + " " + context.getString(StringResIds.search_match_comment);
                description = ((Qcm) data.get(i)).getComment(-m - 1).getLabel();

            } else if (m >= 2) {
                m -= 2;
                title = title + " " + context.getString(StringResIds.search_match_proposition) + "(" + (m + 1) + ")";
                description = ((Qcm) data.get(i)).getProposition(m).getLabel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only the chosen description is highlighted, and the picture is always the question's
        // image URI.
        return new Object[]{title, highlight(description, filter, 0), ((Qcm) data.get(i)).getQuestion().getImageUri()};
    }

    @Override
    public String[] getFieldNames() {
        return new String[]{"title", "description", "picture"};
    }

    @Override
    public SearchCallback getSearchCallback() {
        return this;
    }


    @Override
    public boolean isSelectable(String str) {
        return false;
    }

    @Override
    public boolean isExpandable(String str) {
        return false;
    }

    // result position -> 0 for the question, -(comment index + 1), proposition index + 2
    HashMap matchKinds = new HashMap();

    /**
     * Lowercases filter once, then checks each Qcm's question label, then its propositions, then
     * its comments. Each Qcm is added at most once, at its first match, and null entries and null
     * labels are skipped. The match codes in matchKinds are rewritten from key 0 on each search
     * and not otherwise cleared.
     */
    @Override
    protected List searchQcms(String filter) {
        List results = new ArrayList();
        filter = filter.toLowerCase();

        qcmLoop:
        for (Qcm qcm : questionnaire.getQcms()) {
            if (qcm.getQuestion() != null && qcm.getQuestion().getLabel() != null && qcm.getQuestion().getLabel().toLowerCase().contains(filter)) {
                results.add(qcm);
                matchKinds.put(results.size() - 1, 0);
                continue;
            }

            int propositionIndex = 0;
            for (Qcm.Proposition proposition : qcm.getPropositions()) {
                if (proposition != null && proposition.getLabel() != null && proposition.getLabel().toLowerCase().contains(filter)) {
                    results.add(qcm);
                    matchKinds.put(results.size() - 1, propositionIndex + 2);
                    continue qcmLoop;
                }
                propositionIndex++;
            }

            if (qcm.hasComment()) {
                int commentIndex = 0;
                for (Qcm.Comment cm : qcm.getComments()) {
                    if (cm != null && cm.getLabel() != null && cm.getLabel().toLowerCase().contains(filter)) {
                        results.add(qcm);
                        matchKinds.put(results.size() - 1, -(commentIndex + 1));
                        break;
                    }
                    commentIndex++;
                }
            }
        }

        return results;
    }

}
