package com.android.qmaker.core.app.editor;

import android.app.Activity;

import com.quasatro.core.io.QPackage;

import analytics.Password;

/**
 * Opens a package straight in the question editor (a "direct" launch, from the package's own
 * screen), with the passwords that screen was opened with.
 */
public class PackageEditorBuilder extends EditorBuilder {

    public PackageEditorBuilder() {
        options.direct = true;
    }

    @Override
    public PackageEditorBuilder forPackage(QPackage qPackage) {
        setPackage(qPackage);
        return this;
    }

    @Override
    public PackageEditorBuilder forUri(String uri) {
        setUri(uri);
        return this;
    }

    public PackageEditorBuilder setOwnerPassword(Password password) {
        setOwnerPassword(password != null ? password.getValue() : null);
        return this;
    }

    public PackageEditorBuilder setUserPassword(Password password) {
        setUserPassword(password != null ? password.getValue() : null);
        return this;
    }

    @Override
    public EditorHandle launch(Activity activity) {
        return start(activity);
    }
}
