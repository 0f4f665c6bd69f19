/*
 * Wraps the app's SQLite database, fetched from MainActivity.getDB() on every call, in methods
 * that build SQL text, run it and return Cursors, lists, counts or row ids. Many queries read the
 * current position from MainActivity.cur_location. They use it either to keep rows inside a square
 * whose half-size is the row's ambit divided by the ratio from Utilities.getDistanceRatio, or to
 * sort rows by summed latitude and longitude difference in degrees. Most reads drop rows whose
 * expire_date is before the current Unix time. Returned cursors belong to the caller, who must
 * close them. InsertObjectsItem and insertDBItem lock on the shared MainActivity.sa object.
 */
package dranofen.infodesk.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.utils.Utilities;

public class SqlAdapter {
    /**
     * Tag for the Log.d messages written when an insert or the int updateRow overload fails.
     */
    String LOG_TAG = "SqlAdapter";

    public static final String MARKER_TABLE = "marker";
    /**
     * Target table of insertDBItem, of the status changes in setRequestedObjectsFromArea and of
     * the file cleanup in HideExpiredObjects.
     */
    public static final String OBJECTS_TABLE = "objects";

    /**
     * Writes the corners of the given bounds into row _id=1 of the table named by display. Every
     * normal return gives false, and a SQLException is passed on to the caller.
     */
    public boolean updateDisplayArea(String display, LatLngBounds currDispAr) {

        try {
            // Coordinates are concatenated with Java's double-to-string conversion, so a southwest
            // latitude of 55.7 becomes "lat_sw=55.7" in the statement.
            String sql = "UPDATE "+display+" SET "
                    + " lat_sw=" + currDispAr.southwest.latitude + ", lat_ne=" + currDispAr.northeast.latitude
                    + ", lon_sw=" + currDispAr.southwest.longitude
                    + ", lon_ne=" + currDispAr.northeast.longitude
                    + " WHERE _id=1";

            MainActivity.getDB().execSQL(sql);

        } catch (SQLException sqle) {
            throw sqle;
        }
        return false;
    }

    /**
     * Returns one Location with provider "gps" for each matching area_0 row: status 1 or 6, an
     * active category, content_type other than 5, category 1 or 12, and not expired. No match
     * gives an empty list. A SQL error is printed and whatever was collected so far is returned.
     */
    public ArrayList<Location> getAllObjectsArray() {
        ArrayList<Location> list = new ArrayList<Location>();
        Cursor cur = null;
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        // strftime('%s','now') returns the current Unix time in seconds as text. The CAST makes
        // the expire_date comparison numeric, so a row with expire_date equal to now still passes.
        String query = " SELECT DISTINCT *"
                + ", area_0._id as id FROM area_0 "
                + " INNER JOIN categories ON "
                + " area_0.category=categories._id"
                + " WHERE  (area_0.status=1 OR area_0.status=6)"
                + " AND area_0.status!=7 "
                + " AND categories.state=1"
                + " AND content_type<>5"
                + " AND (category=1 OR category=12)"
                + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "

                + " ORDER BY filename DESC ";
        try {
            cur = MainActivity.getDB().rawQuery(query, null);
            // The count check keeps the do-while from reading a row on an empty cursor, because
            // the loop body runs before the first moveToNext test.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    double lat = cur.getDouble(cur.getColumnIndex("latitude"));
                    double lng = cur.getDouble(cur.getColumnIndex("longitude"));
                    Location loc = new Location("gps");
                    loc.setLatitude(lat);
                    loc.setLongitude(lng);
                    list.add(loc);
                } while (cur.moveToNext());
            }

        } catch (SQLException sqle) {

            sqle.printStackTrace();
        }
        // The close sits after the catch, so a cursor that was opened is closed even when reading
        // it failed.
        if (cur != null)
            cur.close();
        return list;
    }

    public Cursor getSelectedAudio() {
        Cursor cur = null;
        // Prefers cur_location and falls back to gps_location when it is null. Both coordinates
        // come from the same source.
        double cur_lat = MainActivity.cur_location == null ? MainActivity.gps_location.getLatitude() : MainActivity.cur_location.getLatitude();
        double cur_lng = MainActivity.cur_location == null ? MainActivity.gps_location.getLongitude() : MainActivity.cur_location.getLongitude();

        // The ratio turns each row's ambit into degrees. With ambit 500 and a ratio of 100000, a
        // row matches when its latitude is in [cur_lat-0.005, cur_lat+0.005) and its longitude is
        // in the same range around cur_lng.
        float rat = new Utilities().getDistanceRatio(cur_lat, cur_lng);

        // The left join leaves the favorites column null for rows without a favorites entry. Rows
        // come sorted by category priority, then filename, capped at 20. The cursor is not moved
        // before return, and it is null if rawQuery threw.
        String query = " SELECT "
                + " *"
                + ", area_0.filename AS filename"
                + ", area_0._id as id"
                + ", favorites.filename as favorites"
                + " FROM area_0 "
                + " INNER JOIN categories ON "
                + " area_0.category=categories._id"
                + " INNER JOIN content_types ON "
                + " area_0.content_type=content_types._id"
                + " LEFT OUTER JOIN favorites ON "
                + " area_0.filename=favorites.filename "
                + " WHERE "
                + " latitude >= (" + String.valueOf(cur_lat) + " - area_0.ambit/" + rat + ")"
                + " AND latitude < (" + String.valueOf(cur_lat) + "  + area_0.ambit/" + rat + ")"
                + " AND longitude >= (" + String.valueOf(cur_lng) + "  - area_0.ambit/" + rat + ")"
                + " AND longitude < (" + String.valueOf(cur_lng) + " + area_0.ambit/" + rat + ")"
                + " AND (area_0.status=1 OR area_0.status=6 OR area_0.status=3)"
                + " AND area_0.status!=7 "
                + " AND categories.state=1 "
                + " AND content_types.state=1 "

                + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
                + " AND content_type=1"
                + " ORDER BY categories.priority ASC, filename ASC  LIMIT " + 20;

        try {
            cur = MainActivity.getDB().rawQuery(query, null);


        } catch (SQLException sqle) {

            sqle.printStackTrace();
        }
        return cur;
    }

    /**
     * limit is appended as raw SQL after the ORDER BY, so the caller supplies the whole clause,
     * for example " LIMIT 10", or an empty string for no cap. On a SQL error the result is null.
     */
    public Cursor getSelectedContent(String limit) {
        Cursor cur = null;
        try {
            double cur_lat = MainActivity.cur_location.getLatitude();
            double cur_lng = MainActivity.cur_location.getLongitude();

            float rat = new Utilities().getDistanceRatio(cur_lat, cur_lng);
            if (Settings.isOnlineMode) {

            }
            String query = "SELECT DISTINCT *"
                    + ", area_0.filename AS filename"
                    + ", area_0._id as id"
                    + ", area_0.ambit as ambit"
                    + ", favorites.filename AS favorites "
                    + "  FROM area_0 "
                    + " INNER JOIN categories ON "
                    + " area_0.category=categories._id"
                    + " LEFT OUTER JOIN favorites ON "
                    + " area_0.filename=favorites.filename "
                    + " WHERE "
                    + " categories.state=1"
                    + " AND categories.visibility<>0"
                    + " AND content_type<>7"
                    + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
                    + " ORDER BY "
                    + " categories.priority ASC, abs(latitude-(" + cur_lat + ")) + abs(longitude-(" + cur_lng + ")) ASC "
                    + limit;


            cur = MainActivity.getDB().rawQuery(query, null);
            // Placing the cursor on the first row lets callers read columns without moving it
            // themselves.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            // Reports the failure through a broadcast with action "pbText", element "pb" and the
            // error text, so a registered receiver can show it.
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "SQL error" + sqle.getMessage());
            MainActivity.context.sendBroadcast(inText);
        }
        return cur;
    }

    /**
     * Returns null when there is no current position, when the query fails, or when fewer than two
     * rows match. Otherwise it returns the cursor on its first row, ordered by input_date
     * ascending.
     */
    public Cursor getPhotoAndTN() {
        Cursor cur = null;
        if (MainActivity.cur_location == null) {
            return null;
        }

        double cur_lat = MainActivity.cur_location.getLatitude();
        double cur_lng = MainActivity.cur_location.getLongitude();


        String query = "SELECT "
                + " * FROM area_0 "
                + " INNER JOIN categories ON "
                + " area_0.category=categories._id "
                + " WHERE categories.state=1 "
                + " AND (category=0 OR category=12) "
                + " ORDER BY input_date ASC";

        try {
            cur = MainActivity.getDB().rawQuery(query, null);
            // The threshold is strictly greater than one. A single matching row therefore leads to
            // the cursor being closed and null returned.
            if (cur.getCount() > 1) {
                cur.moveToFirst();
                return cur;
            }

        } catch (SQLException sqle) {

            sqle.printStackTrace();
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "SQL error" + sqle.getMessage());
            MainActivity.context.sendBroadcast(inText);
        }
        // Any cursor that is not handed back is closed here, including one left over after the
        // broadcast path.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return null;
    }

    /**
     * Applies the same ambit box as getSelectedAudio to regional_categories, using that table's
     * own ambit. Unlike getPhotoAndTN, one matching row is enough for the cursor, on its first
     * row, to be returned. Otherwise the result is null.
     */
    public Cursor GetRegionalCategories() {
        Cursor cur = null;
        if (MainActivity.cur_location == null) {
            return null;
        }

        double cur_lat = MainActivity.cur_location.getLatitude();
        double cur_lng = MainActivity.cur_location.getLongitude();
        float rat = new Utilities().getDistanceRatio(cur_lat, cur_lng);

        String query = "SELECT "
                + " * FROM regional_categories "
                + " WHERE "
                + " ( latitude >= (" + String.valueOf(cur_lat) + " - ambit/" + rat + ")"
                + " AND latitude < (" + String.valueOf(cur_lat) + "  + ambit/" + rat + ")"
                + " AND longitude >= (" + String.valueOf(cur_lng) + "  - ambit/" + rat + ")"
                + " AND longitude < (" + String.valueOf(cur_lng) + " + ambit/" + rat + ") )"
                + " ORDER BY input_date ASC";

        try {
            cur = MainActivity.getDB().rawQuery(query, null);
            if (cur.getCount() >= 1) {
                cur.moveToFirst();
                return cur;
            }

        } catch (SQLException sqle) {

            sqle.printStackTrace();
            Intent inText = new Intent("pbText");
            inText.putExtra("element", "pb");
            inText.putExtra("text", "SQL error" + sqle.getMessage());
            MainActivity.context.sendBroadcast(inText);
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        return null;
    }

    /**
     * whereClause is a single column name that gets "=?" appended, so whereArgs must hold exactly
     * one value. ("objects", "filename", {"a.mp3"}) deletes rows whose filename is a.mp3. Returns
     * the number of deleted rows, and SQL errors propagate.
     */
    public int deleteItem(String sTable, String whereClause, String[] whereArgs) {
        try {
            String where = whereClause + "=?";
            return MainActivity.getDB().delete(sTable, where, whereArgs);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Returns the new row id cast to int, or 0 when insertOrThrow fails.
     */
    public int InsertRegionalCategoryItem(String table, ContentValues cv) {
        int res = 0;

        try {

            res = (int) MainActivity.getDB().insertOrThrow(table, null, cv);
        } catch (SQLException e) {
            Log.d(LOG_TAG, e.getMessage());
            // The message has already been logged once. It is logged again unless it is the UNIQUE
            // failure on objects.filename.
            if (!e.getMessage().contains("UNIQUE constraint failed: objects.filename")) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }
        return res;
    }

    /**
     * Inserts only values carrying a "tmp" entry equal to "object". Without that entry, or with
     * status 7, it returns 0 and writes nothing. A failed insert also returns 0.
     */
    public int InsertObjectsItem(String table, ContentValues cv) {
        synchronized (MainActivity.sa) {
            int res = 0;

            try {
                if (!cv.containsKey("tmp") || !cv.getAsString("tmp").equals("object"))
                    return res;
                // The marker is removed from the caller's ContentValues before the insert, so it
                // is not sent as a column. The caller's object is changed by this call.
                cv.remove("tmp");
                // The null test comes first because comparing a null Integer with 7 would throw
                // while unboxing.
                if (cv.getAsInteger("status") != null && cv.getAsInteger("status") == 7)
                    return 0;
                res = (int) MainActivity.getDB().insertOrThrow(table, null, cv);

            } catch (SQLException e) {
                Log.d(LOG_TAG, e.getMessage());
                if (e.getMessage().contains("UNIQUE constraint failed: objects.filename")) {
                    // sqlEscapeString wraps the filename in quotes and doubles inner quotes, so
                    // O'Hara becomes 'O''Hara'. This lookup only decides whether the message is
                    // logged: the method returns 0 in both branches.
                    IDObject tno = MainActivity.sa.getObjectByWhere("filename=" + DatabaseUtils.sqlEscapeString(String.valueOf(cv.getAsString("filename"))));
                    if (tno != null && cv.getAsString("hash") != null && !cv.getAsString("hash").equals(tno.hash)) {

                        return res;
                    } else Log.d(LOG_TAG, e.getMessage());

                }
            }
            return res;
        }
    }

    /**
     * Inserts straight into objects, with no "tmp" check. Returns the new row id, or 0 after
     * printing a SQLException.
     */
    public long insertDBItem(ContentValues itemValues) {
        synchronized (MainActivity.sa) {
            long result = 0;
            try {
                result = MainActivity.getDB().insertOrThrow(SqlAdapter.OBJECTS_TABLE, null, itemValues);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Builds the column map for an objects row. Coordinates and ambit are stored as the strings
     * given, and status starts as "0". No "tmp" entry is added, so these values are accepted by
     * insertDBItem, while InsertObjectsItem would return 0 for them.
     */
    public ContentValues createInsertContentValues(String latitude, String longitude, String category, String filename, long filesize, String filepath, String md5, int type, String title, String country, String region, String addr, String ambit) {
        ContentValues itemValues = new ContentValues();
        synchronized (itemValues) {
            itemValues.put("latitude", latitude);
            itemValues.put("longitude", longitude);
            itemValues.put("filename", filename);
            itemValues.put("hash", md5);
            itemValues.put("filepath", filepath);
            itemValues.put("content_type", type);
            itemValues.put("title", title);
            itemValues.put("ambit", ambit);
            itemValues.put("filesize", filesize);
            itemValues.put("country", country);
            itemValues.put("region", region);
            itemValues.put("address", addr);
            itemValues.put("status", "0");
            itemValues.put("category", category);
        }
        return itemValues;
    }

    public String getInsertFilename(ContentValues itemValues) {
        // Gives null when the map has no filename entry.
        return itemValues.getAsString("filename");
    }

    /**
     * Stores a blob in col_name for rows whose whereClause column equals whereArg[0]. Returns the
     * count of changed rows, and SQL errors propagate.
     */
    public int updateRow(String sTable, String col_name, byte[] new_value, String whereClause, String[] whereArg) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(col_name, new_value);
        String where = whereClause + "=?";
        return MainActivity.getDB().update(sTable, updateValues, where, whereArg);

    }

    /**
     * Same row matching as the updateRow overloads, but sets the column to SQL NULL.
     */
    public int updateRowNull(String sTable, String col_name, String whereClause, String[] whereArg) {
        ContentValues updateValues = new ContentValues();
        updateValues.putNull(col_name);
        String where = whereClause + "=?";
        return MainActivity.getDB().update(sTable, updateValues, where, whereArg);
    }

    //обновление строки в указанной таблице
    public int updateRow(String sTable, String col_name, int new_value, String whereClause, String[] whereArg) {
        // Unlike the byte[] and String overloads, this one logs a SQLException and reports 0 rows
        // changed instead of throwing.
        int res = 0;
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put(col_name, new_value);
            String where = whereClause + "=?";
            res = MainActivity.getDB().update(sTable, updateValues, where, whereArg);
        } catch (SQLException e) {
            Log.d(LOG_TAG, e.getMessage());

        }
        return res;
    }

    /**
     * Stores the value as text. HideExpiredObjects uses it with "0", and InsertRatingRank uses it
     * with the rank converted to a string.
     */
    public int updateRow(String sTable, String col_name, String new_value, String whereClause, String[] whereArg) {

        ContentValues updateValues = new ContentValues();
        updateValues.put(col_name, new_value);
        String where = whereClause + "=?";
        return MainActivity.getDB().update(sTable, updateValues, where, whereArg);

    }

    //выборка из таблицы. возвращает курсор
    public Cursor getActiveCategories() {
        // Returns only the _id of categories with state 1 and a visibility other than 0,
        // unpositioned. getDisplayObjectsFromArea reads it and builds one sub-query per id.
        String sql = "SELECT  _id FROM categories "
                + " WHERE state=1 AND visibility<>0";
        Cursor cur;
        try {

            cur = MainActivity.getDB().rawQuery(sql, null);
        } catch (SQLException sqle) {
            throw sqle;
        }
        return cur;

    }

    public Cursor getAllCategories() {
        // Adds the localized name column as "name". With Settings.lang "en", it selects name_en,
        // so the categories table needs a column for each language value used. Only visible
        // categories are returned, sorted by priority.
        String sql = "SELECT DISTINCT *, name_" + Settings.lang + " as name"
                + " FROM categories  WHERE visibility<>0 ORDER BY priority ASC";

        Cursor cur;
        try {
            cur = MainActivity.getDB().rawQuery(sql, null);
        } catch (SQLException sqle) {
            throw sqle;
        }
        return cur;

    }

    public Cursor getCategories() {
        // Same as getAllCategories but without the visibility filter, so hidden categories are
        // included.
        String sql = "SELECT DISTINCT *, name_" + Settings.lang + " as name"
                + " FROM categories ORDER BY priority ASC";

        Cursor cur;
        try {

            cur = MainActivity.getDB().rawQuery(sql, null);
        } catch (SQLException sqle) {
            throw sqle;
        }
        return cur;

    }

    /**
     * Returns the state value of category cat, or 0 when no category has that id.
     */
    public int getCategoryStatus(int cat) {
        int i = 0;
        String sql = "SELECT * FROM categories "
                + " WHERE _id=" + String.valueOf(cat)
                + " ORDER BY categories._id ASC";

        Cursor cur;
        try {
            cur = MainActivity.getDB().rawQuery(sql, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                i = cur.getInt(cur.getColumnIndex("state"));

            }

        } catch (SQLException sqle) {
            throw sqle;
        }
        return i;

    }

    /**
     * Builds one sub-query per active category, each capped and sorted by distance, and joins them
     * with UNION into one cursor. The result is null if the final query throws. Category "13" is
     * clustered by rounded coordinates, while other categories group rows sharing exact
     * coordinates.
     */
    public Cursor getDisplayObjectsFromArea(LatLngBounds currDispAr, float zoom) {
        Cursor cur = null;
        float dist[] = new float[2];
        Location.distanceBetween(currDispAr.northeast.latitude, currDispAr.northeast.longitude, currDispAr.southwest.latitude, currDispAr.southwest.longitude, dist);
        double cur_lat = MainActivity.cur_location.getLatitude();
        double cur_lng = MainActivity.cur_location.getLongitude();
        float rat = new Utilities().getDistanceRatio(cur_lat, cur_lng);
        String str_target = "";
        // With a target location, the appended OR clause comes after the AND chain. Since AND
        // binds tighter, rows at exactly the target coordinates match even if they fail the other
        // tests.
        if (MainActivity.target_location != null) {
            LatLng gp_target = new LatLng(MainActivity.target_location.getLatitude(), MainActivity.target_location.getLongitude());
            str_target = " OR (area_0.latitude=" + String.valueOf(gp_target.latitude) + " AND area_0.longitude=" + String.valueOf(gp_target.longitude) + ")";

        }

        ArrayList<String> cat_list = new ArrayList<>();

        // Collects the active category ids as strings for substitution into the %cat placeholder.
        Cursor reqCur = getActiveCategories();
        if (reqCur.getCount() > 0) {
            reqCur.moveToFirst();
            while (!reqCur.isAfterLast()) {
                if (reqCur.isLast()) {
                    String sCat = String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id")));
                    cat_list.add(sCat);
                } else {
                    String sCat = String.valueOf(reqCur.getInt(reqCur.getColumnIndex("_id")));
                    cat_list.add(sCat);
                }
                reqCur.moveToNext();
            }
        }
        reqCur.close();

        StringBuilder final_query = new StringBuilder();
        // zoom/5 sets the rounding digits. At zoom 15 it is 3.0, so latitude 55.12345 rounds to
        // 55.123 and nearby points fall into the same group.
        String query = "SELECT DISTINCT *"
                + ", area_0.filename AS filename, round(area_0.latitude," + String.valueOf(zoom / 5) + ") as round_lat "
                + " , "
                + " round(area_0.longitude," + String.valueOf(zoom / 5) + ") as round_lng"
                + ", AVG(latitude) as avg_lat, AVG(longitude) as avg_lng, categories.name_" + Settings.lang
                + " as cat_name, status AS status, "
                + " status.icon AS stat_icon, "
                + " favorites.filename AS favorites "
                + " FROM area_0 "
                + " INNER JOIN categories ON "
                + " area_0.category=categories._id "
                + " INNER JOIN content_types ON area_0.content_type=content_types._id"
                + " INNER JOIN status ON area_0.status=status._id"
                + " LEFT OUTER JOIN favorites ON "
                + " area_0.filename=favorites.filename "
                + " WHERE"
                + " category=%cat AND category<>-1"
                + " AND area_0._id<>0 "
                + " AND area_0.status!=4"
                + " AND area_0.status!=5"
                + " AND area_0.status!=7"
                + " AND area_0.status!=8"
                + " AND categories.state<>-1"
                + " AND categories.visibility<>0"
                + " AND expire_date >=CAST(strftime('%s','now') AS  integer) "
                + " AND (CASE WHEN " + String.valueOf(zoom) + "<12 AND area_0.content_type=0 THEN area_0.ambit>30 ELSE area_0.ambit END) "
                + str_target
        ;

        // Keeps a cluster only when its average latitude and longitude are within 0.001 degrees of
        // the coordinates SQLite reports for the group.
        String group_image = " GROUP BY round_lat, round_lng, area_0.category "
                + " HAVING "
                + "  AVG(latitude)<latitude+.001 AND AVG(latitude)>latitude-.001 "
                + " AND AVG(longitude)<longitude+.001 AND AVG(longitude)>longitude-.001 "
                + " ";

        String group = " GROUP BY latitude, longitude, area_0.category "
                + "";
        try {
            for (String sCat : cat_list) {

                // UNION also removes rows that are identical across sub-queries.
                if (!final_query.toString().isEmpty()) final_query.append(" UNION ");

                final_query.append("SELECT * FROM ( ");
                final_query.append(query.replace("%cat", sCat));
                if (sCat.equals("13")) final_query.append(group_image);
                else final_query.append(group);
                // Sorting inside each sub-query before its LIMIT keeps the rows nearest the
                // current position for each category.
                final_query.append(" ORDER BY abs(latitude-(" + cur_lat + ")) + abs(longitude-(" + cur_lng + ")) ASC ");
                // The cap is zoom truncated minus 10: zoom 15.7 gives LIMIT 5, and zoom 10 gives
                // LIMIT 0, so no rows. In SQLite, a negative LIMIT, from zoom below 10, removes
                // the cap.
                final_query.append(" LIMIT " + String.valueOf((int) zoom - 10));
                final_query.append(" )");

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            cur = MainActivity.getDB().rawQuery(final_query.toString(), null);
        } catch (Throwable e) {

        }
        return cur;
    }

    /**
     * Each pair defines a box with exclusive bounds. Element 0 gives the upper latitude and lower
     * longitude, and element 1 gives the lower latitude and upper longitude. The pair
     * (56,37),(55,38) matches latitudes between 55 and 56 and longitudes between 37 and 38.
     * Matching status 0 rows are set to status 4.
     */
    public void setRequestedObjectsFromArea(ArrayList<LatLng[]> al) {

        for (int i = 0; i < al.size(); i++) {
            Cursor cur;
            LatLng[] gpAr = al.get(i);
            String query = "SELECT * "
                    + " , area_0._id as id FROM  area_0 "
                    + " WHERE  "
                    + "latitude<" + String.valueOf(gpAr[0].latitude)
                    + " AND  latitude>" + String.valueOf(gpAr[1].latitude)
                    + " AND  longitude>" + String.valueOf(gpAr[0].longitude)
                    + " AND  longitude<" + String.valueOf(gpAr[1].longitude)
                    + " AND  status=0"
                    + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
            ;
            try {
                cur = MainActivity.getDB().rawQuery(query, null);
            } catch (SQLException sqle) {
                throw sqle;

            }
            // The count check keeps the do-while off an empty cursor.
            if (cur.getCount() != 0) {
                cur.moveToFirst();
                do {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("status", "4");
                    int id = cur.getInt(cur.getColumnIndex("id"));
                    // Rows are found in area_0 but updated in objects, one by one, using the id
                    // alias from the query.
                    MainActivity.getDB().update(SqlAdapter.OBJECTS_TABLE, updateValues, "_id=?", new String[]{String.valueOf(id)});
                } while (cur.moveToNext());
                cur.close();
            }

        }
    }

    //выборка из таблицы. возвращает курсор
    public Cursor getRequestedDownloadObjects(int status) {

        // sizesum sums filesize over every objects row with the requested status, ignoring the
        // other filters, so it is the same on every row. The inner join on licence leaves out rows
        // without a matching licence.
        String query = "SELECT *,[objects].[_id] as id "
                + ", status.icon AS stat_icon "
                + ", (SELECT SUM(filesize) from objects WHERE status= " + status + ") AS sizesum"
                + ", [licence].[logo] as lic_logo "
                + " from [objects] "
                + " INNER JOIN [licence] ON [objects].[licence]=[licence].[_id] "
                + " INNER JOIN categories ON [objects].[category]=[categories].[_id] "
                + " INNER JOIN status ON objects.status=status._id "
                + " WHERE status=" + String.valueOf(status) + " "
                + " AND objects.category<>0 "
                + " AND categories.state=1"
                + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
                + " ORDER BY filename DESC";

        try {

            return MainActivity.getDB().rawQuery(query, null);
        } catch (SQLException sqle) {
            throw sqle;

        }

    }

    public Cursor getRequestedAreaObjects(int status) {

        // Same pattern as getRequestedDownloadObjects but reads area_0. Its sizesum still totals
        // the objects table for the given status.
        String query = "SELECT *, area_0._id as id"
                + ", (SELECT SUM(filesize) from objects WHERE status= " + String.valueOf(status) + ") AS sizesum "
                + " FROM area_0"
                + " INNER JOIN categories ON area_0.category=categories._id "
                + " WHERE status=" + String.valueOf(status)
                + " AND categories.state=1"
                + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
                + " ORDER BY filename DESC, content_type ASC ";

        try {

            return MainActivity.getDB().rawQuery(query, null);
        } catch (SQLException sqle) {
            throw sqle;

        }

    }

    public Cursor getObjectsExpired() {

        // Rows are selected only when expire_date is before now. The id alias provides
        // objects._id.
        String sql = "SELECT DISTINCT objects._id as id,filename,category,filesize, filepath,content_type"
                + ",expire_date"
                + " FROM objects "
                + " WHERE expire_date<CAST(strftime('%s','now') AS  integer) ";

        Cursor cur;
        try {
            cur = MainActivity.getDB().rawQuery(sql, null);
        } catch (SQLException sqle) {

            throw sqle;
        }
        return cur;

    }

    /**
     * Deletes the file of each expired row whose filesize is not zero. It zeroes content_type and
     * filesize and updates the displayed marker only when the delete succeeds. The return value is
     * the number of expired rows examined, not the number of files deleted.
     */
    public int HideExpiredObjects() {

        // The cast requires MainActivity.context to be a MainActivity instance, or a
        // ClassCastException is thrown.
        MainActivity main = (MainActivity) MainActivity.context;
        Cursor cur = getObjectsExpired();
        int i = 0;
        ArrayList<String> delArr = new ArrayList<String>();
        cur.moveToFirst();
        for (i = 0; i < cur.getCount(); i++) {

            String filename = cur.getString(cur.getColumnIndex("filename"));
            int id = cur.getInt(cur.getColumnIndex("id"));
            int category = cur.getInt(cur.getColumnIndex("category"));
            int content_type = cur.getInt(cur.getColumnIndex("content_type"));
            int size = cur.getInt(cur.getColumnIndex("filesize"));
            String filepath = cur.getString(cur.getColumnIndex("filepath"));
            String ext = "";
            if (size != 0) {
                File file = new File(filepath + ext);
                // The database is changed only after the file is actually gone, so a failed delete
                // leaves the row as it was and it is tried again on the next call.
                if (file.isFile() && file.delete()) {
                    // Matching by filename updates every objects row with that name.
                    updateRow(SqlAdapter.OBJECTS_TABLE, "content_type", "0", "filename", new String[]{filename});
                    updateRow(SqlAdapter.OBJECTS_TABLE, "filesize", "0", "filename", new String[]{filename});
                    delArr.add(filename);
                    main.displayObjects.changeDisplayedMarker(filename, 1, 0.0f);
                }
            }
            cur.moveToNext();
        }
        cur.close();

        return i;
    }


    /**
     * where is placed as raw SQL both in the sizesum sub-query and in the main filter, so it must
     * be a boolean expression on objects columns, such as "status=1". cur_location must not be
     * null.
     */
    public Cursor getImages(String where) {
        double cur_lat = MainActivity.cur_location.getLatitude();
        double cur_lng = MainActivity.cur_location.getLongitude();
        String query = "SELECT"
                + " *, objects._id as id"
                + ", categories.name_" + Settings.lang + " as cat_name"
                + ",(SELECT SUM(filesize) from objects WHERE " + where + ") AS sizesum "
                + " FROM objects "
                + " INNER JOIN categories ON objects.category=categories._id "
                + " WHERE " + where
                + " AND categories.state<>-1"
                + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
                + " ORDER BY abs(latitude-(" + cur_lat + ")) + abs(longitude-(" + cur_lng + ")) ASC";

        try {

            return MainActivity.getDB().rawQuery(query, null);
        } catch (SQLException sqle) {
            throw sqle;

        }

    }

    /**
     * Returns the first objects row matching where as an IDObject, or null when none matches.
     * InsertObjectsItem uses it to check for an existing row after a UNIQUE filename failure.
     */
    public IDObject getObjectByWhere(String where) {
        IDObject tno = null;
        String query = "SELECT * "
                + " FROM objects"
                + " WHERE " + where + " LIMIT 1";

        Cursor cur;
        try {

            cur = MainActivity.getDB().rawQuery(query, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                tno = new IDObject(cur);
            }
        } catch (SQLException sqle) {
            throw sqle;

        }
        cur.close();
        return tno;

    }

    //выборка объектов по условию
    public Cursor getObjectsByWhere(String where) {

        // Returns at most 50 unexpired rows, nearest first. where is spliced in without
        // parentheses, so an OR inside it binds looser than the expire_date and state tests that
        // follow.
        double cur_lat = MainActivity.cur_location.getLatitude();
        double cur_lng = MainActivity.cur_location.getLongitude();
        String query = "SELECT *,"
                + " objects.filename as filename, categories.name_" + Settings.lang + " as cat_name"
                + ", status.icon AS stat_icon, "
                + " favorites.filename as favorites "
                + ",(SELECT SUM(filesize) from objects WHERE " + where + ") AS sizesum "

                + " FROM objects "

                + " INNER JOIN categories ON objects.category=categories._id "
                + " INNER JOIN status ON objects.status=status._id "
                + " LEFT OUTER JOIN favorites ON "
                + " objects.filename=favorites.filename "
                + " WHERE " + where + " AND expire_date>=CAST(strftime('%s','now') AS  integer) "
                + " AND categories.state<>-1"
                + " ORDER BY abs(latitude-(" + cur_lat + ")) + abs(longitude-(" + cur_lng + ")) ASC "
                + " LIMIT 50 ";
        try {
            return MainActivity.getDB().rawQuery(query, null);
        } catch (SQLException sqle) {
            throw sqle;

        }

    }

    public Cursor getInfoRegionItems(String region, long time) {

        // region is passed as a bound argument, while time is concatenated. Only rows with
        // input_date strictly after time are returned.
        String query = "SELECT * FROM  objects o WHERE category=9 AND region=? AND input_date>" + String.valueOf(time);

        try {
            return MainActivity.getDB().rawQuery(query, new String[]{String.valueOf(region)});
        } catch (SQLException sqle) {
            throw sqle;

        }

    }

    public Cursor getFavoritesItems() {

        // Only objects with a favorites entry for the same filename are returned, nearest first.
        // cur_location must not be null.
        String query = "SELECT * FROM  objects o INNER JOIN favorites c ON o.filename=c.filename "
                + " ORDER BY abs(latitude-(" + MainActivity.cur_location.getLatitude() + ")) + abs(longitude-(" + MainActivity.cur_location.getLongitude() + ")) ASC";
        try {
            return MainActivity.getDB().rawQuery(query, null);
        } catch (SQLException sqle) {
            throw sqle;

        }

    }

    //получение id клиента
    public int getUserID() {
        // The users table must hold at least one row. With none, moveToFirst fails and getInt
        // throws on the unpositioned cursor.
        String query = "SELECT _id FROM  users";
        Cursor cur;
        int userID = 0;
        try {

            cur = MainActivity.getDB().rawQuery(query, null);
            cur.moveToFirst();
            userID = cur.getInt(0);
        } catch (SQLException sqle) {
            throw sqle;

        }
        cur.close();

        return userID;
    }

    public ArrayList<Bitmap> getCountryMarkers(String country) {
        ArrayList<Bitmap> drArr = new ArrayList<>();

        Cursor cur = null;
        String query = "SELECT marker_0,marker_1,marker_2 "
                + "FROM  marker WHERE country=?";

        try {

            cur = MainActivity.getDB().rawQuery(query, new String[]{String.valueOf(country)});

            if (cur.getCount() > 0) {
                cur.moveToFirst();
                // The query selects exactly three columns, so the loop reads marker_0 to marker_2
                // in that order.
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    byte[] bmpA = cur.getBlob(cur.getColumnIndex("marker_" + String.valueOf(i)));
                    Bitmap bmp = BitmapFactory.decodeByteArray(bmpA, 0, bmpA.length);
                    // Small screens get half-size markers: at a display height of 320 or less, a
                    // 64x64 blob becomes 32x32.
                    int coef = Settings.display_height <= 320 ? 2 : 1;
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / coef, bmp.getHeight() / coef, false);
                    drArr.add(resizedBitmap);

                }

            }
        } catch (Throwable e) {
            // on any error the markers loaded so far are returned
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }
        return drArr;

    }

    /**
     * Records one event for a file in leads. insert returns -1 when the row cannot be written, and
     * 0 is returned only when a SQLException is caught.
     */
    public long InsertLead(int event, String filename) {

        ContentValues itemValues = new ContentValues();
        synchronized (itemValues) {

            itemValues.put("event", event);
            itemValues.put("filename", filename);
        }
        long result = 0;

        try {

            result = MainActivity.getDB().insert("leads", null, itemValues);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;

    }

    public String getConsumerActivity() {
        // The total of event points across all leads. SUM over no rows is NULL in SQLite, so with
        // no leads the result is null.
        String query = "SELECT sum(events.points) as total "
                + " FROM  leads"
                + " INNER JOIN events ON events._id=leads.event";
        Cursor cur;
        String s = null;
        try {

            cur = MainActivity.getDB().rawQuery(query, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                s = cur.getString(cur.getColumnIndex("total"));
            }
        } catch (SQLException sqle) {
            throw sqle;

        }
        return s;

    }

    public int[] getObjectsCount() {
        // Slots hold, in order: total_tn, total_audio, total_photo, total_favorites, 0,
        // total_rating and total_categories. The query always yields exactly one row.
        int[] cnt = new int[7];
        Cursor cur;
        try {
            String query = "SELECT "
                    + "(SELECT count(*) from objects"
                    + " INNER JOIN categories ON objects.category=categories._id "
                    + " WHERE categories.state=1 "
                    + " AND category=0"
                    + " AND status<>5) as total_tn,"
                    + "(SELECT count(*) from objects"
                    + " INNER JOIN categories ON objects.category=categories._id "
                    + " WHERE categories.state=1 "
                    + " AND content_type=1"
                    + " AND category<>1"
                    + " AND (status=1"
                    + " OR status=2)) as total_audio,"

                    + "(SELECT count(*) from objects"
                    + " INNER JOIN categories ON objects.category=categories._id "
                    + " WHERE categories.state=1 "
                    + " AND categories.state=1"
                    + " AND category=12"
                    + " AND (status=1"
                    + " OR status=2)) as total_photo,"
                    + "(SELECT count(*) from objects o"
                    + " INNER JOIN favorites f ON o.filename=f.filename) as total_favorites,"

                    + "(SELECT count(*) from objects"
                    + " INNER JOIN categories ON objects.category=categories._id "
                    + " WHERE categories.state=1 "
                    + " AND content_type=5"
                    + " AND category=14"
                    + " AND (status=1"
                    + " OR status=2)) as total_tracks,"
                    + "(SELECT count(*) from rating"
                    + " INNER JOIN objects ON objects.filename=rating.filename "
                    + " WHERE  approved_date NOT NULL) as total_rating,"

                    + "(SELECT count(*) from objects"
                    + " INNER JOIN categories ON objects.category=categories._id "
                    + " WHERE  categories.state=1 "
                    + " AND content_type<>2"
                    + " AND (status=0"
                    + " OR status=1"
                    + " OR status=2)"
                    + " AND categories.state=1"
                    + ") as total_categories";

            cur = MainActivity.getDB().rawQuery(query, null);
            cur.moveToFirst();
            cnt[0] = cur.getInt(cur.getColumnIndex("total_tn"));
            cnt[1] = cur.getInt(cur.getColumnIndex("total_audio"));
            cnt[2] = cur.getInt(cur.getColumnIndex("total_photo"));
            cnt[3] = cur.getInt(cur.getColumnIndex("total_favorites"));
            // Slot 4 is set to 0 rather than read from the cursor.
            cnt[4] = 0;
            cnt[5] = cur.getInt(cur.getColumnIndex("total_rating"));
            // The category total is capped at 50, so a count of 73 gives 50.
            cnt[6] = cur.getInt(cur.getColumnIndex("total_categories")) <= 50
                    ? cur.getInt(cur.getColumnIndex("total_categories")) : 50;

        } catch (SQLException sqle) {
            throw sqle;
        }
        cur.close();
        return cnt;
    }

    /**
     * Returns 0 when the file has no rating with an approved_date. Otherwise it stores the rank as
     * text in my_rank when it is positive: 4.5 becomes "4.5". The result is the number of updated
     * rows.
     */
    public long InsertRatingRank(String filename, float rank) {
        long result = 0;
        String query = "SELECT * FROM rating "
                + " WHERE filename=?"
                + " AND approved_date NOT NULL";
        try {
            Cursor cur = MainActivity.getDB().rawQuery(query, new String[]{String.valueOf(filename)});
            if (cur.getCount() == 0) return result;
            cur.moveToFirst();
            String approved = cur.getString(cur.getColumnIndex("approved_date"));
            cur.close();

            if (rank > 0 && approved != null && !approved.isEmpty()) {
                result = updateRow("rating", "my_rank", String.valueOf(rank), "filename", new String[]{filename});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;

    }

    public Cursor getRatingByWhere(String where) {

        // where follows the join directly, so it must begin with its own keyword, for example "
        // WHERE rating.my_rank>0", or be empty.
        String query = "SELECT * FROM rating "
                + " INNER JOIN objects ON objects.filename=rating.filename "
                + where;
        try {

            return MainActivity.getDB().rawQuery(query, null);
        } catch (SQLException sqle) {
            throw sqle;

        }
    }

    /**
     * Built from getFavoritesItems, so the points follow its nearest-first order. No favorites
     * gives an empty vector.
     */
    public Vector<LatLng> GetRoutePoints(String region) {
        Vector<LatLng> vgp = new Vector<>();
        Cursor cur = getFavoritesItems();
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                double lat = cur.getDouble(cur.getColumnIndex("latitude"));
                double lng = cur.getDouble(cur.getColumnIndex("longitude"));
                vgp.add(new LatLng(lat, lng));
            } while (cur.moveToNext());
        }
        cur.close();

        return vgp;
    }


}
