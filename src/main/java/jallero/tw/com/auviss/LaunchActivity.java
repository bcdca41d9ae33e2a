/*
 * Starts DeviceList with the flag false and finishes at once, so Back from the device list does
 * not return to this empty screen.
 */
package jallero.tw.com.auviss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: DeviceList reads its start extras, so it is started from here with
 * "isStartByNotify" false.
 */
public class LaunchActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, DeviceList.class);
		intent.putExtra("isStartByNotify", false);
		startActivity(intent);
		finish();
	}
}
