package com.quasatro.core.engines;

import com.google.gson.Gson;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A named block of properties a package declares in its summary (extras "components", by
 * namespace), such as the "locker" of a locked quiz. It is stored with the summary.
 */
public class Component {
    static final Gson GSON = new Gson();

    final QPackage qPackage;
    final String namespace;
    final Bundle properties;

    Component(QPackage qPackage, String namespace, Bundle properties) {
        this.qPackage = qPackage;
        this.namespace = namespace;
        this.properties = properties;
    }

    public QPackage getQPackage() {
        return qPackage;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The properties of the component, as stored in the summary (changes are saved with it).
     */
    public Bundle getSummaryProperties() {
        return properties;
    }

    public String getSummaryStringProperty(String key) {
        return properties.getString(key);
    }

    /**
     * The list stored under the key, its items read as the list type says; empty when absent.
     */
    public <T> List<T> getSummaryPropertyArray(String key, Type listType) {
        List<T> list = properties.get(key, listType);
        return list != null ? list : new ArrayList<>();
    }

    /**
     * What a package is to declare as a component: its namespace and properties.
     */
    public static class Definition {
        final String namespace;
        final Bundle properties = new Bundle();

        public Definition(String namespace) {
            this.namespace = namespace;
        }

        public String getNamespace() {
            return namespace;
        }

        public Definition putSummaryProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        /**
         * Stores the object (a list, a definition...) under the key as its JSON form, so that it
         * reads back the same after the summary is written and read.
         */
        public Definition putAllSummaryProperties(String key, Object value) {
            properties.put(key, value == null ? null : GSON.fromJson(GSON.toJsonTree(value), Object.class));
            return this;
        }

        /**
         * Declares the component in the package's summary, in place of one of the same namespace.
         */
        public Component declare(QPackage qPackage) {
            return ComponentManager.getInstance().declare(qPackage, this);
        }
    }
}
