package com.quasatro.survey.core.interfaces;

import com.quasatro.survey.core.entities.PushOrder;

/**
 * Sends a survey result to a repository, for the repository access type it supports
 * ("http_basic", "http_jwt", "http_wsse"...).
 */
public interface Pusher {
    String getSupportedAccessType();

    PushProcess push(PushOrder order, Callback callback);

    interface Callback {
        void onSuccess(PushOrder order);

        void onFailed(PushOrder order, Throwable error);
    }
}
