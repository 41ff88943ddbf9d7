/*
 * Copies a bundled raw database resource into the app's database path, but only when that file
 * does not exist yet. The static factory create builds the instance and runs ensureDatabase
 * immediately. createDatabaseFile makes the parent directory, streams the resource into the file
 * and reports the outcome to recordIntegrity. recordIntegrity stores a boolean flag in the maker's
 * settings and, on success, writes a creation timestamp into a separate private preferences file.
 */
package app.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrozo.qcm.engines.QcmMaker;

import app.resources.RawResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.io.StreamCopier;
import app.util.TimeUtils;

public class DatabaseSetup {

    QcmMaker maker;

    private DatabaseSetup(QcmMaker maker) {
        this.maker = maker;
    }

    private boolean createDatabaseFile(File databasePath){

        // The database folder may not exist on a fresh install, and FileOutputStream cannot create
        // missing directories.
        if( !databasePath.getParentFile().exists() )
            databasePath.getParentFile().mkdirs();

        try {
            InputStream in = maker.getResources().openRawResource(RawResources.database);
            FileOutputStream out = new FileOutputStream(databasePath);
            StreamCopier.copy(in, out);
            recordIntegrity(true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A partially written file is removed so that the next existence check in
            // ensureDatabase retries the copy instead of keeping a truncated database.
            databasePath.delete();
            recordIntegrity(false);
            return false;
        }
    }

    public static final DatabaseSetup create(QcmMaker maker){
        DatabaseSetup setup = new DatabaseSetup(maker);
        setup.ensureDatabase();
        return setup;
    }

    private void ensureDatabase() {

        File databasePath = maker.getDatabasePath("quasatro.db");
        // Only existence is tested, so an existing file is never overwritten or checked for
        // content.
        if( ! databasePath.exists() ){ // file does not exists

            createDatabaseFile(databasePath);
        }
    }

    public void recordIntegrity(boolean state){
        maker.getMonetizerSettings().putBoolean("db_integrity_state", state);
        if( state ){ // ensure recording file info
            // The preferences name is the database name with any slashes removed plus "db_file",
            // here "quasatro.dbdb_file".
            SharedPreferences inf = maker.getSharedPreferences("quasatro.db".replace("/", "")+ "db_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = inf.edit();
            editor.putString("creation_time", TimeUtils.nowIso());
            editor.apply();
        }
    }

}
