package com.quasatro.survey.core.interfaces;

import com.quasatro.core.utils.Bundle;
import com.quasatro.qcm.keystore.core.Repository;
import com.quasatro.survey.core.engines.Error;
import com.quasatro.qcm.keystore.core.Form;

/**
 * Identifies the user of a survey against one of its repositories with a filled form.
 */
public interface Authenticator {
    void authenticate(Repository repository, Form form, Callback callback);

    interface Callback {
        /**
         * The server answered with an error.
         */
        void onError(Error error);

        /**
         * The authentication could not be carried out.
         */
        void onFailed(Throwable error);

        /**
         * The data the server holds for the identity, or null.
         */
        void onSuccess(Bundle data);

        void onFinish(int state);
    }
}
