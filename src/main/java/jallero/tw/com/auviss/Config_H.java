/*
 * Constant option tables; INT_VIDEO_STREAMS holds the string resources that label
 * STR_VIDEO_STREAMS entry for entry, so the two arrays keep the same length and order.
 */
package jallero.tw.com.auviss;

/**
 * The fixed choices of the device form and of the device list file. Import and export store
 * STR_VIDEO_STREAMS, STR_DEFAULT_VIEWS and STR_DEVICE_ALL_TYPE_FOR_MULTIPLE_DEVICE by index, so
 * their order is part of the file format.
 */
public class Config_H {
	public static final String[] STR_VIDEO_STREAMS = { "Extra", "Record" };
	public static final int[] INT_VIDEO_STREAMS = { R.string.STR_VIDEO_STREAM_EXTRA, R.string.STR_VIDEO_STREAM_RECORD };
	// split counts of the live view; the last one fits the 36 positions of the multiple view
	public static final String[] STR_DEFAULT_VIEWS = { "1", "4", "9", "16", "25", "36" };
	public static final String[] STR_DEVICE_TYPE = { "DVR", "IPCAM" };
	public static final String[] STR_IPCAM_MODEL = { "ONVIF", "Generic" };
	/**
	 * The multiple-device list adds "DVR/CMS Server" at index 2, so "IPCAM" sits at 2 here and at
	 * 3 in the next array.
	 */
	public static final String[] STR_DEVICE_ALL_TYPE_FOR_DEVICE_LIST = { "DVR", "CMS Server", "IPCAM" };
	public static final String[] STR_DEVICE_ALL_TYPE_FOR_MULTIPLE_DEVICE = { "DVR", "CMS Server", "DVR/CMS Server", "IPCAM" };
}
