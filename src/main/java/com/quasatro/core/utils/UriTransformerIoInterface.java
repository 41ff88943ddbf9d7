/*
 * Gives read access to another IOInterface under mapped locations: every read, query, delete and
 * move is forwarded to the source after its uri passes through the transformer. Uri-taking methods
 * map the URI directly. String-taking methods parse the text with QFileUtils.createURI, map it,
 * and hand the source the mapped uri's string form.
 */
package com.quasatro.core.utils;

import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.IOInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * Reads through another interface, at the uri the transformer turns each asked uri into. It
 * writes nothing.
 */
public class UriTransformerIoInterface implements IOInterface {
    final IOInterface source;
    final Provider<URI, URI> transformer;

    public UriTransformerIoInterface(IOInterface source, Provider<URI, URI> transformer) {
        this.source = source;
        this.transformer = transformer;
    }

    /**
     * Whatever the transformer returns is used as-is, including a null it may give.
     */
    URI transform(URI uri) {
        return transformer.get(uri);
    }

    /**
     * The string is parsed, mapped and rendered back, so the source only ever sees text of a
     * transformed URI.
     */
    String transform(String uri) {
        return transform(QFileUtils.createURI(uri)).toString();
    }

    @Override
    public InputStream openInputStream(URI uri) throws IOException {
        return source.openInputStream(transform(uri));
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        return source.getContentLength(transform(uri));
    }

    @Override
    public List<String> listEntries(URI file) throws IOException {
        return source.listEntries(transform(file));
    }

    @Override
    public long lastModified(URI file) {
        return source.lastModified(transform(file));
    }

    @Override
    public boolean exists(String uri) {
        return source.exists(transform(uri));
    }

    @Override
    public boolean delete(String uri) {
        return source.delete(transform(uri));
    }

    @Override
    public boolean moveTo(String from, String to) {
        // Each end of the move is mapped on its own, so the move runs between the two transformed
        // locations.
        return source.moveTo(transform(from), transform(to));
    }
}
