/*
 * Filled by DataBase.getMultipleDeviceData; false also when the group has no record.
 */
package jallero.tw.com.auviss;

/**
 * The record of one multiple-device group: whether its positions have been filled.
 */
public class MultipleDeviceData {
	public boolean m_have_data;
}
