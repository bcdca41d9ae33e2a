/*
 * An Android fragment for adding a device record or editing one held in DataBase. onCreateView
 * picks the layout from the db_index argument and the stored device type. onActivityCreated then
 * looks up the controls, attaches their listeners, and fills the form either from the stored row
 * or with defaults. The spinner listeners keep m_Device_Type, m_IPCAM_Model, m_Stream_Type and
 * m_defaultView current, and the OK handler reads them. The OK handler checks for a unique name
 * and a camera count of 1 to 32, adds or overwrites the row, updates the group table and reports
 * through OnResultListener. A reboot button and a QR-code scan are also offered.
 */
package jallero.tw.com.auviss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

public class EditDevice extends Fragment
{
    /**
     * Holds the name of the public method reflection_back_Btn_Function, which is passed as a
     * string to ActivityCommonAction.showAlarmNotifyMsg; renaming that method means changing this
     * value too.
     */
    private static final String REFLECTION_FUNCTION_NAME = "reflection_back_Btn_Function";
    private AlertDialog m_alertDlg = null;
    private EditText m_address_textField;
    private CheckBox m_autoConnect_uiswitch;
    private CheckBox m_cmsServer_uiswitch;
    private CheckBox m_qrcode_uiswitch;
    private EditText m_controlPort_textField;
    private Button m_cancel_Btn;
    private EditText m_dataPort_textField;
    private Spinner m_defaultView_spinner;
    private Spinner m_ipcamModel_spinner;
    private ArrayAdapter<String> m_ipcamModel_adapter;
    private ArrayAdapter<String> m_videoStream_adapter;
    private ArrayAdapter<String> m_defaultView_adapter;
    private ArrayAdapter<String> m_deviceType_adapter;
    private Spinner m_deviceType_spinner;
    private String m_Device_Type;
    private String m_IPCAM_Model;
    private String m_Stream_Type;
    /**
     * Row index of the device being edited; -1 marks a new device, which the OK handler adds with
     * addObject instead of overwriting with insertObject.
     */
    private int m_db_index;
	/**
	 * onActivityCreated overwrites this from the arguments; Bundle.getInt returns 0 when the key
	 * is absent, so the -1 lasts only until then.
	 */
	private int m_group_id = -1;
	private EditText m_deviceName_textField;
	/**
	 * Static, so every EditDevice instance shares it; newDevice, loadDevice and the default-view
	 * listener write it, and the OK handler saves it as text.
	 */
	static int m_defaultView;
	private EditText m_numberofCameras_textField;
	private Activity activity;
	private View v;
	private Button m_ok_Btn;
	private EditText m_password_textField;
	private CheckBox m_rtsp_uiswitch;
	private EditText m_rtspPort_textField;
	private EditText m_onvifPort_textField;
	/**
	 * This order fixes the indexes of m_tableRow, and the visibility code uses literal indexes: 1
	 * ipcam model, 4 QR text, 5 address, 6 control port, 7 data port, 17 ONVIF port. Inserting or
	 * reordering ids here shifts all of them.
	 */
	private int tableRow_id[] = {R.id.tableRow_deviceType, R.id.tableRow_ipcamModel, R.id.tableRow_deviceName, 
				  R.id.tableRow_QRCode, R.id.tableRow_QRCode_text, R.id.tableRow_address, R.id.tableRow_controlPort, R.id.tableRow_dataPort,
		          R.id.tableRow_userName , R.id.tableRow_password, R.id.tableRow_numOfCamera, R.id.tableRow_defaultView,
		          R.id.tableRow_videoStream, R.id.tableRow_cmsServer, R.id.tableRow_autoConnect, R.id.tableRow_rtspOption,
		          R.id.tableRow_rtspPort, R.id.tableRow_ONVIFPort};
	/**
	 * Filled by Init_Controls through findViewById, one slot per id in tableRow_id.
	 */
	TableRow m_tableRow[] = new TableRow [tableRow_id.length];
	/**
	 * Taken from the arguments; loadDevice and the cancel handler compare it with ADD_DEVICE, and
	 * it is passed back through OnResultListener.
	 */
	private int requestCode;
	private final static int ADD_DEVICE = 0;
	private final static int SCAN_QRCODE = 2;
	private static final int UNREGISTER = 3;
	private EditText m_qrcode_result_textField;
	private Button m_scan_Btn;
	/**
	 * Static, so the value is shared by all instances of this fragment.
	 */
	static int m_numberofCameras;
	/**
	 * Set in onCreateView when the stored type is exactly "IPCAM"; it selects the layout there and
	 * picks the reduced or full row set in Init_Controls.
	 */
	boolean m_isIPCAM = false;
	boolean m_is_load = false;
	private EditText m_userName_textField;
	private Button m_reboot_Btn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		activity = getActivity();
		// The arguments are required here; if getArguments returned null, getInt would throw
		// before any view exists.
		Bundle bundle = getArguments();
		m_db_index = bundle.getInt( "db_index" );
		if( m_db_index == -1 )
			v = inflater.inflate( R.layout.editdevice, container, false );
		else
		{
			DataBase devTable = new DataBase( activity );
			// The stored row is read only to test its type, and the connection is closed again at
			// once; loadDevice reads it a second time later.
			DeviceData thisDevice = devTable.getDeviceData( m_db_index );
			devTable.close();
			m_isIPCAM = thisDevice.m_dev_type.equals( "IPCAM") ;
			if( m_isIPCAM )
				v = inflater.inflate( R.layout.editdevice_ipcam, container, false );
			else
				v = inflater.inflate( R.layout.editdevice, container, false );
		}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		// Controls must be looked up before listeners are attached to them in Set_Function_BTN.
		Init_Controls();
		
		Set_Function_BTN();
		
		
		// The arguments are read after the listeners are attached but before loading, because
		// loadDevice checks requestCode to decide whether to disable the reboot button.
		Bundle bundle = getArguments();
		m_db_index = bundle.getInt( "db_index" );
		m_group_id = bundle.getInt( "Multiple Device Group ID" );	
		requestCode = bundle.getInt( "Device List Request Code" );
		if( m_db_index != -1 )
		{
			loadDevice( m_db_index );
		}
		else
		{
			newDevice();
		}
		
	}
	
	
	/**
	 * MapCtrl.SetAutoConnect runs on a new thread, so this method returns before that call
	 * finishes and never sees its outcome.
	 */
	private void disconnectDevice( final String dev_name )
	{
		Thread Device_Disconnect = new Thread(){
			public void run(){
				MapCtrl.SetAutoConnect( false, dev_name );
			}
	 	};
	 	Device_Disconnect.start();
	}
	
	/**
	 * Fills the form with defaults for a new device; the name uses the current row count, so with
	 * three rows stored it becomes "DVR-3". m_Device_Type, m_IPCAM_Model and m_Stream_Type are set
	 * directly so they hold a value even before the spinner listeners report the selection.
	 */
	private void newDevice()
	{
		DataBase devTable = new DataBase( activity );
		int count = devTable.GetDevicesCount();
		m_deviceType_spinner.setSelection( 0 );
		m_Device_Type = Config_H.STR_DEVICE_TYPE[0];
		m_ipcamModel_spinner.setSelection( 0 );
		m_IPCAM_Model = Config_H.STR_IPCAM_MODEL[0];
		m_deviceName_textField.setText( "DVR-" + count );
		m_address_textField.setText( "" );
		m_controlPort_textField.setText( "67" );
		m_dataPort_textField.setText( "68" );
		m_userName_textField.setText( "aa" );
		m_videoStream_spinner.setSelection( 0 );
		m_Stream_Type = Config_H.STR_VIDEO_STREAMS[0];
		m_password_textField.setText( "11" );
		m_numberofCameras_textField.setText( "32" );
		m_defaultView_spinner.setSelection( 1 );
		// Set apart from the spinner; when the default-view listener reports position 1, it
		// replaces this with the parsed entry at that position.
		m_defaultView = 4;
		m_autoConnect_uiswitch.setChecked( false );
		m_cmsServer_uiswitch.setChecked( false );
		m_rtsp_uiswitch.setChecked( false );
		m_rtspPort_textField.setText( "554" ) ;
		// Starts disabled to match the unchecked RTSP switch; from then on the RTSP listener
		// toggles it.
		m_rtspPort_textField.setEnabled( false );
		m_onvifPort_textField.setText( "80" ) ;
		m_scan_Btn.setEnabled( false );
		m_qrcode_uiswitch.setChecked( false );
		m_reboot_Btn.setEnabled( false );
		// Resetting to -1 makes the next OK add a new row.
		m_db_index = -1;
		devTable.close();
	}
	
	/**
	 * Copies a stored row into the form and the state fields, falling back to the first list entry
	 * wherever a stored value is null or unknown.
	 */
	private void loadDevice( int loadNum )
	{
		m_is_load = true;
		DataBase devTable = new DataBase( activity );
		DeviceData thisDevice = devTable.getDeviceData( loadNum );
		try
		{
			m_Device_Type = thisDevice.m_dev_type;
			// Only entries 0 and 1 of STR_DEVICE_TYPE get their own positions; any other string
			// selects position 0, and a null type throws inside equals and lands in the catch,
			// which resets the field to entry 0.
			if( m_Device_Type.equals( Config_H.STR_DEVICE_TYPE[0]))
				m_deviceType_spinner.setSelection( 0 );
			else if( m_Device_Type.equals( Config_H.STR_DEVICE_TYPE[1] ))
			{
				m_deviceType_spinner.setSelection( 1 );
			}
			else
			{
				m_deviceType_spinner.setSelection( 0 );
			}
				
		}
		catch ( Exception e)
		{
			m_Device_Type = Config_H.STR_DEVICE_TYPE[0];
			m_deviceType_spinner.setSelection( 0 );
		}
		try
		{
			m_IPCAM_Model = thisDevice.m_ipcam_model;
			// An empty model becomes the first model. The loop selects the matching position, so a
			// model equal to entry 2 selects position 2; no match falls back to entry 0, and a
			// null model is handled by the catch.
			if( m_IPCAM_Model.equals( "" ) )
				m_IPCAM_Model = Config_H.STR_IPCAM_MODEL[0];
			boolean b_set_model = false;
			for( int i=0; i < Config_H.STR_IPCAM_MODEL.length; ++i )
			{
				if( m_IPCAM_Model.equals( Config_H.STR_IPCAM_MODEL[i] ) )
				{
					m_ipcamModel_spinner.setSelection( i  );
					b_set_model = true;
					break;
				}
			}
			if( b_set_model == false )
			{
				m_IPCAM_Model = Config_H.STR_IPCAM_MODEL[0];
				m_ipcamModel_spinner.setSelection(0);
			}
				
		}
		catch( Exception e )
		{
			m_IPCAM_Model = Config_H.STR_IPCAM_MODEL[0];
			m_ipcamModel_spinner.setSelection(0);
		}
		m_deviceName_textField.setText( thisDevice.m_dev_name );
		m_address_textField.setText( thisDevice.m_ip_addr );
		m_controlPort_textField.setText(String.valueOf(thisDevice.m_ctrl_port));
		m_dataPort_textField.setText(String.valueOf(thisDevice.m_data_port));
		m_userName_textField.setText( thisDevice.m_username);
		m_password_textField.setText( thisDevice.m_password);
		m_autoConnect_uiswitch.setChecked(thisDevice.m_auto_connect);
		// Only "DVR" and "CMS Server" set the CMS switch; any other stored type leaves it in its
		// current state.
		if( "DVR".equals( thisDevice.m_dev_type ))
			m_cmsServer_uiswitch.setChecked(false);
		else if( "CMS Server".equals(thisDevice.m_dev_type ))
			m_cmsServer_uiswitch.setChecked( true );
		
		// The RTSP flag is set before the QR switch. Checking the QR switch below fires its
		// listener, which unchecks RTSP and CMS, so a row with a QR code loads with RTSP off
		// whatever its stored flag.
		m_rtsp_uiswitch.setChecked( thisDevice.m_rtsp );
		if( m_rtsp_uiswitch.isChecked() )
			m_rtspPort_textField.setEnabled( true );
		else
			m_rtspPort_textField.setEnabled(	false );
		m_rtspPort_textField.setText(String.valueOf(thisDevice.m_rtsp_port));
		m_onvifPort_textField.setText( String.valueOf(thisDevice.m_onvif_port));
		if( thisDevice.m_qrcode_string.equals("") )
			m_qrcode_uiswitch.setChecked( false );
		else
			m_qrcode_uiswitch.setChecked( true );
		// The text is written after the switch, because the QR switch's unchecked branch clears
		// this field.
		m_qrcode_result_textField.setText( thisDevice.m_qrcode_string );
		try
		{
			m_Stream_Type = thisDevice.m_video_stream;
			// Only entry 0 maps to position 0; any other non-null stream selects position 1, and a
			// null stream is handled by the catch.
			if( m_Stream_Type.equals( Config_H.STR_VIDEO_STREAMS[0] ) )
				m_videoStream_spinner.setSelection( 0 );
			else
				m_videoStream_spinner.setSelection( 1 );
			
		}
		catch( Exception e )
		{
			m_Stream_Type = Config_H.STR_VIDEO_STREAMS[0];
			m_videoStream_spinner.setSelection( 0 );
		}
		
		try{
			// The stored int is turned into text and matched against the first six entries. A
			// value with no matching entry, such as 9 when no entry is "9", leaves the spinner
			// where it was.
			m_defaultView = thisDevice.m_default_view;
			if( String.valueOf(m_defaultView).equals(Config_H.STR_DEFAULT_VIEWS[0]))
				m_defaultView_spinner.setSelection(0);
			else if( String.valueOf(m_defaultView).equals(Config_H.STR_DEFAULT_VIEWS[1]))
				m_defaultView_spinner.setSelection(1);
			else if( String.valueOf(m_defaultView).equals(Config_H.STR_DEFAULT_VIEWS[2]))
				m_defaultView_spinner.setSelection(2);
			else if( String.valueOf(m_defaultView).equals(Config_H.STR_DEFAULT_VIEWS[3]))
				m_defaultView_spinner.setSelection(3);
			else if( String.valueOf(m_defaultView).equals(Config_H.STR_DEFAULT_VIEWS[4]))
				m_defaultView_spinner.setSelection(4);
			else if( String.valueOf(m_defaultView).equals(Config_H.STR_DEFAULT_VIEWS[5]))
				m_defaultView_spinner.setSelection(5);
		}
		catch( Exception e)
		{
			// The fallback is entry 1 parsed as an int, paired with spinner position 1.
			m_defaultView = Integer.parseInt(Config_H.STR_DEFAULT_VIEWS[1]);
			m_defaultView_spinner.setSelection( 1 );
		}
		m_numberofCameras_textField.setText( String.valueOf( thisDevice.m_number_of_cameras ));
		// With ADD_DEVICE the reboot button stays disabled after loading.
		if( requestCode == ADD_DEVICE )
		{
			m_reboot_Btn.setEnabled( false );
		}
		// From here on a save overwrites this row, and the cancel callback reports this index.
		m_db_index = loadNum;
		devTable.close();
	}
	
	private void scan_Btn_Function()
	{
		// Opens ScanQRCode with SCAN_QRCODE as the request code; onActivityResult handles the
		// reply.
		m_scan_Btn.setOnClickListener(new Button.OnClickListener()
		{
            public void onClick( View v )
            {
            	Intent intent = new Intent();
            	intent.setClass( activity, ScanQRCode.class);
            	startActivityForResult( intent, SCAN_QRCODE );
            }
        });
	}
	/**
	 * A scanned code only goes into the disabled QR text field, and the OK handler reads it from
	 * there; the QR switch is left as it is.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		String str_qrcode;
		switch ( requestCode )
		{
			case SCAN_QRCODE:
				// Any result other than RESULT_CANCELED is expected to carry the "qrcode" extra.
				if ( resultCode != Activity.RESULT_CANCELED )
				{
					str_qrcode = data.getExtras().getString("qrcode");
					m_qrcode_result_textField.setText( str_qrcode );
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Calls cancel_Btn_Function, which attaches the cancel click listener again instead of running
	 * the cancel steps.
	 */
	public void reflection_back_Btn_Function()
	{
		cancel_Btn_Function();
	}
	
	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that
	 * creates the fragment, so each message from checkAlarmNotify runs showAlarmNotifyMsg on that
	 * thread.
	 */
	Handler showAlarmNotifyMsgHandler = new Handler()
	{
		public void handleMessage( Message msg )
		{
			ActivityCommonAction.showAlarmNotifyMsg( activity, UNREGISTER, REFLECTION_FUNCTION_NAME );
		}
	};
	
	/**
	 * Loop flag for checkAlarmNotify; onPause clears it.
	 */
	private boolean m_checking;
	/**
	 * Each call starts a new thread with its own polling loop, so two calls run two loops at once.
	 */
	private void checkStatus()
	{
		Thread checkMsg = new Thread()
		{
			public void run()
			{
				checkAlarmNotify();
			}
		};
		checkMsg.start();
	}
	
	/**
	 * Posts one message each second for as long as m_checking stays true. An interrupt is printed
	 * and the loop goes on, so only clearing the flag ends it.
	 */
	private void checkAlarmNotify()
	{
		while( m_checking )
		{
			showAlarmNotifyMsgHandler.sendMessage( showAlarmNotifyMsgHandler.obtainMessage());
			try
			{
				Thread.sleep(1000);
			}catch( InterruptedException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	private void cancel_Btn_Function()
	{
		// On ADD_DEVICE, cancel reloads row 1 and enables reboot; for other codes it reloads
		// m_db_index. Either way the form goes back to the stored values before RESULT_CANCELED is
		// sent.
		m_cancel_Btn.setOnClickListener(new Button.OnClickListener()
		{
            public void onClick(View v)
            {
    			if ( requestCode ==  ADD_DEVICE  )
    			{
    				// loadDevice sets m_db_index to 1, so the callback below reports 1 in this
    				// branch.
    				loadDevice( 1 );
    				m_reboot_Btn.setEnabled( true );
    			}
    			else	
    				loadDevice( m_db_index );
    			// When the device was never saved, m_db_index is still -1.
    			mCallback.ResultListener( requestCode, Activity.RESULT_CANCELED, m_db_index );
            }
        });
	}

	private void ok_Btn_Function()
	{
		// Validates the form, turns it into an NSMutableArray, then adds or overwrites the row and
		// reports RESULT_OK. Each failed check shows an alert, closes the DataBase and saves
		// nothing.
		m_ok_Btn.setOnClickListener(new Button.OnClickListener()
		{
            public void onClick(View v)
            {
    			DataBase devTable = new DataBase( activity );
    			String[] devNameList;
    			// Column 2 is read as the device-name column by getDBColumnValueList.
    			int name_column = 2;
    			int count = devTable.GetDevicesCount();
    			boolean Is_repeat = false;
				devNameList = new String[count];
				// The array is sized from the row count taken before any insert, one name per row.
				devTable.getDBColumnValueList( devNameList, true, name_column );
				
				for( int i=0; i < count ; ++i )
				{
					// the device being edited may keep its own name
					if( i == m_db_index )
						continue;
					// Names are compared exactly with String.equals. When editing row 3 named
					// "DVR-3", index 3 is skipped, but a new device (-1) is checked against every
					// row.
					if( m_deviceName_textField.getText().toString().equals(devNameList[i]) )
					{
						m_alertDlg = new AlertDialog.Builder(activity).create();
						m_alertDlg.setTitle(R.string.ALERT);
						m_alertDlg.setMessage( ActivityCommonAction.getResString( R.string.STR_DEVICE_NAME_DUP_MSG ) );
						m_alertDlg.setButton( getResources().getText(R.string.OK),new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton){}});
						m_alertDlg.show();
						devTable.close();
						return;
					}
				}				
				// The empty test comes first, so parseInt never sees an empty string; the allowed
				// range is 1 to 32 inclusive, so "0" or "33" shows the alert.
				if( m_numberofCameras_textField.getText().toString().equals("") || Integer.parseInt( m_numberofCameras_textField.getText().toString()) > 32
						|| Integer.parseInt( m_numberofCameras_textField.getText().toString()) < 1 )
				{
					m_alertDlg = new AlertDialog.Builder(activity).create();
					m_alertDlg.setTitle(R.string.ALERT);
					m_alertDlg.setMessage( ActivityCommonAction.getResString( R.string.STR_NUMBER_OF_CAMERAS32_ERROR_MSG ) );
					m_alertDlg.setButton( getResources().getText(R.string.OK),new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton){}});
					m_alertDlg.show();
					devTable.close();
				}
				else 
				{

    				Log.i( "EditDevice", "m_deviceName_textField.getText().toString=" + m_deviceName_textField.getText().toString() );
    				NSMutableArray saveData = new NSMutableArray();
    				saveData.deviceName = m_deviceName_textField.getText().toString();
    				// The CMS switch overrides the spinner type, and the server name copies the
    				// device name.
    				if( m_cmsServer_uiswitch.isChecked() )
    				{
    					saveData.deviceType = "CMS Server";
    					saveData.serverName = saveData.deviceName;
    				}
    				else
    				{
    					saveData.deviceType = m_Device_Type;
    					saveData.serverName = "";
    				}
    				// The model is kept only when the spinner type is "IPCAM"; this tests
    				// m_Device_Type, not saveData.deviceType.
    				if( m_Device_Type.equals( "IPCAM") )
    				{
    					saveData.ipcam_model = m_IPCAM_Model;
    				}
    				else
    				{
    					saveData.ipcam_model = "";
    				}
    				// A QR code stands in for the address: when the QR text is not empty, the
    				// saved address is empty.
    				if( m_qrcode_result_textField.getText().toString().equals("")  )
    				{
    					saveData.address = m_address_textField.getText().toString();
    				}
    				else
    					saveData.address = "";
    				saveData.controlPort = m_controlPort_textField.getText().toString();
    				saveData.dataPort = m_dataPort_textField.getText().toString();
    				saveData.userName = m_userName_textField.getText().toString(); 
    				saveData.videoStream = m_Stream_Type;
    				saveData.password = m_password_textField.getText().toString();
    				
    				
    				// count was taken before this save, so this is "1" only when the table held
    				// exactly one row at click time.
    				if( count == 1 )
    					saveData.is_default_DVR = "1";
    				else
    					saveData.is_default_DVR = "0";
    				
    				saveData.number_of_Cameras = m_numberofCameras_textField.getText().toString();
    				
    				saveData.default_view = Integer.toString( m_defaultView );
    				// An IPCAM always saves one view and one camera, whatever the form holds.
    				if( saveData.deviceType.equals("IPCAM") )
    				{
    					saveData.default_view = "1";
    					saveData.number_of_Cameras = "1";
    				}
    				
    				if( m_autoConnect_uiswitch.isChecked() )
    				{
    					saveData.autoConnect = "Y";
    				}
    				else
    				{
    					saveData.autoConnect = "N";
    				}
    				if( m_rtsp_uiswitch.isChecked() )
    					saveData.is_rtsp = "Y";
    				else
    					saveData.is_rtsp = "N";
    				
    				// An IPCAM is always saved with RTSP on.
    				if( saveData.deviceType.equals("IPCAM") )
    				{
    					saveData.is_rtsp = "Y";
    				}
    				saveData.rtsp_port = m_rtspPort_textField.getText().toString();
    				saveData.onvif_port = m_onvifPort_textField.getText().toString();
    				if( m_Device_Type.equals("IPCAM") )
    				{
    					// Unchecking fires the QR listener, which shows the address and port rows
    					// again and clears the QR text.
    					m_qrcode_uiswitch.setChecked( false );
    					saveData.qr_code = "";
    				}
    				else if( m_qrcode_uiswitch.isChecked() )
    				{
    					saveData.qr_code = m_qrcode_result_textField.getText().toString();
    				}
    				else
    					saveData.qr_code = "";
    				
    				
    				/* only disconnect the device when its information has changed */ 
    				boolean isChangeData = isDeviceDataChange( m_db_index, saveData );  // data 是否更動
    				if( isChangeData ) // 有資料更動
    				{
	    				// The name comes from the stored row, so auto-connect is turned off for
	    				// the name the device had before this save.
	    				DataBase db = new DataBase( activity );
	    				DeviceData deviceData = db.getDeviceData( m_db_index );
	    				String dev_name = deviceData.m_dev_name;
	    				disconnectDevice( dev_name );
	    				db.close();
    				}
    				// Computed before insertObject, so it compares with the row as it was stored.
    				boolean isAddressChange = isDeviceAddressChange( m_db_index, saveData );
    				if ( Is_repeat == false )
    				{
	    				if ( m_db_index == -1 )
	    				{
	    					// A new row is added with is_default_DVR as computed above.
	    					devTable.addObject(saveData.deviceType,
	    							  saveData.deviceName, saveData.address,
	    							saveData.controlPort, saveData.dataPort,
	    							saveData.userName, saveData.password, saveData.autoConnect,
	    							saveData.videoStream, saveData.is_default_DVR,
	    							saveData.number_of_Cameras, saveData.default_view, saveData.serverName,
	    							saveData.is_rtsp, saveData.rtsp_port, saveData.ipcam_model, saveData.onvif_port, saveData.qr_code );
	    				}
	    				else
	    				{
	    					DeviceData thisDevice = devTable.getDeviceData( m_db_index );
	    					if( ! thisDevice.m_dev_name.equals( saveData.deviceName ) )
	    	        		{/*  device name is changed , then change MSDG table device name */ 
	    	        			// Group-table rows that carry the old name are rewritten with the
	    	        			// new name, type and RTSP flag.
	    	        			devTable.UpdateMDG_DeviceNameByDVR_Name( m_group_id, thisDevice.m_dev_name, saveData.deviceName, saveData.serverName, saveData.deviceType, saveData.is_rtsp );
	    	        		}	
	    					else if( isChangeData)/*  device information is changed , then update that device in MSDG table */
	    					{
	    						devTable.UpdateMDG_DeviceNameByDVR_Name( m_group_id, thisDevice.m_dev_name, saveData.deviceName, saveData.serverName, saveData.deviceType, saveData.is_rtsp );
	    					}
	    					if(  isAddressChange )
	        				{
	        					// The suffix goes only into the object read before the overwrite,
	        					// which is passed to the unregister call; the saved row takes its
	        					// name from saveData.
	        					thisDevice.m_dev_name += "_Unregister";
	        					if( ! thisDevice.m_dev_type.equals("IPCAM") ) // ip cameras are not unregistered from alarm notify
	        						ActivityCommonAction.ConnectToRegisterAlarmNotify( false, thisDevice );
	        				}
	    	        		// Overwrites row m_db_index with the form values; unlike addObject,
	    	        		// this call takes no is_default_DVR argument.
	    	        		devTable.insertObject(m_db_index, saveData.deviceType,
	    	    							  saveData.deviceName, saveData.address,
	    	    							saveData.controlPort, saveData.dataPort,
	    	    							saveData.userName, saveData.password, saveData.autoConnect,
	    	    							saveData.videoStream, saveData.number_of_Cameras, saveData.default_view,saveData.serverName
	    	    							, saveData.is_rtsp, saveData.rtsp_port, saveData.ipcam_model, saveData.onvif_port, saveData.qr_code );
	    					
	    				}
	    				devTable.close();
	    				
	    				// After an add, m_db_index is still -1.
	    				mCallback.ResultListener( requestCode, Activity.RESULT_OK, m_db_index );
	    				// Reboot is enabled once the device has been saved.
	    				m_reboot_Btn.setEnabled( true );
    				}
				}
            }
        });
	}
	
	/**
	 * Compares type, name, address, both ports, user, password, stream and RTSP flag;
	 * auto-connect, camera count, default view, RTSP and ONVIF ports, model and QR code are not
	 * compared, so changing only those triggers no disconnect. Ports are compared as text, so
	 * "067" against a stored 67 counts as a change.
	 */
	private boolean isDeviceDataChange( int dvr_index, NSMutableArray saveData )
	{
		boolean isChange = false;
		DataBase db = new DataBase( activity );
		DeviceData deviceData = db.getDeviceData( dvr_index );
		if( ! saveData.deviceType.equals( deviceData.m_dev_type ) )
			isChange = true;
		if( ! saveData.deviceName.equals( deviceData.m_dev_name ) )
			isChange = true;
		if( ! saveData.address.equals( deviceData.m_ip_addr ) )
			isChange = true;
		if( ! saveData.controlPort.equals( String.valueOf(deviceData.m_ctrl_port)) )
			isChange = true;
		if( ! saveData.dataPort.equals( String.valueOf(deviceData.m_data_port)) )
			isChange = true;
		if( ! saveData.userName.equals( deviceData.m_username ))
			isChange = true;
		if( ! saveData.password.equals( deviceData.m_password ) )
			isChange = true;
		if( ! saveData.videoStream.equals( deviceData.m_video_stream ) )
			isChange = true;
		// The stored boolean is turned into the same "Y"/"N" encoding the OK handler uses.
		String is_rtsp = deviceData.m_rtsp ? "Y":"N";
		if( ! saveData.is_rtsp.equals( is_rtsp ) )
			isChange = true;
		db.close();
		return isChange;
	}
	
	/**
	 * Compares only the address. A saved QR code makes the address "", so it counts as a change
	 * whenever the stored address is not empty.
	 */
	private boolean isDeviceAddressChange( int dvr_index, NSMutableArray saveData )
	{
		boolean isChange = false;
		DataBase db = new DataBase( activity );
		DeviceData deviceData = db.getDeviceData( dvr_index );
		if( ! saveData.address.equals( deviceData.m_ip_addr ) )
			isChange = true;
		db.close();
		return isChange;
	}
	
	/**
	 * Shows the model and ONVIF rows, shows the address row only for the "IPCAM" type, then hides
	 * each listed row by finding its id's position in tableRow_id. Rows in neither list keep their
	 * current visibility.
	 */
	private void hide_EditDevice_Option_for_AMTK()
	{
		int[] hideOption = {R.id.tableRow_controlPort, R.id.tableRow_dataPort, R.id.tableRow_numOfCamera, R.id.tableRow_defaultView, 
				 R.id.tableRow_videoStream, R.id.tableRow_cmsServer, R.id.tableRow_autoConnect, R.id.tableRow_rtspOption,
				 R.id.tableRow_QRCode, R.id.tableRow_QRCode_text};
		
		// Null on the call from Init_Controls, which looks up the reboot button only afterwards.
		if( m_reboot_Btn != null )
			m_reboot_Btn.setVisibility( View.GONE );
		m_tableRow[1].setVisibility( View.VISIBLE );
		m_tableRow[17].setVisibility( View.VISIBLE );
		// m_Device_Type is still null when Init_Controls calls this.
		if( m_Device_Type != null && m_Device_Type.equals( "IPCAM") )
			m_tableRow[5].setVisibility( View.VISIBLE );		
		for( int i = 0 ; i < tableRow_id.length ; ++i )
		{
			for( int j = 0 ; j < hideOption.length ; ++j )
				if( tableRow_id[i] == hideOption[j] )
				{
					m_tableRow[i].setVisibility( View.GONE );
					break;
				}
		}
	}
	
	/**
	 * The reverse of the reduced set: every row is shown except model (1) and ONVIF (17). The QR
	 * switch then decides between the QR text row and the address and port rows.
	 */
	private void show_all_EditDevice_Option()
	{
		if( m_reboot_Btn != null )
			m_reboot_Btn.setVisibility( View.VISIBLE );
		for( int i = 0 ; i < tableRow_id.length ; ++i )
		{
			if( i == 1 || i == 17 )
				m_tableRow[i].setVisibility( View.GONE );
			else
				m_tableRow[i].setVisibility( View.VISIBLE );
		}
		// The switch is still null on the call from Init_Controls, so this part is skipped there;
		// m_scan_Btn is looked up together with it, so it is non-null whenever the switch is.
		if( m_qrcode_uiswitch != null )
		{
			if( m_qrcode_uiswitch.isChecked() )
			{
				m_tableRow[4].setVisibility( View.VISIBLE );
				m_tableRow[5].setVisibility( View.GONE );
				m_tableRow[6].setVisibility( View.GONE );
				m_tableRow[7].setVisibility( View.GONE );
				m_scan_Btn.setEnabled( true );
			}
			else
			{
				m_tableRow[4].setVisibility( View.GONE );
				m_tableRow[5].setVisibility( View.VISIBLE );
				m_tableRow[6].setVisibility( View.VISIBLE );
				m_tableRow[7].setVisibility( View.VISIBLE );
				m_scan_Btn.setEnabled( false );
				m_qrcode_result_textField.setText("");
			}
		}
	}
	
	private void reboot_Btn_Function()
	{
		m_reboot_Btn.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				alertView();
			}
		});
	}
	
	/**
	 * The values are captured when the dialog is built, so edits made while it is open are not
	 * used. A port that does not parse stays 0, so a control port of "abc" is sent as 0.
	 */
	private void alertView()
	{
		final String name = m_deviceName_textField.getText().toString();
		final String ip = m_address_textField.getText().toString();
		int txt_ctrl_port = 0;
		int txt_data_port = 0;
		try
		{
			txt_ctrl_port = Integer.parseInt( m_controlPort_textField.getText().toString() );
		}
		catch( Exception e )
		{
			
		}
		try
		{
			txt_data_port = Integer.parseInt( m_dataPort_textField.getText().toString() );
		}
		catch( Exception e )
		{
			
		}
			
		final long ctrl_port = txt_ctrl_port;
		final long data_port = txt_data_port;
		final String userName = m_userName_textField.getText().toString();
		final String password = m_password_textField.getText().toString();
		m_alertDlg = new AlertDialog.Builder(activity).create();
		m_alertDlg.setTitle(R.string.REBOOT);
		m_alertDlg.setMessage( ActivityCommonAction.getResString( R.string.STR_REBOOT_MSG ) );
		m_alertDlg.setButton( getResources().getText(R.string.OK),new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton)
		{
			Thread reboot = new Thread(){
				public void run(){
					// A positive IsDeviceConnected result reuses the existing connection by name;
					// otherwise a GraphCtrl is set up, connected and told to reboot.
					if(MapCtrl.IsDeviceConnected( name ) > 0 )
						MapCtrl.Reboot( name );
					else
					{
						GraphCtrl gc_ptr = new GraphCtrl();
						gc_ptr.SetDevice( name, ip );
						gc_ptr.SetDevicePort( ctrl_port, data_port );
						gc_ptr.SetUser( userName, password );
						gc_ptr.AutoConnect_Device();
						gc_ptr.Reboot();	
					}
				}
		 	};
		 	reboot.start();
		}});
		// The cancel button only closes the dialog.
		m_alertDlg.setButton2( getResources().getText(R.string.CANCEL), new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton){}});
		m_alertDlg.show();
	}
	
	
	/**
	 * Assigned in Init_Controls; newDevice and loadDevice depend on that lookup having happened
	 * first.
	 */
	private Spinner m_videoStream_spinner;
	
	private void Set_Function_BTN()
	{
		// The RTSP, CMS and QR switches exclude each other: checking one unchecks the other two,
		// and unchecking one changes nothing else.
		m_rtsp_uiswitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				if( isChecked )
				{
					// Unchecking CMS does nothing further, but unchecking QR runs its unchecked
					// branch, which restores the address and port rows and clears the QR text.
					m_cmsServer_uiswitch.setChecked( ! isChecked );
					m_qrcode_uiswitch.setChecked( ! isChecked );
				}
				// The RTSP port is editable only while RTSP is checked.
				m_rtspPort_textField.setEnabled( isChecked );
			}
		});
		
		m_cmsServer_uiswitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				if( isChecked )
				{
					// Unchecking RTSP here disables the RTSP port field through the RTSP listener.
					m_rtsp_uiswitch.setChecked( ! isChecked );
					m_qrcode_uiswitch.setChecked( ! isChecked );
				}
				
			}
			
		});
		
		m_qrcode_uiswitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				if( isChecked )
				{
					// A QR code replaces the address and both ports: the QR text row shows, those
					// three rows hide and scanning is enabled.
					m_tableRow[4].setVisibility( View.VISIBLE );
					m_tableRow[5].setVisibility( View.GONE );
					m_tableRow[6].setVisibility( View.GONE );
					m_tableRow[7].setVisibility( View.GONE );
					m_scan_Btn.setEnabled( true );
					m_cmsServer_uiswitch.setChecked( ! isChecked );
					m_rtsp_uiswitch.setChecked( ! isChecked );
				}
				else
				{
					m_tableRow[4].setVisibility( View.GONE );
					m_tableRow[5].setVisibility( View.VISIBLE );
					m_tableRow[6].setVisibility( View.VISIBLE );
					m_tableRow[7].setVisibility( View.VISIBLE );
					m_scan_Btn.setEnabled( false );
					// Clearing the text makes the OK handler save the typed address and an empty
					// QR code.
					m_qrcode_result_textField.setText("");
				}
			}
			
		});
	}
	private void Init_Controls()
	{
		int i;
		// Relies on v from onCreateView; every id in tableRow_id is looked up in that layout.
		for( i = 0 ; i < tableRow_id.length; ++i )
			m_tableRow[i] = (TableRow)v.findViewById( tableRow_id[i] );
		
		
		// Visibility is set before the buttons and the QR switch are looked up, which is why the
		// two visibility methods null-check them.
		if( m_isIPCAM )
			hide_EditDevice_Option_for_AMTK();
		else
			show_all_EditDevice_Option();
		
		m_cancel_Btn = (Button)v.findViewById( R.id.cancel_Btn );
		
		m_reboot_Btn = (Button)v.findViewById( R.id.reboot_Btn );
		
		if( m_isIPCAM )
			m_reboot_Btn.setVisibility( View.GONE );
		else
			m_reboot_Btn.setVisibility( View.VISIBLE );
		
		m_ok_Btn = (Button)v.findViewById( R.id.ok_Btn );
		m_deviceName_textField = (EditText)v.findViewById( R.id.deviceName_textField );
		m_address_textField = (EditText)v.findViewById( R.id.address_textField );
		m_controlPort_textField = (EditText)v.findViewById( R.id.controlPort_textField );
		m_dataPort_textField = (EditText)v.findViewById( R.id.dataPort_textField );
		m_userName_textField = (EditText)v.findViewById( R.id.userName_textField );
		m_password_textField = (EditText)v.findViewById( R.id.password_textField );
		// Uses getView(), which by onActivityCreated returns the same view that onCreateView
		// returned.
		m_numberofCameras_textField = (EditText)getView().findViewById( R.id.numberofCameras_textField );
		m_autoConnect_uiswitch = (CheckBox)v.findViewById( R.id.autoConnect_uiswitch );
		m_cmsServer_uiswitch = (CheckBox)v.findViewById( R.id.cmsServer_uiswitch );
		m_rtsp_uiswitch = (CheckBox)v.findViewById( R.id.rtsp_uiswitch );
		m_rtspPort_textField = (EditText)v.findViewById( R.id.rtspPort_textField );
		m_onvifPort_textField = (EditText)v.findViewById( R.id.onvifPort_textField );
		
		m_videoStream_spinner = (Spinner)v.findViewById( R.id.videoStream_spinner );
		
		m_qrcode_uiswitch = (CheckBox)v.findViewById( R.id.qr_uiswitch );
		m_qrcode_result_textField = (EditText) v.findViewById( R.id.QR_Code_textField );
		m_scan_Btn = (Button)v.findViewById( R.id.scan_Btn );
		// The QR field is read-only for the user and is filled only by a scan result or a load.
		m_qrcode_result_textField.setEnabled( false );
		
		// Holds two elements, so STR_VIDEO_STREAMS must have no more than two entries. The spinner
		// shows localized labels, while the listener stores the matching Config_H string.
		String TMP_VIDEO_STREAMS[] = {"Extra",   "Record"};
		for( i=0 ; i < Config_H.STR_VIDEO_STREAMS.length ; ++i )
			TMP_VIDEO_STREAMS[i] = ActivityCommonAction.getResString( Config_H.INT_VIDEO_STREAMS[i] );
		
		m_videoStream_adapter = new ArrayAdapter<String>( activity, android.R.layout.simple_spinner_item, TMP_VIDEO_STREAMS );
		m_videoStream_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		m_videoStream_spinner.setAdapter(m_videoStream_adapter);
		m_videoStream_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				m_Stream_Type = Config_H.STR_VIDEO_STREAMS[position];
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		//Default View Spinner
		m_defaultView_spinner = (Spinner)v.findViewById(R.id.defaultView_spinner);
		m_defaultView_adapter = new ArrayAdapter<String>( activity, android.R.layout.simple_spinner_item, Config_H.STR_DEFAULT_VIEWS );
		m_defaultView_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		m_defaultView_spinner.setAdapter( m_defaultView_adapter );
		m_defaultView_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// Each default-view entry is parsed as an int, so every entry must be numeric.
				m_defaultView = Integer.parseInt(Config_H.STR_DEFAULT_VIEWS[position]);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		
		m_deviceType_spinner = (Spinner)v.findViewById(R.id.deviceType_spinner);
		m_deviceType_adapter = new ArrayAdapter<String>( activity, android.R.layout.simple_spinner_item, Config_H.STR_DEVICE_TYPE );
		m_deviceType_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		m_deviceType_spinner.setAdapter( m_deviceType_adapter );
		m_deviceType_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// The first type shows all rows. Any other type forces RTSP on, which unchecks CMS
				// and QR through their listeners, and switches to the reduced row set.
				m_Device_Type = Config_H.STR_DEVICE_TYPE[position];
				if( m_Device_Type.equals( Config_H.STR_DEVICE_TYPE[0]) )
					show_all_EditDevice_Option();
				else
				{
					if( m_rtsp_uiswitch != null )
						m_rtsp_uiswitch.setChecked( true );
					hide_EditDevice_Option_for_AMTK();
				}	
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		m_ipcamModel_spinner = (Spinner)v.findViewById(R.id.ipcamModel_spinner);
		m_ipcamModel_adapter = new ArrayAdapter<String>( activity, android.R.layout.simple_spinner_item, Config_H.STR_IPCAM_MODEL );
		m_ipcamModel_adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		m_ipcamModel_spinner.setAdapter( m_ipcamModel_adapter );
		m_ipcamModel_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// The ONVIF port can be edited only when the model is exactly "ONVIF".
				m_IPCAM_Model = Config_H.STR_IPCAM_MODEL[position];
				if( m_IPCAM_Model.equals( "ONVIF" ) && m_onvifPort_textField != null )
					m_onvifPort_textField.setEnabled( true );
				else
					m_onvifPort_textField.setEnabled( false );
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		//background for btn
		StateListDrawable drwBackground_m_cancel_Btn = (StateListDrawable)m_cancel_Btn.getBackground();
		StateListDrawable drwBackground_m_reboot_Btn = (StateListDrawable)m_reboot_Btn.getBackground();
		StateListDrawable drwBackground_m_ok_Btn = (StateListDrawable)m_ok_Btn.getBackground();
		PorterDuffColorFilter deepgray = new PorterDuffColorFilter(Color.argb(200, 73, 107, 154), PorterDuff.Mode.SRC_ATOP );
				 
		drwBackground_m_cancel_Btn.setColorFilter( deepgray );
		drwBackground_m_reboot_Btn.setColorFilter( deepgray );
		drwBackground_m_ok_Btn.setColorFilter( deepgray );
		
		// Click listeners are attached last, once every field they use has been looked up.
		cancel_Btn_Function();
		reboot_Btn_Function();
		ok_Btn_Function();
		scan_Btn_Function();
	}
	/**
	 * resultCode is RESULT_OK after a save and RESULT_CANCELED after a cancel. db_index is the
	 * edited row, or -1 after an add.
	 */
	public interface OnResultListener
	{
		public void ResultListener( int requestCode, int resultCode, int db_index );
	}
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		try
		{
			// The host activity must implement OnResultListener. The cast is made at attach time,
			// so mCallback is set before any button can be clicked.
			mCallback = (OnResultListener) activity;
		}
		catch( ClassCastException e )
		{      throw new ClassCastException( activity.toString() + " must implement OnResultListener" );
        }
	}
	
	OnResultListener mCallback;
	
	@Override
	public void onPause()
	{
		// Clearing the flag ends the polling loop after its current sleep, at most about a second
		// later.
		super.onPause();
		m_checking = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
