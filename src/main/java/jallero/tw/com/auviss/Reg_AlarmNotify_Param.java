/*
 * A plain holder; token_length is kept apart from token and, as sent, equals its length: 6 for
 * "APA-42", 0 when empty.
 */
package jallero.tw.com.auviss;

/**
 * What a device is told when the app registers or unregisters for its alarm notifications:
 * the app and its push token, and the device's name and address.
 */
public class Reg_AlarmNotify_Param {
	public int version;
	public int m_mobile_id;
	public String app_name;
	public String token;
	public short token_length;
	public String dvr_name;
	public String dvr_url;
}
