// Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase (not served by any
// registry here): the realtime database of a FirebaseApp. This replacement keeps each database
// on this machine (see core.Repo): one store per database url, or per app when the app names
// none, in the app's files dir.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.core.Repo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final Repo repo;

    private FirebaseDatabase(Repo repo) {
        this.repo = repo;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        String name = url != null && !url.isEmpty() ? url.replaceFirst("^[a-z]+://", "") : app.getName();
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(new File(app.getApplicationContext().getFilesDir(), "firebase-database"), name + ".json");
        FirebaseDatabase database = INSTANCES.get(file.getPath());
        if (database == null) {
            database = new FirebaseDatabase(new Repo(file));
            INSTANCES.put(file.getPath(), database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
