package com.android.qmaker.core.app.editor;

import android.content.Context;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.Bundle;
import com.solrozo.qcm.engines.QcmMaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cache.ImmediatePromise;
import app.promise.Task2;
import editing.EditorHost;

/**
 * Snapshots of an editing session: the questions and the editor metadata of an editor, written
 * to the app's files while it edits (so a session killed before saving can be resumed), read back
 * when the editor is opened with "restore_from_snapshot_if_exists", and discarded once the changes
 * are committed. Each session has a shooter, found by its id (intent extra "snapshot_shooter_id";
 * the launcher gives "editor:" + the package uri).
 */
public final class Snapshots {
    static final String DIR = "editor_snapshots";
    static Snapshots registry;
    final Map<String, Shooter> shooters = new HashMap<>();

    private Snapshots() {
    }

    public static synchronized Snapshots registry() {
        if (registry == null)
            registry = new Snapshots();
        return registry;
    }

    /** The id of the editing session of a package uri. */
    public static String idFor(String uri) {
        return "editor:" + uri;
    }

    /** The shooter of the session id (created on first use); null for a null id. */
    public synchronized Shooter get(String id) {
        if (id == null)
            return null;
        Shooter shooter = shooters.get(id);
        if (shooter == null)
            shooters.put(id, shooter = new Shooter(this, id));
        return shooter;
    }

    static Context context() {
        return QcmMaker.getInstance();
    }

    public static class Shooter {
        final Snapshots owner;
        final String id;

        Shooter(Snapshots owner, String id) {
            this.owner = owner;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        File getFile() {
            File dir = new File(context().getFilesDir(), DIR);
            return new File(dir, Integer.toHexString(id.hashCode()) + "_" + id.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
        }

        public boolean exists() {
            return getFile().exists();
        }

        /** Writes the editor's questions and metadata; false when writing fails. */
        public boolean shoot(EditorHost host) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", id);
                json.put("time", System.currentTimeMillis());
                JSONArray qcms = new JSONArray();
                List<Qcm> list = host.getQcms();
                if (list != null)
                    for (Qcm qcm : list)
                        qcms.put(qcm.toJson());
                json.put("qcms", qcms);
                Bundle metadata = host.getEditorMetadata();
                if (metadata != null)
                    json.put("metadata", metadata.toJson());
                File file = getFile();
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                return true;
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                return false;
            }
        }

        /** The last snapshot written for this session, or null when there is none (or it can't be read). */
        public Snapshot restore(EditorHost host) {
            return read();
        }

        public Snapshot read() {
            File file = getFile();
            if (!file.exists())
                return null;
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                int off = 0, n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
                    off += n;
                JSONObject json = new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
                List<Qcm> qcms = new ArrayList<>();
                JSONArray array = json.optJSONArray("qcms");
                if (array != null)
                    for (int i = 0; i < array.length(); i++)
                        qcms.add(Qcm.fromJson(array.getJSONObject(i)));
                return new Snapshot(qcms, Bundle.fromJson(json.optJSONObject("metadata")), json.optLong("time"));
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        /** Deletes the snapshot; the promise resolves with whether one was deleted. */
        public Task2 discard(EditorHost host) {
            return ImmediatePromise.resolved(clear());
        }

        public boolean clear() {
            File file = getFile();
            return file.exists() && file.delete();
        }

        /** Forgets this shooter (the snapshot file stays until discarded). */
        public void release() {
            synchronized (owner) {
                owner.shooters.remove(id);
            }
        }
    }

    public static class Snapshot {
        final List<Qcm> qcms;
        final Bundle metadata;
        final long time;

        Snapshot(List<Qcm> qcms, Bundle metadata, long time) {
            this.qcms = qcms;
            this.metadata = metadata;
            this.time = time;
        }

        public int getQcmCount() {
            return qcms.size();
        }

        public List<Qcm> getQcms() {
            return qcms;
        }

        public AbstractMap getMetadata() {
            return metadata;
        }

        public long getTime() {
            return time;
        }
    }
}
