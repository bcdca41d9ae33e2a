package jallero.tw.com.auviss;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stands in for the live view, whose renderer can't be had: it shows the name of the device that
 * it would show live, or for the multiple-device view the names of group 0's devices. Back
 * returns to DeviceList.
 */
public class DeviceView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An alarm that the user confirmed is taken here, so that DeviceList does not open it again.
		if (AlarmNotifyReceiveQueue.m_check_state == AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.CHECKED)
			AlarmNotifyReceiveQueue.m_check_state = AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.NONE;

		Bundle extras = getIntent().getExtras();
		DataBase db = new DataBase(this);
		TextView nameView = new TextView(this);
		if (extras.getBoolean("isMultipleDevice")){
			int count = db.GetMultipleDevicesGroupCount(0);
			String[] nameList = new String[count];
			db.getMultipleDeviceGroupDataList(nameList, 0, 4);
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 0; i < count; i++){
				if (nameList[i] != null && !names.contains(nameList[i]))
					names.add(nameList[i]);
			}
			nameView.setText(TextUtils.join("\n", names));
		}
		else{
			nameView.setText(db.getDeviceData(extras.getInt("nowSelectDevice")).m_dev_name);
		}
		db.close();
		setContentView(nameView);
	}
}
