/*
 * Holds the description of a repository: name, URI template, icon, description, access type,
 * information message, maintainers and a form of identity fields. Instances come from the nested
 * Definition builder, whose setters chain and whose create() copies its values into a new
 * Repository and builds a Form from the identity form definition. The URI may contain {field}
 * placeholders that getUri fills from the identity form's current values. The object serializes
 * through Gson, and toJson reparses that string into a JSONObject.
 */
package com.quasatro.qcm.keystore.core;

import com.google.gson.Gson;

import android.text.TextUtils;

import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.interfaces.JSONable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Repository implements JSONable, IconItem {

    public static final String ACCESS_TYPE_HTTP_DIGEST = "http_digest";
    public static final String ACCESS_TYPE_HTTP_BASIC  = "http_basic";
    public static final String ACCESS_TYPE_HTTP_JWT    = "http_jwt";
    public static final String ACCESS_TYPE_HTTP_WSSE   = "http_wsse";
    public static final String ACCESS_TYPE_HTTP_REFRESH_TOKEN   = "refresh_token";
    public static final String ACCESS_TYPE_FTP         = "ftp";

    public  static final String IDENTITY_USER_NAME      = "username";
    public  static final String IDENTITY_PASSWORD       = "password";
    public  static final String IDENTITY_TOKEN_ID       = "id";

    /**
     * Plain holder for one maintainer's name, email and description; the protected no-arg
     * constructor leaves all three null.
     */
    public static class Maintainer {

        String name;
        String email;
        String description;

        protected Maintainer() {}

        public Maintainer(String name, String email, String description) {
            this.name = name;
            this.email = email;
            this.description = description;
        }


        public String getDescription() {
            return description;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Filled by Definition.create(); the no-arg constructor leaves them null, and getUri and
     * getIdentity dereference identityForm without a null check.
     */
    String accessType;
    Form identityForm;
    String description;
    String uri;
    String iconUri;
    String name;
    String informationMessage;

    /**
     * Created empty and never replaced; getMaintainers returns this list itself, and create() does
     * not fill it.
     */
    final List<Maintainer> maintainers = new ArrayList<>();

    public String getInformationMessage() {
        return getInformationMessage(null);
    }

    /**
     * Null and empty are treated alike: both fall back to def, so the no-arg overload yields null
     * for an empty message.
     */
    public String getInformationMessage(String def) {
        return TextUtils.isEmpty(informationMessage)?def:informationMessage;
    }

    Repository() {}

    public String getAccessType() {
        return accessType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    public Form getIdentities() {
        return identityForm;
    }

    /**
     * Returns null when the form has no field with this key, otherwise the field's value as a
     * string with "" as the default.
     */
    public String getIdentity(String key) {
        Form.Field field = identityForm.getField(key);
        return null == field ? null : field.getValueString("");
    }

    public HashMap<String, Object> getIdentityMap() {
        return getIdentities().getContentMap();
    }

    public Maintainer getMainMaintainer() {
        return getMaintainer(0);
    }

    /**
     * Only the upper bound is checked: an index at or past the size returns null (so
     * getMainMaintainer gives null on an empty list), while a negative index reaches List.get and
     * throws.
     */
    public Maintainer getMaintainer(int index) {
        return maintainers.size() > index ? maintainers.get(index) : null;
    }

    public int getMaintainerCount() {
        return maintainers.size();
    }

    public List<Maintainer> getMaintainers() {
        return maintainers;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        // Uses the raw uri field, so placeholders stay unfilled; e.g. name repo, uri
        // host/{username} and access http_basic give repo:host/{username}:http_basic.
        return name + ":" + uri + ":" + accessType;
    }

    public String getUri() {
        // Works on a local copy so the stored template stays intact and can be filled again after
        // identities change. Example: template host/{username} with field username holding bob
        // returns host/bob; placeholders with no matching field stay as they are.
        List<Form.Field> fields = identityForm.getFields();
        String uri = this.uri;
        // Substitute each {fieldName} placeholder with the identity field's value
        for(Form.Field f:fields)
            uri = uri.replace("{"+f.getName()+"}", f.getValueString());
        return uri;
    }

    public boolean hasMaintainer() {
        return !maintainers.isEmpty();
    }

    public Form.Field putIdentity(String name, String value) {
        // Unlike getIdentity, tolerates a missing form and returns null instead of adding the
        // field.
        return null == identityForm ? null : identityForm.put(name, value);
    }

    @Override
    public JSONObject toJson() {

        try {
            // Round-trips through the Gson string, so the JSON carries the serialized fields
            // including maintainers and the identity form; a parse failure is printed and an empty
            // object returned instead of throwing.
            return new JSONObject(toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Builder for Repository; the instance initializer starts it with an empty identity form
     * definition, so create() has a definition even when no identity was set.
     */
    public static class Definition {
        Form.Definition identityFormDefinition;

        public Form.FieldDefinition putIdentity(String name, String type) {

            return identityFormDefinition.put(type, name);
        }

        public  HashMap<String,Form.Field> setIdentity(HashMap<String, String> identities) {
            // Clears before the null check, so passing null leaves the definition empty and
            // returns null.
            identityFormDefinition.clear();
            return null == identities ? null : identityFormDefinition.putAll(identities);
        }

        public Form.FieldDefinition putIdentity(String name, String type, String value) {
            return identityFormDefinition.put(name, type, value);
        }

        public Form.FieldDefinition putIdentity(String name, String type, String value, Object options) {
            return identityFormDefinition.put(name, type, value, options);
        }

        public Definition setIdentity(Form identities) {
            // Replaces the definition with one built from the given form; putIdentity(Form) does
            // the same without returning the builder.
            this.identityFormDefinition = new Form.Definition(identities);
            return this;
        }

        public void putIdentity(Form identities) {
            this.identityFormDefinition = new Form.Definition(identities);
        }

        public void putIdentity(Form.Definition identityFormDefinition) {
            this.identityFormDefinition = new Form.Definition(identityFormDefinition);
        }

        /**
         * Copies each scalar value and a Form created from the identity definition into a new
         * Repository; maintainers are not copied and start empty.
         */
        public Repository create() {
            Repository repository = new Repository();
            repository.name = this.name;
            repository.accessType = this.accessType;
            repository.uri = this.uri;
            repository.iconUri = this.iconUri;
            repository.identityForm = this.identityFormDefinition.create();
            repository.description = this.description;
            repository.informationMessage = this.informationMessage;
            return repository;
        }

        public Form.Definition getIdentityFormDefinition() {
            return identityFormDefinition;
        }

        public Definition setAccessType(String accessType) {
            this.accessType = accessType;
            return this;
        }

        public Definition setDescription(String description) {
            this.description = description;
            return this;
        }

        public Definition setIconUri(String iconUri) {
            this.iconUri = iconUri;
            return this;
        }

        public Definition setInformationMessage(String informationMessage) {
            this.informationMessage = informationMessage;
            return this;
        }

        public Definition setName(String name) {
            this.name = name;
            return this;
        }

        public Definition setUri(String uri) {
            this.uri = uri;
            return this;
        }

        String accessType;
        String description;
        String uri;
        String iconUri;
        String name;
        String informationMessage;

        { identityFormDefinition = new Form.Definition(); }
    }
}
