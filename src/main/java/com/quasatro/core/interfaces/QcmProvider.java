package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.List;

/**
 * Gives the questions being edited.
 */
public interface QcmProvider {
    Qcm getQcm(int position);

    List<Qcm> getQcms();
}
