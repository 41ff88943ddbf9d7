package app.host;

import com.quasatro.core.io.QPackage;

/**
 * A screen or view that shows a package (the previewer, the summary card, the player): the
 * package it shows. The preview side names it getPackage, the player side getQPackage: an
 * implementer overrides one of the two, the other answers the same.
 */
public interface PreviewHost {

    default QPackage getPackage() {
        return getQPackage();
    }

    default QPackage getQPackage() {
        return getPackage();
    }
}
