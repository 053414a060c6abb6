/*
 * Turns phone-state broadcasts into call callbacks for subclasses. onReceive either stores the
 * dialled number from an outgoing-call broadcast, or maps the state extra to a TelephonyManager
 * constant and passes it to onPhoneStateChanged. onPhoneStateChanged compares the new state with
 * the previous one and calls exactly one abstract callback. The previous state, start time, number
 * and connected flag are static, so they carry over between receiver instances. A broadcast that
 * repeats the last state changes nothing.
 */
package com.calnera.callrecorderNew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class CallStateReceiver extends BroadcastReceiver {
    //The receiver will be recreated whenever android feels like it.  
    //We need a static variable to remember data between instantiations

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Time of the last ringing or off-hook change; every callback receives it as the call's start.
     */
    private static Date stateChangedAt;
    private static String phoneNumber;
    /**
     * True after ringing or answering, false after an off-hook that did not follow ringing; at
     * idle it picks onCallFinished over onCallEnded.
     */
    private static boolean callConnected;

    protected abstract void onCallEnded(Context ctx, String number, Date start, Date end);
    protected abstract void onCallFinished(Context ctx, String number, Date timeStarted, Date timeEnded);
    protected abstract void onRinging(Context ctx, String number, Date start);
    protected abstract void onRingingEnded(Context ctx, String number, Date start);
    protected abstract void onIncomingAnswered(Context ctx, String number, Date start);
    protected abstract void onOutgoingStarted(Context ctx, String number, Date start);

    public void onPhoneStateChanged(Context ctx, int state, String number) {
        // Also drops the first idle broadcast, since lastState starts idle.
        if (lastState == state) return;

        // set the stateChangedAt value
        // how the onPhoneStateChanged is handled depends on
        // whether a call is connected or not

        switch (state) {
            // Ringing stores the incoming number and start time, which the idle or off-hook event
            // that follows reuses.
            case TelephonyManager.CALL_STATE_RINGING:
                callConnected = true;
                stateChangedAt = new Date();
                phoneNumber = number;
                onRinging(ctx, number, stateChangedAt);
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // Idle straight after ringing means the call was never answered; otherwise
                // callConnected is true after an answered incoming call and false after an
                // outgoing one.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onRingingEnded(ctx, phoneNumber, stateChangedAt);
                } else if (callConnected) {
                    onCallFinished(ctx, phoneNumber, stateChangedAt, new Date());
                } else {
                    onCallEnded(ctx, phoneNumber, stateChangedAt, new Date());
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook not preceded by ringing is treated as outgoing and passes the number
                // last stored by an outgoing-call broadcast or by ringing; off-hook from ringing
                // is an answered incoming call.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    callConnected = false;
                    stateChangedAt = new Date();
                    onOutgoingStarted(ctx, phoneNumber, stateChangedAt);
                } else {
                    callConnected = true;
                    stateChangedAt = new Date();
                    onIncomingAnswered(ctx, phoneNumber, stateChangedAt);
                }
                break;
        }

        // Updated last, so every branch above compares against the previous state.
        lastState = state;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // An outgoing-call broadcast only stores the number, which the later off-hook branch
        // passes on.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //Outgoing call
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            //Incoming call
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // The number is passed on with every state, but onPhoneStateChanged stores it only on
            // ringing.
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A missing or unknown state stays CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if(stateStr!= null) {
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
            }
            onPhoneStateChanged(context, state, number);
        }
    }
}
