package com.quasatro.core.io;

/**
 * A file of a storage space, known by its uri.
 */
public abstract class QFile {

    public abstract String getUriString();

    /**
     * The file name without its folder and extension ("quiz" for ".../quiz.qcm").
     */
    public String getName() {
        String uri = getUriString();
        if (uri == null) return null;
        int hash = uri.indexOf('#');
        if (hash >= 0) uri = uri.substring(0, hash);
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        try {
            name = java.net.URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            // keeps the raw name
        }
        name = name.substring(name.lastIndexOf('/') + 1); // a document id's folders ("primary:Download/quiz.qcm")
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public abstract boolean delete();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getUriString() + "}";
    }
}
