// Stand-in for Firebase's com.google.firebase.FirebaseOptions (not served by any registry here):
// the identity of a Firebase project (api key, project, application id, database url). No value
// is ever sent anywhere; the stand-in services keep their data on this machine.
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String projectId;
    private final String applicationId;
    private final String databaseUrl;

    private FirebaseOptions(Builder builder) {
        this.apiKey = builder.apiKey;
        this.projectId = builder.projectId;
        this.applicationId = builder.applicationId;
        this.databaseUrl = builder.databaseUrl;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public static final class Builder {
        private String apiKey;
        private String projectId;
        private String applicationId;
        private String databaseUrl;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
