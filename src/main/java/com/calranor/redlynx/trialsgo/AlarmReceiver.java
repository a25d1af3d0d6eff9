package com.calranor.redlynx.trialsgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver
{	
	@Override public void onReceive(final Context context, Intent intent)
	{
		if(intent != null)
		{
			//get variables from the intent and create a new one to forward them to the service
			Bundle extras = intent.getExtras();
			String message = extras.getString("alarm_message");
			String deeplink = extras.getString("deep_link");
			String sound = extras.getString("alarm_sound");
			String id = extras.getString("ID");
			
			// Extras are copied under the same keys that AlarmService reads, so renaming a key
			// here needs the matching change there.
			Intent serviceIntent = new Intent(context, AlarmService.class);
			serviceIntent.putExtra("alarm_message", message);
			serviceIntent.putExtra("deep_link", deeplink);
			serviceIntent.putExtra("alarm_sound", sound);
			serviceIntent.putExtra("ID", id);
			
			//start the service with the new intent
			context.startService(serviceIntent);
		}
	}
}
