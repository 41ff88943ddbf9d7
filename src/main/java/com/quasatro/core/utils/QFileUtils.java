package com.quasatro.core.utils;

import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.StreamReader;
import com.quasatro.core.io.QException;

import org.json.JSONException;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Uris and streams of packages.
 */
public final class QFileUtils {

    private QFileUtils() {
    }

    /**
     * A uri from text that may hold characters a uri must escape (spaces in a file path...): the
     * part before the first "#" is the file, the rest the entry.
     */
    public static URI createURI(String text) {
        if (text == null) return null;
        String fragment = null;
        int hash = text.indexOf('#');
        if (hash >= 0) {
            fragment = text.substring(hash + 1);
            text = text.substring(0, hash);
        }
        String scheme = null;
        int colon = text.indexOf(':');
        if (colon > 0 && text.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*")) {
            scheme = text.substring(0, colon);
            text = text.substring(colon + 1);
        }
        try {
            if (text.isEmpty() && scheme == null) return new URI(null, null, null, decode(fragment));
            URI uri = new URI(scheme, decode(text), decode(fragment));
            // a uri already escaped stays as given (a document id escapes its "/" as %2F)
            try {
                if (scheme != null) return new URI(scheme + ":" + text + (fragment == null ? "" : "#" + uri.getRawFragment()));
            } catch (URISyntaxException e) {
                // characters to escape (a file path with spaces): the escaped form built above
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Already escaped text is decoded first, so that it is not escaped twice.
     */
    static String decode(String text) {
        if (text == null || !text.contains("%")) return text;
        try {
            return new URI("x:" + text).getSchemeSpecificPart();
        } catch (URISyntaxException e) {
            return text;
        }
    }

    /**
     * Reads a questionnaire from the text of a "qcmbin" entry.
     */
    public static Questionnaire readQuestionnaireStream(InputStream in, StreamReader reader) throws QException {
        String text = reader.readStream(in);
        try {
            return Questionnaire.fromString(text);
        } catch (JSONException | RuntimeException e) {
            throw new QException("Unreadable questionnaire", e);
        }
    }
}
