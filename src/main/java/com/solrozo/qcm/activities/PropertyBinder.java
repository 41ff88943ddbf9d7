/*
 * Binds the value cell of each property row shown for a summary: the row's extra key picks an
 * icon, a clickable background and a click listener. Each listener is built with this binder and
 * the row holder. Most listeners also get the config of the summary currently held by the summary
 * view, which is read again on every bind. Keys not named in the switch leave the row as the
 * adapter set it.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import app.card.PackageSummaryView;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.android.qmaker.core.entities.Property;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

import app.resources.ResourceIds;

class PropertyBinder extends ProjectViewerActivity.SummaryBinder implements PropertyAdapter.Binder
{
    final ProjectViewerActivity activity;
    /**
     * Its resourceId supplies the background drawn behind every styled value view.
     */
    final TypedValue value;
    final PackageSummaryView summaryView;
    /**
     * The primary icon marks the count, duration and code version rows; the secondary icon marks
     * the toggles and the language, protection and supports rows.
     */
    final Drawable primaryIcon, secondaryIcon;

    PropertyBinder(ProjectViewerActivity activity, TypedValue value, PackageSummaryView summaryView, Drawable primaryIcon, Drawable secondaryIcon)
    {
        super(activity, summaryView);
        this.activity = activity;
        this.value = value;
        this.summaryView = summaryView;
        this.primaryIcon = primaryIcon;
        this.secondaryIcon = secondaryIcon;
    }

    /**
     * Puts the drawable at the end side at its intrinsic size, sets the background and makes the
     * view clickable so the listener attached right after can fire.
     */
    private void applyStyle(PropertyAdapter.ViewHolder holder, Drawable drawable)
    {
        holder.value.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        holder.value.setBackgroundResource(value.resourceId);
        holder.value.setClickable(true);
    }

    @Override
    public void onBindProperty(PropertyAdapter.ViewHolder holder, Property property, int position)
    {
        // The summary and its config are fetched on each bind, so a listener captures the config
        // in effect when its row was bound.
        QSummary summary = summaryView.getSummary();
        QSummary.Config config = summary.getConfig();
        switch(property.getExtra())
        {
            case "maxRandom":
                applyStyle(holder, primaryIcon);
                holder.value.setOnClickListener(new MaxQuestionClickListener(this, holder, config));
                break;
            case "totalQuestionCount":
                applyStyle(holder, primaryIcon);
                holder.value.setOnClickListener(new SummaryInfoClickListener(this));
                break;
            case "duration":
            {
                applyStyle(holder, primaryIcon);
                // A missing value yields the default of -1, so any value of zero or below means
                // nothing was computed and the plain duration label is used.
                long computed = summary.getExtras().getLong(QcmMaker.DurationMetrics.computeDurationKey, -1);
                holder.label.setText(computed > 0 ? ResourceIds.computed_duration : ResourceIds.duration);
                // Only a positive computed value replaces the shown text; otherwise the text
                // already in the view stays.
                if (computed > 0)
                    holder.value.setText(ToolKits.timeToString(computed > 0 ? computed : config.getDuration()));

                holder.value.setOnClickListener(new DurationClickListener(this, config, summary, holder));
                break;
            }
            case "codeVersion":
                applyStyle(holder, primaryIcon);
                holder.value.setOnClickListener(new CodeVersionClickListener(this, holder, config));
                break;
            case "autoCorrectionEnable":
                applyStyle(holder, secondaryIcon);
                holder.value.setOnClickListener(new AutoCorrectionClickListener(this, holder, config));
                break;
            case "smartChoiceEnable":
                applyStyle(holder, secondaryIcon);
                holder.value.setOnClickListener(new SmartChoiceClickListener(this, holder, config));
                break;
            case "randomEnable":
                applyStyle(holder, secondaryIcon);
                holder.value.setOnClickListener(new RandomChoiceClickListener(this, holder, config));
                break;
            case "showCorrectionEnable":
                applyStyle(holder, secondaryIcon);
                holder.value.setOnClickListener(new CorrectionModeClickListener(this, holder, config));
                break;
            case "language":
                applyStyle(holder, secondaryIcon);
                holder.value.setOnClickListener(new LanguageClickListener(this, holder, config));
                break;
            case "config_editing_protected":
                applyStyle(holder, secondaryIcon);
                // This listener gets the property itself instead of the config.
                holder.value.setOnClickListener(new ProtectionClickListener(this, holder, property));
                break;
            case "supports":
                applyStyle(holder, secondaryIcon);
                holder.value.setOnClickListener(new SupportsClickListener(this, holder));
                break;
            // This row gets a listener but no applyStyle call, so its icon, background and
            // clickable state are not set here.
            case "buildToolsVersion":
                holder.value.setOnClickListener(new ForwardClickListener(this, holder));
                break;
        }
    }
}
