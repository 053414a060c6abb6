/*
 * Tests the auto-delete feature. A boot broadcast schedules a daily alarm for AutoDeleteService
 * only when "autoDeleteRecordings" is true. Running the service removes recordings older than the
 * day limit unless they are marked "important", moving them to the .bin folder or, with
 * "moveToRecycleBin" off, deleting both the file and its calls_details row.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.callrecords.RecordDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AutoDeleteTest extends AppTestBase {

    private File recordingDaysAgo(String prefix, int days) throws Exception {
        // The time is days × 86400000 ms before now. The long literal keeps the product from
        // overflowing: 30 days is 2,592,000,000 ms, which is above the int maximum of
        // 2,147,483,647.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() - days * 86400000L));
        // Gives names such as "Incoming_5551234_" followed by the yyyyMMdd_HHmmss date and ".wav".
        return recording(appDir, prefix + "_" + date + ".wav");
    }

    private ShadowAlarmManager.ScheduledAlarm bootAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run before the alarm manager is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void bootSchedulesTheDailyServiceOnlyWhenOn() {
        // With the preference unset, booting schedules no alarm.
        assertNull(bootAlarm());
        Prefs.saveBoolean("autoDeleteRecordings", true);
        ShadowAlarmManager.ScheduledAlarm alarm = bootAlarm();
        assertNotNull(alarm);
        // The alarm repeats once a day and targets AutoDeleteService.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AutoDeleteService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private void runService() {
        // The service is created and started with flags 0 and start id 1, which runs one pass.
        Robolectric.buildService(AutoDeleteService.class, new Intent(app, AutoDeleteService.class))
                .create().startCommand(0, 1);
    }

    @Test
    public void removesOldUnstarredRecordings() throws Exception {
        File old = recordingDaysAgo("Incoming_5551234", 20);
        File starred = recordingDaysAgo("Outgoing_5559876", 30);
        File recent = recordingDaysAgo("Incoming_5550000", 2);
        new RecordDatabase(app).insertFileName(starred.getName(), "important");

        runService();
        // A fixed sleep is used because the expected result is that nothing changes, and waitUntil
        // cannot wait for something that does not happen.
        Thread.sleep(300);
        assertTrue(old.exists());

        Prefs.saveBoolean("autoDeleteRecordings", true);
        runService();
        // With the default day count, the 20-day file goes to the bin. The starred 30-day file
        // stays, and so does the 2-day file.
        waitUntil(() -> !old.exists());
        assertTrue(new File(binDir, old.getName()).exists());
        assertTrue(starred.exists());
        assertTrue(recent.exists());

        Prefs.saveBoolean("moveToRecycleBin", false);
        // A limit of 1 day makes the 2-day file old enough, and with the bin turned off it is
        // deleted outright.
        Prefs.saveInt("autoDeleteDays", 1);
        RecordDatabase db = new RecordDatabase(app);
        // A row is added for the file so the test can check that deletion also removes it.
        db.insertCallRecord("calls_details",
                AppHelper.createCallDetails(app, recent, AppHelper.parseDateFromFileName(recent.getPath())));
        runService();
        // The file goes first, then its row.
        waitUntil(() -> !recent.exists() && db.getCallRecord("calls_details", recent.getName()) == null);
        // Nothing went to the bin this time.
        assertFalse(new File(binDir, recent.getName()).exists());
        assertNull(db.getCallRecord("calls_details", recent.getName()));
        assertTrue(starred.exists());
    }
}
