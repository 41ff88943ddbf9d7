package app.text;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link movement that hands the links of a text to a listener instead of opening them: a tap calls
 * onLinkClicked with the link's text, its kind and its address; a long press calls onLongClick.
 * Without a listener a tapped link is opened with ACTION_VIEW.
 */
public class ClickableLinkMovement extends LinkMovementMethod {

    /** The kind of address a link holds. */
    public enum LinkInfo {
        WEB_URL,
        EMAIL_ADDRESS,
        PHONE,
        MAP_ADDRESS,
        /** Any other address: an id or anchor of the app's own. */
        NONE;

        public static LinkInfo of(String url) {
            if (url == null)
                return NONE;
            String u = url.trim().toLowerCase();
            if (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("www."))
                return WEB_URL;
            if (u.startsWith("mailto:"))
                return EMAIL_ADDRESS;
            if (u.startsWith("tel:"))
                return PHONE;
            if (u.startsWith("geo:"))
                return MAP_ADDRESS;
            return NONE;
        }
    }

    public interface LinkClickListener {
        /**
         * @param text the link's text as shown
         * @param info the kind of its address
         * @param url  its address (the href)
         */
        void onLinkClicked(String text, LinkInfo info, String url);

        default void onLongClick(String url) {
        }
    }

    private final LinkClickListener listener;
    private final Context context;
    private long downTime;

    public ClickableLinkMovement(LinkClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
            return super.onTouchEvent(widget, buffer, event);

        URLSpan span = spanAt(widget, buffer, event);
        if (span == null)
            return super.onTouchEvent(widget, buffer, event);

        if (action == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
            return true;
        }
        String url = span.getURL();
        int start = buffer.getSpanStart(span), end = buffer.getSpanEnd(span);
        String text = start >= 0 && end >= start ? buffer.subSequence(start, end).toString() : url;
        boolean longPress = downTime > 0 && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout();
        downTime = 0;
        if (listener == null)
            open(url);
        else if (longPress)
            listener.onLongClick(url);
        else
            listener.onLinkClicked(text, LinkInfo.of(url), url);
        return true;
    }

    private static URLSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null)
            return null;
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    private void open(String url) {
        if (context == null || url == null)
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof android.app.Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
