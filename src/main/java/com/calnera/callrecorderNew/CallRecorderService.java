package com.calnera.callrecorderNew;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records calls for CallReceiver: command 2 starts recording the call named by "phoneNumber"
 * ("Direction_number") into appDir/Direction_number_yyyyMMdd_HHmmss.wav, command 3 stops it. A
 * worker thread reads 8 kHz mono 16-bit PCM and writes it after a WAV header. Failures go to
 * ServiceMessageHandler by its codes, which shows them and stops the recording.
 */
public class CallRecorderService extends Service {

    private static final int SAMPLE_RATE = 8000;
    private static final int WAV_HEADER_SIZE = 44;

    private Handler errorHandler;
    private volatile boolean recording;
    private Thread recorderThread;
    private File recordingFile;

    @Override
    public void onCreate() {
        super.onCreate();
        errorHandler = new Handler(Looper.getMainLooper(), new ServiceMessageHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    /**
     * Without a command it only keeps the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int command = intent.getIntExtra("start_command_id", 0);
            if (command == 2) {
                startRecording(intent.getStringExtra("phoneNumber"));
            } else if (command == 3) {
                stopRecording();
            }
        }
        return START_STICKY;
    }

    private void startRecording(String phoneNumber) {
        if (recording)
            return;
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final File file = new File(AppHelper.appDir, phoneNumber + "_" + time + ".wav");
        recordingFile = file;
        recording = true;
        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(file);
            }
        });
        recorderThread.start();
    }

    /**
     * Ends the recording and waits for the worker. A file that holds audio is offered to
     * MessageDialog and the lists are told to reload; one with no audio is removed.
     */
    public void stopRecording() {
        if (recorderThread == null)
            return;
        recording = false;
        try {
            recorderThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorderThread = null;
        if (recordingFile.length() > WAV_HEADER_SIZE) {
            Prefs.saveBoolean("load_calls_list", true);
            Intent dialog = new Intent(this, MessageDialog.class);
            dialog.putExtra("filePath", recordingFile.getAbsolutePath());
            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialog);
        } else {
            recordingFile.delete();
        }
    }

    private void report(int code) {
        errorHandler.sendEmptyMessage(code);
    }

    private void record(File file) {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            report(2);
            return;
        }
        RandomAccessFile out;
        try {
            file.getParentFile().mkdirs();
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(wavHeader(0));
        } catch (IOException e) {
            report(3);
            return;
        }
        AudioRecord recorder = null;
        try {
            try {
                recorder = new AudioRecord(Prefs.getRecordSource(), SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                recorder.startRecording();
            } catch (Exception e) {
                report(4);
                return;
            }
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                report(4);
                return;
            }
            byte[] buffer = new byte[bufferSize];
            long dataLength = 0;
            while (recording) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    report(5);
                    break;
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    report(7);
                    break;
                }
                dataLength += read;
            }
            try {
                out.seek(0);
                out.write(wavHeader(dataLength));
            } catch (IOException e) {
                report(6);
            }
        } finally {
            if (recorder != null)
                recorder.release();
            try {
                out.close();
            } catch (IOException e) {
                report(8);
            }
        }
    }

    /**
     * The 44-byte header of a PCM WAV file: 8000 Hz, one channel, 16 bits, dataLength bytes.
     */
    private static byte[] wavHeader(long dataLength) {
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataLength);
        return header.array();
    }
}
