/*
 * Holds a named, described group of Qcm propositions with a timestamp, and converts it to and from
 * JSON through JsonMapper, so toString yields the JSON text rather than a debug form.
 */
package com.android.quasatro.creator.entities;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

import json.JsonMapper;

public class PropositionShortcut {
    List<Qcm.Proposition> propositions;
    String name, description;
    long lastModified;

    public PropositionShortcut() {
        this.propositions = new ArrayList<>();
        // lastModified is set once, to the creation time; no method of this class changes it
        // afterwards.
        this.lastModified = System.currentTimeMillis();
    }

    public static PropositionShortcut from(String json) {
        return new JsonMapper().fromJson(json, PropositionShortcut.class);
    }

    public void addProposition(Qcm.Proposition proposition) {
        getPropositions().add(proposition);
    }

    public String getDescription() {
        return description;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }
 
    public List<Qcm.Proposition> getPropositions() {
        // The list is recreated lazily because setPropositions(null) can leave it null.
        // addProposition and hasProposition go through this getter and so never see null.
        if (propositions == null) {
            propositions = new ArrayList<>();
        }
        return propositions;
    }
 
    public boolean hasProposition() {
        return !getPropositions().isEmpty();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPropositions(List<Qcm.Proposition> propositions) {
        this.propositions = propositions;
    }

    @Override
    public String toString() {
        return new JsonMapper().toJson(this);
    }


}
