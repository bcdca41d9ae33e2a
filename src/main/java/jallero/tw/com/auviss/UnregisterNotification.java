/*
 * Builds a DeviceData that is never stored from the alarm's extras, shows its name and
 * address:port, and on OK adds the typed login and asks ActivityCommonAction to unregister; both
 * buttons finish the activity. Only name, address, control port and QR code come from the alarm,
 * the other fields keep their Java defaults.
 */
package jallero.tw.com.auviss;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Opened from the alarm dialog for a device that is not in the list: asks for that device's login
 * and unregisters this app from its alarm notifications.
 */
public class UnregisterNotification extends Activity {
	private DeviceData m_devData;
	private EditText m_username_et, m_password_et;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unregister_notification);
		
		Bundle extras = getIntent().getExtras();
		m_devData = new DeviceData();
		m_devData.m_dev_name = extras.getString("dev_name");
		m_devData.m_ip_addr = extras.getString("dev_url");
		// getInt needs ctrl_port put as an int; a missing key or one of another type gives 0.
		m_devData.m_ctrl_port = extras.getInt("ctrl_port");
		m_devData.m_qrcode_string = extras.getString("qr_code");
		
		TextView device_tv = (TextView)findViewById(R.id.unregister_device_tv);
		device_tv.setText(getString(R.string.STR_UNREGISTER_ALARM_NOTIFY_MSG, m_devData.m_dev_name, 
				m_devData.m_ip_addr + ":" + m_devData.m_ctrl_port));
		m_username_et = (EditText)findViewById(R.id.unregister_username_et);
		m_password_et = (EditText)findViewById(R.id.unregister_password_et);
		
		((Button)findViewById(R.id.unregister_ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				m_devData.m_username = m_username_et.getText().toString();
				m_devData.m_password = m_password_et.getText().toString();
				// As EditDevice does, the connection gets its own name, so that a listed device of
				// the same name is not the one used.
				m_devData.m_dev_name += "_Unregister";
				// The request is not waited for: this activity finishes at once, and the device
				// receives the login and the unregister afterwards, under the suffixed name, e.g.
				// X_Unregister.
				ActivityCommonAction.ConnectToRegisterAlarmNotify(false, m_devData);
				finish();
			}
		});
		((Button)findViewById(R.id.unregister_cancel_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				finish();
			}
		});
	}
}
