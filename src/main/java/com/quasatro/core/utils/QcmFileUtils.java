package com.quasatro.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files behind packages, and packages made of others.
 */
public final class QcmFileUtils {

    private QcmFileUtils() {
    }

    /**
     * The local file of the package.
     */
    public static File getIOFile(QcmFile file) {
        return DirectoryFileIoInterface.resolveFile(file.getUriString());
    }

    /**
     * Stores at the uri a new package with this summary, holding the questions and resources of
     * every package given, in their order (a later resource of the same path wins).
     */
    public static QPackage mergeQPackages(String uri, QSummary summary, QPackage... packages) throws IOException {
        QSystem system = Quasatro.resolveQSystem(uri);
        QcmFile merged = new QcmFile(system, uri, summary);
        for (QPackage qPackage : packages) {
            merged.getQuestionnaire().addQcmList(qPackage.getQuestionnaire().getQcms());
            for (QPackage.Section.Entry entry : qPackage.getResource().getEntries(null)) {
                try (InputStream in = entry.openInputStream()) {
                    merged.getResource().getEntry(entry.getPath()).write(in);
                }
            }
        }
        merged.save();
        return merged;
    }
}
