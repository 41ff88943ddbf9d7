/*
 * Pairs an author with a numeric percentage that are set through the constructor and read through
 * getters; the no-argument constructor leaves the author null and the percentage 0.
 */
package com.solrozo.qcm.entities;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;

import java.util.List;

public class Contribution {
    Author author;
    double percentage;
    List<Qcm.QcmEntity> authoring;

    public Contribution(Author author, double percentage) {
        this.author = author;
        this.percentage = percentage;
    }

    public Contribution() {

    }

    public double getPercentage() {
        return percentage;
    }

    public Author getAuthor() {
        return author;
    }
}
