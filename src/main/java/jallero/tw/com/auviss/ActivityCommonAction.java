/*
 * Keeps app-wide static state for device connections and alarm notifications. This state covers
 * layout sizes worked out from the display, a GCM registration parameter, and a lock that lets
 * only one routine at a time walk the saved device table. AppInit starts or reuses GCM
 * registration, fills the shared parameter and the sizes, and then stores the activity that
 * getResString and ConnectToRegisterAlarmNotify read. autoConnect, autoConnectDevice and
 * disconnectConnectedDevice hold autoConnect_lock while they read the database, and hand each
 * connect or disconnect to a new thread, so the lock covers the scan but not the network work.
 * showAlarmNotifyMsg moves the alarm queue's check state forward and then calls a named method on
 * the context by reflection.
 */
package jallero.tw.com.auviss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Static holder for the screen-derived layout sizes, the lock shared by the connect and disconnect
 * routines, and the alarm dialog. AppInit must run before ConnectToRegisterAlarmNotify, because
 * that method builds its parameter from m_activity without a null check.
 */
public class ActivityCommonAction {
	/**
	 * Set only as the last step of AppInit; until then getResString uses its fallback strings.
	 */
	public static Activity m_activity = null;
	
	/**
	 * Display size in pixels, zero until ScreenResolutionInit runs; every size field below is
	 * derived from these two.
	 */
	public static int DM_WIDTH = 0;
	public static int DM_HEIGHT = 0;
	/**
	 * The dialog most recently built by showAlarmNotifyMsg, handed out by getPushAlarmDialog; null
	 * until the first alarm needs checking.
	 */
	private static AlertDialog pushAlarmAlertDlg = null;
	
	public static int icon_size;
	public static int DeviceList_icon_size;
	public static int DeviceList_state_icon_width_size, DeviceList_state_icon_height_size;
	public static int DeviceList_Delete_icon_width_size, DeviceList_Delete_icon_height_size;
	public static int EditDevice_Cancel_reboot_Btn_width_size, EditDevice_Cancel_reboot_Btn_height_size;
	public static int EditDevice_ok_Btn_size;
	public static int DeviceList_Title_Btn_width, DeviceList_Title_Btn_height;
	public static int back_Btn_width_size, back_Btn_height_size;
	
	public static int DeviceList_Layout_Width;
	public static int EditDevice_Layout_Width;
	
	public static int DeviceList_Table_height;
	
	public static int StatusBarHeight = 0;
	public static DeviceView m_deviceView = null;
	/**
	 * Held by the three connect and disconnect routines for the whole database scan, so two scans
	 * never interleave; the threads they start do not take it.
	 */
	static final ReentrantLock autoConnect_lock = new ReentrantLock();
	
	/**
	 * Starts true and is cleared only when AppInit's registration throws; nothing in this class
	 * sets it back.
	 */
	private static boolean m_gcm_enable = true;
	
	public static void AppInit(Activity activity){
		// Registration is tried only while no ID is held. If the registrar has none, register is
		// started and GCM_REGISTRATION_ID stays empty here; if it has one, that ID is copied into
		// the shared field.
		if (GCMIntentService.GCM_REGISTRATION_ID.equals("")){
			try{
				GCMRegistrar.checkDevice(activity);
				String regid = GCMRegistrar.getRegistrationId(activity);
				if (regid.equals("")) {
					GCMRegistrar.register(activity, "YOUR_GCM_SENDER_ID");
				}
				else {
					Log.i("GCM", "register already");
					GCMIntentService.GCM_REGISTRATION_ID = regid;
				}
			}
			catch (Exception e){
				// Any exception, including from checkDevice, marks GCM as unavailable for
				// getDeviceSupportGCM and leaves the ID empty.
				m_gcm_enable = false;
			}
		}
		
		// Built once. The token is whatever ID is held at this moment, so it can be empty while
		// registration is still pending. token_length counts bytes in the platform default
		// charset, not characters.
		if (GCMIntentService.m_reg_param == null){
			GCMIntentService.m_reg_param = new Reg_AlarmNotify_Param();
			GCMIntentService.m_reg_param.version = 1;
			GCMIntentService.m_reg_param.m_mobile_id = 2;
			GCMIntentService.m_reg_param.app_name = activity.getResources().getString(R.string.app_name);
			GCMIntentService.m_reg_param.token = GCMIntentService.GCM_REGISTRATION_ID;
			GCMIntentService.m_reg_param.token_length = (short)GCMIntentService.GCM_REGISTRATION_ID.getBytes().length;
		}
		
		ScreenResolutionInit(activity);
		m_activity = activity;
	}
	
	/**
	 * Builds a fresh object on each call and reads GCM_REGISTRATION_ID at call time, so an ID that
	 * arrives after AppInit is still sent.
	 */
	static public Reg_AlarmNotify_Param createReg_AlarmNotify_Param(Activity activity, Reg_AlarmNotify_Param param){
		Reg_AlarmNotify_Param reg_param = new Reg_AlarmNotify_Param();		
		reg_param.version = 1;
		reg_param.m_mobile_id = 2;
		reg_param.app_name = activity.getResources().getString(R.string.app_name);
		reg_param.token = GCMIntentService.GCM_REGISTRATION_ID;
		reg_param.token_length = (short)GCMIntentService.GCM_REGISTRATION_ID.getBytes().length;
		return reg_param;
	}	
	
	public static void ScreenResolutionInit(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ActivityCommonAction.DM_WIDTH = dm.widthPixels;
		ActivityCommonAction.DM_HEIGHT = dm.heightPixels;
		
		// Dividing by 5 before multiplying truncates first. A width of 1082 gives 216*2 = 432 and
		// 216*3 = 648, and the two panes together are 2 px short of the screen.
		ActivityCommonAction.DeviceList_Layout_Width = ActivityCommonAction.DM_WIDTH / 5 * 2;
		ActivityCommonAction.EditDevice_Layout_Width = ActivityCommonAction.DM_WIDTH / 5 * 3;
		// Rotation relative to the display's natural orientation; ROTATION_90 and ROTATION_270
		// take the second branch.
		int orientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		
		if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270){
			icon_size = ActivityCommonAction.DM_HEIGHT * 32/320;
			DeviceList_Table_height = ActivityCommonAction.DM_HEIGHT/15;
		}
		else {
			icon_size = ActivityCommonAction.DM_WIDTH * 32/320;
			DeviceList_Table_height = ActivityCommonAction.DM_HEIGHT/10;			
		}
		
		// Replaces the icon_size chosen by rotation with a value based on the shorter side, so
		// only DeviceList_Table_height keeps the rotation-dependent result. On 720x1280:
		// 720*32/320 = 72.
		icon_size = (ActivityCommonAction.DM_WIDTH > ActivityCommonAction.DM_HEIGHT ? 
				ActivityCommonAction.DM_HEIGHT : ActivityCommonAction.DM_WIDTH) * 32/320;
		
		Log.i("IconSize", "icon_size = " + icon_size + "orientation = " + orientation);
		
		DeviceList_Title_Btn_width = ActivityCommonAction.DM_WIDTH/4;
		DeviceList_Title_Btn_height = ActivityCommonAction.DM_WIDTH/7;
		
		back_Btn_width_size = ActivityCommonAction.DM_WIDTH/6;
		back_Btn_height_size = ActivityCommonAction.DM_WIDTH/7;
		
		DeviceList_icon_size = DM_WIDTH / 10;
		// Multiplying before dividing keeps precision against a 320x480 baseline. A width of 720
		// gives 720*75/320 = 168; a height of 1280 gives 1280*30/480 = 80.
		DeviceList_state_icon_width_size = ActivityCommonAction.DM_WIDTH * 75 / 320;
		DeviceList_state_icon_height_size = ActivityCommonAction.DM_HEIGHT * 30 / 480;
		DeviceList_Delete_icon_width_size = ActivityCommonAction.DM_WIDTH * 75 / 320;
		DeviceList_Delete_icon_height_size = ActivityCommonAction.DM_HEIGHT/13;
		
		EditDevice_Cancel_reboot_Btn_width_size = ActivityCommonAction.DM_WIDTH/4;
		EditDevice_Cancel_reboot_Btn_height_size = ActivityCommonAction.DM_WIDTH/7;
		EditDevice_ok_Btn_size = ActivityCommonAction.DM_WIDTH/7;
	}

	/**
	 * A null context does nothing. Each device whose connection state is above zero is dropped
	 * with a false first flag on its own thread, so this method returns before the disconnects
	 * finish.
	 */
	public static void disconnectConnectedDevice(Context ctx){
		if (ctx != null){
			Log.i("disconnectConnectedDevice", "=== disconnect Connected Device ===");
			
			autoConnect_lock.lock();
			
			DataBase deviceTableData = new DataBase(ctx);
			int dev_count = deviceTableData.GetDevicesCount();
			for (int i = 0; i < dev_count; i++){
				final DeviceData thisDevice = deviceTableData.getDeviceData(i);
				// IsDeviceConnected is queried separately in each branch, so the state can change
				// between the DVR test and the CMS Server test.
				if (MapCtrl.IsDeviceConnected(thisDevice.m_dev_name) > 0 && "DVR".equals(thisDevice.m_dev_type)){
					new Thread() {
						@Override
						public void run() {
							MapCtrl.ConnectToDevice(thisDevice.m_dev_name, false, false);
						}
					}.start();
				}
				else if (MapCtrl.IsDeviceConnected(thisDevice.m_dev_name) > 0 && "CMS Server".equals(thisDevice.m_dev_type)){
					// Only the first child of a server is considered. Its thread drops the child
					// before the server, in that order.
					ArrayList<VtServerDevTag> child_list = MapCtrl.getServerChildList(thisDevice.m_dev_name);
					if (child_list != null && child_list.size() > 0){
						VtServerDevTag first_child_data = child_list.get(0);
						
						final String child_name = new String(first_child_data.dev_name);
						
						if (MapCtrl.IsDeviceConnected(child_name) > 0){
							new Thread() {
								@Override
								public void run() {									
									MapCtrl.ConnectToDevice(child_name, false, false);
									MapCtrl.ConnectToDevice(thisDevice.m_dev_name, false, false);
								}
							}.start();
						}
					}
				}
			}
			deviceTableData.close();
			
			autoConnect_lock.unlock();
		}
	}	
	
	/**
	 * ctx must be a DeviceList, or the cast throws. Its stopRetryFlag ends the scan early and is
	 * checked again inside each thread, so a stop also cancels connects that are queued but not
	 * yet started.
	 */
	public static void autoConnect(final Context ctx){
		if (ctx != null){
			autoConnect_lock.lock();
			
			final DeviceList listview = (DeviceList)ctx;
			
			final DataBase deviceTableData = new DataBase(ctx);
			
			int dev_count = deviceTableData.GetDevicesCount();
			// One readable database and cursor serve the whole loop. They are closed after it in
			// the order cursor, database, helper.
			SQLiteDatabase sqliteDatabase = deviceTableData.getReadableDatabase();
			Cursor cursor = deviceTableData.getDVR_DataBaseTableCursor(sqliteDatabase);
			for (int i = 0; i < dev_count && listview.stopRetryFlag==false; i++){
				final DeviceData thisDevice = deviceTableData.getDeviceData(sqliteDatabase, cursor, i);
				if (thisDevice.m_auto_connect == false) continue;
				
				final String dev_name = thisDevice.m_dev_name;				
				short mode = 0;
				// Flag bits: base 1 for DVR, 3 for CMS Server, 5 for DVR/CMS Server, and 1 for any
				// other type. Then bit 8 is added for the Extra stream and 0x10 for RTSP. A CMS
				// Server on Extra with RTSP gives 3|8|0x10 = 27.
				short connection_mode_flag = 1;
				String dev_type = thisDevice.m_dev_type;

				if ("CMS Server".equals(dev_type)){
					connection_mode_flag = 3;
				}
				else if ("DVR".equals(dev_type)){
					connection_mode_flag = 1;
				}
				else if ("DVR/CMS Server".equals(dev_type)){
					connection_mode_flag = 5;
				}	
				try{
					// A null m_video_stream throws here and the catch sets bit 8 too, so a missing
					// stream setting counts as Extra.
					if (thisDevice.m_video_stream.equals("Extra")){
						connection_mode_flag |= 8;
					}
				}catch(Exception e){
					connection_mode_flag |= 8;
				}
				
				// IPCAM doesn't connect.
				if(dev_type.equals("IPCAM"))
					continue;
				
				// use RTSP
				if (thisDevice.m_rtsp)
					connection_mode_flag |= 0x10;
				
				
				// A state of 0 means not connected. Attributes must be set before ConnectToDevice,
				// which reads them by device name on the new thread.
				if (MapCtrl.IsDeviceConnected(thisDevice.m_dev_name) == 0){
					Log.i("autoConnect", "=== connect thisDevice.m_dev_name=" + thisDevice.m_dev_name);
					MapCtrl.SetDeviceAttr(thisDevice.m_dev_name, thisDevice.m_ip_addr, thisDevice.m_ctrl_port, thisDevice.m_data_port, 
							thisDevice.m_username, thisDevice.m_password, mode, connection_mode_flag, thisDevice.m_qrcode_string);
					
					new Thread() {
						@Override
						public void run() {							
							if (!listview.stopRetryFlag)
								MapCtrl.ConnectToDevice(dev_name, true, false);
						}
					}.start();
				}
				else if (!listview.stopRetryFlag && MapCtrl.IsDeviceConnected(thisDevice.m_dev_name) > 0 && "CMS Server".equals(thisDevice.m_dev_type)){
					// A server that is already connected gets its first child connected instead.
					// The child uses base flag 5 plus the Extra bit; the RTSP bit from the server
					// is not carried over.
					Log.i("autoConnect", "=== connect  thisDevice.m_dev_name=" + thisDevice.m_dev_name + " first child");
					connection_mode_flag = 5;
					try{
						if (thisDevice.m_video_stream.equals("Extra")){
							connection_mode_flag |= 8;
						}
					}catch(Exception e){
						connection_mode_flag |= 8;
					}
					ArrayList<VtServerDevTag> child_list = MapCtrl.getServerChildList(thisDevice.m_dev_name);
					if (child_list != null && child_list.size() > 0){
						// use the first child name 
						VtServerDevTag first_child_data = child_list.get(0);
						final String child_name = new String(first_child_data.dev_name);
						
						if (MapCtrl.IsDeviceConnected(child_name) == 0){
							// Each byte is masked with 0xFF so octets above 127 print unsigned; a
							// stored byte of -64 becomes 192.
							String child_ip_addr = String.valueOf(first_child_data.dev_ip_addr[0] & 0xFF) + "." + 
									String.valueOf(first_child_data.dev_ip_addr[1] & 0xFF) + "." + 
									String.valueOf(first_child_data.dev_ip_addr[2] & 0xFF) + "." +
									String.valueOf(first_child_data.dev_ip_addr[3] & 0xFF);
							// The child gets its own address, ports and credentials from the
							// server's list, and an empty QR code string.
							MapCtrl.SetDeviceAttr(child_name, child_ip_addr, first_child_data.ctrl_port, first_child_data.data_port, 
									new String(first_child_data.name), new String(first_child_data.pwd), mode, connection_mode_flag, "");
							
							new Thread() {
								@Override
								public void run() {
									if (!listview.stopRetryFlag)
										MapCtrl.ConnectToDevice(child_name, true, false);
								}
							}.start();
						}
					}
				}
			}
			deviceTableData.closeCursor(cursor);
			deviceTableData.closeSQLiteDatabase(sqliteDatabase);
			deviceTableData.close();
			
			autoConnect_lock.unlock();
		}
	}

	// auto connect的副本，主要用來單獨連線某一個device
	public static void autoConnectDevice(Context ctx, final int dvr_index){
		// Runs one pass of autoConnect's logic for the record at dvr_index, under the same lock.
		// ctx is cast to DeviceList with no null check. Every exit path must close the database
		// and unlock, or later scans would block forever.
		autoConnect_lock.lock();
		
		final DeviceList listview = (DeviceList)ctx;
		final DataBase deviceTableData = new DataBase(ctx);
		
		final DeviceData thisDevice = deviceTableData.getDeviceData(dvr_index);
		
		if (thisDevice.m_auto_connect){
			final String dev_name = thisDevice.m_dev_name;				
			short mode = 0;
			short connection_mode_flag = 1;
			String dev_type = thisDevice.m_dev_type;

			if ("CMS Server".equals(dev_type)){
				connection_mode_flag = 3;
			}
			else if ("DVR".equals(dev_type)){
				connection_mode_flag = 1;
			}
			else if ("DVR/CMS Server".equals(dev_type)){
				connection_mode_flag = 5;
			}	
			try{
				if (thisDevice.m_video_stream.equals("Extra")){
					connection_mode_flag |= 8;
				}
			}catch(Exception e){
				connection_mode_flag |= 8;
			}
			
			// IPCAM 不自動連線.
			if(dev_type.equals("IPCAM")){
				// IPCAM leaves early, so the cleanup done at the end of the method is repeated
				// here.
				deviceTableData.close();
				autoConnect_lock.unlock();
				return;
			}
			
			// use RTSP
			if (thisDevice.m_rtsp)
				connection_mode_flag |= 0x10;	
			
			// Unlike autoConnect, stopRetryFlag is also checked before the attributes are set, so
			// a stopped list changes no device settings.
			if (!listview.stopRetryFlag && MapCtrl.IsDeviceConnected(thisDevice.m_dev_name) == 0){
				MapCtrl.SetDeviceAttr(thisDevice.m_dev_name, thisDevice.m_ip_addr, thisDevice.m_ctrl_port, thisDevice.m_data_port, 
						thisDevice.m_username, thisDevice.m_password, mode, connection_mode_flag, thisDevice.m_qrcode_string);
				
				new Thread() {
					@Override
					public void run() {							
						if (!listview.stopRetryFlag)
							MapCtrl.ConnectToDevice(dev_name, true, false);
					}
				}.start();
			}
			else if (!listview.stopRetryFlag && MapCtrl.IsDeviceConnected(thisDevice.m_dev_name) > 0 && "CMS Server".equals(thisDevice.m_dev_type)){
				Log.i("autoConnect", "=== connect  thisDevice.m_dev_name=" + thisDevice.m_dev_name + " first child");
				connection_mode_flag = 5;
				try{
					if (thisDevice.m_video_stream.equals("Extra")){
						connection_mode_flag |= 8;
					}
				}catch(Exception e){
					connection_mode_flag |= 8;
				}
				ArrayList<VtServerDevTag> child_list = MapCtrl.getServerChildList(thisDevice.m_dev_name);
				if (child_list != null && child_list.size() > 0){
					// use the first child name 
					VtServerDevTag first_child_data = child_list.get(0);
					final String child_name = new String(first_child_data.dev_name);
					
					if (MapCtrl.IsDeviceConnected(child_name) == 0){
						String child_ip_addr = String.valueOf(first_child_data.dev_ip_addr[0] & 0xFF) + "." + 
								String.valueOf(first_child_data.dev_ip_addr[1] & 0xFF) + "." + 
								String.valueOf(first_child_data.dev_ip_addr[2] & 0xFF) + "." +
								String.valueOf(first_child_data.dev_ip_addr[3] & 0xFF);
						MapCtrl.SetDeviceAttr(child_name, child_ip_addr, first_child_data.ctrl_port, first_child_data.data_port, 
								new String(first_child_data.name), new String(first_child_data.pwd), mode, connection_mode_flag, "");
						
						new Thread() {
							@Override
							public void run() {
								if (!listview.stopRetryFlag)
									MapCtrl.ConnectToDevice(child_name, true, false);
							}
						}.start();
					}
				}
			}
		}
		
		deviceTableData.close();
		
		autoConnect_lock.unlock();
	}
	
	/**
	 * If the device is not connected, it is reset, given mode 0 and flag 1 whatever its type, and
	 * connected on a new thread. That thread polls every 500 ms up to 20 times, about 10 s,
	 * registers only if the device connected, and then disconnects either way. An already
	 * connected device is registered on the caller's thread and then disconnected as well.
	 */
	public static void ConnectToRegisterAlarmNotify(final boolean is_register, DeviceData devData){
		Log.i("GCM", "=== ConnectToRegisterAlarmNotify deviceName=" + devData.m_dev_name);
		final String m_ip_addr = devData.m_ip_addr;
		// With a QR code this is the P2P address, or empty when no StunClientP2P exists for the
		// name; it becomes dvr_url in the request.
		final String IPAddrString = getDVRIPaddress(devData);
		short connection_mode = 0;
		short connection_mode_flag = 1;
		// regParam is this call's own parameter, so a later call can't change what its thread sends.
		final Reg_AlarmNotify_Param regParam = createReg_AlarmNotify_Param(m_activity, GCMIntentService.m_reg_param);
		regParam.dvr_name = devData.m_dev_name;
		regParam.dvr_url = IPAddrString;
		
		final String deviceName = devData.m_dev_name;

		if (MapCtrl.IsDeviceConnected(devData.m_dev_name) == 0){
			MapCtrl.ConnectToDevice(devData.m_dev_name, false, false);
			MapCtrl.SetDeviceAttr(devData.m_dev_name, devData.m_ip_addr, devData.m_ctrl_port, devData.m_data_port, 
					devData.m_username, devData.m_password, connection_mode, connection_mode_flag, devData.m_qrcode_string);

			new Thread() {
				@Override
				public void run() {
					Log.i("GCM", "=== ConnectToDevice");
					MapCtrl.ConnectToDevice(deviceName, true, false);
					int wait_count = 20;
					while (MapCtrl.IsDeviceConnected(deviceName) == 0 && wait_count > 0){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						wait_count--;
					}
					if (MapCtrl.IsDeviceConnected(deviceName) != 0){
						MapCtrl.RegisterAlarmNotify(is_register, deviceName, regParam);
					}						
					MapCtrl.ConnectToDevice(deviceName, false, false);
				}
			}.start();
		}			
		else{
			MapCtrl.RegisterAlarmNotify(is_register, deviceName, regParam);
			MapCtrl.ConnectToDevice(deviceName, false, false);
		}			
	}
	
	/**
	 * NEED_TO_CHECK looks up the alarm's device by address and QR code, sets CHECKING and shows
	 * the dialog. CHECKED calls the named method directly. Any other state does nothing. The named
	 * method must be a public, no-argument method of ctx's class.
	 */
	public static void showAlarmNotifyMsg(final Context ctx, final int VIEW_ID, final String REFLECTION_FUNCTION_NAME){
		String message = "";
		if (AlarmNotifyReceiveQueue.m_check_state == AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.NEED_TO_CHECK)
		{
			DataBase dataBase = new DataBase(ctx);
			final boolean is_dev_exist = dataBase.IsDeviceAddressExist(AlarmNotifyReceiveQueue.m_current_alarm_notify.m_device_url);
			final boolean is_qrcode_exist = dataBase.IsDeviceQRCodeExist(AlarmNotifyReceiveQueue.m_current_alarm_notify.m_qr_code);
			dataBase.close();
			
			if (is_dev_exist || is_qrcode_exist){
				// The channel is shown 1-based, so m_alarm_ch 0 appears as 1.
				message = String.format(getResString(R.string.STR_ALARM_NOTIFY_DEV_EXIST_MSG), 
						AlarmNotifyReceiveQueue.m_current_alarm_notify.m_device_name, AlarmNotifyReceiveQueue.m_current_alarm_notify.m_alarm_ch+1);
			}
			else{
				message = String.format(getResString(R.string.STR_ALARM_NOTIFY_DEV_NOT_EXIST_MSG), AlarmNotifyReceiveQueue.m_current_alarm_notify.m_device_name);
			}
			
			AlarmNotifyReceiveQueue.m_check_state = AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.CHECKING;
			// Cancel clears the notification but leaves the state at CHECKING, so later calls show
			// nothing until the state is changed elsewhere.
			pushAlarmAlertDlg = new AlertDialog.Builder(ctx).create();
			pushAlarmAlertDlg.setTitle(R.string.STR_ALARM_NOTIFY);
			pushAlarmAlertDlg.setMessage(message);
			pushAlarmAlertDlg.setButton(ctx.getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface arg0, int arg1) {
					// For an unknown device, OK opens UnregisterNotification with the alarm's
					// name, URL, port and QR code; its result returns under VIEW_ID and the state
					// is left at CHECKING.
					if (!is_dev_exist && !is_qrcode_exist){
						Intent intent = new Intent();
						intent.setClass(ctx, UnregisterNotification.class);
						Bundle bundle = new Bundle();
						bundle.putString("dev_name", AlarmNotifyReceiveQueue.m_current_alarm_notify.m_device_name);
						bundle.putString("dev_url", AlarmNotifyReceiveQueue.m_current_alarm_notify.m_device_url);
						bundle.putInt("ctrl_port", AlarmNotifyReceiveQueue.m_current_alarm_notify.m_ctrl_port);
						bundle.putString("qr_code", AlarmNotifyReceiveQueue.m_current_alarm_notify.m_qr_code);						
						intent.putExtras(bundle);
						((Activity)ctx).startActivityForResult(intent, VIEW_ID);
						NotificationService.cancelAlarmNotify((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE));
					}
					else{
						AlarmNotifyReceiveQueue.m_check_state = AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.CHECKED;
						try {
							// A reflection failure is only printed; the state stays CHECKED.
							ctx.getClass().getMethod(REFLECTION_FUNCTION_NAME).invoke(ctx);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						}						
					}
				}
			});
			pushAlarmAlertDlg.setButton2(ctx.getResources().getText(R.string.CANCEL), new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface arg0, int arg1) {
					NotificationService.cancelAlarmNotify((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE));										
				}
			});
			// Not cancelable, so only the two buttons can close it and back cannot skip the state
			// change they make.
			pushAlarmAlertDlg.setCancelable(false);
			pushAlarmAlertDlg.show();
		}
		else if (AlarmNotifyReceiveQueue.m_check_state == AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.CHECKED){
			try {
				ctx.getClass().getMethod(REFLECTION_FUNCTION_NAME).invoke(ctx);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}						
		}
	}
	
	/**
	 * Before AppInit only STR_ALARM_NOTIFY has a built-in English fallback; every other ID returns
	 * an empty string.
	 */
	public static String getResString(int resId) {
		if (m_activity != null){
			return m_activity.getResources().getString(resId);
		}
		else{
			if (resId == R.string.STR_ALARM_NOTIFY){
				return "Alarm Notification";
			}
			else{
				return "";
			}
		}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order. It returns null
	 * if there is none, or if enumeration throws, which is logged.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipv4 = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4)){
							System.out.println("ip---::" + ipv4);
							return ipv4;						
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("IP Address", ex.toString());
		}
		return null;
	}	
	
	/**
	 * Returns false if any argument is null. The three server and camera types return true without
	 * a query. Other types start a P2P query only when qr_code is non-empty and the state isn't
	 * already 1 for the control port or 3 for the data port. With isCtrlPort true and state 1, no
	 * query starts and the result is false.
	 */
	static public boolean P2PQueryStartAndWaitQueryResult(String dev_name, String dev_type, String qr_code, boolean isCtrlPort){
		boolean isInfoConnectMode = false;
		if (dev_name != null && dev_type != null && qr_code != null){
			if (dev_type.equals("CMS Server") || dev_type.equals("DVR/CMS Server")  || dev_type.equals("IPCAM")){
				isInfoConnectMode = true;
			}
			else {
				boolean isQueryStart = false;
				long connect_state = MapCtrl.IsDeviceConnected(dev_name);
				
				if (!qr_code.equals("") && ((isCtrlPort && connect_state != 1) || (!isCtrlPort && connect_state != 3))){
					isQueryStart = MapCtrl.P2PQueryStart(dev_name, qr_code, isCtrlPort);
				}
				
				if (isQueryStart)
					isInfoConnectMode = WAIT_P2P_QUERY(dev_name, qr_code, isCtrlPort);
			}
		}
		
		return isInfoConnectMode;
	}

	/**
	 * An empty qr_code returns true. A pending result (-2147483638) is read again every 500 ms, up
	 * to 60 times. A missing StunClientP2P or a nonzero result returns false.
	 */
	static public boolean WAIT_P2P_QUERY(String dev_name, String qr_code, boolean isCtrlPort){
		// Trace: each pending read sleeps 500 ms. After 60 sleeps, about 30 s, a 61st read ends
		// the loop whatever it returns.
		boolean isInfoConnectMode = true;
		int wait_count = 60;
		int result = -2147483638;
		if (!qr_code.equals("")){
			StunClientP2P stunClientP2P = StunClientP2PList.getStunClientP2PbyDVRName(dev_name);
			while (stunClientP2P != null){
				result = stunClientP2P.getP2PResult(isCtrlPort);
				if (result != -2147483638 || wait_count <= 0){
					break;
				}
				wait_count--;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// A timeout leaves the pending value in result, which is nonzero, so a timed-out query
			// also returns false.
			if (stunClientP2P == null || result != 0)
				isInfoConnectMode = false;
		}
		
		return isInfoConnectMode;
	}
	
	/**
	 * An empty QR code returns the stored address, and a set one the address from the device's
	 * StunClientP2P. A null device, a null QR code or a missing client returns an empty string.
	 */
	public static String getDVRIPaddress(DeviceData dev_data){
		String ipaddr = "";
		
		if (dev_data != null && dev_data.m_qrcode_string != null){
			if (dev_data.m_qrcode_string.equals(""))
				ipaddr = dev_data.m_ip_addr;
			else {
				StunClientP2P clientP2P = StunClientP2PList.getStunClientP2PbyDVRName(dev_data.m_dev_name);
				if (clientP2P != null){
					ipaddr = clientP2P.getDeviceIPAddress();
				}
			}
		}
	
		return ipaddr;
	}

	public static int getDVRCtrlPort(DeviceData dev_data){
		// 67 is returned when the device or its QR code is null, or when no StunClientP2P is
		// found. Otherwise the port comes from the same choice as getDVRIPaddress.
		int ctrlPort = 67;
		
		if (dev_data != null && dev_data.m_qrcode_string != null){
			if (dev_data.m_qrcode_string.equals(""))
				ctrlPort = dev_data.m_ctrl_port;
			else {
				StunClientP2P clientP2P = StunClientP2PList.getStunClientP2PbyDVRName(dev_data.m_dev_name);
				if (clientP2P != null){
					ctrlPort = clientP2P.getDeviceCtrlPort();
				}
			}
		}
		
		return ctrlPort;
	}

	public static AlertDialog getPushAlarmDialog(){
		return pushAlarmAlertDlg;
	}
	
	/**
	 * False only after AppInit's registration attempt threw.
	 */
	public static boolean getDeviceSupportGCM(){
		return m_gcm_enable;
	}
}
