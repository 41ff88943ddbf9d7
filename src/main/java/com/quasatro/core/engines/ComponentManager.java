/*
 * Components live in the package summary's extras under "components", a bundle that maps each
 * namespace to its property bundle. declare creates that bundle on first use and replaces any
 * entry of the same namespace. fetch wraps the package so that lookups read the summary on every
 * call.
 */
package com.quasatro.core.engines;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;

/**
 * Finds and declares the components of packages (see Component).
 */
public class ComponentManager {
    static final String EXTRA_COMPONENTS = "components";
    static final ComponentManager INSTANCE = new ComponentManager();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    /**
     * The components the package declares.
     */
    public Declarations fetch(QPackage qPackage) {
        return new Declarations(qPackage);
    }

    public Component declare(QPackage qPackage, Component.Definition definition) {
        Bundle components = qPackage.getSummary().getExtras().getBundle(EXTRA_COMPONENTS);
        if (components == null) {
            components = new Bundle();
            qPackage.getSummary().getExtras().put(EXTRA_COMPONENTS, components);
        }
        Bundle properties = new Bundle(definition.properties);
        // The returned component holds the bundle that is stored here, so its property edits go
        // into the summary.
        components.put(definition.namespace, properties);
        return new Component(qPackage, definition.namespace, properties);
    }

    public static class Declarations {
        final QPackage qPackage;

        Declarations(QPackage qPackage) {
            this.qPackage = qPackage;
        }

        /**
         * The component of this namespace; null when the package declares none.
         */
        public Component getDeclaredComponent(String namespace) {
            // Read on each call, so a component declared after fetch is found; no components
            // bundle, or no entry for the namespace, gives null.
            Bundle components = qPackage.getSummary().getExtras().getBundle(EXTRA_COMPONENTS);
            Bundle properties = components != null ? components.getBundle(namespace) : null;
            return properties == null ? null : new Component(qPackage, namespace, properties);
        }
    }
}
