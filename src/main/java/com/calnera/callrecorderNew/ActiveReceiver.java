/*
 * On boot, when auto-delete is enabled, schedules AutoDeleteService to run immediately and then
 * daily through a wake-up alarm. For every broadcast that arrives with a non-null context, it also
 * asks AppHelper to start the recorder if allowed.
 */
package com.calnera.callrecorderNew;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ActiveReceiver extends BroadcastReceiver {
	public ActiveReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			// The value 1342 serves as the id extra, the action and the request code. Rescheduling
			// therefore yields a matching PendingIntent, and setRepeating replaces the earlier
			// alarm instead of adding a second one.
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && Prefs.getBoolean("autoDeleteRecordings", false)){	
				Intent actualIntent = new Intent(context, AutoDeleteService.class);
				actualIntent.putExtra("id", 1342);
				actualIntent.setAction(String.valueOf(1342));
				PendingIntent pending = PendingIntent.getService(context,1342,actualIntent,0);
				// The first trigger is set to the current time, so the first run happens right
				// after boot.
				Calendar cal = Calendar.getInstance();
			    cal.setTimeInMillis(System.currentTimeMillis());
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			    alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
			}
		}
		if(context != null){
			AppHelper.startRecorderIfAllowed(context);
		}
	}
}
