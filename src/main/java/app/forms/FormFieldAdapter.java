/*
 * Shows a list of form fields as editable rows and writes each edit straight into the bound field,
 * so the fields themselves hold the answers. onCreateViewHolder builds a label-over-input row and
 * keeps its holder, onBindViewHolder ties that holder to one field, and the holder's text watcher
 * copies typed text into the field. validate takes its result from the whole field list but can
 * only mark rows that have a holder. The hint is applied at bind time, so setFieldHint should come
 * before rows are bound.
 */
package app.forms;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.qcm.keystore.core.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a survey form, one row each (the field's name over an input): what the user types
 * becomes the field's value. validate() tells whether every field is filled and marks the others.
 */
public class FormFieldAdapter extends RecyclerView.Adapter<FormFieldAdapter.FieldHolder> {
    /**
     * Never null: setFields replaces a null list with an empty one, so getItemCount and validate
     * need no null checks.
     */
    List<Form.Field> fields = new ArrayList<>();
    /**
     * Every holder created, kept so validate can reach the inputs; holders are only added, never
     * removed.
     */
    final List<FieldHolder> holders = new ArrayList<>();
    String fieldHint;
    String fieldError;

    /**
     * The given list is kept as is, so later changes to it reach the rows only after another
     * notify call.
     */
    public void setFields(List<Form.Field> fields) {
        this.fields = fields != null ? fields : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setFieldHint(String fieldHint) {
        this.fieldHint = fieldHint;
    }

    public void setFieldError(String fieldError) {
        this.fieldError = fieldError;
    }

    /**
     * True when every field has a value; the input of each empty field shows the error.
     */
    public boolean validate() {
        // The result comes from every field, including rows scrolled away that have no bound
        // holder.
        boolean valid = true;
        for (Form.Field field : fields)
            if (field.isEmpty())
                valid = false;
        // Only rows with a holder can show the error; a holder with a null field (mid-bind) is
        // skipped.
        for (FieldHolder holder : holders)
            if (holder.field != null && holder.field.isEmpty())
                holder.input.setError(fieldError);
        return valid;
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    @Override
    public FieldHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView label = new TextView(context);
        EditText input = new EditText(context);
        input.setSingleLine(true);
        row.addView(label);
        row.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FieldHolder holder = new FieldHolder(row, label, input);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(FieldHolder holder, int position) {
        // Unhooks the old field first: setText below fires afterTextChanged, and with field null
        // that echo is not written into the previous field.
        holder.field = null;
        Form.Field field = fields.get(position);
        holder.label.setText(field.getName());
        holder.input.setHint(fieldHint);
        holder.input.setText(field.getValueString(""));
        // Clears an error left from the row's previous field.
        holder.input.setError(null);
        holder.field = field;
    }

    /**
     * The holder is its own input's text watcher, registered once at creation, so each input has
     * one watcher however often it is rebound.
     */
    public static class FieldHolder extends RecyclerView.ViewHolder implements TextWatcher {
        final TextView label;
        final EditText input;
        Form.Field field;

        FieldHolder(LinearLayout row, TextView label, EditText input) {
            super(row);
            this.label = label;
            this.input = input;
            input.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing also clears an error that validate put on the row.
            if (field != null) {
                field.setValue(s.toString());
                input.setError(null);
            }
        }
    }
}
