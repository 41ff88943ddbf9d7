package com.quasatro.core.io;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An editable ".qcm" package: its questions, summary and resources can be changed, then saved
 * (in place, as a copy, or moved). Saving encrypts the questionnaire with the config's user
 * password and records the owner password, when they are set.
 */
public class QcmFile extends QPackageImpl {
    final ResEditor resEditor = new ResEditor();

    public QcmFile(QSystem system, String uri) throws QException {
        super(system, uri);
    }

    /**
     * A new package at the uri, not stored yet.
     */
    public QcmFile(QSystem system, String uri, QSummary summary) {
        super(system, uri, summary);
    }

    public String getTitle() {
        return content.getTitle();
    }

    public void setTitle(String title) {
        content.setTitle(title);
    }

    public QSummary.Config getConfig() {
        return content.getConfig();
    }

    public boolean isQuestionnaireFetched() {
        return fetched;
    }

    /**
     * Puts this questionnaire (questions and summary) in the package; the protection state of the
     * package is kept.
     */
    public void setQuestionnaire(Questionnaire questionnaire) {
        if (questionnaire == null || questionnaire == content) return;
        if (!isEncryptionProtectionOpened())
            throw new SecurityManager.EncryptionException("The questionnaire of " + uri + " is encrypted: open it with its user password");
        questionnaire.getProtection().clear();
        questionnaire.getProtection().putAll(content.getProtection());
        questionnaire.getConfig().setUserPassword(content.getConfig().getUserPassword());
        questionnaire.getConfig().setOwnerPassword(content.getConfig().getOwnerPassword());
        if (content.isUserHasPermission(SecurityManager.PERMISSION_ALL))
            questionnaire.grantPermissions(SecurityManager.PERMISSION_ALL);
        content = questionnaire;
        fetched = true;
    }

    /**
     * The number of questions: counted when they are read, else as the summary last recorded.
     */
    public int getQcmCount() {
        return fetched ? content.getQuestionCount() : content.getConfig().getTotalQuestionCount();
    }

    public void clearQcm() {
        getQuestionnaire().getQcms().clear();
    }

    public void setIconUri(String iconUri) {
        content.setIconUri(iconUri);
    }

    /**
     * Removes the icon, and its entry when it is one of the package.
     */
    public void clearIcon() {
        String icon = content.getIconUri();
        if (icon != null && icon.startsWith(SECTION_RESOURCES)) deleteEntry(icon);
        content.setIconUri(null);
    }

    public ResEditor getResEditor() {
        return resEditor;
    }

    public void save() throws IOException {
        save(true);
    }

    /**
     * Stores the package at its uri. Without overwrite, a package changed in its storage since it
     * was read is not overwritten (IOException). A permission-protected package needs its owner
     * password first (SecurityManager.SecurityException).
     */
    public void save(boolean overwrite) throws IOException {
        checkEditable();
        IOInterface io = system.getIoInterface();
        if (!overwrite && loadedModifiedAt > 0 && io.lastModified(fileUri()) != loadedModifiedAt)
            throw new IOException("The package " + uri + " was changed since it was read");
        writeTo(system, uri, buildEntries());
        afterStored();
    }

    /**
     * Saves in place (resource changes included).
     */
    public void commitChanges() throws IOException {
        save();
    }

    /**
     * Stores a copy of the package at another uri and returns that copy, opened as this one is.
     */
    public QPackage saveAs(String newUri) throws IOException {
        checkEditable();
        QSystem target = Quasatro.resolveQSystem(newUri);
        writeTo(target, newUri, buildEntries());
        QcmFile copy = target.read(newUri);
        if (encryptionOpened) copy.openEncryptionProtection(getConfig().getUserPassword());
        if (getConfig().getOwnerPassword() != null)
            copy.requestPermission(SecurityManager.PERMISSION_ALL, getConfig().getOwnerPassword());
        target.notifyEvent(QSystem.EVENT_WRITTEN, newUri, QSystem.CODE_SELF, new PayLoad(copy));
        return copy;
    }

    /**
     * Stores the package at another uri, removes it from the former one, and goes on from the new
     * one; false when it could not be stored there.
     */
    public boolean moveAndSaveChangeTo(String newUri) throws IOException {
        checkEditable();
        QSystem target = Quasatro.resolveQSystem(newUri);
        try {
            writeTo(target, newUri, buildEntries());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        String former = uri;
        system.delete(former);
        system = target;
        uri = newUri;
        afterStored();
        return true;
    }

    /**
     * Reads the package again from its storage (what is not saved is dropped); the passwords it
     * was opened with stay applied. False when it could not be read.
     */
    public boolean sync() {
        String userPassword = getConfig().getUserPassword();
        String ownerPassword = getConfig().getOwnerPassword();
        try {
            load();
        } catch (QException e) {
            e.printStackTrace();
            return false;
        }
        try {
            if (userPassword != null) openEncryptionProtection(userPassword);
        } catch (SecurityManager.SecurityException e) {
            e.printStackTrace();
        }
        if (ownerPassword != null) requestPermission(SecurityManager.PERMISSION_ALL, ownerPassword);
        return true;
    }

    /**
     * When the package was last changed in its storage (fromStorage), or as known when it was
     * read or saved.
     */
    public long lastModifiedAt(boolean fromStorage) {
        return fromStorage ? system.getIoInterface().lastModified(fileUri()) : loadedModifiedAt;
    }

    public long lastModifiedAt() {
        return lastModifiedAt(true);
    }

    /**
     * When the summary was last stamped as updated (at each save).
     */
    public long getLastUpdatedTime() {
        return content.getUpdatedAtTimeStamp();
    }

    public long length() {
        try {
            return system.getIoInterface().getContentLength(fileUri());
        } catch (IOException e) {
            return -1;
        }
    }

    void checkEditable() {
        if (content.isPermissionProtected() && !content.isUserHasPermission(SecurityManager.PERMISSION_EDIT))
            throw new SecurityManager.SecurityException("The owner password is required to change " + uri);
    }

    /**
     * The entries to store: summary, questionnaire (encrypted when a user password is set; kept
     * as stored when it was never read) and resources.
     */
    List<IOHandler.QEntry> buildEntries() throws IOException {
        QSummary.Config config = content.getConfig();
        String ownerPassword = config.getOwnerPassword();
        if (ownerPassword != null && !ownerPassword.isEmpty() && !SecurityManager.checkOwnerPassword(content, ownerPassword))
            SecurityManager.protectPermission(content, ownerPassword);
        byte[] questionnaire;
        if (fetched) {
            config.setTotalQuestionCount(content.getQuestionCount());
            content.notifyUpdated();
            String userPassword = config.getUserPassword();
            if (userPassword != null && !userPassword.isEmpty()) {
                SecurityManager.removeEncryption(content);
                byte[] plain = content.toString().getBytes(StandardCharsets.UTF_8);
                questionnaire = SecurityManager.encrypt(content, userPassword, plain);
                encryptionOpened = true;
            } else {
                SecurityManager.removeEncryption(content);
                questionnaire = content.toString().getBytes(StandardCharsets.UTF_8);
            }
        } else {
            content.notifyUpdated();
            questionnaire = storedEntries.contains(ENTRY_QUESTIONNAIRE) ? readStored(ENTRY_QUESTIONNAIRE) : new byte[0];
        }
        final byte[] summary = content.getSummary().toString().getBytes(StandardCharsets.UTF_8);
        final byte[] questions = questionnaire;
        List<IOHandler.QEntry> entries = new ArrayList<>();
        entries.add(new IOHandler.QEntry(this, ENTRY_SUMMARY, () -> new ByteArrayInputStream(summary)));
        entries.add(new IOHandler.QEntry(this, ENTRY_QUESTIONNAIRE, () -> new ByteArrayInputStream(questions)));
        for (final String path : listEntries(null)) {
            if (ENTRY_SUMMARY.equals(path) || ENTRY_QUESTIONNAIRE.equals(path)) continue;
            entries.add(new IOHandler.QEntry(this, path, () -> openEntry(path)));
        }
        return entries;
    }

    /**
     * Writes the entries to a part file beside the target, then moves it onto the target, so the
     * package being read from stays whole until the end.
     */
    void writeTo(QSystem target, String targetUri, List<IOHandler.QEntry> entries) throws IOException {
        IOInterface io = target.getIoInterface();
        IOHandler.QWriter writer = io.getWriter(this);
        if (writer == null)
            throw new IOException("The storage of " + targetUri + " can not be written");
        String fileUri = IOInterface.withoutFragment(QFileUtils.createURI(targetUri)).toString();
        String part = fileUri + ".part";
        writer.write(QFileUtils.createURI(part), entries);
        if (!io.moveTo(part, fileUri)) {
            io.delete(part);
            throw new IOException("The package could not be stored at " + targetUri);
        }
    }

    void afterStored() {
        storedEntries.clear();
        storedEntries.addAll(listEntries(null));
        if (!storedEntries.contains(ENTRY_SUMMARY)) storedEntries.add(ENTRY_SUMMARY);
        if (!storedEntries.contains(ENTRY_QUESTIONNAIRE)) storedEntries.add(ENTRY_QUESTIONNAIRE);
        pendingWrites.clear();
        pendingDeletions.clear();
        loadedModifiedAt = system.getIoInterface().lastModified(fileUri());
        content.computeSignature();
        system.notifyEvent(QSystem.EVENT_WRITTEN, uri, QSystem.CODE_SELF, new PayLoad(this));
    }

    /**
     * Changes the media of the package by kind: "images" is its icon, "sounds" its ambiance sound.
     * A kind points either at a remote uri or at an entry "res/<kind>/<name>".
     */
    public class ResEditor {

        /**
         * The media of the package by kind.
         */
        public Map<String, String> getUriMap() {
            Map<String, String> map = new LinkedHashMap<>();
            if (content.getIconUri() != null) map.put("images", content.getIconUri());
            if (content.getSoundUri() != null) map.put("sounds", content.getSoundUri());
            return map;
        }

        void setUri(String type, String uri) {
            if ("images".equals(type)) content.setIconUri(uri);
            else if ("sounds".equals(type)) content.setSoundUri(uri);
            else throw new IllegalArgumentException("Unknown resource type: " + type);
        }

        /**
         * Points the kind at a remote uri; returns it.
         */
        public String set(String type, String url) {
            setUri(type, url);
            return url;
        }

        /**
         * Stores the content as "res/<type>/<name>" and points the kind at it; returns its path.
         */
        public String set(String type, InputStream in, String name) throws IOException {
            Section.Entry entry = getResEntry(type, name);
            entry.write(in);
            setUri(type, entry.getPath());
            return entry.getPath();
        }

        public Section.Entry getResEntry(String type, String name) {
            return resource.getEntry(type + "/" + name);
        }

        /**
         * Removes what the kind points at (its entry too, when it is one); returns the former
         * path, or null when there was none.
         */
        public String deleteByType(String type) {
            String path = getUriMap().get(type);
            if (path == null) return null;
            if (path.startsWith(SECTION_RESOURCES)) deleteEntry(path);
            setUri(type, null);
            return path;
        }

        /**
         * Removes the entry at the path, or every entry of the folder ("sounds" is "res/sounds/");
         * returns how many were removed.
         */
        public int deleteByPath(String path) {
            String full = path.startsWith(SECTION_RESOURCES) ? path : SECTION_RESOURCES + path;
            int count = deleteEntry(full) ? 1 : 0;
            for (String entry : listEntries(full.endsWith("/") ? full : full + "/"))
                if (deleteEntry(entry)) count++;
            return count;
        }

        public Section.Entry setIcon(InputStream in, String name) throws IOException {
            String path = set("images", in, name);
            return resource.getEntry(path);
        }

        /**
         * The entry of the icon (a remote one stands for its uri); null without icon.
         */
        public Section.Entry getImageResEntry() {
            return resource.getIconEntry();
        }
    }
}
