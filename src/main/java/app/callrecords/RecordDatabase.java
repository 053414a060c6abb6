/*
 * Stores call-recording metadata, blocked phone numbers and per-file notes in SQLite tables whose
 * names each caller passes in, while the column names are fixed here. Every method borrows the
 * shared connection from DatabaseManager with openDatabase and hands it back with closeDatabase
 * before returning, so DatabaseManager.initializeInstance must have been called first. Rows are
 * matched by file_name for recordings and notes, and by phone_number for number entries.
 */
package app.callrecords;

import app.calllist.CallRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import calllog.IgnoreEntry;

import com.calnera.callrecorderNew.AppHelper;

import java.util.ArrayList;

public class RecordDatabase extends SQLiteOpenHelper {

    public RecordDatabase(Context context){
        // The database file is named "db" at schema version 1; onUpgrade runs only when a higher
        // version is passed here.
        super(context, "db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables are created here
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On any version increase the timer table is dropped and onCreate is run again against the
        // same database.
        if (newVersion > oldVersion) {
            String sql = "DROP TABLE IF EXISTS timer";
            db.execSQL(sql);

            onCreate(db);
        }
    }

    /**
     * Copies each CallRecord field into its column and returns the new row ID, or -1 when SQLite
     * rejects the insert.
     */
    public long insertCallRecord(String tableName,CallRecord record) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("file_name",record.getFileName());
        cv.put("dated",record.getDate());
        cv.put("contact_name",record.getDisplayName());
        cv.put("phone_number",record.getPhoneNumber());
        // Stored as 1 or 0; getCallRecord treats only 1 as incoming.
        cv.put("call_in_or_out",record.isIncoming() ? 1 : 0);
        cv.put("call_duration",record.getDuration());
        cv.put("file_size",record.getFileSize());
        long res = db.insert(tableName, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return res;
    }

    /**
     * Stores a single phone_number column and returns the row ID, or -1 on failure.
     */
    public long insertPhoneNumber(String phone,String tableName){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues cv = new ContentValues();
        cv.put("phone_number",phone);

        long res = db.insert(tableName,null,cv);
        DatabaseManager.getInstance().closeDatabase();
        return res;
    }

    /**
     * Adds a new note row for the file. A second call for the same file adds another row unless
     * the table's own constraints refuse it, in which case -1 is returned.
     */
    public long insertFileNote(String tableName,String fileName,String note){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("file_name", fileName);
        cv.put("note", note);

        long res = db.insert(tableName, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return res;
    }

    /**
     * Rows come back with the highest id first. Any exception is shown as a toast with its
     * message, and the entries read so far are returned, so callers get an empty or partial list
     * rather than an error.
     */
    public ArrayList<IgnoreEntry> getPhoneEntries(Context context,String tableName){
        ArrayList<IgnoreEntry> entries = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            Cursor cursor = db.query(tableName, null, null, null, null, null, "id DESC");

            if (cursor != null) {

                // Each row becomes an IgnoreEntry built from its id and phone_number.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor
                            .getColumnIndex("id"));
                    String phone = cursor.getString(cursor
                            .getColumnIndex("phone_number"));
                    IgnoreEntry entry = new IgnoreEntry(id,phone);
                    entries.add(entry);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {
            AppHelper.showToast(context,e.getMessage());
            DatabaseManager.getInstance().closeDatabase();
        }
        return  entries;
    }

    /**
     * Returns every file_name in the table in the order SQLite yields them, without sorting and
     * without removing duplicates.
     */
    public ArrayList<String> getFileNames(String tableName){
        ArrayList<String> fileNames = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c =
                db.query(tableName, new String[]{"file_name"},
                        null, null, null, null, null);
        if (c != null) {

            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("file_name"));
                fileNames.add(name);
            }
            c.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return fileNames;
    }

    /**
     * Removes every row with that number and reports true when at least one row was deleted.
     */
    public boolean deleteByPhoneNumber(String number,String tableName){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean result = db.delete(tableName,
                "phone_number=?", new String[]{number}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Changes the note of all rows with that file name. It returns false and inserts nothing when
     * no row matches, so a new file's note must be added with insertFileNote.
     */
    public boolean updateNote(String tableName,String fileName,String note){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("note", note);
        boolean result = db.update(tableName, cv, "file_name=?",
                new String[]{fileName}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Inserts only file_name, leaving the other columns out of the insert.
     */
    public long insertFileName(String fileName,String tableName){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("file_name", fileName);
       long result = db.insert(tableName, null, cv);
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Uses the same matching as updateNote, but rewrites contact_name instead.
     */
    public boolean updateContactName(String tableName,String fileName,String contactName){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("contact_name", contactName);
        boolean result = db.update(tableName,cv,"file_name=?",
                new String[]{fileName}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    public boolean deleteByFileNameContact(String fileName,String tableName){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean result = db.delete(tableName,
                "file_name=?", new String[]{fileName}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Runs a distinct query on file_name and counts the rows by stepping the cursor. Any row gives
     * true; an empty result or a null cursor gives false.
     */
    public boolean existsFileName(String name,String tableName){
        new AppHelper();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query(true,tableName,
                null,
                "file_name=?", new String[]{name}, null, null, null, null);
        if (c != null) {
            int count = 0;
            while (c.moveToNext()) {
                count++;
            }

            c.close();
            DatabaseManager.getInstance().closeDatabase();
            if (count <= 0) {
                return false;
            } else {
                return true;
            }
        } else {
            DatabaseManager.getInstance().closeDatabase();
            return false;
        }
    }

    /**
     * Like deleteByFileNameContact and deleteRecordByFileName, this removes all rows with that
     * file name and returns true only if one or more were deleted.
     */
    public boolean deleteFileRecord(String recordTableName,String fileName){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean result = db.delete(recordTableName,
                "file_name=?", new String[]{fileName}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Returns the note column of the first row for that file name, or null when no row matches.
     */
    public String getNote(String tableName,String fileName) throws java.sql.SQLException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(true,tableName,
                null,
                "file_name=?", new String[]{fileName}, null, null, null, null);
        String note = null;
        // moveToFirst places the cursor on the first row, which the read below depends on. With no
        // rows, the else branch closes everything and null is returned.
        if (cursor != null
                && (cursor.moveToFirst() || cursor.getCount() != 0)) {

            note = cursor.getString(cursor
                    .getColumnIndex("note"));
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();

        } else {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return note;
    }

    public boolean deleteRecordByFileName(String tableName,String name){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean result = db.delete(tableName, "file_name=?",
                new String[]{name}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Builds a CallRecord from the first row matching the file name, or returns null when none
     * does. All columns are read before the cursor is closed, because a closed cursor can no
     * longer be read. The record is filled only after the connection is handed back.
     */
    public CallRecord getCallRecord(String tableName,String fileName){
        CallRecord callRecord = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(true,tableName,
                null,
                "file_name=?", new String[]{fileName}, null, null, null, null);
        if (cursor != null
                && (cursor.moveToFirst() || cursor.getCount() != 0)) {
            String date = cursor.getString(cursor
                    .getColumnIndex("dated"));
            String name = cursor.getString(cursor
                    .getColumnIndex("contact_name"));
            String phone = cursor.getString(cursor
                    .getColumnIndex("phone_number"));
            int type = cursor.getInt(cursor
                    .getColumnIndex("call_in_or_out"));
            String duration = cursor.getString(cursor
                    .getColumnIndex("call_duration"));
            String fileSize = cursor.getString(cursor
                    .getColumnIndex("file_size"));
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
            callRecord = new CallRecord();
            callRecord.setFileName(fileName);
            callRecord.setDate(date);
            callRecord.setDisplayName(name);
            callRecord.setPhoneNumber(phone);
            // 1 means incoming; any other stored value means outgoing.
            callRecord.setIncoming(type == 1);
            callRecord.setDuration(duration);
            callRecord.setFileSize(fileSize);
        } else {
            DatabaseManager.getInstance().closeDatabase();
        }
        return callRecord;
    }

}
