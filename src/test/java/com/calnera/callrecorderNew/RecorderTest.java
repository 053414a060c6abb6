/*
 * Replays a call as broadcasts, collects the intents the receiver sends, hands them one by one to
 * a single started service, and checks the WAV file and the dialog that follows. The microphone is
 * replaced by a paced source with a repeating byte pattern, and the stored call state is reset
 * before each test. Tests call `phoneState` in call order, then `deliverToService`, then
 * `openDialog`. Command 2 starts a recording and command 3 comes after the call ends, so an
 * ignored or disabled call yields only 3.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.callrecords.RecordDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The call flow as Android delivers it: broadcasts to CallReceiver, the intents it sends to
 * CallRecorderService, and the intent the service sends to MessageDialog.
 */
public class RecorderTest extends AppTestBase {

    /**
     * One controller serves every delivery, so the later command reaches the same service instance
     * that the start command set up.
     */
    private ServiceController<CallRecorderService> service;
    /**
     * Incremented for every delivery, so each command gets a new start id.
     */
    private int startId;

    @Before
    public void pacedMicrophone() throws Exception {
        // The stored state is static and survives between tests, so it is reset to idle before
        // each one.
        setStatic(CallStateReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        // Reads like a microphone: a short wait, then a known pattern.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep();
                for (int i = 0; i < size; i++)
                    data[offset + i] = (byte) (i % 100);
                return size;
            }
        });
        service = Robolectric.buildService(CallRecorderService.class).create();
    }

    @After
    public void silence() {
        ShadowAudioRecord.clearSource();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling runs the receiver before the next state is sent, so the states arrive in call
        // order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every intent the receiver sent to the service, and returns their commands. */
    private int[] deliverToService() throws InterruptedException {
        int[] commands = new int[0];
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            commands = Arrays.copyOf(commands, commands.length + 1);
            // An intent without the extra records 0.
            commands[commands.length - 1] = intent.getIntExtra("start_command_id", 0);
            service.withIntent(intent).startCommand(0, ++startId);
            // After a start command, the loop waits until some file grows past the 44-byte header.
            // Without this wait, the next command could reach the service before any audio was
            // written, and `assertWav` would find no data.
            if (commands[commands.length - 1] == 2)
                waitUntil(() -> Arrays.stream(appDir.listFiles(File::isFile))
                        .anyMatch(file -> file.length() > 44));
        }
        return commands;
    }

    private File onlyRecording() {
        // Directories are excluded; exactly one recording must exist.
        File[] files = appDir.listFiles(File::isFile);
        assertEquals(1, files.length);
        return files[0];
    }

    private void assertWav(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Everything after the 44-byte header is audio data.
        int data = bytes.length - 44;
        assertTrue(data > 0);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // The RIFF size is the file length minus 8; for example, 1600 data bytes give 1636.
        assertEquals(36 + data, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        // The format is PCM with one channel, 8000 Hz and 16 bits, so the byte rate is 8000 × 1 ×
        // 2 = 16000.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(data, header.getInt(40));
        assertEquals(1, bytes[45]);
        assertEquals(99, bytes[44 + 99]);
    }

    private MessageDialog openDialog() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageDialog.class.getName(), intent.getComponent().getClassName());
        // The dialog is started outside an activity, which Android allows only with NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(MessageDialog.class, intent).setup().get();
    }

    @Test
    public void incomingCallIsRecordedAndKept() throws Exception {
        // The spaced and hyphenated number appears as the bare digits 5551234567 in the file name.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555 123-4567");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertArrayEquals(new int[]{2, 3}, deliverToService());

        File file = onlyRecording();
        assertTrue(file.getName().matches("Incoming_5551234567_\\d{8}_\\d{6}\\.wav"));
        assertWav(file);
        // The flag is set so the call list reloads to include the new file.
        assertTrue(Prefs.getBoolean("load_calls_list", false));

        MessageDialog dialog = openDialog();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button keeps the recording and closes the dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        assertTrue(file.exists());
    }

    @Test
    public void outgoingCallIsRecordedAndDeleted() throws Exception {
        // An outgoing number arrives through its own broadcast, with no ringing state.
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876");
        app.sendBroadcast(outgoing);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertArrayEquals(new int[]{2, 3}, deliverToService());

        File file = onlyRecording();
        assertTrue(file.getName().startsWith("Outgoing_5559876_"));
        assertWav(file);
        // Caches a details row first, so the test can check that discarding the call also removes
        // it.
        new RecordDatabase(app).insertCallRecord("calls_details",
                AppHelper.createCallDetails(app, file, AppHelper.parseDateFromFileName(file.getPath())));

        MessageDialog dialog = openDialog();
        // The negative button deletes both the file and its cached row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        assertFalse(file.exists());
        assertNull(new RecordDatabase(app).getCallRecord("calls_details", file.getName()));
    }

    @Test
    public void ignoredNumbersAndRecordCallOffAreNotRecorded() throws Exception {
        // "555-1234" matches the stored "5551234", so the call is skipped: only command 3 arrives
        // and no file is made. Turning `recordCall` off skips the next call the same way, and no
        // dialog is opened.
        new RecordDatabase(app).insertPhoneNumber("5551234", "ignore_list");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555-1234");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertArrayEquals(new int[]{3}, deliverToService());

        Prefs.saveBoolean("recordCall", false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertArrayEquals(new int[]{3}, deliverToService());
        assertEquals(0, appDir.listFiles(File::isFile).length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recorderFailureShowsToastAndStops() throws Exception {
        // Every read returns a negative value, which AudioRecord uses to report an error.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        Intent start = new Intent(app, CallRecorderService.class);
        start.putExtra("start_command_id", 2);
        // This extra carries the direction prefix joined to the number.
        start.putExtra("phoneNumber", "Incoming_5551234");
        service.withIntent(start).startCommand(0, 1);
        // The failure is shown as a toast, and neither a file nor a dialog results.
        waitUntil(() -> "MSG_ERROR_AUDIO_RECORD".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, appDir.listFiles(File::isFile).length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
