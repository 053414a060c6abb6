/*
 * Reacts to messages carrying codes 2 through 8 by showing a toast named for that code and calling
 * stopRecording on the service it was built with. The service is passed in once and held for the
 * handler's lifetime.
 */
package com.calnera.callrecorderNew;

import android.os.Handler;
import android.os.Message;

/**
 * This handler receives error messages from the recording service
 */
public class ServiceMessageHandler implements Handler.Callback {

    final private CallRecorderService service;

    public ServiceMessageHandler(CallRecorderService service){
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Never set to false, so every message is reported as handled, unknown codes included.
        boolean handled = true;
        switch (msg.what) {
            case 2:
                AppHelper.showToast(service, "MSG_ERROR_GET_MIN_BUFFERSIZE");
                service.stopRecording();
                break;
            case 3:
                AppHelper.showToast(service, "MSG_ERROR_CREATE_FILE");
                service.stopRecording();
                break;
            case 4:
                AppHelper.showToast(service, "MSG_ERROR_REC_START");
                service.stopRecording();
                break;
            case 5:
                AppHelper.showToast(service, "MSG_ERROR_AUDIO_RECORD");
                service.stopRecording();
                break;
            case 6:
                AppHelper.showToast(service, "MSG_ERROR_AUDIO_ENCODE");
                service.stopRecording();
                break;
            case 7:
                AppHelper.showToast(service, "MSG_ERROR_WRITE_FILE");
                service.stopRecording();
                break;
            case 8:
                AppHelper.showToast(service, "MSG_ERROR_CLOSE_FILE");
                service.stopRecording();
                break;
            // Any other code, including 0 and 1, is ignored without stopping the recording.
            default:
                break;
        }
        return handled;
    }
}
