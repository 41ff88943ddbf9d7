/*
 * Bundles the outcome of an import: a list of Qcm objects, the package resource entries that came
 * with them, optional contributors and a source type label. It also offers counts and presence
 * checks that treat a null list as empty.
 */
package com.android.quasatro.creator.entities;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

public class ImportResult {
    public final String sourceType;
    public final List<Qcm> qcmList;
    public final List<QPackage.Section.Entry> resourceEntries;
    public final List<Author> contributors;

    public ImportResult(List<Qcm> qcmList) {
        // The single-list form gives empty resource and contributor lists and a null source type.
        // The two-list form leaves contributors null, so every accessor below checks for null.
        this(qcmList, new ArrayList<>(), new ArrayList<>(), null);
    }

    public ImportResult(List<Qcm> qcmList, List<QPackage.Section.Entry> resourceEntries) {
        this(qcmList, resourceEntries, null, null);
    }

    public ImportResult(List<Qcm> qcmList, List<QPackage.Section.Entry> resourceEntries, List<Author> contributors, String sourceType) {
        this.qcmList = qcmList;
        this.resourceEntries = resourceEntries;
        this.contributors = contributors;
        this.sourceType = sourceType;
    }

    public int contentLength() {
        return qcmList != null ? qcmList.size() : 0;
    }

    public int contributorLength() {
        return contributors != null ? contributors.size() : 0;
    }

    public QPackage getSource() {
        // The source package is taken from the first resource entry's container, so it depends on
        // all entries sharing one package. With no entries it returns null instead of failing on
        // get(0).
        return hasResources() ? resourceEntries.get(0).getContainer() : null;
    }

    public boolean hasContent() {
        return qcmList != null && !qcmList.isEmpty();
    }

    public boolean hasContributors() {
        return contributors != null && !contributors.isEmpty();
    }

    public boolean hasResources() {
        return resourceEntries != null && !resourceEntries.isEmpty();
    }

    public int resourceEntryLength() {
        return this.resourceEntries != null ? this.resourceEntries.size() : 0;
    }
}
