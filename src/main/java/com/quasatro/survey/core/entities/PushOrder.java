package com.quasatro.survey.core.entities;

import com.quasatro.qcm.keystore.core.Repository;

/**
 * What a {@link com.quasatro.survey.core.interfaces.Pusher} sends and where: a survey result and
 * the repository that collects it.
 */
public class PushOrder {
    final Repository repository;
    final Survey.Result result;

    public PushOrder(Repository repository, Survey.Result result) {
        this.repository = repository;
        this.result = result;
    }

    public Repository getRepository() {
        return repository;
    }

    public Survey.Result getResult() {
        return result;
    }
}
