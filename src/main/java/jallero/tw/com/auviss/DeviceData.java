/*
 * A plain holder with no behaviour; m_auto_connect and m_rtsp are true only for the stored text
 * "Y", and m_is_default_DVR holds the stored 1 or 0.
 */
package jallero.tw.com.auviss;

/**
 * One row of the device table, as DataBase.getDeviceData reads it.
 */
public class DeviceData {
	public String m_dev_type;
	public String m_dev_name;
	public String m_ip_addr;
	public int m_ctrl_port;
	public int m_data_port;
	public String m_username;
	public String m_password;
	public boolean m_auto_connect;
	public String m_video_stream;
	public int m_is_default_DVR;
	public int m_number_of_cameras;
	public int m_default_view;
	public String m_server_name;
	public boolean m_rtsp;
	public int m_rtsp_port;
	public String m_ipcam_model;
	public int m_onvif_port;
	public String m_qrcode_string;
}
