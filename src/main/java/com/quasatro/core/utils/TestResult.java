package com.quasatro.core.utils;

import com.quasatro.core.entities.CopySheet;

/**
 * The outcome of a test: the copy sheet written for it, and what was played to get it.
 */
public class TestResult {
    final Object source;
    final CopySheet copySheet;

    public TestResult(Object source, CopySheet copySheet) {
        this.source = source;
        this.copySheet = copySheet;
    }

    public Object getSource() {
        return source;
    }

    public CopySheet getCopySheet() {
        return copySheet;
    }
}
