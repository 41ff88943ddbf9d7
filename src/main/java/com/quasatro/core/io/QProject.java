package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;

/**
 * A package opened for editing (see QSystem.edit).
 */
public class QProject extends QcmFile {

    public QProject(QSystem system, String uri) throws QException {
        super(system, uri);
    }

    public int getQuestionCount() {
        return getQcmCount();
    }
}
