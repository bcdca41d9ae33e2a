/*
 * Robolectric tests that deliver push intents to GCMIntentService, start DeviceList, and check the
 * alarm dialog, the started activities, the posted notifications and the lines each dvr() server
 * records. Helpers such as dvr, addDevice, startList, click and waitFor are static imports from
 * ConnectionTest. Device traffic happens on other threads, so every check of a server's lines
 * first waits with waitFor for the expected count.
 */
package jallero.tw.com.auviss;

import static jallero.tw.com.auviss.ConnectionTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push messages and registration through GCMIntentService, the alarm dialog, and registering
 * for alarm notify at a stand-in DVR.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	/**
	 * The fixed start of every REGISTER and UNREGISTER line; the token follows at once, so an
	 * empty token gives "token= token_length=0".
	 */
	private static final String FIELDS = " version=1 m_mobile_id=2 app_name=Device List token=";

	@After
	public void tearDown() throws Exception
	{
		// JUnit runs this after every test, also after a failed one.
		cleanUp();
	}

	@Test
	public void alarmPushMakesNotificationAndDialog() throws Exception
	{
		StandInDvr dvr = dvr();
		addDevice("DVR", "A", null, "a", "N", "Extra", "N", "");
		addDevice("DVR", "Q", null, "q", "N", "Extra", "N", "QR-Q");
		DeviceList list = startList();
		ShadowNotificationManager nm = shadowOf(list.getSystemService(NotificationManager.class));

		// a listed device (found by its QR code): OK opens its live view
		AlertDialog dlg = push(dvr, "Q", "QR-Q", nm);
		// The message shows alarm_ch "2" from push as channel 3.
		assertEquals(list.getString(R.string.STR_ALARM_NOTIFY_DEV_EXIST_MSG, "Q", 3), shadowOf(dlg).getMessage());
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		// The assertion expects the live view's content to be a TextView holding the device's
		// name.
		DeviceView view = start(DeviceView.class, lastStarted(list));
		assertEquals("Q", ((TextView) shadowOf(view).getContentView()).getText().toString());

		// Cancel on a second alarm for the same device; afterwards no notification may be left
		// posted.
		click(push(dvr, "Q", "QR-Q", nm), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, nm.size());

		// an unlisted device: OK opens UnregisterNotification, which unregisters with the typed login
		click(push(dvr, "X", "", nm), DialogInterface.BUTTON_POSITIVE);
		UnregisterNotification un = start(UnregisterNotification.class, lastStarted(list));
		((EditText) un.findViewById(R.id.unregister_username_et)).setText("admin");
		((EditText) un.findViewById(R.id.unregister_password_et)).setText("secret");
		un.findViewById(R.id.unregister_ok_btn).performClick();
		// Two lines arrive: the login with the typed user and password, then UNREGISTER with an
		// empty token, token_length 0 and the suffixed name X_Unregister.
		waitFor("unregister", () -> dvr.getLines().size() == 2);
		assertEquals(Arrays.asList("LOGIN user=admin password=secret mode=0 flag=1",
				"UNREGISTER" + FIELDS + " token_length=0 dvr_name=X_Unregister dvr_url=127.0.0.1"), dvr.getLines());
	}

	@Test
	public void registerAndUnregisterAtDevice() throws Exception
	{
		StandInDvr dvr = dvr();
		addDevice("DVR", "R", dvr, "r", "Y", "Record", "N", "");
		DeviceList list = startList();
		// Index 1 because index 0 is the multiple-device row; the register below starts from a
		// connected device.
		waitFor("R online", () -> state(list, 1) == R.drawable.online);
		// connected: on its connection, which is then closed; not connected: connects for it
		ActivityCommonAction.ConnectToRegisterAlarmNotify(true, stored(1));
		assertEquals(0, MapCtrl.IsDeviceConnected("R"));
		// the DVR reads each connection on its own thread: let it take REGISTER before the next LOGIN
		waitFor("register", () -> dvr.getLines().size() == 2);
		ActivityCommonAction.ConnectToRegisterAlarmNotify(false, stored(1));
		waitFor("unregister", () -> dvr.getLines().size() == 4);
		String fields = FIELDS + " token_length=0 dvr_name=R dvr_url=127.0.0.1";
		// Each request makes its own login, so the lines run login, REGISTER, login, UNREGISTER,
		// both requests naming R at 127.0.0.1.
		assertEquals(Arrays.asList(login("r", 1), "REGISTER" + fields, login("r", 1), "UNREGISTER" + fields), dvr.getLines());
	}

	@Test
	public void registrationIdIsTokenOfNextRegister() throws Exception
	{
		// Two servers, so each connection's REGISTER can be checked on its own server.
		StandInDvr dvr = dvr(), other = dvr();
		addDevice("DVR", "N", dvr, "n", "N", "Extra", "N", "");
		addDevice("DVR", "M", other, "m", "N", "Extra", "N", "");
		startList();
		// A registration intent runs onRegistered, which stores "APA-42"; both requests then carry
		// it as token with token_length 6.
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "APA-42")).create().handleIntent();
		// two at once, each not connected: each connection sends its own device
		ActivityCommonAction.ConnectToRegisterAlarmNotify(true, stored(1));
		ActivityCommonAction.ConnectToRegisterAlarmNotify(true, stored(2));
		waitFor("register", () -> dvr.getLines().size() == 2 && other.getLines().size() == 2);
		assertEquals("REGISTER" + FIELDS + "APA-42 token_length=6 dvr_name=N dvr_url=127.0.0.1", dvr.getLines().get(1));
		assertEquals("REGISTER" + FIELDS + "APA-42 token_length=6 dvr_name=M dvr_url=127.0.0.1", other.getLines().get(1));
	}

	/**
	 * Delivers an alarm message (channel 3) from dvr; it makes the notification, then the list's
	 * poll shows the dialog.
	 */
	private static AlertDialog push(StandInDvr dvr, String name, String qr, ShadowNotificationManager nm) throws Exception
	{
		// The dialog before this push; waitFor below ends once a different dialog has replaced it.
		AlertDialog last = ActivityCommonAction.getPushAlarmDialog();
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE)
				.putExtra("dev_name", name).putExtra("dev_url", "127.0.0.1").putExtra("ctrl_port", "" + dvr.getPort())
				.putExtra("qr_code", qr).putExtra("alarm_ch", "2")).create().handleIntent();
		// Every alarm reuses one notification id, so exactly one is posted however many pushes
		// came before.
		assertEquals(1, nm.size());
		waitFor("alarm dialog", () -> ActivityCommonAction.getPushAlarmDialog() != last);
		return ActivityCommonAction.getPushAlarmDialog();
	}

	private static Intent lastStarted(DeviceList list)
	{
		// Drains every queued start and keeps the last, so older starts don't answer later
		// lookups.
		Intent intent, last = null;
		while ((intent = shadowOf(list).getNextStartedActivity()) != null)
			last = intent;
		return last;
	}
}
