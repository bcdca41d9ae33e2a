/*
 * Static fields shared by the push receiver and the alarm dialog hold one alarm at a time: each
 * new alarm overwrites the previous one rather than queueing behind it.
 */
package jallero.tw.com.auviss;

/**
 * The alarm last received by push, and how far the alarm dialog has got with it.
 */
public class AlarmNotifyReceiveQueue {
	/**
	 * NONE: no alarm yet. NEED_TO_CHECK: received, the dialog is still to be shown. CHECKING: the
	 * dialog is shown. CHECKED: OK was pressed for a device in the list.
	 */
	public enum ALARM_NOTIFY_STATE {NONE, NEED_TO_CHECK, CHECKING, CHECKED}

	public static class AlarmNotify {
		public String m_device_name;
		public String m_device_url;
		public int m_ctrl_port;
		public String m_qr_code;
		// 0-based; shown as m_alarm_ch+1
		public int m_alarm_ch;
	}

	public static ALARM_NOTIFY_STATE m_check_state = ALARM_NOTIFY_STATE.NONE;
	public static AlarmNotify m_current_alarm_notify = null;
}
