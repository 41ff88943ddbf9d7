package com.quasatro.core.engines;

import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Evaluator;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.RunnableDispatcher;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ToolKits;
import com.quasatro.core.utils.ZipFileIoInterface;
import com.quasatro.core.utils.ZipURLIoInterface;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The front door of the engine: reads, edits and saves packages through the storage space
 * (QSystem) that serves their uri, and applies their protections.
 * <p>
 * Spaces are found by the registered QSystemProviders, the highest priority first (the latest
 * one first among equals); uris no provider serves go to the local file space ("file:" and plain
 * paths) or to the url space (any other scheme).
 */
public final class Quasatro {
    static final QSystem FILE_SYSTEM = new QSystem(new ZipFileIoInterface());
    static final QSystem URL_SYSTEM = new QSystem(new ZipURLIoInterface());

    static final class RegisteredProvider {
        final int priority;
        final QSystemProvider provider;

        RegisteredProvider(int priority, QSystemProvider provider) {
            this.priority = priority;
            this.provider = provider;
        }
    }

    static final List<RegisteredProvider> providers = new CopyOnWriteArrayList<>();

    private Quasatro() {
    }

    public static void registerQSystemProvider(QSystemProvider provider) {
        registerQSystemProvider(0, provider);
    }

    public static void registerQSystemProvider(int priority, QSystemProvider provider) {
        if (provider == null) return;
        unregisterQSystemProvider(provider);
        int index = 0;
        while (index < providers.size() && providers.get(index).priority > priority) index++;
        providers.add(index, new RegisteredProvider(priority, provider));
    }

    public static boolean unregisterQSystemProvider(QSystemProvider provider) {
        for (RegisteredProvider registered : providers)
            if (registered.provider == provider) return providers.remove(registered);
        return false;
    }

    /**
     * The space that serves the uri.
     */
    public static QSystem resolveQSystem(String uri) {
        for (RegisteredProvider registered : new ArrayList<>(providers)) {
            QSystem system = registered.provider.getQSystem(uri);
            if (system != null) return system;
        }
        URI parsed = QFileUtils.createURI(uri);
        String scheme = parsed != null ? parsed.getScheme() : null;
        return scheme == null || "file".equals(scheme) ? FILE_SYSTEM : URL_SYSTEM;
    }

    public static IOInterface resolveIoInterface(String uri) {
        return resolveQSystem(uri).getIoInterface();
    }

    public static QcmFile read(String uri) throws QException {
        return resolveQSystem(uri).read(uri);
    }

    /**
     * Opens the package for editing by the author (who becomes its author when it has none).
     */
    public static QcmFile edit(String uri, Author author) throws QException {
        return resolveQSystem(uri).edit(uri, author);
    }

    public static void save(QcmFile file) throws IOException {
        file.getSystem().save(file);
    }

    /**
     * Creates and stores at the uri a package with no question: the title, the author, the play
     * config and the attributes (summary extras) given, and a new id.
     */
    public static QcmFile newQcmFile(String uri, Author author, String title, QSummary.Config config, Bundle attributes) throws IOException {
        QSummary summary = new QSummary(title);
        summary.setId(ToolKits.generateID(uri));
        if (author != null) summary.setAuthor(author);
        if (config != null) summary.setConfig(config);
        if (attributes != null) summary.getExtras().putAll(attributes);
        QcmFile file = new QcmFile(resolveQSystem(uri), uri, summary);
        file.save();
        return file;
    }

    /**
     * Reads the file again from its storage, in the background; unless forced, only when its
     * storage tells it changed since it was read.
     */
    public static Thread syncAsync(final QcmFile file, final boolean force) {
        Thread thread = new Thread(() -> {
            if (force || file.lastModifiedAt(true) != file.lastModifiedAt(false))
                file.sync();
        }, "quasatro-sync");
        thread.start();
        return thread;
    }

    public static boolean isPermissionProtected(QPackage qPackage) {
        return qPackage.getSummary().isPermissionProtected();
    }

    public static boolean isEncryptionProtected(QPackage qPackage) {
        return qPackage.getSummary().isEncryptionProtected();
    }

    /**
     * Whether the questionnaire can be read: not encrypted, or opened with its user password.
     */
    public static boolean isEncryptionProtectionOpened(QPackage qPackage) {
        if (qPackage instanceof QPackageImpl)
            return ((QPackageImpl) qPackage).isEncryptionProtectionOpened();
        return !qPackage.getSummary().isEncryptionProtected();
    }

    public static boolean isUserHasPermission(QPackage qPackage, int flags) {
        return qPackage.getSummary().isUserHasPermission(flags);
    }

    public static boolean requestPermission(QPackage qPackage, String password, int flags) {
        if (qPackage instanceof QPackageImpl)
            return ((QPackageImpl) qPackage).requestPermission(flags, password);
        return SecurityManager.requestPermission(qPackage.getSummary(), password, flags);
    }

    /**
     * Removes the owner password (to be saved); a wrong one fails with
     * SecurityManager.SecurityException.
     */
    public static void disablePermissionProtection(QPackage qPackage, String password) {
        SecurityManager.disablePermissionProtection(qPackage.getSummary(), password);
    }

    /**
     * A dispatcher running tasks on the main thread; release() drops what it has not run yet.
     */
    public static RunnableDispatcher getDefaultRunnableDispatcher() {
        return new RunnableDispatcher() {
            final Handler handler = new Handler(Looper.getMainLooper());
            final List<Runnable> pending = new CopyOnWriteArrayList<>();

            @Override
            public void dispatch(final Runnable runnable, int delay) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        pending.remove(this);
                        runnable.run();
                    }
                };
                pending.add(task);
                handler.postDelayed(task, Math.max(0, delay));
            }

            @Override
            public void release() {
                for (Runnable task : pending) handler.removeCallbacks(task);
                pending.clear();
            }
        };
    }

    /**
     * The evaluator of the proposition's eval type: "label_equals", "math_label_equals", or
     * "equals" (the default).
     */
    public static Evaluator retrievePropositionEvaluator(Qcm.Proposition proposition) {
        String evalType = proposition.getEvalType();
        if ("label_equals".equals(evalType))
            return Evaluator.LABEL_EQUALS;
        if ("math_label_equals".equals(evalType))
            return Evaluator.MATH_LABEL_EQUALS;
        return Evaluator.EQUALS;
    }

    /**
     * The handler of the question's type, or defaultHandler for a type without one.
     */
    public static QcmTypeHandler retrieveTypeHandler(Qcm qcm, QcmTypeHandler defaultHandler) {
        String type = qcm.getType();
        if (type == null)
            return defaultHandler;
        switch (type) {
            case "select_all":
                return QcmTypeHandler.SELECT_ALL;
            case "select_each":
                return QcmTypeHandler.SELECT_EACH;
            case "open":
            case "speech_recognition":
                return QcmTypeHandler.OPEN_ENDED;
            case "put_in_order":
            case "jumbled_word":
            case "jumbled_sentence":
                return QcmTypeHandler.PUT_IN_ORDER;
            case "fill_in_each_blank":
                return QcmTypeHandler.FILL_IN_EACH_BLANK;
            case "fill_in_all_blank":
                return QcmTypeHandler.FILL_IN_ALL_BLANK;
            case "enumerate_each":
                return QcmTypeHandler.ENUMERATE_EACH;
            case "enumerate_all":
                return QcmTypeHandler.ENUMERATE_ALL;
            case "match_each_column":
                return QcmTypeHandler.TYPE_MATCH_EACH_COLUMN;
            case "match_all_column":
                return QcmTypeHandler.TYPE_MATCH_ALL_COLUMN;
            default:
                return defaultHandler;
        }
    }
}
