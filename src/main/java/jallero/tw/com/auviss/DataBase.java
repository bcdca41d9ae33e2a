/*
 * Callers address devices by index, not by _id: each index-based method maps an index to an _id by
 * reading the ids in _id order (rowAt), so deleting a row shifts every later index, and
 * InsertAfter reorders by moving values between fixed ids. Readers turn rows into DeviceData,
 * MultipleDeviceData and MultipleDeviceGroupData, reading columns by number in CREATE TABLE order
 * with _id at 0. The group table links to its record only through group_id.
 */
package jallero.tw.com.auviss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The device store. A device's index is its place in the device table, in the order of _id; row 0
 * is the multiple-device row "Custom/Multiple", made with the store. Yes/no values are kept as
 * "Y"/"N", the default flag as 1/0.
 *
 * The UI thread and the auto-connect thread open their own DataBase at the same time, and the
 * auto-connect thread keeps one cursor open for its whole loop, so the store uses write-ahead
 * logging: readers and the writer do not wait for each other.
 */
public class DataBase extends SQLiteOpenHelper {
	private static final String DB_NAME = "devices.db";
	private static final String DEVICE_TABLE = "DVR_DataBase";
	private static final String MULTIPLE_TABLE = "Multiple_DataBase";
	private static final String GROUP_TABLE = "MultipleDeviceGroup_DataBase";
	private static final String MULTIPLE_DEVICE_NAME = "Custom/Multiple";

	// The order of these columns gives the numbers that callers use: device name 2, auto connect
	// 8, default DVR 10 (after _id); the group's device name 4.
	private static final String[] DEVICE_COLUMNS = { "dev_type", "dev_name", "ip_addr", "ctrl_port",
		"data_port", "username", "password", "auto_connect", "video_stream", "is_default_DVR",
		"number_of_cameras", "default_view", "server_name", "rtsp", "rtsp_port", "ipcam_model",
		"onvif_port", "qrcode" };
	/**
	 * In a cursor over all group columns _id comes first, so cms_server_name is 7, dev_type 8 and
	 * rtsp 9, as groupData and UpdateEmptyDeviceNameForMDG read them.
	 */
	private static final String[] MULTIPLE_COLUMNS = { "group_id", "name", "have_data" };
	private static final String[] GROUP_COLUMNS = { "group_id", "split_windows", "page", "dev_name",
		"camera_id", "position_index", "cms_server_name", "dev_type", "rtsp" };

	/**
	 * Version 1 with an empty onUpgrade: changing the schema takes both a higher version here and
	 * code in onUpgrade, since onCreate runs only for a new file.
	 */
	public DataBase(Context context){
		super(context, DB_NAME, null, 1);
		setWriteAheadLoggingEnabled(true);
	}

	/**
	 * Runs once, when the file is new: builds the three tables and inserts the multiple-device row
	 * first, so it gets the smallest _id and therefore index 0.
	 */
	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL("CREATE TABLE " + DEVICE_TABLE + " (_id INTEGER PRIMARY KEY, dev_type TEXT, dev_name TEXT, "
				+ "ip_addr TEXT, ctrl_port INTEGER, data_port INTEGER, username TEXT, password TEXT, "
				+ "auto_connect TEXT, video_stream TEXT, is_default_DVR INTEGER, number_of_cameras INTEGER, "
				+ "default_view INTEGER, server_name TEXT, rtsp TEXT, rtsp_port INTEGER, ipcam_model TEXT, "
				+ "onvif_port INTEGER, qrcode TEXT)");
		db.execSQL("CREATE TABLE " + MULTIPLE_TABLE + " (_id INTEGER PRIMARY KEY, group_id INTEGER, name TEXT, have_data TEXT)");
		db.execSQL("CREATE TABLE " + GROUP_TABLE + " (_id INTEGER PRIMARY KEY, group_id INTEGER, split_windows INTEGER, "
				+ "page INTEGER, dev_name TEXT, camera_id INTEGER, position_index INTEGER, cms_server_name TEXT, "
				+ "dev_type TEXT, rtsp TEXT)");
		// Values follow DEVICE_COLUMNS order: the first video stream name, default flag 0, the
		// second STR_DEFAULT_VIEWS entry as default view, and RTSP "N".
		db.insert(DEVICE_TABLE, null, values(DEVICE_COLUMNS, "DVR", MULTIPLE_DEVICE_NAME, "", "67", "68", "aa", "11",
				"N", Config_H.STR_VIDEO_STREAMS[0], "0", "36", Config_H.STR_DEFAULT_VIEWS[1], "", "N", "554", "", "80", ""));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}

	/**
	 * Pairs columns[i] with values[i]: values needs at least as many entries as columns or the
	 * loop throws ArrayIndexOutOfBoundsException, extra values are ignored, and a null is stored
	 * as SQL NULL.
	 */
	private static ContentValues values(String[] columns, String... values){
		ContentValues cv = new ContentValues();
		for (int i=0; i<columns.length; i++)
			cv.put(columns[i], values[i]);
		return cv;
	}

	/**
	 * The selection arguments of "_id=?" for the device row at index.
	 */
	private String[] rowAt(SQLiteDatabase db, int index){
		// Maps an index to its _id through the same _id ordering every reader uses; e.g. ids 1, 5,
		// 7 with index 2 give {"7"}. Precondition: 0 <= index < row count.
		Cursor cursor = db.query(DEVICE_TABLE, new String[]{ "_id" }, null, null, null, null, "_id");
		cursor.moveToPosition(index);
		String[] args = { cursor.getString(0) };
		cursor.close();
		return args;
	}

	/**
	 * Index of the first device row whose column holds value, -1 when none.
	 */
	private int indexOf(String column, String value){
		// Scans in _id order and stops at the first match, so among duplicates the lowest index
		// wins; the cursor position equals the index because the ordering is the one rowAt uses.
		Cursor cursor = getReadableDatabase().query(DEVICE_TABLE, new String[]{ column }, null, null, null, null, "_id");
		int index = -1;
		while (index == -1 && cursor.moveToNext()){
			if (cursor.getString(0).equals(value))
				index = cursor.getPosition();
		}
		cursor.close();
		return index;
	}

	/**
	 * Fills out with one column of the cursor's rows, then closes the cursor.
	 */
	private static void columnList(Cursor cursor, String[] out, int column){
		// Stops at whichever runs out first, out's length or the rows; slots after the last row
		// keep what they held.
		for (int i=0; i<out.length && cursor.moveToNext(); i++)
			out[i] = cursor.getString(column);
		cursor.close();
	}

	// ---- devices

	public int GetDevicesCount(){
		// Includes the multiple-device row, so a store with no added devices counts 1.
		return (int)DatabaseUtils.queryNumEntries(getReadableDatabase(), DEVICE_TABLE);
	}

	/**
	 * The caller owns the cursor and must close it; it selects every column, so column numbers
	 * follow CREATE TABLE with _id at 0.
	 */
	public Cursor getDVR_DataBaseTableCursor(SQLiteDatabase db){
		return db.query(DEVICE_TABLE, null, null, null, null, null, "_id");
	}

	public void closeCursor(Cursor cursor){
		cursor.close();
	}

	public void closeSQLiteDatabase(SQLiteDatabase db){
		db.close();
	}

	/**
	 * Opens a cursor on every call; for a loop over rows, the three-argument form reuses one
	 * cursor instead of one query per row.
	 */
	public DeviceData getDeviceData(int index){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = getDVR_DataBaseTableCursor(db);
		DeviceData data = getDeviceData(db, cursor, index);
		cursor.close();
		return data;
	}

	/**
	 * Reads row index of a cursor from getDVR_DataBaseTableCursor; null when there is no such row.
	 */
	public DeviceData getDeviceData(SQLiteDatabase db, Cursor cursor, int index){
		if (!cursor.moveToPosition(index))
			return null;
		DeviceData data = new DeviceData();
		// Column numbers are one more than the DEVICE_COLUMNS positions because _id is column 0.
		data.m_dev_type = cursor.getString(1);
		data.m_dev_name = cursor.getString(2);
		data.m_ip_addr = cursor.getString(3);
		data.m_ctrl_port = cursor.getInt(4);
		data.m_data_port = cursor.getInt(5);
		data.m_username = cursor.getString(6);
		data.m_password = cursor.getString(7);
		// Only the exact text "Y" is true; "N", "y" or null give false, and m_rtsp below follows
		// the same rule.
		data.m_auto_connect = "Y".equals(cursor.getString(8));
		data.m_video_stream = cursor.getString(9);
		data.m_is_default_DVR = cursor.getInt(10);
		data.m_number_of_cameras = cursor.getInt(11);
		data.m_default_view = cursor.getInt(12);
		data.m_server_name = cursor.getString(13);
		data.m_rtsp = "Y".equals(cursor.getString(14));
		data.m_rtsp_port = cursor.getInt(15);
		data.m_ipcam_model = cursor.getString(16);
		data.m_onvif_port = cursor.getInt(17);
		data.m_qrcode_string = cursor.getString(18);
		return data;
	}

	/**
	 * Fills out with the given column of every device row, in order (the flag is always true:
	 * row 0 included).
	 */
	public void getDBColumnValueList(String[] out, boolean all_rows, int column){
		// Size out from GetDevicesCount: a shorter array gets only the first rows; column is a
		// cursor column number.
		columnList(getDVR_DataBaseTableCursor(getReadableDatabase()), out, column);
	}

	public void addObject(String dev_type, String dev_name, String ip_addr, String ctrl_port, String data_port,
			String username, String password, String auto_connect, String video_stream, String is_default_DVR,
			String number_of_cameras, String default_view, String server_name, String rtsp, String rtsp_port,
			String ipcam_model, String onvif_port, String qrcode){
		// The new row gets an _id above every existing one, so the device takes the last index;
		// numeric values arrive as text and the INTEGER columns store them as integers by SQLite
		// type affinity.
		getWritableDatabase().insert(DEVICE_TABLE, null, values(DEVICE_COLUMNS, dev_type, dev_name, ip_addr,
				ctrl_port, data_port, username, password, auto_connect, video_stream, is_default_DVR,
				number_of_cameras, default_view, server_name, rtsp, rtsp_port, ipcam_model, onvif_port, qrcode));
	}

	/**
	 * Overwrites row index with the given values; its default flag stays.
	 */
	public void insertObject(int index, String dev_type, String dev_name, String ip_addr, String ctrl_port,
			String data_port, String username, String password, String auto_connect, String video_stream,
			String number_of_cameras, String default_view, String server_name, String rtsp, String rtsp_port,
			String ipcam_model, String onvif_port, String qrcode){
		// is_default_DVR is given as null only to keep values aligned with DEVICE_COLUMNS;
		// removing the key afterwards makes update leave the stored flag as it is instead of
		// writing NULL.
		ContentValues cv = values(DEVICE_COLUMNS, dev_type, dev_name, ip_addr, ctrl_port, data_port, username,
				password, auto_connect, video_stream, null, number_of_cameras, default_view, server_name, rtsp,
				rtsp_port, ipcam_model, onvif_port, qrcode);
		cv.remove("is_default_DVR");
		SQLiteDatabase db = getWritableDatabase();
		db.update(DEVICE_TABLE, cv, "_id=?", rowAt(db, index));
	}

	public void removeObjectAtIndex(int index){
		SQLiteDatabase db = getWritableDatabase();
		// Every later device's index drops by one; the remaining rows keep their _id values.
		db.delete(DEVICE_TABLE, "_id=?", rowAt(db, index));
	}

	/**
	 * Empties the device table, row 0 too (import adds every row again).
	 */
	public void removeDVR_DataBaseAllObject(){
		// With no rows left, the next insert gets _id 1 and later ones count up, so re-added rows
		// take indexes in insertion order.
		getWritableDatabase().delete(DEVICE_TABLE, null, null);
	}

	/**
	 * Moves row from to just after row to (as the rows stood before the move), so a row moved
	 * down ends at to and a row moved up at to+1, and row 0 keeps its place.
	 */
	public void InsertAfter(int from, int to){
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cursor = getDVR_DataBaseTableCursor(db);
		while (cursor.moveToNext()){
			ContentValues row = new ContentValues();
			// Copies every column of the row, _id included; _id is then taken out so the updates
			// below write only data columns.
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			ids.add(row.getAsString("_id"));
			row.remove("_id");
			rows.add(row);
		}
		cursor.close();

		// Example with rows A,B,C,D: from 1, to 3 removes B to give A,C,D and adds it at 3, giving
		// A,C,D,B; from 3, to 0 removes D and adds it at 1, giving A,D,B,C.
		rows.add((from < to) ? to : to+1, rows.remove(from));

		// the ids keep their order; the rows' values move between them
		db.beginTransaction();
		try {
			for (int i=0; i<rows.size(); i++)
				db.update(DEVICE_TABLE, rows.get(i), "_id=?", new String[]{ ids.get(i) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Turns row index's default flag on when it is off and off when it is on; the others off.
	 */
	public void UpdateDefaultDVR(int index){
		// Example: a row with flag 1 is cleared, leaving no default device; a row with flag 0
		// becomes the only one with 1.
		UpdateDefaultDVR(index, getDeviceData(index).m_is_default_DVR != 1);
	}

	/**
	 * Sets row index's default flag to is_default; the others off.
	 */
	public void UpdateDefaultDVR(int index, boolean is_default){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Clearing every row before setting one leaves at most one row with flag 1, and none when
		// is_default is false.
		cv.put("is_default_DVR", 0);
		db.update(DEVICE_TABLE, cv, null, null);
		cv.put("is_default_DVR", is_default ? 1 : 0);
		db.update(DEVICE_TABLE, cv, "_id=?", rowAt(db, index));
	}

	public boolean IsDeviceAddressExist(String url){
		// A null or empty address never counts as existing, so devices without an address are
		// never reported as duplicates of each other.
		return !TextUtils.isEmpty(url) && indexOf("ip_addr", url) != -1;
	}

	public boolean IsDeviceQRCodeExist(String qrcode){
		// An empty QR code, as kept for a device without one, never counts as existing either.
		return !TextUtils.isEmpty(qrcode) && indexOf("qrcode", qrcode) != -1;
	}

	/**
	 * Index of the device with that address, 0 (the multiple-device row) when none.
	 */
	public int getDeviceIndexByAddress(String url){
		// Math.max folds indexOf's -1 into 0, so the result alone cannot tell "not found" from the
		// multiple-device row; IsDeviceAddressExist tells them apart.
		return Math.max(indexOf("ip_addr", url), 0);
	}

	/**
	 * Index of the device with that QR code, 0 (the multiple-device row) when none.
	 */
	public int getDeviceIndexByQRcode(String qrcode){
		return Math.max(indexOf("qrcode", qrcode), 0);
	}

	/**
	 * Index of the device with that name, -1 when none.
	 */
	public int getDeviceIndexByName(String name){
		return indexOf("dev_name", name);
	}

	/**
	 * Copies from's settings into to, the multiple-device row's record; its name and default
	 * flag stay.
	 */
	public void copySingleDeviceData(DeviceData from, DeviceData to){
		// Only fields change; nothing is written to the store until the caller saves to.
		to.m_dev_type = from.m_dev_type;
		to.m_ip_addr = from.m_ip_addr;
		to.m_ctrl_port = from.m_ctrl_port;
		to.m_data_port = from.m_data_port;
		to.m_username = from.m_username;
		to.m_password = from.m_password;
		to.m_auto_connect = from.m_auto_connect;
		to.m_video_stream = from.m_video_stream;
		to.m_number_of_cameras = from.m_number_of_cameras;
		to.m_default_view = from.m_default_view;
		to.m_server_name = from.m_server_name;
		to.m_rtsp = from.m_rtsp;
		to.m_rtsp_port = from.m_rtsp_port;
		to.m_ipcam_model = from.m_ipcam_model;
		to.m_onvif_port = from.m_onvif_port;
		to.m_qrcode_string = from.m_qrcode_string;
	}

	/**
	 * Names row 0 "Custom/Multiple".
	 */
	public void changeMultipleDeviceName(){
		ContentValues cv = new ContentValues();
		cv.put("dev_name", MULTIPLE_DEVICE_NAME);
		// Row 0 is found as the smallest _id, the same row rowAt(0) gives, without reading the ids
		// first.
		getWritableDatabase().update(DEVICE_TABLE, cv, "_id=(SELECT MIN(_id) FROM " + DEVICE_TABLE + ")", null);
	}

	// ---- multiple devices: one record a group

	public int GetMultipleDevicesCount(){
		return (int)DatabaseUtils.queryNumEntries(getReadableDatabase(), MULTIPLE_TABLE);
	}

	public void addMultipleDeviceObject(int group_id, String name, String have_data){
		getWritableDatabase().insert(MULTIPLE_TABLE, null, values(MULTIPLE_COLUMNS, String.valueOf(group_id), name, have_data));
	}

	/**
	 * Overwrites the group's record, or adds it when there is none.
	 */
	public void insertMultipleDeviceObject(int group_id, String name, String have_data){
		// update returns the number of rows changed: 0 means no record for that group yet, so one
		// is inserted; every record with that group_id is rewritten.
		if (getWritableDatabase().update(MULTIPLE_TABLE, values(MULTIPLE_COLUMNS, String.valueOf(group_id), name, have_data),
				"group_id=?", new String[]{ String.valueOf(group_id) }) == 0)
			addMultipleDeviceObject(group_id, name, have_data);
	}

	public MultipleDeviceData getMultipleDeviceData(int group_id){
		MultipleDeviceData data = new MultipleDeviceData();
		Cursor cursor = getReadableDatabase().query(MULTIPLE_TABLE, new String[]{ "have_data" }, "group_id=?",
				new String[]{ String.valueOf(group_id) }, null, null, null);
		// moveToFirst guards the empty cursor: a group with no record, or a have_data other than
		// "Y", reads as false.
		data.m_have_data = cursor.moveToFirst() && "Y".equals(cursor.getString(0));
		cursor.close();
		return data;
	}

	public void removeMultiple_DataBaseAllObject(){
		// Deletes the group records and all their positions together, so no position outlives its
		// group's record.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(MULTIPLE_TABLE, null, null);
		db.delete(GROUP_TABLE, null, null);
	}

	// ---- multiple-device group: the positions of a group

	/**
	 * The group entries matching selection, in position order.
	 */
	private Cursor groupCursor(String selection, String... args){
		// The caller owns the cursor; groupData and columnList close it.
		return getReadableDatabase().query(GROUP_TABLE, null, selection, args, null, null, "position_index");
	}

	/**
	 * Reads row i of a group cursor and closes it; null when there is no such row.
	 */
	private static MultipleDeviceGroupData groupData(Cursor cursor, int i){
		// The cursor is closed on both paths, so callers hand it over and never close it
		// themselves.
		MultipleDeviceGroupData data = null;
		if (cursor.moveToPosition(i)){
			data = new MultipleDeviceGroupData();
			data.m_dev_name = cursor.getString(4);
			data.m_camera_id = cursor.getInt(5);
			data.m_cms_server_name = cursor.getString(7);
			data.m_dev_type = cursor.getString(8);
		}
		cursor.close();
		return data;
	}

	public int GetMultipleDevicesGroupCount(int group_id){
		return (int)DatabaseUtils.queryNumEntries(getReadableDatabase(), GROUP_TABLE, "group_id=?",
				new String[]{ String.valueOf(group_id) });
	}

	public void addMultipleDeviceGroupObject(String group_id, String split_windows, String page, String dev_name,
			String camera_id, String position_index, String cms_server_name, String dev_type, String rtsp){
		// Values come as text in GROUP_COLUMNS order and the integer columns convert them by type
		// affinity, as in addObject.
		getWritableDatabase().insert(GROUP_TABLE, null, values(GROUP_COLUMNS, group_id, split_windows, page, dev_name,
				camera_id, position_index, cms_server_name, dev_type, rtsp));
	}

	/**
	 * The i-th entry of the group in position order.
	 */
	public MultipleDeviceGroupData getMultipleDeviceGroupData(int group_id, int i){
		// i counts this group's entries in position order and is not the position itself: with
		// positions 0, 3, 7 stored, i 1 gives the entry at position 3.
		return groupData(groupCursor("group_id=?", String.valueOf(group_id)), i);
	}

	public MultipleDeviceGroupData getMultipleDeviceGroupDataByPos(int group_id, int position){
		// Looks up the stored position_index instead; null when no entry sits at that position,
		// the first one in the cursor when several do.
		return groupData(groupCursor("group_id=? AND position_index=?", String.valueOf(group_id), String.valueOf(position)), 0);
	}

	/**
	 * Fills out with the given column of the group's entries, in position order.
	 */
	public void getMultipleDeviceGroupDataList(String[] out, int group_id, int column){
		// column is a cursor column number with _id at 0; size out from
		// GetMultipleDevicesGroupCount.
		columnList(groupCursor("group_id=?", String.valueOf(group_id)), out, column);
	}

	/**
	 * Every entry of the group named old_name takes the new name, server name, type and RTSP.
	 */
	public void UpdateMDG_DeviceNameByDVR_Name(int group_id, String old_name, String new_name, String server_name,
			String dev_type, String rtsp){
		ContentValues cv = new ContentValues();
		cv.put("dev_name", new_name);
		cv.put("cms_server_name", server_name);
		cv.put("dev_type", dev_type);
		cv.put("rtsp", rtsp);
		// dev_name is matched exactly, so an old_name of "" rewrites every entry whose name is
		// empty; UpdateEmptyDeviceNameForMDG relies on that.
		getWritableDatabase().update(GROUP_TABLE, cv, "group_id=? AND dev_name=?",
				new String[]{ String.valueOf(group_id), old_name });
	}

	public boolean IsAllDeviceNameEmptyForMDG(int group_id){
		// A NULL dev_name fails the <> test too, so it counts as empty; a group with no entries
		// also gives true.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), GROUP_TABLE, "group_id=? AND dev_name<>''",
				new String[]{ String.valueOf(group_id) }) == 0;
	}

	/**
	 * Entries with an empty device name take the device of the first named entry.
	 */
	public void UpdateEmptyDeviceNameForMDG(int group_id){
		// The first named entry in position order lends its name, server name, type and rtsp; with
		// no named entry nothing changes, and entries whose name is NULL are not matched by the
		// update.
		Cursor cursor = groupCursor("group_id=? AND dev_name<>''", String.valueOf(group_id));
		if (cursor.moveToFirst())
			UpdateMDG_DeviceNameByDVR_Name(group_id, "", cursor.getString(4), cursor.getString(7), cursor.getString(8), cursor.getString(9));
		cursor.close();
	}

	/**
	 * Each entry's camera id becomes its position index.
	 */
	public void UpdateMultipleDeviceGroupAllCH(int group_id){
		// Example: the entry at position_index 5 gets camera_id 5; group_id is bound as an
		// argument, not concatenated into the SQL.
		getWritableDatabase().execSQL("UPDATE " + GROUP_TABLE + " SET camera_id=position_index WHERE group_id=?",
				new Object[]{ group_id });
	}
}
