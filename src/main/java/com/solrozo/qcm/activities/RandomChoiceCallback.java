package com.solrozo.qcm.activities;

import com.android.qmaker.core.entities.Property;

import app.promise.CompletionCallback;

import app.resources.ResourceIds;

/**
 * Applies the answer from the random-choice confirm menu and keeps the extra max-random row at
 * list position 2 in step.
 */
class RandomChoiceCallback implements CompletionCallback<Boolean> {

    final RandomChoiceClickListener parent;

    RandomChoiceCallback(RandomChoiceClickListener parent) {

        this.parent = parent;
    }

    @Override
    public void onComplete(Boolean result) {
        applyRandomChoice(result);
    }

    private void applyRandomChoice(Boolean result) {

        parent.holder.valueView.setText(result ? ResourceIds.state_enabled : ResourceIds.state_disabled);
        parent.config.setRandomEnable(result);

        parent.outer.activity.scheduleSave();

        // Enabling inserts the row at index 2 unless it is already there. Disabling removes index 2
        // only when its extra tag is "maxRandom", so no other row at that position is dropped.
        if (result) {
            if (!"maxRandom".equals(parent.outer.property.getProperties().getItem(2).getExtra())) {
                parent.outer.property.getProperties().addItem(2, Property.create(parent.outer.activity.getString(ResourceIds.max_random_title), "" + parent.config.getMaxQuestionCountPerSession(), "maxRandom"));
            }
        } else if ("maxRandom".equals(parent.outer.property.getProperties().getItem(2).getExtra())) {
            parent.outer.property.getProperties().removeItem(2);
        }
    }
}
