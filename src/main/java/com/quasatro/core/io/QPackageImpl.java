package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QFileUtils;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A package read from a storage space. Its summary is read at once; its questionnaire when first
 * asked for (once the encryption, if any, is opened). Resource changes are kept in memory until
 * the package is saved.
 * <p>
 * The summary and the questionnaire are one object: the summary is the Questionnaire with its
 * questions fetched or not, so a change made through either is seen through both.
 */
public class QPackageImpl extends QPackage {
    QSystem system;
    String uri;
    Questionnaire content;
    boolean fetched;
    boolean encryptionOpened;
    final List<String> storedEntries = new ArrayList<>();
    final Map<String, byte[]> pendingWrites = new LinkedHashMap<>();
    final Set<String> pendingDeletions = new LinkedHashSet<>();
    long loadedModifiedAt = -1;
    final Resource resource = new Resource(this);

    /**
     * Reads the package stored at the uri.
     */
    protected QPackageImpl(QSystem system, String uri) throws QException {
        this.system = system;
        this.uri = uri;
        load();
    }

    /**
     * A new package, not stored yet, with this summary and no question.
     */
    protected QPackageImpl(QSystem system, String uri, QSummary summary) {
        this.system = system;
        this.uri = uri;
        this.content = new Questionnaire(summary);
        this.fetched = true;
    }

    URI entryUri(String path) {
        return QFileUtils.createURI(uri + "#" + path);
    }

    URI fileUri() {
        return IOInterface.withoutFragment(QFileUtils.createURI(uri));
    }

    void load() throws QException {
        IOInterface io = system.getIoInterface();
        Questionnaire loaded;
        try {
            byte[] summary = IOInterface.readAll(io.openInputStream(entryUri(ENTRY_SUMMARY)));
            loaded = Questionnaire.fromString(new String(summary, StandardCharsets.UTF_8));
        } catch (IOException | JSONException | RuntimeException e) {
            throw new InvalidQPackageException("No readable package at " + uri, e);
        }
        // A summary entry may hold a whole questionnaire's text: the questions are read from
        // "qcmbin" only.
        loaded.getQcms().clear();
        content = loaded;
        fetched = false;
        encryptionOpened = false;
        storedEntries.clear();
        try {
            storedEntries.addAll(io.listEntries(fileUri()));
        } catch (IOException | RuntimeException e) {
            storedEntries.add(ENTRY_SUMMARY);
            storedEntries.add(ENTRY_QUESTIONNAIRE);
        }
        pendingWrites.clear();
        pendingDeletions.clear();
        loadedModifiedAt = io.lastModified(fileUri());
        content.computeSignature();
    }

    @Override
    public String getUriString() {
        return uri;
    }

    @Override
    public QSystem getSystem() {
        return system;
    }

    @Override
    public QSummary getSummary() {
        return content;
    }

    /**
     * The questions, read when first asked for. An encrypted package must have been opened with
     * its user password: otherwise this fails with SecurityManager.EncryptionException.
     */
    @Override
    public Questionnaire getQuestionnaire() {
        if (!fetched) {
            try {
                fetchQuestionnaire();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return content;
    }

    void fetchQuestionnaire() throws IOException {
        if (content.isEncryptionProtected() && !encryptionOpened)
            throw new SecurityManager.EncryptionException("The questionnaire of " + uri + " is encrypted: open it with its user password");
        byte[] data = storedEntries.contains(ENTRY_QUESTIONNAIRE) ? readStored(ENTRY_QUESTIONNAIRE) : null;
        if (data != null && data.length > 0) {
            if (content.isEncryptionProtected())
                data = SecurityManager.decrypt(content, content.getConfig().getUserPassword(), data);
            try {
                content.setQcms(Questionnaire.fromString(new String(data, StandardCharsets.UTF_8)).getQcms());
            } catch (JSONException e) {
                throw new InvalidQPackageException("The questionnaire of " + uri + " is not readable", e);
            }
        }
        fetched = true;
        content.computeSignature();
    }

    byte[] readStored(String path) throws IOException {
        return IOInterface.readAll(system.getIoInterface().openInputStream(entryUri(path)));
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    /**
     * Read always; write when the storage can store it; edit when the questions can be read and
     * changed.
     */
    @Override
    public int getSupportedOperationFlags() {
        int flags = OPERATION_READ;
        if (system.getIoInterface().getWriter(this) != null) flags |= OPERATION_WRITE;
        if (isEncryptionProtectionOpened() && isUserHasPermission(20)) flags |= OPERATION_EDIT;
        return flags;
    }

    @Override
    public boolean delete() {
        return system.delete(uri);
    }

    public boolean isEncryptionProtected() {
        return content.isEncryptionProtected();
    }

    public boolean isEncryptionProtectionOpened() {
        return !content.isEncryptionProtected() || encryptionOpened;
    }

    /**
     * Opens the encryption with the user password: true once opened (or when there is none to
     * open), false without password; a wrong password fails with
     * SecurityManager.EncryptionException.
     */
    public boolean openEncryptionProtection(String password) {
        if (!content.isEncryptionProtected()) return true;
        if (password == null || password.isEmpty()) return false;
        SecurityManager.checkUserPassword(content, password);
        content.getConfig().setUserPassword(password);
        encryptionOpened = true;
        return true;
    }

    public boolean isPermissionProtected() {
        return content.isPermissionProtected();
    }

    /**
     * Grants the permission flags (63 = all) when the owner password is right.
     */
    public boolean requestPermission(int flags, String password) {
        if (!SecurityManager.requestPermission(content, password, flags)) return false;
        if (content.isPermissionProtected()) content.getConfig().setOwnerPassword(password);
        return true;
    }

    public boolean isUserHasPermission(int flags) {
        return content.isUserHasPermission(flags);
    }

    @Override
    protected boolean entryExists(String path) {
        return pendingWrites.containsKey(path) || (storedEntries.contains(path) && !pendingDeletions.contains(path));
    }

    @Override
    protected InputStream openEntry(String path) throws IOException {
        byte[] pending = pendingWrites.get(path);
        if (pending != null) return new ByteArrayInputStream(pending);
        if (pendingDeletions.contains(path))
            throw new FileNotFoundException(path + " was deleted from " + uri);
        return system.getIoInterface().openInputStream(entryUri(path));
    }

    @Override
    protected void writeEntry(String path, InputStream in) throws IOException {
        pendingWrites.put(path, IOInterface.readAll(in));
        pendingDeletions.remove(path);
    }

    @Override
    protected boolean deleteEntry(String path) {
        boolean existed = entryExists(path);
        pendingWrites.remove(path);
        if (storedEntries.contains(path)) pendingDeletions.add(path);
        return existed;
    }

    @Override
    protected long entryLength(String path) {
        byte[] pending = pendingWrites.get(path);
        if (pending != null) return pending.length;
        if (!entryExists(path)) return -1;
        try {
            return system.getIoInterface().getContentLength(entryUri(path));
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    protected List<String> listEntries(String prefix) {
        Set<String> paths = new LinkedHashSet<>();
        for (String path : storedEntries)
            if (!pendingDeletions.contains(path)) paths.add(path);
        paths.addAll(pendingWrites.keySet());
        List<String> list = new ArrayList<>();
        for (String path : paths)
            if (prefix == null || path.startsWith(prefix)) list.add(path);
        return list;
    }
}
