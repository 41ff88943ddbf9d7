/*
 * Hands each package operation to a wrapped QPackage, so a subclass overrides only what its role
 * changes. The summary, questionnaire, resources, system, flags, uri and entry storage all stay
 * the wrapped package's own. Entry calls can reach the wrapped package's protected methods because
 * both classes share a Java package. Entry listing is the only member that does more than pass the
 * call on.
 */
package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A package seen in another role (a quiz, a survey): everything it does not change is the
 * wrapped package's own.
 */
public abstract class QPackageWrapper extends QPackage {
    protected final QPackage qPackage;

    protected QPackageWrapper(QPackage qPackage) {
        this.qPackage = qPackage;
    }

    @Override
    public QSummary getSummary() {
        return qPackage.getSummary();
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return qPackage.getQuestionnaire();
    }

    @Override
    public Resource getResource() {
        return qPackage.getResource();
    }

    @Override
    public QSystem getSystem() {
        return qPackage.getSystem();
    }

    @Override
    public int getSupportedOperationFlags() {
        return qPackage.getSupportedOperationFlags();
    }

    @Override
    public String getUriString() {
        return qPackage.getUriString();
    }

    @Override
    public boolean delete() {
        return qPackage.delete();
    }

    @Override
    protected boolean entryExists(String path) {
        return qPackage.entryExists(path);
    }

    @Override
    protected InputStream openEntry(String path) throws IOException {
        return qPackage.openEntry(path);
    }

    @Override
    protected void writeEntry(String path, InputStream in) throws IOException {
        qPackage.writeEntry(path, in);
    }

    @Override
    protected boolean deleteEntry(String path) {
        return qPackage.deleteEntry(path);
    }

    @Override
    protected long entryLength(String path) {
        return qPackage.entryLength(path);
    }

    @Override
    protected List<String> listEntries(String prefix) {
        List<String> paths = new ArrayList<>();
        // Only resource prefixes get an answer, through the wrapped package's Resource section:
        // "res/sounds" asks for "sounds" and lists entries under "res/sounds/", while any other
        // prefix, such as "qcmbin", gives an empty list.
        if (prefix.startsWith(SECTION_RESOURCES))
            for (Section.Entry entry : qPackage.getResource().getEntries(prefix.substring(SECTION_RESOURCES.length())))
                paths.add(entry.getPath());
        return paths;
    }
}
