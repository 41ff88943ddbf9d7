package com.quasatro.core.engines;

import com.quasatro.core.entities.Author;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A storage space for packages, bound to the IOInterface that reads and writes them. It tells its
 * listeners what happens to its files.
 */
public class QSystem {
    /**
     * Events: a file was deleted; a file was written (code CODE_SELF when this app wrote it).
     */
    public static final int EVENT_DELETED = 2;
    public static final int EVENT_WRITTEN = 4;
    public static final int CODE_SELF = 1;

    public interface EventListener {
        void onEvent(QSystem system, int event, String path, int code, PayLoad payload);
    }

    static final class RegisteredListener {
        final EventListener listener;
        final int priority;

        RegisteredListener(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    final IOInterface ioInterface;
    final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public QSystem(IOInterface ioInterface) {
        this.ioInterface = ioInterface;
    }

    public IOInterface getIoInterface() {
        return ioInterface;
    }

    /**
     * Opens the package at the uri.
     */
    public QcmFile read(String uri) throws QException {
        return new QcmFile(this, uri);
    }

    /**
     * Opens the package at the uri for editing; the author becomes its author when it has none.
     */
    public QProject edit(String uri, Author author) throws QException {
        QProject project = new QProject(this, uri);
        if (author != null && project.getSummary().getAuthor() == null)
            project.getSummary().setAuthor(author);
        return project;
    }

    public boolean delete(String uri) {
        boolean deleted = ioInterface.delete(uri);
        if (deleted)
            notifyEvent(EVENT_DELETED, uri, CODE_SELF, new PayLoad(uri));
        return deleted;
    }

    public void save(QPackage qPackage) throws IOException {
        if (!(qPackage instanceof QcmFile))
            throw new QException("This package can not be saved: " + qPackage);
        ((QcmFile) qPackage).save();
    }

    public void registerEventListener(EventListener listener) {
        registerEventListener(listener, 0);
    }

    /**
     * Listeners of higher priority are told first; a listener is registered once.
     */
    public void registerEventListener(EventListener listener, int priority) {
        if (listener == null) return;
        unRegisterEventListener(listener);
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority >= priority) index++;
        listeners.add(index, new RegisteredListener(listener, priority));
    }

    public boolean unRegisterEventListener(EventListener listener) {
        for (RegisteredListener registered : listeners)
            if (registered.listener == listener) return listeners.remove(registered);
        return false;
    }

    public void notifyEvent(int event, String path, int code, PayLoad payload) {
        for (RegisteredListener registered : new ArrayList<>(listeners)) {
            try {
                registered.listener.onEvent(this, event, path, code, payload);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
