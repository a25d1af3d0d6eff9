/*
 * Turns an alarm delivered as intent extras into a status-bar notification that reopens the game.
 * onStart reads the message, sound name, deep link and ID extras. It then builds an intent to
 * CustomNativeActivity carrying the deep link, wraps it in a PendingIntent and posts the
 * notification through NotificationManager. The service offers no binding and only reacts to start
 * requests.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.calranor.redlynx.trialsfrontier.ggpj.R;

public class AlarmService extends Service 
{
	private NotificationManager mManager;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int intentID)
	{
		// A null intent carries no extras, so no notification is posted.
		if (intent != null)
		{
			super.onStart(intent, intentID);
			
			//get variables from the intent
			Bundle extras = intent.getExtras();
			String message = extras.getString("alarm_message");
			String sound = extras.getString("alarm_sound");
			String deeplink = extras.getString("deep_link");
			String id = extras.getString("ID");
			
			//get notification manager
			mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			//create new intent that will brings us back to the game
			Intent resultIntent = new Intent(getApplicationContext(), CustomNativeActivity.class);
			Notification notify = new Notification(R.drawable.ic_stat_notify, message, System.currentTimeMillis());
			
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.putExtra("deep_link", deeplink);
			// The ID extra must parse as a decimal integer. It is both the request code here and
			// the notification id below, so a later alarm with the same ID replaces this
			// notification and updates the deep link in its pending intent.
			PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(id), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			notify.setLatestEventInfo(getApplicationContext(), "Trials Frontier", message, pending);
			notify.contentIntent = pending;
			// Sound is a raw resource name resolved inside this package, e.g. "horn" gives
			// .../raw/horn.
			notify.sound = Uri.parse("android.resource://com.calranor.redlynx.trialsfrontier.ggpj/raw/" +sound);
			// Sound is left out of the defaults so the custom sound set above is played.
			notify.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			mManager.notify(Integer.parseInt(id), notify);
		}
	}
}
