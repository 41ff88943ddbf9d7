package com.quasatro.survey.core.engines;

import com.quasatro.qcm.keystore.core.Form;

/**
 * An error a survey server reported for a submitted form: its code, message and details. It is
 * caught and cast from a Throwable, hence it extends Throwable.
 */
public class Error extends Throwable {
    public final int code;
    public final String details;
    public final Form form;

    public Error(int code, String message, String details, Form form) {
        super(message);
        this.code = code;
        this.details = details;
        this.form = form;
    }

    /**
     * The error a database reported (SurveyAuthenticator): its exception becomes the cause.
     */
    public Error(Throwable cause, String message, int code, Form form) {
        this(code, message, null, form);
        initCause(cause);
    }
}
