package com.quasatro.qcm.keystore.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named fields to fill (a repository's identity, a survey's questions to its taker). A Definition
 * describes the fields (name, type, default value, options) and creates the Form.
 */
public class Form {
    String name;
    final List<Field> fields = new ArrayList<>();

    public Form() {
    }

    public Form(List<? extends Field> fields) {
        if (fields != null)
            for (Field field : fields) this.fields.add(field.copy());
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    public Field getField(String name) {
        for (Field field : fields)
            if (field.name != null && field.name.equals(name)) return field;
        return null;
    }

    public List<Field> getEmptyFields() {
        List<Field> empty = new ArrayList<>();
        for (Field field : fields)
            if (field.isEmpty()) empty.add(field);
        return empty;
    }

    public boolean hasEmptyFields() {
        for (Field field : fields)
            if (field.isEmpty()) return true;
        return false;
    }

    /**
     * Without any field.
     */
    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /**
     * Gives the field its value; a field not known yet is added (as text).
     */
    public Field put(String name, String value) {
        Field field = getField(name);
        if (field == null) {
            field = new Field(name, Field.TYPE_TEXT, null);
            fields.add(field);
        }
        field.value = value;
        return field;
    }

    /**
     * The values by field name.
     */
    public HashMap<String, Object> getContentMap() {
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Field field : fields) map.put(field.name, field.value);
        return map;
    }

    public static class Field {
        public static final String TYPE_TEXT = "text";

        String name;
        String type;
        String value;

        Field() {
        }

        public Field(String name, String type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getValueString() {
            return getValueString(null);
        }

        public String getValueString(String defaultValue) {
            return value != null ? value : defaultValue;
        }

        public boolean isEmpty() {
            return value == null || value.trim().isEmpty();
        }

        /** The value the user gave (the survey form dialog's fields). */
        public void setValue(String value) {
            this.value = value;
        }

        Field copy() {
            return new Field(name, type, value);
        }
    }

    /**
     * A field as a definition declares it; options are what the field may be given (choices).
     */
    public static class FieldDefinition extends Field {
        Object options;

        FieldDefinition() {
        }

        public FieldDefinition(String name, String type, String value, Object options) {
            super(name, type, value);
            this.options = options;
        }

        public Object getOptions() {
            return options;
        }

        @Override
        Field copy() {
            return new FieldDefinition(name, type, value, options);
        }
    }

    public static class Definition {
        String name;
        final List<FieldDefinition> fields = new ArrayList<>();

        public Definition() {
        }

        public Definition(Form form) {
            if (form == null) return;
            name = form.name;
            for (Field field : form.fields)
                fields.add(new FieldDefinition(field.name, field.type, field.value,
                        field instanceof FieldDefinition ? ((FieldDefinition) field).options : null));
        }

        public Definition(Definition definition) {
            if (definition == null) return;
            name = definition.name;
            for (FieldDefinition field : definition.fields) fields.add((FieldDefinition) field.copy());
        }

        /**
         * Declares an empty field of the type (type first, as Repository.Definition calls it).
         */
        public FieldDefinition put(String type, String name) {
            return put(name, type, null, null);
        }

        public FieldDefinition put(String name, String type, String value) {
            return put(name, type, value, null);
        }

        /**
         * Declares the field, in place of one of the same name.
         */
        public FieldDefinition put(String name, String type, String value, Object options) {
            FieldDefinition field = new FieldDefinition(name, type, value, options);
            for (int i = 0; i < fields.size(); i++)
                if (fields.get(i).name != null && fields.get(i).name.equals(name)) {
                    fields.set(i, field);
                    return field;
                }
            fields.add(field);
            return field;
        }

        /**
         * Declares a text field per name, holding its value; returns them by name.
         */
        public HashMap<String, Field> putAll(Map<String, String> values) {
            HashMap<String, Field> put = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : values.entrySet())
                put.put(entry.getKey(), put(entry.getKey(), Field.TYPE_TEXT, entry.getValue()));
            return put;
        }

        public void clear() {
            fields.clear();
        }

        public Form create() {
            Form form = new Form(fields);
            form.name = name;
            return form;
        }
    }
}
