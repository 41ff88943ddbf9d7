package com.quasatro.survey.core.entities;

import com.google.gson.reflect.TypeToken;
import com.quasatro.core.engines.Component;
import com.quasatro.core.engines.ComponentManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageWrapper;
import com.quasatro.core.utils.TestResult;
import com.quasatro.qcm.keystore.core.Form;
import com.quasatro.qcm.keystore.core.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * A package played as a survey: its results go to the repositories it names, the player may have
 * to identify (unless the survey is anonymous) and fill in its form. These settings are the
 * "survey" component of the package.
 */
public class Survey extends QPackageWrapper {
    static final String NAMESPACE = "survey";
    static final String FIELD_REPOSITORIES = "repositories";
    static final String FIELD_FORM = "form";
    static final String FIELD_ANONYMOUS = "anonymous";
    static final String FIELD_REPLAY_ALLOWED = "replay_allowed";

    final Component component;
    List<Repository> repositories;

    Survey(QPackage qPackage, Component component) {
        super(qPackage);
        this.component = component;
    }

    /**
     * @throws InvalidSurveyException when the package declares no survey
     */
    public static Survey from(QPackage qPackage) throws InvalidSurveyException {
        if (qPackage instanceof Survey)
            return (Survey) qPackage;
        Component component = ComponentManager.getInstance().fetch(qPackage).getDeclaredComponent(NAMESPACE);
        if (component == null)
            throw new InvalidSurveyException("The package " + qPackage.getUriString() + " is no survey");
        return new Survey(qPackage, component);
    }

    public List<Repository> getRepositories() {
        if (repositories == null)
            repositories = component.getSummaryPropertyArray(FIELD_REPOSITORIES, new TypeToken<ArrayList<Repository>>() {
            }.getType());
        return repositories;
    }

    public int getRepositoryCount() {
        return getRepositories().size();
    }

    public Repository getRepository(int index) {
        return getRepositories().get(index);
    }

    /**
     * The form the player fills in before playing; empty when the survey asks nothing.
     */
    public Form getForm() {
        Form.Definition definition = component.getSummaryProperties().get(FIELD_FORM, Form.Definition.class);
        return definition != null ? definition.create() : new Form();
    }

    public boolean isAnonymous() {
        return component.getSummaryProperties().getBoolean(FIELD_ANONYMOUS, false);
    }

    public boolean isReplayAllowed() {
        return component.getSummaryProperties().getBoolean(FIELD_REPLAY_ALLOWED, false);
    }

    public QSummary.Config getQuestionnaireConfig() {
        return getSummary().getConfig();
    }


    /**
     * The result of a survey: the copy sheet of the test its player took.
     */
    public static class Result extends TestResult {
        public Result(Survey survey, CopySheet copySheet) {
            super(survey, copySheet);
        }
    }

    public static class InvalidSurveyException extends Exception {
        public InvalidSurveyException(String message) {
            super(message);
        }
    }
}
