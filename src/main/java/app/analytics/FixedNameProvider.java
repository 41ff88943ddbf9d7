/*
 * Formatter that ignores the package it is given and always returns the name fixed at
 * construction; format simply delegates to nameOf.
 */
package app.analytics;

import com.quasatro.core.io.QPackage;

import app.promise.Formatter;

public class FixedNameProvider implements Formatter<QPackage> {
    final String name;
    public FixedNameProvider(final String name){
        this.name = name;
    }

    @Override
    public String format(QPackage element) {
        return nameOf(element);
    }

    public String nameOf(final QPackage element){
        return name;
    }
}
