/*
 * Reads a whole InputStream into a String; the shared DEFAULT instance decodes it as UTF-8 through
 * TextStreams.
 */
package com.quasatro.core.interfaces;

import java.io.InputStream;

import io.TextStreams;

public interface StreamReader {
    String DEFAULT_ENCODING = "UTF-8";
    StreamReader DEFAULT = new StreamReader() {

        @Override
        public String readStream(InputStream stream) {
            return TextStreams.read(stream, DEFAULT_ENCODING);
        }
    };

    String readStream(InputStream stream);
}
