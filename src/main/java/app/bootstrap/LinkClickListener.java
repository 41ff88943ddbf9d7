/*
 * Link handler for the notice dialog shown after SAF rebasing is declined. Any link tap opens the
 * same fixed web page in WebViewActivity, whatever its text or href. Long clicks do nothing.
 */
package app.bootstrap;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.activities.WebViewActivity;

import app.text.ClickableLinkMovement;

class LinkClickListener implements ClickableLinkMovement.LinkClickListener {
    final FragmentActivity activity;
    final FeedbackManager manager;

    LinkClickListener(FeedbackManager feedbackManager, FragmentActivity fragmentActivity) {
        this.manager = feedbackManager;
        this.activity = fragmentActivity;
    }

    @Override
    public void onLinkClicked(String text, ClickableLinkMovement.LinkInfo info, String url) {
        // The clicked text, link info and url are not read; the page is the same for every link.
        WebViewActivity.startWithUrl(this.activity, "https://notifications.google.com/g/vib/AKWoLQhe4Vb93fJBmUUbVcOyE_P__PRD9TCgfq9WVDYkqoA9-oHkAxY6BVh6JMi1nz00VJNUViqV28uKFYHtZlpyPnhZRqtsS4-aJdEJ_RXuu1I-dUaTVjzXNH_LxASLCnTE-02KGVlpdAZCNmah");
    }

    @Override
    public void onLongClick(String url) {
    }
}
