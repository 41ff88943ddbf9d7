/*
 * Shows a message page whose text, subtitle, icon and background can be set before or after its
 * view exists. The setters store values in fields and touch the views only when getView() is
 * non-null. onViewCreated then replays the stored values, choosing HTML or plain text by whichever
 * setter ran last. The layout comes from placeholderRes and is applied in onCreate.
 */
package app.qcm.list;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;

import app.qcm.list.ContentFragment;

public class MessageFragment extends ContentFragment {
    /**
     * Kept so that values set before the view exists survive until onViewCreated.
     */
    String message;
    boolean messageIsHtml;
    Integer messageLinkColor;
    int placeholderRes = ResIdsBlockG.message_default;
    Integer backgroundColor;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // messageIsHtml reflects the last setter called: setMessage and setMessageWithLinkColor
        // set it, and setMessageText clears it.
        if (messageIsHtml) {
            setMessageWithLinkColor(message, messageLinkColor);
        } else {
            setMessageText(message);
        }
        setSubtitle(subtitle);

        ImageView imageView = (ImageView) findViewById(ResIdsBlockF.message_icon);
        // The icon is the one given to setImageRes.
        imageView.setImageResource(getIconRes());
        // The view's background stays unchanged unless a colour was stored.
        if (backgroundColor != null && getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public void setSubtitle(String subtitle) {
        super.setSubtitle(subtitle);
        // super stores the subtitle. The TextView is written only once a view exists, and
        // onViewCreated calls this again with the stored value.
        if (getView() != null) {
            TextView textView = (TextView) findViewById(ResIdsBlockF.message_subtitle);
            textView.setText(subtitle);
        }
    }

    public void setMessage(String message) {
        setMessageWithLinkColor(message, null);

    }

    public void setMessageWithLinkColor(String message, Integer linkColor) {
        this.message = message;
        this.messageIsHtml = true;
        this.messageLinkColor = linkColor;
        if (getView() != null) {
            TextView textView = (TextView) findViewById(ResIdsBlockF.message_text);
            // Parsed with the one-argument Html.fromHtml; a null linkColor keeps the TextView's
            // current link colour.
            textView.setText(Html.fromHtml(message));
            textView.setLinksClickable(true);
            if (linkColor != null) {
                textView.setLinkTextColor(linkColor.intValue());
            }
        }
    }

    /**
     * The layout of the page. Takes effect only if called before onCreate, where it becomes the
     * content layout.
     */
    public void setPlaceholderRes(int placeholderRes) {
        this.placeholderRes = placeholderRes;
    }

    public void setMessageText(String message) {
        this.message = message;
        // Clearing the flag makes a later onViewCreated replay this as plain text, not HTML.
        this.messageIsHtml = false;
        if (getView() != null) {
            TextView textView = (TextView) findViewById(ResIdsBlockF.message_text);
            textView.setText(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(placeholderRes);
    }
}
