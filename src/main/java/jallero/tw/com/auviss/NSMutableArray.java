/*
 * A plain holder of texts in the order DataBase.addObject takes them; yes/no fields are read back
 * as true only when exactly "Y", and numbers are stored by column affinity.
 */
package jallero.tw.com.auviss;

/**
 * The form values that EditDevice's OK handler saves, as the texts DataBase.addObject and
 * insertObject take.
 */
public class NSMutableArray {
	public String deviceType;
	public String deviceName;
	public String address;
	public String controlPort;
	public String dataPort;
	public String userName;
	public String password;
	public String autoConnect;
	public String videoStream;
	public String is_default_DVR;
	public String number_of_Cameras;
	public String default_view;
	public String serverName;
	public String is_rtsp;
	public String rtsp_port;
	public String ipcam_model;
	public String onvif_port;
	public String qr_code;
}
