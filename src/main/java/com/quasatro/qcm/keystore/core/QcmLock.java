/*
 * Wraps the component declared under the "locker" namespace of a QPackage and reads its summary
 * properties: id, key repositories, version code and whether raw passwords are allowed. read finds
 * the component through the ComponentManager singleton. The getters then read from it lazily, and
 * repositories and version code are cached after their first successful read. DefinitionBuilder
 * writes the same FIELD_ keys into a new Component.Definition, so the reader and builder have to
 * agree on those names.
 */
package com.quasatro.qcm.keystore.core;

import com.google.gson.reflect.TypeToken;
import com.quasatro.core.engines.Component;
import com.quasatro.core.engines.ComponentManager;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.text.TextUtils;

public class QcmLock {
    public static final int VERSION_CODE = 1;
    /**
     * Property keys shared by the reader methods and DefinitionBuilder.create.
     */
    public static String FIELD_ID = "id";
    public static String FIELD_REPOSITORIES = "repositories";
    public static String FIELD_VERSION_CODE = "version_code";
    public static String FIELD_FORM = "form";
    public static String FIELD_IS_ALLOW_RAW_PASSWORD = "allow_raw_password";
    static String NAMESPACE = "locker";


    Component component;
    List<Repository> repositories;

    Integer versionCode;

    private QcmLock(Component component) {
        this.component = component;
    }

    /**
     * Returns null when no lock component exists and one is optional. When it is mandatory, it
     * throws LockDefinitionNotFoundException, an IllegalArgumentException that carries the
     * package.
     */
    public static QcmLock read(QPackage qPackage, boolean qcmLockIsMandatory) {
        final Component keyRepositorySet = ComponentManager
                .getInstance()
                .fetch(qPackage)
                .getDeclaredComponent(NAMESPACE);

        if (keyRepositorySet != null) {
            return new QcmLock(keyRepositorySet);
        }

        if (qcmLockIsMandatory)
            throw new LockDefinitionNotFoundException(qPackage, "There is no QcmLock definition found as component of teh submitted quiz (uri=" + qPackage.getUriString() + ")");

        return null;
    }

    public Repository getDefaultKeyRepository() {
        List<Repository> repositories = getKeyRepositories();
        // The first repository in declared order, or null when the list is empty.
        return !repositories.isEmpty() ? repositories.get(0) : null;
    }

    public String getId() {
        try {
            String qcmLockid = component.getSummaryStringProperty(FIELD_ID);
            // An explicit id property wins. Otherwise the id is built as
            // locker_<generated>_<package summary id>, and ToolKits.generateID runs again on every
            // call because this fallback is not cached. Any exception yields null.
            if (!TextUtils.isEmpty(qcmLockid)) return qcmLockid;

            final QPackage qcmPackage = component.getQPackage();
            if (TextUtils.isEmpty(qcmLockid)) {
                qcmLockid = qcmPackage.getSummary().getId();
            }

            return NAMESPACE + "_" + ToolKits.generateID() + "_" + qcmLockid;
        } catch (Exception e) {
            return null;
        }
    }

    public List<Repository> getKeyRepositories() {
        if (repositories != null) return repositories;
        // Gson's TypeToken keeps the element type, so the array is read as Repository objects; the
        // list is then cached as an unmodifiable wrapper.
        final Type keyRepositoryType = new TypeToken<ArrayList<Repository>>() {
        }.getType();
        final List<Repository> keyRepositories = component.getSummaryPropertyArray(FIELD_REPOSITORIES, keyRepositoryType);
        repositories = Collections.unmodifiableList(keyRepositories);
        return keyRepositories;
    }

    public Integer getVersionCode() {
        try {
            // A failed read returns null without caching, so the next call tries again; a value
            // that was read successfully is kept in versionCode.
            final Integer currentVersionCode = versionCode;
            if (currentVersionCode != null) return currentVersionCode;

            return (versionCode = component.getSummaryProperties().getInt(FIELD_VERSION_CODE));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isAllowRawPassword() {
        // Defaults to true when the property is absent.
        return component.getSummaryProperties().getBoolean(FIELD_IS_ALLOW_RAW_PASSWORD, true);
    }

    public static class DefinitionBuilder {
        final List<Repository> repositories = new ArrayList<>();
        String id;
        /**
         * Starts at VERSION_CODE with an empty repository list; id stays null unless set.
         */
        int versionCode = VERSION_CODE; //v1
        Form.Definition formDefinition;

        public DefinitionBuilder appendRepositories(Repository... repositories) {
            for (final Repository repository : repositories) {
                appendRepository(repository);
            }
            return this;
        }

        public DefinitionBuilder appendRepositories(List<Repository> repositorys) {
            for (Repository repository : repositorys) appendRepository(repository);
            return this;
        }

        public DefinitionBuilder appendRepository(Repository repository) {
            // Duplicates are dropped using Repository.equals, so appending the same repository
            // twice keeps a single entry in first-seen order.
            if (!this.repositories.contains(repository)) {
                this.repositories.add(repository);
            }
            return this;
        }

        public Component.Definition create() {
            final Component.Definition definition = new Component.Definition(NAMESPACE);

            // id is written even when it is null.
            definition.putSummaryProperty(FIELD_ID, id);
            definition.putAllSummaryProperties(FIELD_REPOSITORIES, repositories);
            definition.putSummaryProperty(FIELD_VERSION_CODE, versionCode);

            // The form key is written only when a form definition was set.
            if (formDefinition != null) {
                definition.putAllSummaryProperties(FIELD_FORM, formDefinition);
            }

            return definition;
        }

        public DefinitionBuilder setForm(Form.Definition formDefinition) {
            this.formDefinition = formDefinition;
            return this;
        }

        public DefinitionBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public DefinitionBuilder setRepositories(Repository... repositories) {
            // Replaces the list rather than adding to it, but the new entries are still
            // deduplicated.
            this.repositories.clear();
            for (Repository repository : repositories) {
                appendRepository(repository);
            }

            return this;
        }

        public DefinitionBuilder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }
    }

    public static class LockDefinitionNotFoundException extends IllegalArgumentException {
        QPackage qPackage;

        public LockDefinitionNotFoundException(QPackage qPackage, String message) {
            super(message);
            this.qPackage = qPackage;
        }
    }

}
