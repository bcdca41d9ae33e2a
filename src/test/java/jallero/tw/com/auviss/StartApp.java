/*
 * Boots the app as the launcher would and prints the device list screen to standard output.
 * LaunchActivity is set up, and the intent it starts is captured from its shadow and used to build
 * DeviceList. After the main looper drains, each list row's name and online state are printed,
 * then every form field. main runs this class as a one-test JUnit suite, so that it works as a
 * program and exits 0 on success or 1 on failure.
 */
package jallero.tw.com.auviss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric from its launcher, as a phone would, and prints what the
 * device list screen shows. Not a test: run it with
 * `mvn -B -q test-compile antrun:run@run-app && cat target/start-app.txt`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	public static void main(String[] args)
	{
		// Going through JUnitCore lets RobolectricTestRunner build the Android environment.
		// Calling start() directly would run without it.
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start()
	{
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// Building DeviceList from the intent the launcher started keeps any extras LaunchActivity
		// put in it.
		ActivityController<DeviceList> controller = Robolectric.buildActivity(DeviceList.class, intent).setup();
		// Runs work that setup posted to the main looper before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		DeviceList activity = controller.get();

		ListView list = (ListView) activity.findViewById(R.id.list);
		// A ListView creates row views only when it is laid out, so it is measured and placed at
		// 480x800. getChildCount then counts only the rows that fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		System.out.println("Device list:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The state is told from the drawable resource that the state view's background was
			// made from.
			int state = shadowOf(row.findViewById(R.id.DeviceState).getBackground()).getCreatedFromResId();
			System.out.println("  " + ((Button) row.findViewById(R.id.enterDeviceView_Btn)).getText()
					+ "  [" + (state == R.drawable.online ? "online" : "offline") + "]");
		}

		System.out.println("Open form:");
		printField(activity, "Device type", R.id.deviceType_spinner);
		printField(activity, "Device name", R.id.deviceName_textField);
		printField(activity, "Address", R.id.address_textField);
		printField(activity, "Control port", R.id.controlPort_textField);
		printField(activity, "Data port", R.id.dataPort_textField);
		printField(activity, "User name", R.id.userName_textField);
		printField(activity, "Number of cameras", R.id.numberofCameras_textField);
		printField(activity, "Default view", R.id.defaultView_spinner);
		printField(activity, "Video stream", R.id.videoStream_spinner);
		printField(activity, "QR code", R.id.qr_uiswitch);
		printField(activity, "CMS server", R.id.cmsServer_uiswitch);
		printField(activity, "Auto connect", R.id.autoConnect_uiswitch);
		printField(activity, "RTSP", R.id.rtsp_uiswitch);
		printField(activity, "RTSP port", R.id.rtspPort_textField);

		// Closes the activity and drains the looper, so that shutdown work finishes before main
		// exits.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * id must name a CheckBox, a Spinner or an EditText. Any other view type fails the final cast.
	 */
	private static void printField(DeviceList activity, String label, int id)
	{
		View v = activity.findViewById(id);
		String value;
		if (v instanceof CheckBox)
			value = ((CheckBox) v).isChecked() ? "on" : "off";
		else if (v instanceof Spinner)
			value = String.valueOf(((Spinner) v).getSelectedItem());
		else
			value = ((EditText) v).getText().toString();
		System.out.println("  " + label + ": " + value);
	}
}
