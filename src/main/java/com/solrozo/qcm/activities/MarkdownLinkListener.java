/*
 * Handles a tapped link in the duration time-picker dialog. It shows a short toast and opens
 * MarkdownActivity on the duration help page, no matter which link was tapped.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;

import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;

import app.text.ClickableLinkMovement;

class MarkdownLinkListener implements ClickableLinkMovement.LinkClickListener {

    final DurationClickListener parent;

    MarkdownLinkListener(DurationClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onLinkClicked(final String fullUrl, ClickableLinkMovement.LinkInfo linkInfo, String textSpan) {

        ToastUtils.makeToastFromResource(parent.outer.activity, ResourceIds.help_opening_message, Toast.LENGTH_SHORT).show();
        // fullUrl is not used here; the page address always comes from the duration_help_page
        // string resource.
        MarkdownActivity.startWithUrl(parent.outer.activity, parent.outer.activity.getString(ResourceIds.duration_help_page));
    }

    @Override
    public void onLongClick(String fullUrl) {

    }
}
