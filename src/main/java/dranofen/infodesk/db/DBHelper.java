package dranofen.infodesk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.utils.Utilities;

/**
 * Opens the user database <Settings.local_db_dir>/USER.db (MainActivity.InitPaths must have run),
 * as SQLiteOpenHelper would: a new file gets the base script assets/db/USER_0.sql and version 39;
 * an older version sets bUpgrade, and MainActivity then runs UPDATE_39.sql and sets the version.
 */
public class DBHelper {
    private static final String LOG_TAG = "DBHelper";

    public static final int DB_VERSION = 39;
    public static boolean bUpgrade = false;

    /**
     * The template that replaces a USER.db failing checkDataBase; MainActivity copies it over USER.db.
     */
    public File dbPath;

    private Context context;
    private File userDb;

    public DBHelper(Context context) {
        this.context = context;
        this.userDb = new File(Settings.local_db_dir, Settings.db_name);
        this.dbPath = new File(Settings.local_db_dir, "USER_0.db");
    }

    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(this.userDb, null);
        int version = db.getVersion();
        bUpgrade = version > 0 && version < DB_VERSION;
        if (version == 0) {
            db.beginTransaction();
            try {
                this.executeSqlFromAssets(db, Settings.db_0_name);
                db.setVersion(DB_VERSION);
                db.setTransactionSuccessful();
            } catch (IOException e) {
                throw new SQLiteException(e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    /**
     * True when the file holds every table of USER_0.sql with its fixed rows. Otherwise it builds
     * the template dbPath and returns false.
     */
    public boolean checkDataBase(File db) {
        boolean ok = false;
        SQLiteDatabase check = null;
        try {
            check = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = check.rawQuery("SELECT (SELECT count(*) FROM sqlite_master WHERE name IN ('objects','area_0',"
                    + "'display_area','categories','content_types','status','favorites','licence','rating','marker',"
                    + "'users','events','leads','regional_categories')),"
                    + " (SELECT count(*) FROM categories), (SELECT count(*) FROM marker WHERE country=?),"
                    + " (SELECT count(*) FROM display_area WHERE _id=1)", new String[]{"tn"});
            ok = cur.moveToFirst() && cur.getInt(0) == 14 && cur.getInt(1) > 0 && cur.getInt(2) > 0 && cur.getInt(3) > 0;
            cur.close();
        } catch (SQLiteException e) {
            Log.d(LOG_TAG, "checkDataBase: " + e.getMessage());
        } finally {
            if (check != null) check.close();
        }
        if (!ok) {
            this.dbPath.delete();
            SQLiteDatabase template = SQLiteDatabase.openOrCreateDatabase(this.dbPath, null);
            try {
                this.executeSqlFromAssets(template, Settings.db_0_name);
                template.setVersion(DB_VERSION);
            } catch (IOException e) {
                Log.d(LOG_TAG, "template: " + e.getMessage());
            } finally {
                template.close();
            }
        }
        return ok;
    }

    /**
     * Runs assets/db/<name>. A statement ends with a line ending in ';', a CREATE TRIGGER with its
     * END; line; empty lines and lines starting with "--" are skipped.
     */
    public void executeSqlFromAssets(SQLiteDatabase db, String name) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(this.context.getAssets().open("db/" + name), "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("--")) continue;
                sb.append(line).append('\n');
                boolean trigger = sb.toString().trim().toUpperCase(Locale.US).startsWith("CREATE TRIGGER");
                if (trigger ? t.equalsIgnoreCase("END;") : t.endsWith(";")) {
                    db.execSQL(sb.toString());
                    sb.setLength(0);
                }
            }
        } finally {
            br.close();
        }
    }

    /**
     * Debug helper: enters the local recordings, photos and tracks whose names carry a position
     * ("<lat>_<lng>h...") and that the objects table does not hold yet.
     */
    public void AddFilesToDB() {
        File[] dirs = {Settings.local_audio_dir, Settings.local_image_dir, Settings.local_tracks_dir};
        String[] categories = {"0", "12", "14"};
        int[] types = {1, 2, 5};
        for (int i = 0; i < dirs.length; i++) {
            File[] files = dirs[i] == null ? null : dirs[i].listFiles();
            if (files == null) continue;
            for (File f : files) {
                LatLng gp = Utilities.getLatLngFromFileName(f.getName());
                if (!f.isFile() || gp == null) continue;
                ContentValues cv = MainActivity.sa.createInsertContentValues(String.valueOf(gp.latitude), String.valueOf(gp.longitude),
                        categories[i], f.getName(), f.length(), f.getAbsolutePath(), Utilities.md5(f.getPath()), types[i],
                        f.getName(), Settings.getCountry(), Settings.getRegion(), "", "50");
                cv.put("status", "1");
                MainActivity.getDB().insertWithOnConflict(SqlAdapter.OBJECTS_TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }
}
