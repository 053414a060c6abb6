/*
 * Checks AppHelper's name parsing and formatting, Prefs defaults and limits, CallStateReceiver's
 * state machine through a recording subclass, RecordDatabase table operations and filtering in the
 * three list adapters. The tests share static state: Prefs reads the manufacturer set with
 * ShadowBuild, CallStateReceiver keeps the previous state in lastState, and DatabaseManager hands
 * out one shared database.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;

import app.calllist.BinListAdapter;
import app.calllist.CallListAdapter;
import app.calllist.CallRecord;
import app.calllist.RecycleBinAdapter;
import app.callrecords.DatabaseManager;
import app.callrecords.RecordDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules the jobs rest on: file names, preferences, call states and the database.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void fileNameRules() throws Exception {
        // Names follow Direction_number_yyyyMMdd_HHmmss.wav, and the number is the second part.
        String name = "Incoming_5551234_20261201_101530.wav";
        assertEquals("5551234", AppHelper.extractPhoneNumber(name));
        // A name missing its date and time parts yields no number. Null input yields null and does
        // not throw.
        assertNull(AppHelper.extractPhoneNumber("Incoming_5551234.wav"));
        assertNull(AppHelper.extractPhoneNumber(null));
        // Everything up to and including the first underscore is dropped, and a name with no
        // underscore comes back unchanged.
        assertEquals("5551234_20261201_101530.wav", new AppHelper().stripFilePrefix(name));
        assertEquals("plain.wav", new AppHelper().stripFilePrefix("plain.wav"));

        // The folders in the path are ignored, and only the file name is parsed.
        Date date = AppHelper.parseDateFromFileName("/tmp/AcmeCR/" + name);
        // Parsing and formatting both use the default time zone, so the clock time comes back as
        // written.
        assertEquals("2026-12-01 10:15:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        // A short date part (2026) or a missing extension gives null.
        assertNull(AppHelper.parseDateFromFileName("Incoming_5551234_2026_101530.wav"));
        assertNull(AppHelper.parseDateFromFileName("Incoming_5551234_20261201_101530"));

        AppHelper helper = new AppHelper();
        assertTrue(helper.isCallRecording(recording(appDir, name)));
        // A Call_ prefix with UNKNOWN in place of a number still counts as a recording.
        assertTrue(helper.isCallRecording(recording(appDir, "Call_UNKNOWN_20261201_101530.wav")));
        assertFalse(helper.isCallRecording(recording(appDir, "notes.txt")));
        // This path is never created, so it is rejected just as the .txt file is.
        assertFalse(helper.isCallRecording(new File(appDir, "Outgoing_folder")));

        // 3725 s is 1 h, 2 min and 5 s, so the result is 01:02:05.
        assertEquals("01:02:05", AppHelper.formatDuration(3725));
        assertEquals("00:00:09", AppHelper.formatDuration(9));
        // The expected strings depend on the locale: the grouping comma in "1,023" comes from the
        // US locale.
        Locale.setDefault(Locale.US);
        assertEquals("1,023 B", AppHelper.formatFileSize(1023));
        // 1536 / 1024 = 1.5 KB, and 5242880 = 5 × 1048576 gives 5 MB.
        assertEquals("1.5 KB", AppHelper.formatFileSize(1536));
        assertEquals("5 MB", AppHelper.formatFileSize(5242880));
        File empty = new File(appDir, "Outgoing_5559876_20261201_101530.wav");
        empty.createNewFile();
        // A zero-byte file gives a size written as "0Kb", which is not the formatFileSize style,
        // and a zero duration. The Outgoing prefix marks it as not incoming.
        CallRecord record = AppHelper.createCallDetails(app, empty, new Date());
        assertEquals("0Kb", record.getFileSize());
        assertEquals("00:00:00", record.getDuration());
        assertFalse(record.isIncoming());
    }

    @Test
    public void preferences() {
        // On a "samsung" build the default source is 1, and the record source follows that default
        // until one is set.
        ShadowBuild.setManufacturer("samsung");
        assertEquals(1, Prefs.getDefaultSource());
        assertEquals(1, Prefs.getRecordSource());
        ShadowBuild.setManufacturer("Acme");
        assertEquals(0, Prefs.getDefaultSource());
        Prefs.setRecordSource(6);
        assertEquals(6, Prefs.getRecordSource());
        Prefs.setQuality(5);
        assertEquals(5, Prefs.getInt("recorder_quality", 0));
        // Out-of-range values, here 11 and then 0, are stored as 1 and not as the value passed.
        Prefs.setQuality(11);
        assertEquals(1, Prefs.getInt("recorder_quality", 0));
        Prefs.setQuality(0);
        assertEquals(1, Prefs.getInt("recorder_quality", 0));
    }

    /** Writes down which callbacks a state sequence gives. */
    static class StateLog extends CallStateReceiver {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("ended " + number);
        }

        @Override
        protected void onCallFinished(Context ctx, String number, Date start, Date end) {
            calls.add("finished " + number);
        }

        @Override
        protected void onRinging(Context ctx, String number, Date start) {
            calls.add("ringing " + number);
        }

        @Override
        protected void onRingingEnded(Context ctx, String number, Date start) {
            calls.add("missed " + number);
        }

        @Override
        protected void onIncomingAnswered(Context ctx, String number, Date start) {
            calls.add("answered " + number);
        }

        @Override
        protected void onOutgoingStarted(Context ctx, String number, Date start) {
            calls.add("outgoing " + number);
        }
    }

    @Test
    public void callStateChanges() throws Exception {
        // lastState is static and outlives earlier tests, so it is reset to idle; otherwise the
        // first ringing could be read as a different transition.
        setStatic(CallStateReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        StateLog log = new StateLog();
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_RINGING, "555");
        // The repeated ringing state adds no entry.
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_RINGING, "555");
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_IDLE, null);
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_RINGING, "666");
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_OFFHOOK, null);
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_IDLE, null);
        // Traced: ringing after idle gives ringing; idle after ringing gives missed; offhook after
        // ringing gives answered, then idle gives finished. Offhook straight from idle gives
        // outgoing, then idle gives ended. The later null numbers keep 666 from the last ringing.
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_OFFHOOK, null);
        log.onPhoneStateChanged(app, TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(List.of("ringing 555", "missed 555", "ringing 666", "answered 666", "finished 666",
                "outgoing 666", "ended 666"), log.calls);
    }

    @Test
    public void databaseTables() throws Exception {
        RecordDatabase db = new RecordDatabase(app);
        CallRecord call = new CallRecord();
        call.setFileName("Incoming_5551234_20261201_101530.wav");
        call.setDate("01 Dec 2026 10:15:30");
        call.setDisplayName("Alice");
        call.setPhoneNumber("5551234");
        call.setIncoming(true);
        call.setDuration("00:01:00");
        call.setFileSize("1 KB");
        db.insertCallRecord("calls_details", call);
        CallRecord read = db.getCallRecord("calls_details", call.getFileName());
        assertEquals("Alice", read.getDisplayName());
        assertEquals("00:01:00", read.getDuration());
        assertTrue(read.isIncoming());
        // The same object, saved under a second name with incoming false, becomes a second row.
        // That is why two file names are counted below.
        call.setFileName("Outgoing_5559876_20261201_101530.wav");
        call.setIncoming(false);
        db.insertCallRecord("calls_details", call);
        assertFalse(db.getCallRecord("calls_details", call.getFileName()).isIncoming());
        // Update returns true only when a row matched, which is why the update after the delete
        // further down returns false.
        assertTrue(db.updateContactName("calls_details", call.getFileName(), "Bob"));
        assertEquals("Bob", db.getCallRecord("calls_details", call.getFileName()).getDisplayName());
        assertEquals(2, db.getFileNames("calls_details").size());
        assertTrue(db.deleteRecordByFileName("calls_details", call.getFileName()));
        assertNull(db.getCallRecord("calls_details", call.getFileName()));

        db.insertFileNote("notes", "a.wav", "first");
        assertTrue(db.updateNote("notes", "a.wav", "second"));
        assertEquals("second", db.getNote("notes", "a.wav"));
        assertTrue(db.deleteFileRecord("notes", "a.wav"));
        assertNull(db.getNote("notes", "a.wav"));
        assertFalse(db.updateNote("notes", "a.wav", "third"));

        db.insertFileName("a.wav", "important");
        assertTrue(db.existsFileName("a.wav", "important"));
        assertTrue(db.deleteByFileNameContact("a.wav", "important"));
        assertFalse(db.existsFileName("a.wav", "important"));

        db.insertPhoneNumber("111", "ignore_list");
        db.insertPhoneNumber("222", "ignore_list");
        // The entry inserted later comes first in the list.
        assertEquals("222", db.getPhoneEntries(app, "ignore_list").get(0).getPhoneNumber());
        assertTrue(db.deleteByPhoneNumber("111", "ignore_list"));
        assertEquals(1, db.getPhoneEntries(app, "ignore_list").size());

        // Each lookup above that found its row gave the shared database back, so the last close
        // closes it.
        SQLiteDatabase shared = DatabaseManager.getInstance().openDatabase();
        DatabaseManager.getInstance().closeDatabase();
        // The database is closed only after every opened connection has been given back.
        assertFalse(shared.isOpen());
    }

    /**
     * Builds a list row in memory with no database, using the number parsed from the name as its
     * display name.
     */
    private CallRecord listed(String name) {
        CallRecord record = new CallRecord();
        record.setFilePath(appDir + "/" + name);
        record.setFileName(name);
        record.setPhoneNumber(AppHelper.extractPhoneNumber(name));
        record.setDisplayName(record.getPhoneNumber());
        return record;
    }

    @Test
    public void listsKeepWhatIsAddedAndRemovedWhileFiltered() throws Exception {
        // The same scenario runs against each adapter kind: 0, 1 and 2.
        for (int kind = 0; kind < 3; kind++) {
            CallRecord kept = listed("Incoming_5551234_20261201_101500.wav");
            CallRecord removed = listed("Outgoing_5559876_20261202_111500.wav");
            CallRecord added = listed("Incoming_5550000_20261203_121500.wav");
            ArrayList<CallRecord> records = new ArrayList<>(List.of(kept, removed));
            ArrayAdapter adapter = kind == 0 ? new CallListAdapter(app, R.layout.call_list_item, records)
                    : kind == 1 ? new BinListAdapter(app, R.layout.bin_list_item, records)
                    : new RecycleBinAdapter(app, R.layout.bin_list_item, records);
            adapter.getFilter().filter("9876");
            waitUntil(() -> adapter.getCount() == 1);
            // The list is changed while the "9876" filter is active. Clearing the filter must show
            // the full list with removed gone and added kept, in the order kept, added.
            adapter.remove(removed);
            adapter.add(added);
            adapter.getFilter().filter("");
            waitUntil(() -> adapter.getCount() == 2);
            assertEquals(List.of(kept, added), List.of(adapter.getItem(0), adapter.getItem(1)));
        }
    }
}
