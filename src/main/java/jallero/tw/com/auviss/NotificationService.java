/*
 * showAlarmNotify and cancelAlarmNotify are static and need no running service, so the push
 * receiver calls them directly; the service itself returns no binder. Every alarm uses
 * ALARM_NOTIFY_ID, so a new alarm replaces the visible notification instead of adding another.
 */
package jallero.tw.com.auviss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Runs while the device list is up (DeviceList starts it, closeApp stops it) and owns the alarm
 * notification, which opens DeviceList to show the alarm dialog.
 */
public class NotificationService extends Service {
	private static final int ALARM_NOTIFY_ID = 1;
	private static final String ALARM_NOTIFY_CHANNEL = "alarm_notify";

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	public static void showAlarmNotify(Context context, AlarmNotifyReceiveQueue.AlarmNotify alarm){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification needs a channel; creating one whose id already exists does
		// not make a second, it only updates the name.
		if (Build.VERSION.SDK_INT >= 26){
			nm.createNotificationChannel(new NotificationChannel(ALARM_NOTIFY_CHANNEL, 
					context.getString(R.string.STR_ALARM_NOTIFY), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, ALARM_NOTIFY_CHANNEL);
		}
		else
			builder = new Notification.Builder(context);
		
		// An open device list is brought to the front rather than started again.
		Intent intent = new Intent(context, DeviceList.class);
		intent.putExtra("isStartByNotify", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras; a mutability flag is required from API 31.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		builder.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle(context.getString(R.string.STR_ALARM_NOTIFY))
				.setContentText(context.getString(R.string.STR_ALARM_NOTIFY_MSG, alarm.m_device_name, alarm.m_alarm_ch+1))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		nm.notify(ALARM_NOTIFY_ID, builder.build());
	}

	public static void cancelAlarmNotify(NotificationManager nm){
		nm.cancel(ALARM_NOTIFY_ID);
	}
}
