/*
 * Filled by DataBase's group readers; other columns of the entry, such as its position, are not
 * carried.
 */
package jallero.tw.com.auviss;

/**
 * One position of a multiple-device group: the device and camera shown there.
 */
public class MultipleDeviceGroupData {
	public String m_dev_name;
	public int m_camera_id;
	public String m_cms_server_name;
	public String m_dev_type;
}
