package com.android.qmaker.core.app.editor;

import android.os.Bundle;

import com.android.qmaker.creator.activities.EditorActivity;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

/**
 * What an editor launch opens and how: the package (or its uri), the screen asked for (the
 * question editor when none is named), the passwords and author to open it with, and extras
 * passed on to the screen. "direct" marks a launch straight into the question editor.
 */
public class EditorOptions {
    QPackage qPackage;
    String uri;
    Class targetClass;
    Bundle extras;
    boolean direct;
    String userPassword;
    String ownerPassword;
    Author author;

    public QPackage getQPackage() {
        return qPackage;
    }

    /** The package when it is a QcmFile, else null. */
    public QcmFile getFile() {
        return qPackage instanceof QcmFile ? (QcmFile) qPackage : null;
    }

    public String getUri() {
        if (uri == null && qPackage != null)
            return qPackage.getUriString();
        return uri;
    }

    /** The screen class the caller asked for; the question editor when none is named. */
    public Class getTargetClass() {
        return targetClass != null ? targetClass : EditorActivity.class;
    }

    public boolean isDirect() {
        return direct;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public Author getAuthor() {
        return author;
    }

    EditorOptions copy() {
        EditorOptions o = new EditorOptions();
        o.qPackage = qPackage;
        o.uri = uri;
        o.targetClass = targetClass;
        o.extras = extras != null ? new Bundle(extras) : null;
        o.direct = direct;
        o.userPassword = userPassword;
        o.ownerPassword = ownerPassword;
        o.author = author;
        return o;
    }

    /** Something that holds the options of the editor it is (a package editing screen). */
    public interface Provider {
        EditorOptions getEditorOptions();
    }
}
