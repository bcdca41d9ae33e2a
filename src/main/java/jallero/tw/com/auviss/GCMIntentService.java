/*
 * Fields are static so the push token and the registration parameters outlive each short-lived
 * service instance and can be read elsewhere. onMessage parses one alarm, replaces any earlier one
 * rather than queueing it, and posts the notification.
 */
package jallero.tw.com.auviss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the push service's intents. A registration id becomes the token that
 * ConnectToRegisterAlarmNotify sends; an alarm message becomes the current alarm, shown as a
 * notification and then by the alarm dialog. A message carries, as strings, dev_name, dev_url,
 * ctrl_port, qr_code ("" for a device without one) and alarm_ch (0-based).
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Stays empty until onRegistered runs; requests sent while it is empty carry token_length 0.
	 */
	public static String GCM_REGISTRATION_ID = "";
	public static Reg_AlarmNotify_Param m_reg_param = null;

	@Override
	protected void onRegistered(Context context, String registrationId){
		Log.i("GCM", "=== onRegistered");
		GCM_REGISTRATION_ID = registrationId;
		// Before AppInit has run, AppInit builds m_reg_param itself from this id.
		if (ActivityCommonAction.m_activity != null)
			m_reg_param = ActivityCommonAction.createReg_AlarmNotify_Param(ActivityCommonAction.m_activity, m_reg_param);
	}

	@Override
	protected void onMessage(Context context, Intent intent){
		Bundle extras = intent.getExtras();
		AlarmNotifyReceiveQueue.AlarmNotify alarm = new AlarmNotifyReceiveQueue.AlarmNotify();
		alarm.m_device_name = extras.getString("dev_name");
		alarm.m_device_url = extras.getString("dev_url");
		// ctrl_port and alarm_ch arrive as text; a missing or non-numeric value makes parseInt
		// throw NumberFormatException before any state changes.
		alarm.m_ctrl_port = Integer.parseInt(extras.getString("ctrl_port"));
		alarm.m_qr_code = extras.getString("qr_code");
		alarm.m_alarm_ch = Integer.parseInt(extras.getString("alarm_ch"));
		Log.i("GCM", "=== onMessage " + alarm.m_device_name + " ch " + alarm.m_alarm_ch);
		
		// The alarm is stored before the state turns NEED_TO_CHECK, so whatever sees that state
		// finds this alarm rather than the previous one.
		AlarmNotifyReceiveQueue.m_current_alarm_notify = alarm;
		AlarmNotifyReceiveQueue.m_check_state = AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.NEED_TO_CHECK;
		NotificationService.showAlarmNotify(context, alarm);
	}

	@Override
	protected void onError(Context context, String errorId){
		// Only logged: the registration id and the current alarm stay as they were.
		Log.e("GCM", "=== onError " + errorId);
	}
}
