/*
 * Checks that the application made from the manifest is a CallRecorderApplication and has its "db"
 * database file, that RecordDatabase can write to and read from its tables, and that
 * CallRecorderService starts only after the "legally_allowed" preference is true and onCreate runs
 * again.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.calllist.CallRecord;
import app.callrecords.RecordDatabase;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startCopiesTheDatabaseAndStartsTheRecorderOnceAllowed() throws Exception {
        assertTrue(app instanceof CallRecorderApplication);
        assertTrue(app.getDatabasePath("db").exists());
        RecordDatabase db = new RecordDatabase(app);
        CallRecord call = new CallRecord();
        call.setFileName("Incoming_5551234_20261201_101530.wav");
        call.setDisplayName("5551234");
        call.setPhoneNumber("5551234");
        // Each insert returns a positive value when the row was written.
        assertTrue(db.insertCallRecord("calls_details", call) > 0);
        assertTrue(db.insertFileNote("notes", call.getFileName(), "note") > 0);
        assertTrue(db.insertFileName(call.getFileName(), "important") > 0);
        assertTrue(db.insertPhoneNumber("5551234", "ignore_list") > 0);
        assertEquals("5551234", db.getCallRecord("calls_details", call.getFileName()).getPhoneNumber());
        // Before the preference is set, starting the app has not started any service.
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.saveBoolean("legally_allowed", true);
        // onCreate is called by hand so that the app start runs again with the preference now
        // true.
        app.onCreate();
        assertEquals(CallRecorderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
