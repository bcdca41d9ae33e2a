/*
 * Keeps the stored device list on screen, with a list and a spinner on the left and an EditDevice
 * fragment on the right for adding and editing entries. Rows are read from DataBase by
 * createTableView into the static m_device_Table, which MyAdapter draws. Row 0 is always the
 * multiple-device entry, and every other row index equals its database index. Threads started in
 * viewWillAppear poll auto-connect and post to m_autoConnectHandler to refresh the online/offline
 * icons, while checkAlarmNotify posts alarm checks once a second. Import and export turn the
 * device table and 36 group positions into key=value text files under the external storage folder.
 * EditDevice reports back through ResultListener, and DeviceView reports back through
 * onActivityResult.
 */
package jallero.tw.com.auviss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceList extends FragmentActivity implements EditDevice.OnResultListener{

	/**
	 * Passed to DeviceView as "ActivityFrom" so it can tell it was opened from this list.
	 */
	public static final int DEVICE_LIST_ACTIVITY = 1;
	
	/**
	 * ADD_DEVICE and EDIT_DEVICE are passed to the EditDevice fragment in its arguments and come
	 * back as requestCode in ResultListener. DEVICEVIEW is the startActivityForResult code, and
	 * UNREGISTER is handed to showAlarmNotifyMsg.
	 */
	private static final int ADD_DEVICE = 0, EDIT_DEVICE = 1, DEVICEVIEW = 2, UNREGISTER = 3;
	/**
	 * The first three keys name the fields of each row map. STR_DEFAULT_DEVICE is prepended to the
	 * default row's label. Both paths are relative to getSdcardPath(), and
	 * REFLECTION_FUNCTION_NAME must match the public method reflection_enter_dev_Btn_Function,
	 * because it is passed by name.
	 */
	private static final String STR_DEVICE_NAME = "DeviceName", STR_DEFAULT_DEVICE = "* ", 
	                            STR_DEVICE_STATE = "DeviceState", STR_AUTO_CONNECT = "AutoConnect",
	                            STR_DEVICE_LIST_PATH = "CMS_Device_List",
	                            STR_DEVICE_LIST_PATH_OLD = "DVR_Data", 
	                            REFLECTION_FUNCTION_NAME = "reflection_enter_dev_Btn_Function";
	
	/**
	 * Static, so every instance of this activity shares one row list. It must stay in the same
	 * order and have the same length as the database rows and m_allDevices.
	 */
	private static List<Map<String, Object>> m_device_Table; 
	private MyAdapter m_deviceTableAdapter;
	/**
	 * View holder of the row bound most recently; getView reassigns it on every call.
	 */
	private DeviceList_contents rowContents = null;
	private Animation rotateAnimation, alpha;
	private Button add_Btn, edit_Btn, import_Btn, export_Btn;
	private LinearLayout LLayout_left_fragment;
	private FrameLayout FLayout_right_fragment;
	private TextView Text_Device_List;
	private ArrayAdapter<String> adapter;
	/**
	 * Labels shown in the spinner, kept parallel to m_device_Table so that a spinner position
	 * equals a row index.
	 */
	private List<String> m_allDevices; 
	private String last_dvr_name;
	private ListView m_DevListView;
	/**
	 * reloadEnable gates the refresh done by the poll thread. rotate_mode and rotate_num mark the
	 * single row whose delete control is armed, with -1 meaning none.
	 */
	private boolean reloadEnable=true, rotate_mode=false;
	/**
	 * nowSelectDevice is the row opened in DeviceView and nowSelectEditDevice is the row shown in
	 * the edit fragment. m_defaultDevice_Index is -1 when no default exists, and from is the row
	 * being moved through the spinner, or -1 when no move is pending.
	 */
	private int rotate_num=-1, nowSelectDevice=-1, nowSelectEditDevice=-1, 
				m_defaultDevice_Index=-1, from=-1;
	private Spinner spinner;
	private AlertDialog.Builder export_builder, import_builder;
	private EditText filename_et;
	private enum DeviceListMode {ListMode, EditMode} 
	private DeviceListMode m_mode = DeviceListMode.ListMode;
	/**
	 * m_stop_connect ends both poll loops, and m_isUIActive is false between onPause and onResume.
	 * m_isFirstRun lets viewWillAppear start the threads once after each leave, m_isGoToDeviceView
	 * blocks them while DeviceView is open, and isAutoAddDevice marks a device added automatically
	 * because the list was empty.
	 */
	private boolean m_stop_connect=false, m_isUIActive=true, m_isFirstRun=true, 
					m_isGoToDeviceView=false, isAutoAddDevice=false; 
	private AlertDialog m_noDeviceAlertDlg = null;
	private int m_group_id = 0;
	/**
	 * Set to true while leaving for DeviceView or while an import runs, and cleared again
	 * afterwards.
	 */
	public boolean stopRetryFlag = false;
	private String[] m_filename_list = null;
	/**
	 * Lines of an imported file grouped by key, filled by sortDeviceListData at indexes 0 to 17 in
	 * its key order. For example, index 2 holds every line containing "DeviceName", including the
	 * Position lines.
	 */
	ArrayList<List<String>> m_sortDevListData = new ArrayList<List<String>>();
    private int m_num_of_sort_item = 20;
    /**
     * Shared with the nested overwrite-confirm listener, which writes the name typed in the export
     * dialog.
     */
    private String filename = "";
    /**
     * Row picked in the import list; the OK listener of the overwrite warning reads it later.
     */
    private int m_fileList_index = -1;
    /**
     * Set after an import so that the next time the nowSelectEditDevice row is drawn, its edit
     * fragment reopens once.
     */
    private boolean m_need_to_update_editDevice=false;
    /**
     * Volatile so each running checkAlarmNotify loop sees the newest thread reference and can tell
     * when it has been replaced.
     */
    private volatile Thread m_checkAlarmThread = null;

    static class MyHandler extends Handler {
    	private WeakReference<DeviceList> mOuter;

    	public MyHandler(DeviceList activity) {
    		mOuter = new WeakReference<DeviceList>(activity);
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		DeviceList theActivity = mOuter.get();
    	}
    }

    /**
     * Created on the activity's thread, so the refresh runs there. The poll thread cannot touch
     * views, so it posts an empty message here to update the icons and redraw the list.
     */
    Handler m_autoConnectHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){ 
    		updateTableViewConnectState(m_device_Table);
    		m_deviceTableAdapter.notifyDataSetChanged();
    	}
    };
    
    /**
     * Receives one message per second from checkAlarmNotify and shows any pending alarm; the
     * method name lets ActivityCommonAction open the device that raised the alarm.
     */
    Handler showAlarmNotifyMsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){ 
        	ActivityCommonAction.showAlarmNotifyMsg(DeviceList.this, UNREGISTER, REFLECTION_FUNCTION_NAME);
        }
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.devicelist);
        
        // A folder with the old name is renamed to the new one before the rescan, so existing
        // lists keep appearing under the new path.
        if (checkFileExist(getSdcardPath()+STR_DEVICE_LIST_PATH_OLD))
			moveFileDirectory(STR_DEVICE_LIST_PATH_OLD, STR_DEVICE_LIST_PATH);
        if (checkFileExist(getSdcardPath()+STR_DEVICE_LIST_PATH))
			rescanFolder(getSdcardPath()+STR_DEVICE_LIST_PATH);
        
        // createFolder does nothing when the folder already exists, so it runs on every start.
        createFolder(getSdcardPath()+STR_DEVICE_LIST_PATH);
        
        ActivityCommonAction.AppInit(this);
        
        init_Controls();
        
        // Must come after init_Controls, because createTableView also fills the spinner. It also
        // sets m_defaultDevice_Index, which the branch below reads.
        m_device_Table = createTableView();
        
        m_deviceTableAdapter = new MyAdapter(this);
        
        m_DevListView.setAdapter(m_deviceTableAdapter);
        
        // Starts MapCtrl and blocks this thread for one second before the service starts.
        viewDidLoad();
        
        startAlarmNotificationService();
        
        // The launching intent is expected to carry extras. A start from a notification opens the
        // alarm's device only when its state is CHECKED.
        boolean bStartFromNotify = getIntent().getExtras().getBoolean("isStartByNotify");
        if(bStartFromNotify){
        	if(AlarmNotifyReceiveQueue.m_check_state == AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.CHECKED)
        		reflection_enter_dev_Btn_Function();
        } else {
        	// Otherwise the default device opens directly. Index 0 goes through
        	// CreateMultipleDeviceData so the group data exists before DeviceView starts.
        	if (m_defaultDevice_Index != -1){
            	nowSelectDevice = m_defaultDevice_Index;
            	if (m_defaultDevice_Index == 0)
            		CreateMultipleDeviceData(m_defaultDevice_Index);
            	else
            		didSelectRowAtIndexPath(nowSelectDevice);
        	}
        }
        
        DataBase deviceTableData = new DataBase(this);
        int count = deviceTableData.GetDevicesCount();
        // A count of 1 means only the multiple-device row exists, so a DVR row is added at once.
        // isAutoAddDevice then keeps onResume from clearing the stop flag that add_Btn_Function
        // set.
        if (count == 1){
            add_Btn_Function();
            isAutoAddDevice = true;
        } else if (count > 1){
            // With real devices present, the first of them (database index 1) is shown in the edit
            // fragment.
            accessoryButtonTappedWithDBIndex(1);
        }
        
        // Index 1 exists in both branches, because when the count was 1 a row has just been added.
        last_dvr_name = deviceTableData.getDeviceData(1).m_dev_name;
        deviceTableData.close();
        
        nowSelectEditDevice = 1;
	}
	
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE){
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

			}
		}
	}
	
    /**
     * Starts NotificationService; closeApp stops it through stopAlarmNotificationService.
     */
    private void startAlarmNotificationService(){
    	Intent intent = new Intent(this, NotificationService.class);
    	startService(intent);
    }
    
    private void stopAlarmNotificationService(){
    	Intent intent = new Intent(this, NotificationService.class);
    	stopService(intent);
    }

	/**
	 * Clears the armed-delete state so no row shows its delete button.
	 */
	private void statusInit(){
		rotate_mode = false;
		rotate_num = -1;
	}
	
	/**
	 * Makes both poll loops exit within about half a second. m_isFirstRun is reset so the next
	 * viewWillAppear starts them again.
	 */
	private void setLeaveStatus(){
		m_stop_connect = true;
		m_isFirstRun = true;
	}
	
	/**
	 * Starts the pollers only on a first run and only while DeviceView is not open. Both threads
	 * loop until m_stop_connect becomes true.
	 */
	private void viewWillAppear(){
		reloadEnable = true;
		if (m_isFirstRun && !m_isGoToDeviceView){

			// Calls autoConnect after 500 ms, then waits 60 × 500 ms, so it runs about every 30.5
			// s. It checks the stop flag every half second, and an interrupt ends the current wait
			// early.
			new Thread(){
				public void run(){
					while(!m_stop_connect){
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ActivityCommonAction.autoConnect(DeviceList.this);
						for (int i=0; i<60 && !m_stop_connect; i++){
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
			}.start();
			
			// Calls reloadData every 300 ms while reloadEnable is true. reloadData itself sleeps
			// one second while the UI is active, so refreshes come about every 1.3 s.
			new Thread(){
				public void run(){
					while(!m_stop_connect){
						try {
							sleep(300);
						}catch (InterruptedException e) { 
							e.printStackTrace();
						}

						if (reloadEnable)
							reloadData();
					}
				}
			}.start();
			
			// Each call replaces m_checkAlarmThread, and any older alarm loop sees the new
			// reference and exits.
			checkStatus();

			// While an auto-added device is pending, m_isFirstRun stays true. The threads above
			// exit at once because m_stop_connect is still set, and the ADD_DEVICE result later
			// calls onResume to start them for real.
			if (!isAutoAddDevice)
				m_isFirstRun = false;
		}
	}
	
	private void checkStatus(){
        m_checkAlarmThread = new Thread(){
    		public void run(){
    			checkAlarmNotify();
    		}
    	};
        m_checkAlarmThread.start();
	}
	
	/**
	 * Skipped while the activity is paused. The helper thread only posts a message, and the
	 * one-second sleep throttles the calling thread.
	 */
	private void reloadData(){
		if (m_isUIActive){
			new Thread(){
				public void run(){
					reloadDataOnMainThread();
				}
			}.start();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}

	/**
	 * Only posts a message; m_autoConnectHandler does the actual refresh on its own thread.
	 */
	private void reloadDataOnMainThread(){
		m_autoConnectHandler.sendMessage(m_autoConnectHandler.obtainMessage());
	}
	
	private void viewDidLoad(){
		MapCtrl.StartRunning();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnects every device for which IsDeviceConnected returns 0, except the one at index.
	 */
	private void closeDVRsCtrlLoop(int index){
		DataBase db = new DataBase(this);
		int dev_num = db.GetDevicesCount();
		for (int i=0; i<dev_num; i++){
			DeviceData deviceData = db.getDeviceData(i);
			if (MapCtrl.IsDeviceConnected(deviceData.m_dev_name) == 0 && i != index)
				MapCtrl.DisconnectDeviceGraph(deviceData.m_dev_name);
		}
		db.close();
	}

	/**
	 * Stops polling and alarm retries, disconnects every device graph not needed by the chosen
	 * row, and opens DeviceView. The DeviceView result arrives in onActivityResult.
	 */
	private void didSelectRowAtIndexPath(int index){
		m_isGoToDeviceView = true;
		setLeaveStatus();
		stopRetryFlag = true;
		DataBase db = new DataBase(this);
		ArrayList<String> keepConnectedDevice = new ArrayList<String>();
		// For row 0, the kept set is the device names listed in group 0, with nulls and repeats
		// skipped. For example, names A, A, B, null give the list [A, B].
		if (index == 0){
			int count = db.GetMultipleDevicesGroupCount(0);
			String[] nameList = new String[count];
			db.getMultipleDeviceGroupDataList(nameList, 0, 4);
			for (int i=0; i<count; i++){
				if (nameList[i] != null && !keepConnectedDevice.contains(nameList[i])){
					keepConnectedDevice.add(nameList[i]);
				}
			}
		}else{
			int deviceCount = db.GetDevicesCount();
			// An index past the end leaves the list empty, so DisconnectAllGraph closes every
			// graph.
			if (deviceCount > index){
				DeviceData dev_data = db.getDeviceData(index);
				if (dev_data != null && dev_data.m_dev_name != null)
					keepConnectedDevice.add(dev_data.m_dev_name);
			}
		}
        db.close();
		
		MapCtrl.DisconnectAllGraph(keepConnectedDevice);

		// The list's scroll state is saved before starting DeviceView and restored afterwards.
		Parcelable state=m_DevListView.onSaveInstanceState(); 
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("nowSelectDevice", index);
		bundle.putInt("ActivityFrom", DEVICE_LIST_ACTIVITY);

		// Only row 0 opens DeviceView in multiple-device mode.
		if (index == 0)
			bundle.putBoolean("isMultipleDevice", true);
		else
			bundle.putBoolean("isMultipleDevice", false);

		intent.putExtras(bundle);
		intent.setClass(DeviceList.this, DeviceView.class);
		startActivityForResult(intent, DEVICEVIEW);
		m_DevListView.onRestoreInstanceState(state);
	}
	
	/**
	 * Replaces the right-hand fragment with EditDevice for a database row and stops the pollers.
	 * The result comes back in ResultListener as EDIT_DEVICE. index must be an existing row,
	 * because its name is read at the end.
	 */
	public void accessoryButtonTappedWithDBIndex(int index){
		EditDevice editFragment = new EditDevice();
        FragmentManager Manager = getSupportFragmentManager(); 
        FragmentTransaction fragmentTransaction = Manager.beginTransaction(); 
        
		setLeaveStatus();

        Bundle bundle = new Bundle();
        bundle.putInt("db_index", index);
        bundle.putInt("Multiple Device Group ID", m_group_id);
        bundle.putInt("Device List Request Code", EDIT_DEVICE);
        editFragment.setArguments(bundle);
        
        fragmentTransaction.replace(R.id.right_fragment, editFragment, "editFragment");
        fragmentTransaction.commit();
        
        add_Btn.setEnabled(true);
        edit_Btn.setEnabled(true);

        DataBase db = new DataBase(this);
        last_dvr_name = db.getDeviceData(index).m_dev_name;
        db.close();
	}

	/**
	 * Builds a new row list, and a new spinner adapter over a fresh m_allDevices, from the
	 * database. Row 0's label always comes from a string resource instead of the stored name.
	 */
	private List<Map<String, Object>> createTableView(){
		DataBase deviceTableData = new DataBase(this);
		
		deviceTableData.changeMultipleDeviceName();
		
		int count = deviceTableData.GetDevicesCount();
		List<Map<String, Object>> tableView = new ArrayList<Map<String, Object>>();
		m_allDevices = new ArrayList<String>();

		String[] devNameList = new String[count];
		String[] defaultDVRList = new String[count];
		String[] autoConnectList = new String[count];

		// Database column indexes: device name, auto connect, default DVR
		deviceTableData.getDBColumnValueList(devNameList, true, 2);
		deviceTableData.getDBColumnValueList(autoConnectList, true, 8);
		deviceTableData.getDBColumnValueList(defaultDVRList, true, 10);
		
		// Every stored auto-connect value must be non-null and every default-DVR value must be an
		// integer, because both are used without checks.
		for(int i=0; i<count; i++){
			boolean autoConnect = false;
			String dev_name = null;
			
			if (autoConnectList[i].equals("Y"))
				autoConnect = true;

			int is_default_DVR = Integer.parseInt(defaultDVRList[i]);
			Map<String, Object> Cell = new HashMap<String, Object>();

			if (i==0)
				dev_name = ActivityCommonAction.getResString(R.string.STR_MULTIPLE_DEVICE_NAME);
			else
				dev_name = devNameList[i];
			
			m_allDevices.add(dev_name);
			Cell.put(STR_DEVICE_NAME, dev_name);
			Cell.put(STR_AUTO_CONNECT, autoConnect);

			// The first default row wins, and only when no default is known yet. For example,
			// flags [0,0,1,1] give index 2, and later rows cannot overwrite it.
			if (m_defaultDevice_Index == -1)
				m_defaultDevice_Index = (is_default_DVR==1)?i:-1;

			// A row shows online only if it auto-connects and MapCtrl reports a connection greater
			// than 0.
			if (autoConnect && MapCtrl.IsDeviceConnected(dev_name) > 0)
				Cell.put(STR_DEVICE_STATE, R.drawable.online);	
			else
				Cell.put(STR_DEVICE_STATE, R.drawable.offline);
			
			tableView.add(Cell);
		}
		deviceTableData.close();
		
		// Rebuilt on every call, so the spinner always lists the same rows as m_device_Table.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_allDevices);
        
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

		return tableView;
	}
	
	/**
	 * Appends the last database row to the table, so it must be called right after a row is added
	 * at the end. Both adapters are then refreshed.
	 */
	private void addTableViewItem(List<Map<String, Object>> tableView){
		DataBase deviceTableData = new DataBase(this);
		
		int last_index = deviceTableData.GetDevicesCount() - 1;
		DeviceData thisDevice = deviceTableData.getDeviceData(last_index);
		Map<String, Object> Cell = new HashMap<String, Object>();

		String dev_name = thisDevice.m_dev_name;

		m_allDevices.add(dev_name);
		Cell.put(STR_DEVICE_NAME, dev_name);
		Cell.put(STR_AUTO_CONNECT, thisDevice.m_auto_connect);

		if (m_defaultDevice_Index == -1)
			m_defaultDevice_Index = (thisDevice.m_is_default_DVR==1)?last_index:-1;

		if (thisDevice.m_auto_connect && MapCtrl.IsDeviceConnected(dev_name) > 0)
			Cell.put(STR_DEVICE_STATE, R.drawable.online);	
		else
			Cell.put(STR_DEVICE_STATE, R.drawable.offline);
			
		tableView.add(Cell);

		deviceTableData.close();
		
		m_deviceTableAdapter.notifyDataSetChanged();

        adapter.notifyDataSetChanged();
	}

	
	/**
	 * Removes the same index from both parallel lists so spinner positions still match rows.
	 */
	private void removeTableViewItem(List<Map<String, Object>> tableView, int index){
	    tableView.remove(index);
        m_allDevices.remove(index);
        
		m_deviceTableAdapter.notifyDataSetChanged();
		
        adapter.notifyDataSetChanged();
	}
	

	/**
	 * Starts at 1, so row 0 keeps the icon set by createTableView. It runs on the handler's
	 * thread, and notifyDataSetChanged follows in the caller.
	 */
	private void updateTableViewConnectState(List<Map<String, Object>> tableView){
		for (int i=1; i<tableView.size(); i++){
			Map<String, Object> cell = tableView.get(i);
		
	        if (Boolean.valueOf(cell.get(STR_AUTO_CONNECT).toString()) && MapCtrl.IsDeviceConnected(String.valueOf(cell.get(STR_DEVICE_NAME))) > 0){
				cell.put(STR_DEVICE_STATE, R.drawable.online);
			}else{
	            cell.put(STR_DEVICE_STATE, R.drawable.offline);
	        }
		}
	}
	
	/**
	 * Removes a device and every group position that points to it, then updates the list. Database
	 * work comes before UI work, so row indexes match during the removal.
	 */
	private void commitDelete(final int indexPath){
		DataBase deviceTableData = new DataBase(this);
		
		DeviceData thisDevice = deviceTableData.getDeviceData(indexPath);
		
		int count = deviceTableData.GetMultipleDevicesGroupCount(m_group_id);
		
		for (int i=0; i<count; i++){			
			
			MultipleDeviceGroupData thisMDG = deviceTableData.getMultipleDeviceGroupData(m_group_id, i);
			// For "DVR/CMS Server" entries the device is matched by its server name. Matching
			// positions are reset to an empty name with type "DVR" and "N".
			if ("DVR/CMS Server".equals(thisMDG.m_dev_type)){
				if (thisMDG.m_cms_server_name.equals(thisDevice.m_dev_name)){
					deviceTableData.UpdateMDG_DeviceNameByDVR_Name(m_group_id, thisMDG.m_dev_name, "", "", "DVR", "N");
				}
			}else{
				if (thisMDG.m_dev_name.equals(thisDevice.m_dev_name)){
					deviceTableData.UpdateMDG_DeviceNameByDVR_Name(m_group_id, thisDevice.m_dev_name, "", "", "DVR", "N");
				}
			}
		}
	
		// When no named positions remain, the group record is inserted again with "N".
		if (deviceTableData.IsAllDeviceNameEmptyForMDG(m_group_id))
			deviceTableData.insertMultipleDeviceObject(m_group_id, String.valueOf(m_group_id), "N");

		ActivityCommonAction.ConnectToRegisterAlarmNotify(false, thisDevice);
		deviceTableData.removeObjectAtIndex(indexPath);
		statusInit();
		removeTableViewItem(m_device_Table, indexPath);
		m_deviceTableAdapter.notifyDataSetChanged();
		
		// Later rows move up by one. For example, default 3 with row 2 deleted becomes 2, and
		// deleting the default row clears it.
		if (m_defaultDevice_Index == indexPath)
			m_defaultDevice_Index = -1;
		else if (m_defaultDevice_Index > indexPath)
			m_defaultDevice_Index--;
		
		// Looks at the row just before the deleted one, or row 0 when row 1 or row 0 was deleted.
		// The edit fragment is reopened only when that name differs from last_dvr_name and is not
		// the multiple-device name.
		int editIndex = (indexPath>1)?indexPath-1:0; 
		String dev_name = deviceTableData.getDeviceData(editIndex).m_dev_name;
		if (!dev_name.equals(last_dvr_name) && !dev_name.equals("Custom/Multiple")){
			accessoryButtonTappedWithDBIndex(nowSelectEditDevice);
		}
		
		// Once only the multiple-device row is left, edit mode ends and a new DVR is added
		// automatically, as onCreate does.
		if (deviceTableData.GetDevicesCount() == 1){
			edit_Btn.setText(R.string.EDIT);
			m_mode = DeviceListMode.ListMode;
			add_Btn_Function();
			isAutoAddDevice = true;
			last_dvr_name = deviceTableData.getDeviceData(1).m_dev_name;
		}
		 deviceTableData.close();
	}
	
	/**
	 * Callers use this both to set and to clear the default for a row; DataBase.UpdateDefaultDVR
	 * decides what is stored.
	 */
	private void updateDefaultDevice(int indexPath){
		DataBase deviceTableData = new DataBase(this);
		deviceTableData.UpdateDefaultDVR(indexPath);
        deviceTableData.close();
        m_deviceTableAdapter.notifyDataSetChanged();
	}

	/**
	 * Switches between list and edit mode and clears any armed delete. Edit mode pauses the poll
	 * refresh and disables add, import and export. Leaving edit mode runs one reloadData on a new
	 * thread, because reloadData sleeps.
	 */
	private void edit_Btn_Function(){
		rotate_mode = false;
		rotate_num = -1;
		if (m_mode.equals(DeviceListMode.EditMode)){
			reloadEnable = true;
			edit_Btn.setText(R.string.EDIT);
			add_Btn.setEnabled(true);
			import_Btn.setEnabled(true);
			export_Btn.setEnabled(true);
			m_mode = DeviceListMode.ListMode;
			
			new Thread(){
				public void run(){
					reloadData();
				}
			}.start();		
		}else{
			reloadEnable = false;
			edit_Btn.setText(R.string.DONE);
			add_Btn.setEnabled(false);
			import_Btn.setEnabled(false);
			export_Btn.setEnabled(false);
			m_mode = DeviceListMode.EditMode;
		}

		m_deviceTableAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends a database row at index = current count, named "DVR-"+index with fixed default
	 * values; for example, count 3 gives "DVR-3" at index 3. It then opens EditDevice with
	 * ADD_DEVICE. Add and edit stay disabled until ResultListener runs.
	 */
	private void add_Btn_Function(){
		DataBase deviceTableData = new DataBase(this);
		int index = deviceTableData.GetDevicesCount();
		deviceTableData.addObject("DVR", "DVR-"+index, "", "67", "68", "aa", "11", "N", 
				Config_H.STR_VIDEO_STREAMS[0], "0", "32", Config_H.STR_DEFAULT_VIEWS[1], "", "N", "554", "", "80", "");

		deviceTableData.close();
		
		nowSelectEditDevice = index;
		addTableViewItem(m_device_Table);
		
		EditDevice editFragment = new EditDevice();
        FragmentManager Manager = getSupportFragmentManager(); 
        FragmentTransaction fragmentTransaction = Manager.beginTransaction(); 

		setLeaveStatus();
        
        Bundle bundle = new Bundle();
        bundle.putInt("Device List Request Code", ADD_DEVICE);
        bundle.putInt("db_index", index);
        bundle.putInt("Multiple Device Group ID", m_group_id);
        editFragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.right_fragment, editFragment, "editFragment");
        fragmentTransaction.commit();
        
        add_Btn.setEnabled(false);
        edit_Btn.setEnabled(false);
        last_dvr_name = "DVR-"+index;
	}

	/**
	 * Returns the names of plain files only, leaving out ".nomedia" and folders. It returns null
	 * when the folder is missing, and the result of File.list() when listFiles gives nothing.
	 */
	private String[] getFilenameList(String path){
		File DVRDir = new File(path);
		String[] filenameList = null;
		
		if (DVRDir.exists()){
			File fileList[] = DVRDir.listFiles();
			if (fileList != null && fileList.length > 0){
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i=0; i < fileList.length; i++){
					if (!fileList[i].getName().equals(".nomedia") && !fileList[i].isDirectory())
						arrayList.add(fileList[i].getName());
				}
				String[] showlist = new String[arrayList.size()];
				filenameList = arrayList.toArray(showlist);
			}else{
				filenameList = DVRDir.list();
			}
		}
		
		return filenameList;
	}
	
	/**
	 * Shows a file picker, then an overwrite warning, and only its OK button runs the import. When
	 * the folder is missing no dialog appears.
	 */
	private void import_Btn_Function(){
		m_filename_list = null;
		m_filename_list = getFilenameList(getSdcardPath()+STR_DEVICE_LIST_PATH);
		
		if (m_filename_list != null){
			import_builder.setTitle(R.string.IMPORT);
            import_builder.setCancelable(false);

			import_builder.setItems(m_filename_list, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_fileList_index = -1;
					// The picked index is stored in a field because the warning's listener runs
					// later.
					if (which < m_filename_list.length){
						m_fileList_index = which;

						AlertDialog.Builder warningDialog = new AlertDialog.Builder(DeviceList.this);
						warningDialog.setTitle(R.string.WARNING);
						warningDialog.setMessage(R.string.STR_OVERWRITE_DATABASE);
						warningDialog.setCancelable(false);
						warningDialog.setNegativeButton(
								getResources().getText(R.string.OK),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										String filename = m_filename_list[m_fileList_index];
										if (filename != null && filename.length() > 0){
											overwriteDatabaseFromFile(filename);
											// Makes the next draw of the edited row reload its
											// fragment with the imported data.
											m_need_to_update_editDevice=true;
										}
									}
								}
						);
						
						warningDialog.setPositiveButton(
								getResources().getText(R.string.CANCEL),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
						);
						
						warningDialog.show();
					}
				}
			});
			
			import_builder.setNegativeButton(
					getResources().getText(R.string.CANCEL),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}
			);
	
			import_builder.show();
		}
	}
	
	/**
	 * Returns value only if it equals one of the allowed strings, otherwise defaultValue; empty or
	 * null input also gives the default. For example, "YES" against {"TRUE","FALSE"} with default
	 * "FALSE" returns "FALSE".
	 */
	private String checkValues(String value, String[] valueArray, String defaultValue){
		if (value == null || value.length() == 0 || valueArray.length == 0)
			return defaultValue;
		
		boolean find = false;
		for (int k=0; k<valueArray.length; k++){
			if (value.equals(valueArray[k])){
				find = true;
				break;
			}
		}
		
		if (!find)
			value = defaultValue;

		return value;
	}
	
	/**
	 * Parses value and replaces it with defaultValue when it is not a number or lies outside [min,
	 * max]; null gives the default. For example, "70000" with range 0–65535 and default 67 returns
	 * "67", and "8000" returns "8000".
	 */
	public String checkIntValues(String value, int min, int max, int defaultValue){
		int retValue = defaultValue;
		
		if (value != null){
			try{
				retValue = Integer.parseInt(value);
			}catch(NumberFormatException e){
				retValue = defaultValue;
			}
			
			if (retValue < min || retValue > max){
				retValue = defaultValue;
			}
		}
		
		return String.valueOf(retValue);
	}
	
	/**
	 * Rebuilds both database tables from an exported file. readFromFile fills m_sortDevListData
	 * line by line as a side effect, and every field is then looked up in its bucket with a
	 * per-index key such as "CtrlPort3=".
	 */
	private void overwriteDatabaseFromFile(String filename){
		for (int i=0; i<m_num_of_sort_item; i++){
			if (m_sortDevListData.size() > i)
				m_sortDevListData.get(i).clear();
		}

		String filePath = getSdcardPath()+STR_DEVICE_LIST_PATH;
		String content = readFromFile(filePath, filename);

		String[] STR_T_F_array = { "TRUE", "FALSE" };

		// Nothing changes unless the file had content and NumOfDevice is greater than 0.
		if (content.equals("")==false && m_sortDevListData.size() > 0){
			int deviceCount = getValueFromKey(m_sortDevListData.get(0), "NumOfDevice=", 0);
			DataBase db = new DataBase(this);
			ArrayList<String> CMSServerList = new ArrayList<String>();
			ArrayList<String> RTSPList = new ArrayList<String>();

			String defaultDevice = "-1";
			
			if (deviceCount > 0){
				// Connections are closed and autoConnect_lock is held until both tables are
				// rewritten, so auto-connect never sees half-written data.
				stopRetryFlag = true;
				ActivityCommonAction.disconnectConnectedDevice(this);
				ActivityCommonAction.autoConnect_lock.lock();
				db.removeDVR_DataBaseAllObject();
				
				if (deviceCount <= nowSelectEditDevice)
					nowSelectEditDevice = 1;

				// At least two rows are always written, so a real device exists even if the file
				// lists only one. Missing rows get defaults such as the name "DVR-1".
				if (deviceCount < 2)
					deviceCount = 2;

				for(int i=0; i<deviceCount; i++){
					String Device_Type = "DVR";
					if (i != 0){
						Device_Type = getValueFromKey(m_sortDevListData.get(1), "DeviceType"+i+"=", "DVR");
						Device_Type = checkValues(Device_Type, Config_H.STR_DEVICE_ALL_TYPE_FOR_DEVICE_LIST, "DVR");
					}

					String Device_Name;
					if (i==0)
						Device_Name = "Custom/Multiple";
					else
						Device_Name = getValueFromKey(m_sortDevListData.get(2), "DeviceName"+i+"=", "DVR-"+i);

					if (i==deviceCount-1)
						last_dvr_name = Device_Name;

					String Address = getValueFromKey(m_sortDevListData.get(3), "IPAddress"+i+"=", "");
					
					// Row 0 is the multiple-device entry, so its name, address and camera count
					// are fixed no matter what the file says.
					if (i==0)
						Address = "";
					
					String Control_Port = getValueFromKey(m_sortDevListData.get(4), "CtrlPort"+i+"=", "67");
					Control_Port = checkIntValues(Control_Port, 0, 65535, 67);
					
					String Data_Port = getValueFromKey(m_sortDevListData.get(5), "DataPort"+i+"=", "68");
					Data_Port = checkIntValues(Data_Port, 0, 65535, 68);
					
					String User_Name = getValueFromKey(m_sortDevListData.get(6), "Username"+i+"=", "aa");
					
					String Password = getValueFromKey(m_sortDevListData.get(7), "Password"+i+"=", "11");
					
					String Auto_Connect = getValueFromKey(m_sortDevListData.get(8), "AutoConnect"+i+"=", "FALSE");
					Auto_Connect = checkValues(Auto_Connect, STR_T_F_array, "FALSE");

					if (Auto_Connect.equals("TRUE"))
						Auto_Connect = "Y";
					else
						Auto_Connect = "N";

					String Video_Stream = getValueFromKey(m_sortDevListData.get(9), "VideoStream"+i+"=", "0");
					Video_Stream = checkIntValues(Video_Stream, 0, 1, 0);
					if (Video_Stream.equals("1"))
						Video_Stream = Config_H.STR_VIDEO_STREAMS[1];
					else
						Video_Stream = Config_H.STR_VIDEO_STREAMS[0];
					
					// Only DefaultDVR0 is used to find the default; it holds the default row's
					// index. For example, DefaultDVR0=3 marks row 3 with "1" and every other row
					// with "0". A value that is not a number leaves m_defaultDevice_Index at -1.
					String Is_Default_DVR = getValueFromKey(m_sortDevListData.get(10), "DefaultDVR"+i+"=", "-1");
					if (i==0)
						defaultDevice = Is_Default_DVR;
	
					try
					{
						m_defaultDevice_Index = Integer.parseInt(defaultDevice);	
					}
					catch(Exception e)
					{
						m_defaultDevice_Index = -1;
					}
					
					if (defaultDevice.equals(String.valueOf(i)))
						Is_Default_DVR = "1";
					else
						Is_Default_DVR = "0";

					String Default_View = getValueFromKey(m_sortDevListData.get(11), "DefaultView"+i+"=", "1");
					if (i==0){
						Default_View = Config_H.STR_DEFAULT_VIEWS[1];
					}else{
						// The index is limited to 0–5 before it selects from STR_DEFAULT_VIEWS,
						// and IPCAM rows always use index 0.
						Default_View = checkIntValues(Default_View, 0, 5, 1);
						
						if (Device_Type.equals("IPCAM"))
							Default_View = "0";
							
						Default_View = Config_H.STR_DEFAULT_VIEWS[Integer.parseInt(Default_View)];
					}
					
					String Number_of_Cameras = getValueFromKey(m_sortDevListData.get(12), "NumOfCameras"+i+"=", "32");
					if (i==0)
						Number_of_Cameras = "36";
					else
						Number_of_Cameras = checkIntValues(Number_of_Cameras, 1, 32, 32);
					
					String Server_Name = "";
					if (Device_Type.equals("CMS Server")){
						Server_Name = Device_Name;
						CMSServerList.add(Device_Name);
					}

					// RTSPPort lines also contain "RTSP", so sortDeviceListData puts them in
					// bucket 13 as well, which is why the port is read from there.
					String Rtsp = getValueFromKey(m_sortDevListData.get(13), "RTSP"+i+"=", "FALSE");
					Rtsp = checkValues(Rtsp, STR_T_F_array, "FALSE");
					
					if (Rtsp.equals("TRUE")){
						Rtsp = "Y";
						RTSPList.add(Device_Name);
					}
					else
						Rtsp = "N";

					String Rtsp_Port = getValueFromKey(m_sortDevListData.get(13), "RTSPPort"+i+"=", "554");
					Rtsp_Port = checkIntValues(Rtsp_Port, 0, 65535, 554);
					
					String IPCAM_Model = getValueFromKey(m_sortDevListData.get(14), "DeviceModel"+i+"=", "ONVIF");
					IPCAM_Model = checkValues(IPCAM_Model, Config_H.STR_IPCAM_MODEL, "ONVIF");

					String ONVIF_Port = getValueFromKey(m_sortDevListData.get(15), "ONVIFPort"+i+"=", "80");
					ONVIF_Port = checkIntValues(ONVIF_Port, 0, 65535, 80);

					String QRCode = getValueFromKey(m_sortDevListData.get(16), "QRCode"+i+"=", "");

					db.addObject(Device_Type, Device_Name, Address, Control_Port, Data_Port, User_Name, Password, Auto_Connect, Video_Stream, Is_Default_DVR, Number_of_Cameras, Default_View, Server_Name, Rtsp, Rtsp_Port, IPCAM_Model, ONVIF_Port, QRCode);
				}
				
				db.removeMultiple_DataBaseAllObject();
								
				int MDCount = db.GetMultipleDevicesCount();
				String HaveData = "Y";
				if (MDCount == 0)
					db.addMultipleDeviceObject(m_group_id, String.valueOf(m_group_id), HaveData);
				else
					db.insertMultipleDeviceObject(m_group_id, String.valueOf(m_group_id), HaveData);

				// Writes the 36 group positions, four to a page; for example, position 13 goes on
				// page 13/4 = 3. Position names come from bucket 2 and types from bucket 1,
				// because those lines contain "DeviceName" and "DeviceType".
				for (int i=0; i<36; i++){
					String Group_ID = String.valueOf(m_group_id);
					String Number_of_Split_Windows = Config_H.STR_DEFAULT_VIEWS[1];
					String Page_Number_of_4_Split_Windows = String.valueOf(i/4);
					String Device_Name = getValueFromKey(m_sortDevListData.get(2), "Position"+i+".DeviceName=", "");
		           
					String Camera_ID = getValueFromKey(m_sortDevListData.get(17), "Position"+i+".Channel=", String.valueOf(i));
					Camera_ID = checkIntValues(Camera_ID, 0, 35, i);

					String Position_Index = String.valueOf(i);
					String DVR_Type = getValueFromKey(m_sortDevListData.get(1), "Position"+i+".DeviceType=", "0");
					DVR_Type = checkIntValues(DVR_Type, 0, 3, 0);
					DVR_Type = Config_H.STR_DEVICE_ALL_TYPE_FOR_MULTIPLE_DEVICE[Integer.parseInt(DVR_Type)];
				
					String CMS_Server_Name = "";
					if (DVR_Type.equals("CMS Server")){
						CMS_Server_Name = Device_Name;
					}else if (DVR_Type.equals("DVR/CMS Server")){
						for (int j=0; j<CMSServerList.size(); j++){
							String tmpServerName = CMSServerList.get(j);
							
							if (Device_Name.length() > tmpServerName.length() && 
								Device_Name.charAt(tmpServerName.length()) == '.' &&
								Device_Name.startsWith(tmpServerName)){
								CMS_Server_Name = tmpServerName;
								break;
							}
						}
					}

					String Rtsp = "N";
					// A position uses RTSP when its device, or for combined entries its server,
					// was imported with RTSP on.
					if (DVR_Type.equals("DVR/CMS Server")){
						if (RTSPList.contains(CMS_Server_Name))
							Rtsp = "Y";
					}else{
						if (RTSPList.contains(Device_Name))
							Rtsp = "Y";
					}
					
					db.addMultipleDeviceGroupObject(Group_ID, Number_of_Split_Windows, Page_Number_of_4_Split_Windows, Device_Name, Camera_ID, Position_Index, CMS_Server_Name, DVR_Type, Rtsp);
				}

				RTSPList.clear();
				CMSServerList.clear();
				
				ActivityCommonAction.autoConnect_lock.unlock();

				// The row list is rebuilt from the new database; createTableView keeps the default
				// index parsed above.
				m_device_Table.clear();
				m_device_Table = null;
				m_allDevices.clear();
				m_allDevices = null;

				m_device_Table = createTableView();
			}
			
			db.close();
		}
		// Cleared on every path, including when nothing was imported.
		stopRetryFlag = false;
	}
	
	/**
	 * Writes every device row and the group positions in the key=value format that
	 * overwriteDatabaseFromFile reads. Each device block ends with a blank line.
	 */
	private void writeDeviceListDataToFile(String filename){
		String content = "";

		DataBase db = new DataBase(this);
		int deviceCount = db.GetDevicesCount();
		
		content = "NumOfDevice=" + deviceCount + "\n";

		for (int i=0; i<deviceCount; i++){
			DeviceData deviceData = db.getDeviceData(i);

			if (i==0)
				content += "DeviceType" + i + "=" + "Multiple Device" + "\n";
			else
				content += "DeviceType" + i + "=" + deviceData.m_dev_type + "\n";
			
			content += "DeviceName" + i + "=" + deviceData.m_dev_name + "\n";
			content += "IPAddress" + i + "=" + deviceData.m_ip_addr + "\n";
			content += "CtrlPort" + i + "=" + deviceData.m_ctrl_port + "\n";
			content += "DataPort" + i + "=" + deviceData.m_data_port + "\n";
			content += "Username" + i + "=" + deviceData.m_username + "\n";
			content += "Password" + i + "=" + deviceData.m_password + "\n";
			content += "AutoConnect" + i + "=" + (deviceData.m_auto_connect?"TRUE":"FALSE") + "\n";
			// "Extra" is written as 0 and any other stream as 1.
			content += "VideoStream" + i + "=" + ((deviceData.m_video_stream.equals("Extra"))?"0":"1") + "\n";
			// Row 0 carries the default device's index, which is what the import reads. Other rows
			// write their own index if they are the default, and 0 otherwise.
			if (i == 0)
				content += "DefaultDVR" + i + "=" + m_defaultDevice_Index + "\n";
			else
				content += "DefaultDVR" + i + "=" + ((deviceData.m_is_default_DVR==1)?i:0) + "\n";
			
			// The view string is stored by its position in STR_DEFAULT_VIEWS. The fallback is 1
			// when it is not found, and IPCAM rows always write 0.
			int defaultViewIndex=1;
			for (int j=0; j<Config_H.STR_DEFAULT_VIEWS.length; j++){
				if (Config_H.STR_DEFAULT_VIEWS[j].equals(String.valueOf(deviceData.m_default_view))){
					defaultViewIndex = j;
					break;
				}
			}
			
			if (deviceData.m_dev_type.equals("IPCAM"))
				defaultViewIndex = 0;
				
			content += "DefaultView" + i + "=" + defaultViewIndex + "\n";
			
			if (i == 0)
				content += "NumOfCameras" + i + "=" + 36 + "\n";
			else
				content += "NumOfCameras" + i + "=" + deviceData.m_number_of_cameras + "\n";
			
			content += "RTSP" + i + "=" + (deviceData.m_rtsp?"TRUE":"FALSE") + "\n";
			
			content += "RTSPPort" + i + "=" + deviceData.m_rtsp_port + "\n";
			content += "DeviceModel" + i + "=" + deviceData.m_ipcam_model + "\n";
			content += "ONVIFPort" + i + "=" + deviceData.m_onvif_port + "\n";
			content += "QRCode" + i + "=" + deviceData.m_qrcode_string + "\n\n";
		}

		int count = db.GetMultipleDevicesGroupCount(m_group_id);
		// With no group rows yet, 36 empty positions are written, each pointing to its own channel
		// with type 0.
		if (count == 0){	
			for (int i=0; i<36; i++){
				content += "Position"+i+".DeviceName="+"\n";
				content += "Position"+i+".Channel="+i+"\n";
				content += "Position"+i+".DeviceType="+0+"\n";
			}
		}else{
			for (int i=0; i<count; i++){
				MultipleDeviceGroupData deviceGroupData = db.getMultipleDeviceGroupData(m_group_id, i);
				content += "Position"+i+".DeviceName="+deviceGroupData.m_dev_name+"\n";
				content += "Position"+i+".Channel="+deviceGroupData.m_camera_id+"\n";
				
				int deviceType=0;
				for (int j=0; j<Config_H.STR_DEVICE_ALL_TYPE_FOR_MULTIPLE_DEVICE.length; j++){					
					if (Config_H.STR_DEVICE_ALL_TYPE_FOR_MULTIPLE_DEVICE[j].equals(deviceGroupData.m_dev_type)){
						deviceType = j;
						break;
					}
				}
				content += "Position"+i+".DeviceType="+deviceType+"\n";
			}
		}
		db.close();

		// The folder is created again if needed, so an export still works after the folder was
		// removed.
		createFolder(getSdcardPath()+STR_DEVICE_LIST_PATH);
		String filePath = getSdcardPath()+STR_DEVICE_LIST_PATH;
		writeToFile(filePath+"/"+filename, content);
	}

	/**
	 * Shows a name prompt with a new EditText each time. An empty name writes nothing, and an
	 * existing file name first asks for confirmation.
	 */
	private void export_Btn_Function(){
		export_builder.setTitle(getResources().getText(R.string.EXPORT));
        export_builder.setView(null);
        export_builder.setMessage(getResources().getText(R.string.STR_ENTER_FILE_NAME_MSG));
        export_builder.setCancelable(false);
        filename_et = new EditText(this);
        export_builder.setView(filename_et);

		export_builder.setNegativeButton(
				getResources().getText(R.string.OK),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						if (filename_et != null)
							filename = filename_et.getText().toString();
						
						if (filename.length() > 0){
							if (checkFileExist(getSdcardPath()+STR_DEVICE_LIST_PATH+"/"+filename)){
								AlertDialog.Builder warningDialog = new AlertDialog.Builder(DeviceList.this);
								warningDialog.setTitle(R.string.WARNING);
								warningDialog.setMessage(R.string.STR_FILENAME_EXIST_MSG);
								warningDialog.setCancelable(false);
								warningDialog.setNegativeButton(
										getResources().getText(R.string.OK),
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which) {
												writeDeviceListDataToFile(filename);
											}
										}
								);
								
								warningDialog.setPositiveButton(
										getResources().getText(R.string.CANCEL),
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										}
								);
								
								warningDialog.show();
							}else{
								writeDeviceListDataToFile(filename);
							}
						}
						filename_et = null;
					}
				}
		);
		
		export_builder.setPositiveButton(
				getResources().getText(R.string.CANCEL),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						dialog.dismiss();
						filename_et = null;
					}
				}
		);
		
		export_builder.show();
	}

	/**
	 * Finds the first line that contains key and parses the text after the first '='. It returns
	 * defaultvalue when no line matches, when the value is missing, or when it is not a number.
	 * For example, "NumOfDevice=4" gives 4.
	 */
	private int getValueFromKey(List<String> stringList, String key, int defaultvalue){
		int value = defaultvalue;
		String[] key_and_value;

		if (stringList != null){
			for (int i=0; i<stringList.size(); i++){
				if (stringList.get(i).contains(key)){
					key_and_value = stringList.get(i).split("=");
					if (key_and_value.length > 1){
						try{
							value = Integer.parseInt(key_and_value[1]);
						}catch(NumberFormatException e){
							value = defaultvalue;
						}
					}

					break;
				}
			}
		}

		return value;
	}
	
    /**
     * Same lookup, returning the raw text. Text after a second '=' is dropped, so "a=b=c" gives
     * "b", and "IPAddress1=" with nothing after it gives the default.
     */
    private String getValueFromKey(List<String> stringList, String key, String defaultString){
		String value = defaultString;
		String[] key_and_value;

		if (stringList != null){
			for (int i=0; i<stringList.size(); i++){
				if (stringList.get(i).contains(key)){
					key_and_value = stringList.get(i).split("=");
					if (key_and_value.length > 1)
						value = key_and_value[1];

					break;
				}
			}
		}

		return value;
	}

	/**
	 * Appends string to the bucket at index when it contains key. Removing and re-adding at the
	 * same index leaves the bucket order unchanged.
	 */
	private Boolean addItemToArray(String string, String key, int index){
		Boolean is_exist = string.contains(key);
		
		if (is_exist){
			List<String> itemArray = m_sortDevListData.get(index);
			itemArray.add(string);
			m_sortDevListData.remove(index);
			m_sortDevListData.add(index, itemArray);
		}
		
		return is_exist;
	}
	
	/**
	 * Buckets are created on first use. Keys are tried in a fixed order and the first match wins,
	 * so a line goes to the earliest key it contains, and lines matching no key are dropped. For
	 * example, "Position5.Channel=5" falls through to bucket 17.
	 */
	private void sortDeviceListData(String string){
		int i;
		
		if (string != null){
			if (m_sortDevListData.size() == 0){
				for (i=0; i<m_num_of_sort_item; i++)
					m_sortDevListData.add(new ArrayList<String>());
			}
			
			i = 0;
			Boolean is_exist = addItemToArray(string, "NumOfDevice", i);
			if (is_exist == false){
				i++;
				is_exist = addItemToArray(string, "DeviceType", i);
				if (is_exist == false){
					i++;
					is_exist = addItemToArray(string, "DeviceName", i);
					if (is_exist == false){
						i++;
						is_exist = addItemToArray(string, "IPAddress", i);
						if (is_exist == false){
							i++;
							is_exist = addItemToArray(string, "CtrlPort", i);
							if (is_exist == false){
								i++;
								is_exist = addItemToArray(string, "DataPort", i);
								if (is_exist == false){
									i++;
									is_exist = addItemToArray(string, "Username", i);
									if (is_exist == false){
										i++;
										is_exist = addItemToArray(string, "Password", i);
										if (is_exist == false){
											i++;
											is_exist = addItemToArray(string, "AutoConnect", i);
											if (is_exist == false){
												i++;
												is_exist = addItemToArray(string, "VideoStream", i);
												if (is_exist == false){
													i++;
													is_exist = addItemToArray(string, "DefaultDVR", i);
													if (is_exist == false){
														i++;
														is_exist = addItemToArray(string, "DefaultView", i);
														if (is_exist == false){
															i++;
															is_exist = addItemToArray(string, "NumOfCameras", i);
															if (is_exist == false){
																i++;
																is_exist = addItemToArray(string, "RTSP", i);
																if (is_exist == false){
																	i++;
																	is_exist = addItemToArray(string, "DeviceModel", i);
																	if (is_exist == false){
																		i++;
																		is_exist = addItemToArray(string, "ONVIFPort", i);
																		if (is_exist == false){
																			i++;
																			is_exist = addItemToArray(string, "QRCode", i);																			
																			if (is_exist == false){
																				i++;
																				is_exist = addItemToArray(string, "Channel", i);																				
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										} 
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates or truncates the file and writes data with the default charset, and logs any
	 * failure. The folder is rescanned afterwards so MediaScannerConnection picks up the change.
	 */
	private void writeToFile(String filename, String data){
		File deviceListFile = new File(filename);
		FileOutputStream fOut = null;
		
		try {
			deviceListFile.createNewFile(); 
			fOut = new FileOutputStream(deviceListFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(data);
			myOutWriter.close();
			fOut.close();
		} catch (IOException e) {
			Log.e("writeToFile", "File write failed: " + e.toString());
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		if (checkFileExist(getSdcardPath()+STR_DEVICE_LIST_PATH))
			rescanFolder(getSdcardPath()+STR_DEVICE_LIST_PATH);
	}
	
	/**
	 * Feeds each line to sortDeviceListData while collecting the whole text. It returns "" when
	 * the folder is missing or the file cannot be opened or read.
	 */
	private String readFromFile(String path, String file){
		String ret = "";
		FileInputStream fInput;
		File DVRDir = new File(path);
		File deviceListFile = new File(DVRDir.getPath() + "/" + file);
		
		if (DVRDir.exists()){
			try {
				fInput = new FileInputStream(deviceListFile);

				if ( fInput != null ) {
					InputStreamReader fInputReader = new InputStreamReader(fInput);
					BufferedReader bufferedReader = new BufferedReader(fInputReader);
					StringBuilder stringBuilder = new StringBuilder();

					String receiveString = "";
					
					while ((receiveString = bufferedReader.readLine()) != null){
						sortDeviceListData(receiveString);
						stringBuilder.append(receiveString+"\n");
					}

					fInput.close();
					fInputReader.close();
					ret = stringBuilder.toString();
				}
			} catch (FileNotFoundException e) {
				Log.e("readFromFile", "File not found: " + e.toString());
			} catch (IOException e) {
				Log.e("readFromFile", "Can not read file: " + e.toString());
			}
		}
		
		return ret;
	}
	
	/**
	 * Creates one missing folder level, opens up its permissions, and adds a ".nomedia" file so
	 * media apps skip its contents. It does nothing if the folder exists.
	 */
	private void createFolder(String path){
		Log.e("createFolder", "path="+path);
		File dir = new File(path);
		boolean mkdir_ok;

		if (!dir.exists()){
				mkdir_ok = dir.mkdir();
			
			if (mkdir_ok || dir.isDirectory()){
				dir.setExecutable(true);
				dir.setReadable(true);
				dir.setWritable(true);
				try
				{
					File tmp = new File(dir.toString()+File.separator+".nomedia");
					tmp.createNewFile();

					rescanFolder(dir.toString());
				}
				catch(IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Hands only the first regular file in dest to MediaScannerConnection.
	 */
	private void refreshFolder(String dest)
	{
		File f[] = new File(dest).listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.isFile();
			}
		});

		if(f.length > 0)
		{
			String paths[]= new String[1];
			int co=0;
			for (co=0;co<1;co++)
			{
				paths[co] = f[co].getAbsolutePath();
			}

			MediaScannerConnection.scanFile(this, paths, null, null);
		}
	}
	
	/**
	 * Hands every regular file in dest to MediaScannerConnection, then does the same for each
	 * subfolder.
	 */
	private void rescanFolder(String dest)
	{
		File f[] = new File(dest).listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.isFile();
			}
		});

		String paths[]= new String[f.length];

		int co=0;
		for (co=0;co<f.length;co++)
		{
			paths[co] = f[co].getAbsolutePath();
		}

		MediaScannerConnection.scanFile(this, paths, null, null);

		f = new File(dest).listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.isDirectory();
			}
		});

		for(co=0;co<f.length;co++)
		{
			rescanFolder(f[co].getAbsolutePath());
		}
	}
	
	private boolean checkFileExist(String path_and_file){
		File file = new File(path_and_file);
		
		boolean exist = false;

		if (file.exists())
			exist = true;

		return exist;
	}
	
	/**
	 * Finds views, sizes both panes from ActivityCommonAction, tints the buttons and wires their
	 * clicks. The spinner serves only to reorder rows in edit mode.
	 */
	private void init_Controls(){
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		alpha = AnimationUtils.loadAnimation(this, R.anim.alpha_animation);
		
		LLayout_left_fragment = (LinearLayout) findViewById(R.id.left_fragment);
		LLayout_left_fragment.getLayoutParams().width = ActivityCommonAction.DeviceList_Layout_Width;

		FLayout_right_fragment = (FrameLayout) findViewById(R.id.right_fragment);
		FLayout_right_fragment.getLayoutParams().width = ActivityCommonAction.EditDevice_Layout_Width;
		
		add_Btn = (Button) findViewById(R.id.add_Btn);
		add_Btn.setText(R.string.ADD);
		
		Text_Device_List = (TextView) findViewById(R.id.Text_Device_List);
		Text_Device_List.setText(R.string.DEVICE_LIST);

		edit_Btn = (Button) findViewById(R.id.edit_Btn);
		edit_Btn.setText(R.string.EDIT);

		import_Btn = (Button) findViewById(R.id.import_Btn);
		import_Btn.setText(R.string.IMPORT);

		export_Btn = (Button) findViewById(R.id.export_Btn);
		export_Btn.setText(R.string.EXPORT);

        export_builder = new AlertDialog.Builder(this);
        import_builder = new AlertDialog.Builder(this);
 
		m_DevListView = (ListView) findViewById(R.id.list);
		spinner = (Spinner) findViewById(R.id.Spinner01);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int to, long arg3) {
				// from is set only by the reorder button, so the selection made when an adapter is
				// attached, with from = -1, is ignored. After InsertAfter the edit selection moves
				// with its row. For example, editing 2 and moving 2 to 5 gives 5, editing 5 and
				// moving 5 to 2 gives 3, and editing 3 while moving 6 to 1 gives 4.
				if (from > -1 && from != to){
					DataBase database = new DataBase(DeviceList.this);
					database.InsertAfter(from, to);
					
					
					if (nowSelectEditDevice == from){
						if (from < to)
							nowSelectEditDevice = to;
						else
							nowSelectEditDevice = to+1;
					}else if (from>nowSelectEditDevice && to<nowSelectEditDevice){
						nowSelectEditDevice +=1;
					}

					// The default index is cleared so createTableView finds it again in the new
					// order.
					statusInit();
					m_defaultDevice_Index=-1;
					m_device_Table = createTableView();
					m_DevListView.setAdapter(m_deviceTableAdapter);
					database.close();
					from=-1;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		PorterDuffColorFilter deepgray = new PorterDuffColorFilter(Color.argb(200, 73, 107, 154), PorterDuff.Mode.SRC_ATOP);
		StateListDrawable drwBackground_add_Btn = (StateListDrawable) add_Btn.getBackground();
		StateListDrawable drwBackground_edit_Btn = (StateListDrawable) edit_Btn.getBackground();
		StateListDrawable drwBackground_import_Btn = (StateListDrawable) import_Btn.getBackground();
		StateListDrawable drwBackground_export_Btn = (StateListDrawable) export_Btn.getBackground();
		drwBackground_import_Btn.setColorFilter(deepgray);
		drwBackground_export_Btn.setColorFilter(deepgray);
		drwBackground_add_Btn.setColorFilter(deepgray);
		drwBackground_edit_Btn.setColorFilter(deepgray);
	
		add_Btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				add_Btn_Function();
			}
		});
		
		edit_Btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
                edit_Btn_Function();
			}
		});
		
		import_Btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				import_Btn_Function();
			}
		});
		
		export_Btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
                export_Btn_Function();
			}
		});
	}
	
	/**
	 * View holder stored as the tag of each inflated row, so recycled rows skip findViewById.
	 */
	private class DeviceList_contents{
		private ImageView m_Device_State;
		private ImageButton m_deleteState_Btn, m_enterEditDevice_Btn;
		private LinearLayout m_List_color;
		private Button m_delete_Btn, m_enterDeviceView_Btn;
	}
	
    /**
     * Draws m_device_Table, one inflated devicelist2 row per entry. It reads the activity's mode,
     * selection and armed-delete fields on every bind.
     */
    private class MyAdapter extends BaseAdapter
    {
    	 private LayoutInflater mInflater;

  		public MyAdapter(Context context)  
  		{  
  			mInflater = LayoutInflater.from(context);
  		} 

		@Override
		public int getCount() {
			return m_device_Table.size();
		}

		@Override
		public Object getItem(int position) {
			return m_device_Table.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Listeners are created again on each bind so they capture this row's index, since
		 * recycled views otherwise keep the listeners of an earlier position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.devicelist2, null);
				rowContents = new DeviceList_contents();
				rowContents.m_Device_State = (ImageView) convertView.findViewById(R.id.DeviceState);
				rowContents.m_List_color = (LinearLayout) convertView.findViewById(R.id.LinearLayout01);
				rowContents.m_List_color.getLayoutParams().height = ActivityCommonAction.DeviceList_Table_height;
				rowContents.m_enterDeviceView_Btn = (Button) convertView.findViewById(R.id.enterDeviceView_Btn);
				rowContents.m_enterEditDevice_Btn = (ImageButton) convertView.findViewById(R.id.enterEditDevice_Btn);
				rowContents.m_deleteState_Btn = (ImageButton) convertView.findViewById(R.id.DeleteState);
				rowContents.m_delete_Btn = (Button) convertView.findViewById(R.id.delete_Btn);
				convertView.setTag(rowContents);
			}else{
				rowContents = (DeviceList_contents)convertView.getTag();
			}	

			// Colour priority: the row open in DeviceView is blue, then the edit row, but only in
			// list mode, then white.
			if (nowSelectDevice == index && nowSelectDevice != -1){
				rowContents.m_List_color.setBackgroundColor(Color.BLUE);
			}else if (nowSelectEditDevice == index && nowSelectEditDevice != -1 && m_mode.equals(DeviceListMode.ListMode)){
				rowContents.m_List_color.setBackgroundColor(0x7F663FFF);
			}else{
			    rowContents.m_List_color.setBackgroundColor(Color.WHITE);
		    }


			if (m_mode.equals(DeviceListMode.EditMode)){
				rowContents.m_deleteState_Btn.setVisibility(View.VISIBLE);
				rowContents.m_delete_Btn.setEnabled(true);
				
				// The multiple-device row's delete button stays disabled even when armed.
				if (index == 0 && rotate_num == index)
					rowContents.m_delete_Btn.setEnabled(false);

				// The armed row spins its delete icon, hides the edit button, and shows a red
				// delete button that fades in.
				if (rotate_mode && rotate_num == index){
					rowContents.m_deleteState_Btn.setAnimation(rotateAnimation);
					rowContents.m_deleteState_Btn.startAnimation(rotateAnimation);
					rotateAnimation.setFillAfter(true);
					rowContents.m_enterEditDevice_Btn.setVisibility(View.GONE);

					PorterDuffColorFilter red = new PorterDuffColorFilter(Color.argb(200, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
					StateListDrawable drwBackground_m_delete_Btn = (StateListDrawable) rowContents.m_delete_Btn.getBackground();
					drwBackground_m_delete_Btn.setColorFilter(red);
				
					rowContents.m_delete_Btn.setVisibility(View.VISIBLE);
					rowContents.m_delete_Btn.setAnimation(alpha);
					rowContents.m_delete_Btn.startAnimation(alpha);
				}else{
					rowContents.m_deleteState_Btn.clearAnimation();
					rowContents.m_delete_Btn.clearAnimation();
					rowContents.m_delete_Btn.setVisibility(View.GONE);
					rowContents.m_enterEditDevice_Btn.setVisibility(View.VISIBLE);
				}
			}else{
				rowContents.m_enterEditDevice_Btn.setVisibility(View.VISIBLE);
				rowContents.m_deleteState_Btn.clearAnimation();
				rowContents.m_deleteState_Btn.setVisibility(View.GONE);
				rowContents.m_delete_Btn.clearAnimation();
				rowContents.m_delete_Btn.setVisibility(View.GONE);
			}

			View.OnClickListener deleteState_Btn_Function = new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Tapping the armed row disarms it, and tapping another row moves the single
					// armed state there.
					if (rotate_num != index){
						rotate_mode = true;
						rotate_num = index;
					}else{
						rotate_mode = false;
						rotate_num = -1;
					}

					m_deviceTableAdapter.notifyDataSetChanged();
				}
			};

			View.OnClickListener didSelectRowAtIndexPath = new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// In list mode the row opens DeviceView, with row 0 set up first. In edit
					// mode, when no delete is armed, a tap sets the default if none exists or
					// clears it if this row is the default; another row does nothing while a
					// default exists.
					if (m_mode.equals(DeviceListMode.ListMode)){
						if (index == 0)
							CreateMultipleDeviceData(index);
						else{
							nowSelectDevice = index;
							didSelectRowAtIndexPath(index);
						}
					}else{
						if (rotate_mode == false){
							if (m_defaultDevice_Index == -1){
								m_defaultDevice_Index = index;
								updateDefaultDevice(m_defaultDevice_Index);
							}else if (m_defaultDevice_Index == index){
								updateDefaultDevice(m_defaultDevice_Index);
								m_defaultDevice_Index = -1;
				        	}
						}

						rotate_mode = false;
						rotate_num = -1;
						m_deviceTableAdapter.notifyDataSetChanged();
					}
				}
			}; 	

			View.OnClickListener accessoryButtonTappedForRowWithIndexPath = new View.OnClickListener(){ 
				@Override
				public void onClick(View arg0) {

					// In list mode the edit fragment opens for this row. In edit mode the row
					// becomes from and the spinner pops up, so the picked position completes the
					// move in the spinner's listener.
					if (m_mode.equals(DeviceListMode.ListMode)){
						nowSelectEditDevice = index;
						m_deviceTableAdapter.notifyDataSetChanged();
						adapter.notifyDataSetChanged();
						accessoryButtonTappedWithDBIndex(index);
					}else{ 
						from = index;
                        adapter.notifyDataSetChanged();
                        spinner.setSelection(from);
                        spinner.performClick();
					}
				}
			};

			View.OnClickListener commitDeleteListener = new View.OnClickListener(){ 
				@Override
				public synchronized void onClick(View arg0) {
					// The button is disabled first so a second tap cannot delete twice. The edit
					// selection moves up when a row at or above it goes, but never onto row 0; for
					// example, editing 4 and deleting 2 gives 3, and editing 1 and deleting 1
					// stays 1.
					arg0.setEnabled(false);

					if (index<=nowSelectEditDevice)
						if (--nowSelectEditDevice==0)
							nowSelectEditDevice=1;
					commitDelete(index);
				}
			};

   			// The state value is a drawable resource id stored as an Integer.
   			rowContents.m_Device_State.setBackgroundResource((Integer)m_device_Table.get(position).get(STR_DEVICE_STATE));
			
			if (m_defaultDevice_Index == position && m_defaultDevice_Index != -1)
				rowContents.m_enterDeviceView_Btn.setText(STR_DEFAULT_DEVICE + m_device_Table.get(position).get(STR_DEVICE_NAME));
			else
				rowContents.m_enterDeviceView_Btn.setText((String)m_device_Table.get(position).get(STR_DEVICE_NAME));
			
			
			if (m_mode.equals(DeviceListMode.EditMode))
				rowContents.m_enterEditDevice_Btn.setImageResource(R.drawable.order);
			else
				rowContents.m_enterEditDevice_Btn.setImageResource(R.drawable.enter_edit_device);

			// The multiple-device row has no edit button.
			if (position==0)
				rowContents.m_enterEditDevice_Btn.setVisibility(View.GONE);
			
			rowContents.m_deleteState_Btn.setOnClickListener(deleteState_Btn_Function);
			rowContents.m_enterDeviceView_Btn.setOnClickListener(didSelectRowAtIndexPath);
			rowContents.m_enterEditDevice_Btn.setOnClickListener(accessoryButtonTappedForRowWithIndexPath);
			rowContents.m_delete_Btn.setOnClickListener(commitDeleteListener);

			// Runs once after an import: opening the fragment for the edited row reloads it with
			// the new data.
			if (m_need_to_update_editDevice && nowSelectEditDevice == index){
				accessoryButtonTappedForRowWithIndexPath.onClick(null);
				m_need_to_update_editDevice = false;
			}

			return convertView;
		}  	 
    }
    

    /**
     * Stops the notification service and all MapCtrl graphs and STUN clients, then ends the
     * process.
     */
    private void closeApp(){
    	stopAlarmNotificationService();
		MapCtrl.DeleteObjAll();
		MapCtrl.DisconnectAllGraph();
		MapCtrl.StopRunning();
		StunClientP2PList.closeAllStunClient();
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
	/**
	 * Stops the pollers and releases dialogs and import buffers. The app is shut down only when
	 * MapCtrl is in its closing state, which the back key sets.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		setLeaveStatus();
		reloadEnable = false;
        export_builder.setView(null);
        export_builder = null;
		import_builder = null;
		filename_et = null;
		m_filename_list = null;
		if (m_sortDevListData != null){
			if (m_sortDevListData.size() > 0){
				for (int i=m_sortDevListData.size()-1; i>=0; i--){
					m_sortDevListData.get(i).clear();
					m_sortDevListData.remove(i);
				}
			}
			m_sortDevListData = null;
		}

		if (MapCtrl.GetIsClosing())
			closeApp();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks MapCtrl as closing before finish, so onDestroy calls closeApp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MapCtrl.SetCloseState();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Clears the DeviceView highlight. Polling restarts unless an auto-added device is still
		// being edited, and the alarm poll restarts if the activity was paused.
		super.onResume();
		nowSelectDevice = -1;
		if (!isAutoAddDevice)
			m_stop_connect = false;
	
		viewWillAppear();

		if (!m_isUIActive){
			m_isUIActive = true;
			checkStatus();
		}
		
		isAutoAddDevice = false;
	}

	@Override
	protected void onPause() {
		// Stops the alarm loop and pauses the refresh; the poll threads keep running until
		// m_stop_connect is set.
		super.onPause();
		m_isUIActive = false;
		reloadEnable = false;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        switch (requestCode) {
	         // Returning from DeviceView tears down every connection, stream, decoder and GPS
	         // thread it used, then shows row 1 in the edit fragment. onResume, which runs next,
	         // restarts polling, because m_isGoToDeviceView is now false and m_isFirstRun was set
	         // on leaving.
	         case DEVICEVIEW: {
	        	 Log.i("DeviceList", "DeviceList Back_from_DeviceView");
	        	
	        	nowSelectEditDevice = 1;
	        	m_isGoToDeviceView = false;
	        	stopRetryFlag = false;
	        	
        		MapCtrl.DisconnectDeviceAll();
        		MapCtrl.DeleteObjAll();
        		RTSPConnectList.closeALLRTSPLiveCH();
        		VideoSynchronization.stopPutVideo();
        		ONVIFDeviceProfileList.removeDeviceProfilesData();
        		
        		H264Decoder.H264Thread_Close();
        		GPSReciver.GPSThread_Close();
        		
        		accessoryButtonTappedWithDBIndex(1);
	         } break;

	         default: break;
        }
    }

	@Override
	public void ResultListener(int requestCode, int resultCode, int device_db_index) {
		switch (requestCode) {
	         case ADD_DEVICE: { 
	        	 // A cancelled add brings back the buttons and moves the edit highlight to row 1.
	        	 if (resultCode == RESULT_CANCELED){
	        		add_Btn.setEnabled(true);
	        		edit_Btn.setEnabled(true);
	        		nowSelectEditDevice = 1;
	        		m_deviceTableAdapter.notifyDataSetChanged();
	        		adapter.notifyDataSetChanged();
	        	 }

	        	 // A confirmed add makes the device the default if it is the only one and rebuilds
	        	 // the list from the database.
	        	 if (resultCode == RESULT_OK){
	        		 add_Btn.setEnabled(true);
		        	 edit_Btn.setEnabled(true);
		        	 DataBase db = new DataBase(this);
		        	 DeviceData thisDevice = db.getDeviceData(device_db_index);
		        	 last_dvr_name = thisDevice.m_dev_name;
		        	 db.close();
		        	 setDefaultDevice();
		        	 m_device_Table = createTableView();
				     m_DevListView.setAdapter(m_deviceTableAdapter);
		        }

	        	 // Polling that was stopped for the edit, and not restarted since, starts again
	        	 // here.
	        	 if (m_stop_connect && m_isFirstRun)
					 onResume();
	        	 
	        	 break;
			}
	         case EDIT_DEVICE: {
	        	add_Btn.setEnabled(true);
	        	edit_Btn.setEnabled(true);
	        	
	        	// Any result other than cancel rebuilds the list. Only RESULT_OK also updates the
	        	// default and last_dvr_name.
	        	if (resultCode != RESULT_CANCELED){
	        		if (resultCode == RESULT_OK){
			        	setDefaultDevice();
			        	DataBase db = new DataBase(this);
			        	DeviceData thisDevice = db.getDeviceData(device_db_index);
			        	last_dvr_name = thisDevice.m_dev_name;
			        	db.close();
			        	isAutoAddDevice = false;
	        		}
	        		
			        m_device_Table = createTableView();
			        m_DevListView.setAdapter(m_deviceTableAdapter);
			        m_deviceTableAdapter.notifyDataSetChanged();
	        		adapter.notifyDataSetChanged();
	        		
	        		// Either polling restarts, or, if it is already running, just the edited
	        		// device connects at once.
	        		if (m_stop_connect && m_isFirstRun)
						 onResume();
	        		else
	        			ActivityCommonAction.autoConnectDevice(this, device_db_index);
	        	}
					
	        	break;
			}
	         default: break;
		}
	}
	
	/**
	 * With exactly one real device beside row 0, that device (index 1) becomes the default.
	 */
	void setDefaultDevice(){
		DataBase db = new DataBase(this);
    	if (db.GetDevicesCount() == 2){
        	m_defaultDevice_Index = 1;
        	db.UpdateDefaultDVR(m_defaultDevice_Index, true);
    	}
        db.close();
	}
	
	/**
	 * Always ends with '/'. It uses the external storage directory when media is mounted, and
	 * "/sdcard/" otherwise.
	 */
	public static String getSdcardPath(){
		String sdcardPath = "/sdcard/";
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		if   (sdCardExist)   
		{                               
			File sdDir = Environment.getExternalStorageDirectory();
			sdcardPath=sdDir.toString()+"/";
		}
		
		return sdcardPath;
	}

	/**
	 * Renames the folder under the storage root; the result of the rename is not used.
	 */
	public static void moveFileDirectory(String old_dir, String new_dir){
		File from = new File(getSdcardPath()+old_dir);
		File to = new File(getSdcardPath()+new_dir);
		if (from != null && to != null)
        	from.renameTo(to);
	}

    /**
     * Opens the device named by the current alarm. An address lookup that returns 0 falls back to
     * the QR code lookup.
     */
    public void reflection_enter_dev_Btn_Function(){
    	DataBase deviceTableData = new DataBase(DeviceList.this);
    	int dvr_index = deviceTableData.getDeviceIndexByAddress(AlarmNotifyReceiveQueue.m_current_alarm_notify.m_device_url);
    	if(dvr_index == 0)
    		dvr_index = deviceTableData.getDeviceIndexByQRcode(AlarmNotifyReceiveQueue.m_current_alarm_notify.m_qr_code);
		didSelectRowAtIndexPath(dvr_index);
		deviceTableData.close();
    }
    
	/**
	 * Posts one alarm check per second until the activity pauses.
	 */
	private void checkAlarmNotify(){
		// Only the latest poll runs: the one that checkStatus started before it ends.
		while(m_isUIActive && Thread.currentThread() == m_checkAlarmThread){
			showAlarmNotifyMsgHandler.sendMessage(showAlarmNotifyMsgHandler.obtainMessage());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opening row 0 needs at least one real device, otherwise an alert is shown. Row 0's stored
	 * settings are rewritten from a real device and the group is marked "Y" before DeviceView
	 * opens.
	 */
	public void CreateMultipleDeviceData(int position){
		Map<String, Object> cell = m_device_Table.get(position);
		if (m_device_Table.size()==1 && cell.get(STR_DEVICE_NAME).equals(ActivityCommonAction.getResString(R.string.STR_MULTIPLE_DEVICE_NAME))){
			m_noDeviceAlertDlg = noDVRDevice_alertDialog();
			m_noDeviceAlertDlg.show();
		}else{
			DataBase deviceTableData = new DataBase(this);
			MultipleDeviceData mdTableData = deviceTableData.getMultipleDeviceData(position);
			
			if (m_device_Table.size() > 1){
				// When the group has no data or only empty names, the device after position, which
				// is row 1 when position is 0, is used. A new group gets all 36 positions pointing
				// to that device's channels 0–35; an existing one has its empty positions filled
				// with it.
				if (!mdTableData.m_have_data || deviceTableData.IsAllDeviceNameEmptyForMDG(m_group_id)){
				    DeviceData mdevice0 = deviceTableData.getDeviceData(position);
				    DeviceData device1 = deviceTableData.getDeviceData(position+1);	
				    deviceTableData.copySingleDeviceData(device1, mdevice0);
					deviceTableData.insertObject(position, mdevice0.m_dev_type, mdevice0.m_dev_name, "", String.valueOf(mdevice0.m_ctrl_port),
						             String.valueOf(mdevice0.m_data_port),mdevice0.m_username, mdevice0.m_password, "N", mdevice0.m_video_stream, "32",
						             Config_H.STR_DEFAULT_VIEWS[1], mdevice0.m_server_name, mdevice0.m_rtsp?"Y":"N", 
						             String.valueOf(mdevice0.m_rtsp_port), mdevice0.m_ipcam_model, String.valueOf(mdevice0.m_onvif_port), "");
		            
				    if (deviceTableData.GetMultipleDevicesGroupCount(m_group_id) == 0){
						for (int i=0; i<36; i++){
							deviceTableData.addMultipleDeviceGroupObject(String.valueOf(m_group_id), Config_H.STR_DEFAULT_VIEWS[1], String.valueOf(i/4), device1.m_dev_name, String.valueOf(i), String.valueOf(i), device1.m_server_name, device1.m_dev_type, device1.m_rtsp?"Y":"N");
						}
				    }else{
				    	deviceTableData.UpdateMDG_DeviceNameByDVR_Name(m_group_id, "", device1.m_dev_name, device1.m_server_name, device1.m_dev_type, device1.m_rtsp?"Y":"N");
				        deviceTableData.UpdateMultipleDeviceGroupAllCH(m_group_id);
				    }
				}else{
					// Otherwise the group id becomes position, empty names are filled, and row 0
					// takes the settings of the device referenced at that position. For combined
					// entries this is found through the server name, and nothing is copied when
					// the lookup returns -1.
					m_group_id = position;
					deviceTableData.UpdateEmptyDeviceNameForMDG(m_group_id);
					
					int index;
					MultipleDeviceGroupData mdgTableData = deviceTableData.getMultipleDeviceGroupDataByPos(m_group_id, position);
					if ("DVR/CMS Server".equals(mdgTableData.m_dev_type)){
						index = deviceTableData.getDeviceIndexByName(mdgTableData.m_cms_server_name);
					}else{
						index = deviceTableData.getDeviceIndexByName(mdgTableData.m_dev_name);
					}
					
					if (index != -1){
						DeviceData mdevice0 = deviceTableData.getDeviceData(position);			
						DeviceData device1 = deviceTableData.getDeviceData(index);
						deviceTableData.copySingleDeviceData(device1, mdevice0);
						deviceTableData.insertObject(position, mdevice0.m_dev_type, mdevice0.m_dev_name, "", String.valueOf(mdevice0.m_ctrl_port),
							             String.valueOf(mdevice0.m_data_port),mdevice0.m_username, mdevice0.m_password, mdevice0.m_is_default_DVR==1?"Y":"N", mdevice0.m_video_stream, "32",
							             Config_H.STR_DEFAULT_VIEWS[1], mdevice0.m_server_name, mdevice0.m_rtsp?"Y":"N",
							             String.valueOf(mdevice0.m_rtsp_port), mdevice0.m_ipcam_model, String.valueOf(mdevice0.m_onvif_port), "");
					}
				}

				deviceTableData.insertMultipleDeviceObject(m_group_id, String.valueOf(m_group_id), "Y");
				deviceTableData.close();
				
				nowSelectDevice = position;
				didSelectRowAtIndexPath(position);
			}
		}
	}
	
	/**
	 * Built for the case where only the multiple-device row exists; OK only closes the dialog.
	 */
	private AlertDialog noDVRDevice_alertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ALERT);
		builder.setMessage(R.string.MULTIPLE_DEVICE_ALERT);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		builder.setPositiveButton(
				getResources().getText(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}
		);

		return builder.create();
	}	
}
