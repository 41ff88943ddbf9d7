package com.quasatro.core.interfaces;

import com.quasatro.core.engines.QSystem;

/**
 * Gives the QSystem that serves a uri, or null when it serves none.
 */
public interface QSystemProvider {
    QSystem getQSystem(String uri);
}
