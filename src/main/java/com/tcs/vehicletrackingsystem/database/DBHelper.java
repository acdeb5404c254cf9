/*
 * Keeps pending tracking records in one SQLite table, tripinfo, behind a single shared helper
 * obtained from getInstance. setLocation and setEmployeeInfo each insert one row, and
 * selectFromSQLLite reads at most 100 rows back as InfoDto objects. The delete methods remove rows
 * by the _id range that spans the first and last element of a list or JSON array, by trip id, or
 * all at once. IMEInumber keeps the device id last given to setLocation or the setter, and the
 * read and delete methods pass it to the exception logger. Several methods close the database when
 * done, and the next getWritableDatabase or getReadableDatabase call reopens it.
 */
package com.tcs.vehicletrackingsystem.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.tcs.vehicletrackingsystem.models.InfoDto;
import com.tcs.vehicletrackingsystem.services.ExceptionLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/*
 * DBHelper is for creating,maintaining Local Sqlite database
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the framework call onUpgrade, which drops tripinfo and every pending row
     * in it before recreating the table.
     */
    static final int DATABASE_VERSION = 9;
    static final String DATABASE_NAME = "TCSTracking";
    static final String TABLE_NAME = "tripinfo";
    /**
     * AUTOINCREMENT keeps _id increasing and never reuses a removed id, which the range deletes
     * below depend on. Columns an insert leaves out take these defaults; for example, setLocation
     * never sets incorrectCount or associateType, so they become 0 and 'NA'. SQLite matches column
     * names case-insensitively, so inserting "latitude" fills Latitude.
     */
    static final String CREATE_DB_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " deviceIMEI" + " TEXT NOT NULL, "
            + " currentTime DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + " systemTime DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + " Latitude TEXT NOT NULL, "
            + " Longitude TEXT NOT NULL, "
            + " batteryLife INTEGER DEFAULT -1, "
            + " memoryUtilization INTEGER DEFAULT -1,"
            + " Emp_id TEXT DEFAULT 'NA', "
            + " Token TEXT DEFAULT 'NA', "
            + " TripId TEXT DEFAULT 'NA', "
            + " Flag TEXT DEFAULT 'NA',"
            + " incorrectCount INTEGER DEFAULT '0',"
            + " associateType TEXT DEFAULT 'NA');";
    String TAG = "TVTS_DBHelper";
    /**
     * The one shared instance, created lazily inside getInstance under the class lock.
     */
    private static DBHelper sInstance;
    /**
     * Null until setLocation or setIMEInumber runs.
     */
    String IMEInumber;

    /**
     * This is private. It counts the no-op range deletes in deleteLocationJSONArray, not just
     * consecutive ones, and starts again from zero once the third has removed the oldest rows.
     */
    private static int deleteCounter = 0;

    /**
     * Private, so all access goes through getInstance and shares one helper.
     */
    private  DBHelper(Context context){

        super(context, DATABASE_NAME, null , DATABASE_VERSION);
        Log.d(TAG,"Inside dbhelper constructor");
    }

    /**
     * Synchronized so concurrent first calls still create only one helper. After that the context
     * argument is ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getIMEInumber() {
        return IMEInumber;
    }

    public void setIMEInumber(String IMEInumber) {
        this.IMEInumber = IMEInumber;
    }

    /**
     * The framework calls this when the database file has no schema yet. Errors are only logged,
     * so a failure leaves no tripinfo table for later calls.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "inside onCreate");

        try {
            db.execSQL(CREATE_DB_TABLE);
            Log.i(TAG,"table created");

        } catch (SQLException e) {
            ExceptionLogger.exceptionLogger("", "DBHelper::createTable::", e.getMessage(), new Date());
            Log.e("DBHelper", e.getMessage());
        } catch (Exception e) {
            ExceptionLogger.exceptionLogger("", "DBHelper::createTable::", e.getMessage(), new Date());
            Log.e("DBhelper", e.getMessage());
        }

    }

    /**
     * Both branches drop and recreate the table, so any version change handled here discards all
     * stored rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion>oldVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            Log.i(TAG,"new versionnnnnnnnnnnnnnnnnnnnnnnnnn " +
                    "database" + db + "old version" + oldVersion + "new version" + newVersion);
            onCreate(db);
        }else{
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            Log.i(TAG,"new versionnnnnnnnnnnnnnnnnnnnnnnnnn " +
                    "database" + db + "old version" + oldVersion + "new version" + newVersion);
            onCreate(db);
        }
    }

    /**
     * to set the values in Local Sqlite and returns Position of The row Added
     */

    public long setLocation(String TripId,String deviceIMEI, Date currentTime, double latitude,
                            double longitude,String Flag,Float memoryUtilization) {
        long result;

        // Opened here and closed in finally, so each call opens and closes the database.
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            // Remembered so later exception logs from this helper carry the same device id.
            this.IMEInumber = deviceIMEI;
            ContentValues cv = new ContentValues(10);
            cv.put("deviceIMEI", deviceIMEI);
            cv.put("TripId", TripId);
            // Stored as Date.toString() text. The table's CURRENT_TIMESTAMP default only applies
            // when the column is left out.
            cv.put("currentTime", currentTime.toString());
            cv.put("systemTime", new Date().toString());
            cv.put("latitude", latitude);
            cv.put("longitude", longitude);
            cv.put("batteryLife", -1);
            // A Float put into an INTEGER column keeps its fraction unless it is whole. For
            // example, 45.0 is stored as 45, while 45.5 stays 45.5 and reads back as 45 through
            // getInt in selectFromSQLLite.
            cv.put("memoryUtilization", memoryUtilization);
            cv.put("Emp_id", "NA");
            cv.put("Token", "NA");
            cv.put("Flag", Flag);
            // insert returns the new row id, or -1 when SQLite rejects the row. The nullColumnHack
            // is never used because cv is never empty.
            result = sqLiteDatabase.insert(TABLE_NAME, "name", cv);

        } catch (SQLiteException e) {
            // 0 marks an exception caught here, distinct from insert's -1.
            result = 0;
            Log.d(TAG,"insert Exception");
            ExceptionLogger.exceptionLogger(deviceIMEI, "DBHelper::setLocation::", e.getMessage(), new Date());
        } finally {
            sqLiteDatabase.close();
        }
        return result;
    }

    /**
     * To get Array of InfoDto of at most 100 records
     */

    public ArrayList<InfoDto> selectFromSQLLite() {
        ArrayList<InfoDto> arrayList = new ArrayList<InfoDto>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cur = null;
        try {
            // No ORDER BY is given, so rows come back in whatever order SQLite returns them. The
            // delete methods take the first and last elements of this list as the id range.
            cur = sqLiteDatabase
                    .query(TABLE_NAME,
                            new String[] { "_id", "deviceIMEI", "currentTime", "systemTime",
                                    "latitude", "longitude", "batteryLife", "memoryUtilization",
                                    "Emp_id", "Token", "TripId", "Flag", "incorrectCount", "associateType" },
                            null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cur.moveToFirst();
            int i = 0;
            while (!cur.isAfterLast()) {
                InfoDto rowdto = new InfoDto();
                rowdto.setLocationId(cur.getInt(0));
                rowdto.setDeviceIMEI(cur.getString(1));
                rowdto.setCurrentTime(cur.getString(2));
                // The stored systemTime (column 3) is not read; each object gets the current time
                // instead.
                rowdto.setSystemTime(new Date().toString());
                rowdto.setLatitude(cur.getString(4));
                rowdto.setLongitude(cur.getString(5));
                rowdto.setBatteryLife(cur.getInt(6));
                rowdto.setMemoryUtilization(cur.getInt(7));
                rowdto.setEmpId(cur.getString(8));
                rowdto.setToken(cur.getString(9));
                rowdto.setTripId(cur.getString(10));
                rowdto.setFlag(cur.getString(11));
                rowdto.setIncorrectCount(cur.getInt(12));
                rowdto.setAssociateType(cur.getString(13));
                cur.moveToNext();
                arrayList.add(rowdto);
                i++;
                // The count is checked after each add, so the list holds at most 100 rows. For
                // example, 250 stored rows yield the first 100.
                if (i == 100) {
                    break;
                }
            }
            Log.d(TAG,"selectFromSQLLite arraylistSize: "+ arrayList.size());
            return arrayList;

        } catch (SQLException e) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::selectFromSQLLite::",
                    e.getMessage(), new Date());
        } catch (Exception ex) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::selectFromSQLLite::",
                    ex.getMessage(), new Date());
        } finally {
            if (cur != null) {
                cur.close();
            }
            sqLiteDatabase.close();
        }
        // Reached only after an exception, and returns whatever rows were added before it.
        return arrayList;
    }


    /**
     * To delete Records using Array of InfoDto
     * @param returnAraayList ----------->Array of InfoDto
     * @return returnValue -------------->true on Success otherwise false
     */
    public boolean deleteLocation(ArrayList<InfoDto> returnAraayList) {
        boolean returnValue = false;
        Cursor c = null, cAfter = null;
        try {
            Gson gson = new Gson();
            Type listInfoType = new TypeToken<List<InfoDto>>() {
            }.getType();
            // Serialized only for the debug log below.
            JsonArray arrayFromList = (gson.toJsonTree(returnAraayList, listInfoType).getAsJsonArray());
            String returnJSon = arrayFromList.toString();
            Log.d(TAG," DBHelper returnAraayList :" + returnJSon);

            // Not closed by this method, unlike setLocation.
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            c = sqLiteDatabase.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
            Log.d(TAG,"deleteLocation before new" + c.getCount());
            // BETWEEN is inclusive and also removes ids between the two ends that are not in the
            // list. For example, ids 5, 7, 9 delete 5 through 9, including 6 and 8. An empty list
            // makes get(0) throw, which lands in the catch and returns false.
            String deleteQuery = "delete from tripinfo where _id between " + returnAraayList.get(0).getLocationId() + " and " + returnAraayList.get(returnAraayList.size() - 1).getLocationId();
            Log.d(TAG,"delete query "+deleteQuery);
            sqLiteDatabase.execSQL(deleteQuery);
            cAfter = sqLiteDatabase.rawQuery("Select * from " + TABLE_NAME, null);
            Log.d(TAG,"deleteLocation after new" + cAfter.getCount());

            // nothing was deleted by the range query, so delete everything below the last id
            if ( c.getCount() == cAfter.getCount()) {
                Log.d(TAG, "Inside dbhelper deleteLocation new logic before" + String.valueOf(deleteCounter));

                String deleteQuery1  = "delete from tripinfo where _id <" + returnAraayList.get(returnAraayList.size() - 1).getLocationId();
                Log.d(TAG, "delete query1 " + deleteQuery1);
                sqLiteDatabase.execSQL(deleteQuery1);

                Cursor cNewLogic = sqLiteDatabase.rawQuery("Select * from " + TABLE_NAME, null);
                Log.d(TAG, "deleteLocation new logic after" + cNewLogic.getCount());
                cNewLogic.close();
            }

            // Returns true even when neither delete removed a row.
            returnValue = true;
            c.close();
            cAfter.close();
        } catch (SQLException e) {
            returnValue = false;
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::deleteLocation::",
                    e.getMessage(), new Date());
        } catch (Exception e) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::deleteLocation::",
                    e.getMessage(), new Date());
            returnValue = false;
        } finally {
            if (c != null) {
                c.close();
            }
            if (cAfter != null) {
                cAfter.close();
            }
        }
        return returnValue;
    }

    /**
     * To set Employee Details Into Local Sqlite
     * @param TripId
     * @param IMEInumber -------> IMEI Number
     * @param currentTime
     * @param cardId
     * @param correctDrop
     * @param Flag
     * @param latitude
     * @param longitude
     * @param batteryLife
     * @param Memory_utilization
     * @param Incorrect_COUNT
     * @param associateType
     * @return Long ----- RowId of the Inserted Record
     */
    public long setEmployeeInfo(String TripId, String IMEInumber, Date currentTime, String cardId,
                                String correctDrop, String Flag, double latitude, double longitude,
                                int batteryLife, int Memory_utilization, Integer Incorrect_COUNT, String associateType) {
        SQLiteDatabase sqLiteDatabase;
        long result = 0;
        // Not closed by this method, unlike setLocation.
        sqLiteDatabase = this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues(10);
            cv.put("deviceIMEI", IMEInumber);
            cv.put("TripId", TripId);
            cv.put("currentTime", currentTime.toString());
            cv.put("systemTime", new Date().toString());
            cv.put("latitude", latitude);
            cv.put("longitude", longitude);
            cv.put("batteryLife", batteryLife);
            cv.put("memoryUtilization", Memory_utilization);
            cv.put("Emp_id", cardId);
            // The Token column holds the correctDrop argument.
            cv.put("Token", correctDrop);
            cv.put("Flag", Flag);
            cv.put("incorrectCount",Incorrect_COUNT);
            cv.put("associateType", associateType);
            System.out.println("from employeee info::::::: "+ "IMEI: "+IMEInumber+" empid: "+cardId+" token: "+correctDrop+" Flag:"+Flag+" incorrectCount: "+Incorrect_COUNT+" assType:"+associateType);
            // Returns the new row id, or -1 if SQLite rejects the row.
            result = sqLiteDatabase.insert(TABLE_NAME, "name", cv);
        } catch (Exception e) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::setEmployeeInfo::",
                    e.getMessage(), new Date());
            // 0 marks an exception caught here.
            result = 0;

        }
        return result;
    }


    public boolean isTableExists(SQLiteDatabase mDatabase) {
        // A null or closed handle is reported as no table, without querying.
        if (mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }
        // COUNT(*) returns one row even when nothing matches, so count is 0 or 1 for the table
        // name.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", TABLE_NAME});
        if (!cursor.moveToFirst()) {
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    public boolean deleteLocationJSONArray(JSONArray infoJSON) {
        boolean returnValue = false;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            // length() is never negative, so any non-null array passes. An empty one then fails at
            // getJSONObject(0), is caught, and returns false.
            if (infoJSON != null && infoJSON.length() >= 0) {
                Cursor c = sqLiteDatabase.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
                Log.d(TAG,"deleteLocation before" + c.getCount());
                // The locationId values are concatenated straight into the SQL text, and BETWEEN
                // with a larger first value matches nothing.
                sqLiteDatabase.execSQL("delete from " + TABLE_NAME + " where _id between "
                        + infoJSON.getJSONObject(0).get("locationId") + " and "
                        + infoJSON.getJSONObject(infoJSON.length()-1).get("locationId"));
                Cursor cAfter = sqLiteDatabase.rawQuery("Select * from " + TABLE_NAME, null);
                Log.d(TAG,"deleteLocation after " + cAfter.getCount());
                // count the calls where the range delete removed nothing
                if (c.getCount() == cAfter.getCount()) {
                    deleteCounter++;
                }

                // after 3 such calls, delete the oldest rows instead
                if (deleteCounter >= 3) {
                    // The array length is bound as the LIMIT value, so this removes as many oldest
                    // rows as the array has elements.
                    sqLiteDatabase.execSQL("delete from " + TABLE_NAME + " where _id in (select _id from " + TABLE_NAME + " order by _id asc limit ?)", new Object[]{infoJSON.length()});
                    deleteCounter = 0;
                }
                returnValue = true;
                c.close();
                cAfter.close();
            } else {
                returnValue = false;
            }
        } catch (SQLException e) {
            returnValue = false;
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::deleteLocation::",
                    e.getMessage(), new Date());
        } catch (Exception e) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::deleteLocation::",
                    e.getMessage(), new Date());
            returnValue = false;
        } finally {
            // Close the database
            sqLiteDatabase.close();
        }
        return returnValue;
    }


    /**
     * to delete the rows of the given trip id
     */


    public void deleteRowsById(String tripId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try{
            String query = "SELECT  * FROM tripinfo where TripId=?";
            // String.valueOf(null) yields "null", so a null tripId matches rows whose TripId text
            // is "null".
            String[] args = new String[]{String.valueOf(tripId)};
            Cursor c = sqLiteDatabase.rawQuery(query, args);
            Log.d(TAG,"deleteRowsById before" + c.getCount());
            c.close();
            // Parameter binding passes the trip id as a value, so quotes in it need no escaping.
            sqLiteDatabase.execSQL("delete from "+TABLE_NAME+" where TripId=?", args);
             c = sqLiteDatabase.rawQuery(query, args);
            Log.d(TAG,"deleteRowsById after" + c.getCount());
            c.close();
             // Each selectFromSQLLite call reads up to 100 rows and closes the database it opened,
             // and the list's toString goes into this log line.
             Log.d(TAG,"pending records" + selectFromSQLLite());
            selectFromSQLLite();

        }catch (SQLException e) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::deleteLocation::",
                    e.getMessage(), new Date());
        } finally {
            sqLiteDatabase.close();
        }

    }
    /**
     * Only SQLException is caught, and close() in finally runs on every path.
     */
    public void deleteRows() {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            Cursor c = sqLiteDatabase.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
            Log.d(TAG,"DBHelper before after success last" + c.getCount());
            c.close();
            // Removes every row, pending and old alike. The AUTOINCREMENT counter is kept, so new
            // ids continue above the old ones.
            sqLiteDatabase.execSQL("delete from " + TABLE_NAME);
            c = sqLiteDatabase.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
            Log.d(TAG,"DBHelper after success last" + c.getCount());
            c.close();
        } catch (SQLException e) {
            ExceptionLogger.exceptionLogger(IMEInumber, "DBHelper::deleteLocation::",
                    e.getMessage(), new Date());
        } finally {
            // Closes the helper's open database, and the next get call reopens it.
            close();
        }

    }

}
