/*
 * Reacts to call-state callbacks from CallStateReceiver. It keeps the current call in the "call"
 * preference as a direction prefix plus a normalized number, for example "Incoming_…". It starts
 * CallRecorderService with command 2 when a call is answered or dialled, and sends command 3 when
 * the call ends. Recording is skipped if "recordCall" is off or the number matches an
 * "ignore_list" entry.
 */
package com.calnera.callrecorderNew;

import android.content.Context;
import android.content.Intent;

import app.callrecords.RecordDatabase;

import calllog.IgnoreEntry;

import java.util.ArrayList;
import java.util.Date;

public class CallReceiver extends CallStateReceiver {
	/**
	 * Trims the number and strips all whitespace and hyphens, so "+1 555-0100" becomes
	 * "+15550100".
	 */
	private String normalizeNumber(String s){
		return s.trim().replaceAll("\\s+", "").replaceAll("-", "");
	}
	
	private void startCallRecording(Context context){
		Prefs.saveBoolean("load_calls_list", true);
		if(Prefs.getBoolean("recordCall", true)){
			// A missing or blank preference falls back to "Unknown_Unknown", so the service always
			// receives a non-empty value.
			String callType = Prefs.getString("call", "Unknown_Unknown");
			if(callType.equalsIgnoreCase("")){
				callType = "Unknown_Unknown";
			}
			// The stored value goes through stripFilePrefix and normalizeNumber before it is
			// compared with ignore-list numbers.
			boolean isIgnored = isIgnored(context, normalizeNumber(new AppHelper().stripFilePrefix(callType)));
			if(!isIgnored){
				startRecorderService(context, callType);
			}
		}
	}
	
	private void startRecorderService(Context context, String phoneNumber){
		Intent intent = new Intent(context, CallRecorderService.class);
		intent.putExtra("start_command_id", 2);
		intent.putExtra("call_type", 1);
		intent.putExtra("phoneNumber", phoneNumber);
		context.startService(intent);
		// Clearing "call" after each start means the next call begins with an empty value, which
		// onIncomingAnswered checks for.
		Prefs.saveString("call", "");
	}
	
	private void stopRecorderService(Context context) {
		Intent recorderIntent = new Intent(context, CallRecorderService.class);
	    recorderIntent.putExtra("start_command_id", 3);
	    context.startService(recorderIntent);
	}
	
	/**
	 * Linear scan with equalsIgnoreCase. List entries are compared as stored, without
	 * normalizeNumber, so "555-0100" in the list does not match "5550100".
	 */
	private boolean isIgnored(Context context, String number) {
		boolean found = false;
		RecordDatabase database = new RecordDatabase(context);
		ArrayList<IgnoreEntry> ignoreList = database.getPhoneEntries(context, "ignore_list");
		for(int i=0; i<ignoreList.size(); i++){
			String phoneNumber = ignoreList.get(i).getPhoneNumber();
			if(number.equalsIgnoreCase(phoneNumber)){
				found = true;
				break;
			}
		}
		return found;
	}
	
	@Override
	protected void onRinging(Context context, String number, Date start) {
		if(number != null && number.length() > 0){
			Prefs.saveString("call", "Incoming_" + normalizeNumber(number));
		}else{
			Prefs.saveString("call", "Incoming_Unknown");
		}
	}

	@Override
	protected void onIncomingAnswered(Context context, String number, Date start) {
		if(number != null && number.length() > 0){
			Prefs.saveString("call", "Incoming_" + normalizeNumber(number));
		}else{
			// Keeps any number saved by onRinging and replaces only an empty value. If the key is
			// absent, the default makes the test false and nothing is saved, so startCallRecording
			// then falls back to "Unknown_Unknown".
			if(Prefs.getString("call", "Incoming_Unknown").equalsIgnoreCase("")){
				Prefs.saveString("call", "Incoming_Unknown");
			}
		}
		startCallRecording(context);
	}

	@Override
	protected void onOutgoingStarted(Context context, String number, Date start) {
		if(number != null && number.length() > 0){
			Prefs.saveString("call", "Outgoing_" + normalizeNumber(number));
		}else{
			Prefs.saveString("call", "Outgoing_Unknown");
		}
		startCallRecording(context);
	}

	@Override
	protected void onCallFinished(Context context, String number, Date start, Date end) {
		// Sends the same stop command as onCallEnded.
		stopRecorderService(context);
	}

	@Override
	protected void onRingingEnded(Context context, String number, Date start) {
		// Not using this state
	}

	@Override
	protected void onCallEnded(Context context, String number, Date start, Date end) {
		stopRecorderService(context);
	}
}
