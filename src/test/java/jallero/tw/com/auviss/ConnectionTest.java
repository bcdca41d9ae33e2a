package jallero.tw.com.auviss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Auto-connect, reboot from the form and the P2P look-up, against stand-in DVRs on 127.0.0.1.
 * Also holds the helpers that the other test classes share.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
	/**
	 * Every activity opened through start, in start order; cleanUp destroys them newest first, so
	 * the DeviceList goes before the LaunchActivity that opened it.
	 */
	private static final ArrayList<ActivityController<?>> s_controllers = new ArrayList<>();
	/**
	 * Every server made by dvr; cleanUp stops them all so none keeps running into the next test.
	 */
	private static final ArrayList<StandInDvr> s_dvrs = new ArrayList<>();

	@After
	public void tearDown() throws Exception
	{
		cleanUp();
	}

	@Test
	public void autoConnectShowsOnlineThenOfflineAndConnectsCmsChild() throws Exception
	{
		StandInDvr dvr = dvr();
		// The CMS server's child entry names the first server's port, so the child's login as user
		// k is expected among dvr's lines, not cms's.
		StandInDvr cms = dvr("K@127.0.0.1:" + dvr.getPort() + ":0:k:pw");
		// The values after the server are user, auto-connect, video stream, RTSP and QR code; all
		// four devices have auto-connect on.
		addDevice("DVR", "A", dvr, "a", "Y", "Record", "N", "");
		addDevice("CMS Server", "B", cms, "b", "Y", "Extra", "N", "");
		addDevice("DVR/CMS Server", "C", dvr, "c", "Y", "Record", "Y", "");
		addDevice("IPCAM", "D", dvr, "d", "Y", "Extra", "Y", "");
		DeviceList list = startList();
		// Row 0 is the multiple-device row, so device A is row 1 and B is row 2.
		waitFor("A and B online", () -> state(list, 1) == R.drawable.online && state(list, 2) == R.drawable.online);
		// The loop's next pass (30 s on) connects the connected CMS server's first child.
		ActivityCommonAction.autoConnect(list);
		waitFor("child K", () -> dvr.getLines().toString().contains("user=k"));
		// flags: DVR 1, CMS 3, DVR/CMS 5, Extra |8, RTSP |0x10; the IPCAM is not connected
		List<String> lines = dvr.getLines();
		// The devices connect on separate threads, so their logins arrive in no fixed order;
		// sorting in natural order puts them as a, c, k.
		lines.sort(null);
		// Traced: A is a DVR on Record, flag 1; C is DVR/CMS with RTSP, 5|0x10 = 21; child K logs
		// in with 5|8 = 13.
		assertEquals(Arrays.asList(login("a", 1), login("c", 5 | 0x10), login("k", 5 | 8)), lines);
		// B, a CMS server on Extra, logs in once on its own server with 3|8 = 11.
		assertEquals(Arrays.asList(login("b", 3 | 8)), cms.getLines());

		dvr.stop();
		// Stopping the server must turn A's row icon to offline.
		waitFor("A offline", () -> state(list, 1) == R.drawable.offline);
	}

	@Test
	public void rebootFromFormWithAndWithoutConnection() throws Exception
	{
		StandInDvr dvr = dvr();
		// Both devices point at the same server, and B's auto-connect is N, so only A logs in when
		// the list starts.
		addDevice("DVR", "A", dvr, "a", "Y", "Record", "N", "");
		addDevice("DVR", "B", dvr, "b", "N", "Record", "N", "");
		DeviceList list = startList();
		waitFor("A online", () -> state(list, 1) == R.drawable.online);
		// At start the form shows row 1 (A), so the first reboot goes over A's live connection:
		// its login plus REBOOT makes two lines.
		reboot(list);
		waitFor("reboot of A", () -> dvr.getLines().size() == 2);
		// B is not connected: a temporary connection from the form's values
		row(list, 2).findViewById(R.id.enterEditDevice_Btn).performClick();
		idle();
		reboot(list);
		waitFor("reboot of B", () -> dvr.getLines().size() == 4);
		// B's temporary connection logs in with flag 0, while A's auto-connect used flag 1.
		assertEquals(Arrays.asList(login("a", 1), "REBOOT", login("b", 0), "REBOOT"), dvr.getLines());
	}

	@Test
	public void p2pLookUpOfQrCodeDevice() throws Exception
	{
		File table = File.createTempFile("p2p", ".txt");
		table.deleteOnExit();
		Files.write(table.toPath(), "QR-1=127.0.0.1:6100\n".getBytes());
		System.setProperty(StunClientP2P.TABLE_PROPERTY, table.getPath());
		// A null server stores an empty address, so P can be reached only through its QR code.
		addDevice("DVR", "P", null, "p", "N", "Extra", "N", "QR-1");
		// Index 1, because index 0 of the store is the multiple-device row.
		DeviceData dev = stored(1);

		assertTrue(ActivityCommonAction.P2PQueryStartAndWaitQueryResult("P", "DVR", "QR-1", true));
		// After the look-up, the address and control port come from the table line, not from the
		// empty stored address.
		assertEquals("127.0.0.1", ActivityCommonAction.getDVRIPaddress(dev));
		assertEquals(6100, ActivityCommonAction.getDVRCtrlPort(dev));
		// QR-2 is not in the table, so the look-up fails.
		assertFalse(ActivityCommonAction.P2PQueryStartAndWaitQueryResult("Q", "DVR", "QR-2", true));
		// a look-up still pending (-2147483638) is waited for
		StunClientP2PList.putStunClientP2P("W", new StunClientP2P("QR-1") {
			// Counts calls, so the first two reads return the pending value and the third returns
			// the real result; WAIT_P2P_QUERY must read past both to return true.
			int reads = 0;

			@Override
			public int getP2PResult(boolean isCtrlPort)
			{
				return reads++ < 2 ? -2147483638 : super.getP2PResult(isCtrlPort);
			}
		});
		assertTrue(ActivityCommonAction.WAIT_P2P_QUERY("W", "QR-1", true));
		// CMS servers are not looked up
		assertTrue(ActivityCommonAction.P2PQueryStartAndWaitQueryResult("S", "CMS Server", "QR-2", true));
	}

	private static void reboot(DeviceList list)
	{
		// Reboot acts on the form's current device and asks for confirmation, which the positive
		// button accepts.
		list.findViewById(R.id.reboot_Btn).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	// ---- shared helpers

	static void idle()
	{
		// Runs every task queued on the main looper, including those that background threads have
		// posted so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until cond holds; fails after 10 s.
	 */
	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
	{
		// The condition is checked before each sleep, so a condition that already holds costs no
		// wait; on time-out the assertion fails the test and names what was awaited.
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !cond.getAsBoolean(); idle()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void click(AlertDialog dlg, int which)
	{
		// Idling after the click lets the handler's posted work run before the caller checks
		// anything.
		dlg.getButton(which).performClick();
		idle();
	}

	static StandInDvr dvr(String... children) throws Exception
	{
		StandInDvr dvr = new StandInDvr(0, children);
		// Registered so that cleanUp stops it even when a test fails part-way.
		s_dvrs.add(dvr);
		return dvr;
	}

	static String login(String user, int flag)
	{
		// Every device in these tests uses password pw, and each server records mode 0.
		return "LOGIN user=" + user + " password=pw mode=0 flag=" + flag;
	}

	/**
	 * Stores a device at dvr (none: no address) with password "pw".
	 */
	static void addDevice(String type, String name, StandInDvr dvr, String user, String auto, String stream, String rtsp, String qr)
	{
		DataBase db = new DataBase(RuntimeEnvironment.getApplication());
		// The values follow the order that DeviceListTest's fields prints: control port 67 when
		// there is no server, data port 68, default flag 0, four cameras, default view 4, and a
		// server name equal to the device name only for a CMS Server.
		db.addObject(type, name, dvr == null ? "" : "127.0.0.1", "" + (dvr == null ? 67 : dvr.getPort()), "68", user, "pw",
				auto, stream, "0", "4", "4", type.equals("CMS Server") ? name : "", rtsp, "554", "", "80", qr);
		db.close();
	}

	static DeviceData stored(int index)
	{
		DataBase db = new DataBase(RuntimeEnvironment.getApplication());
		// Opens and closes its own DataBase so the read sees what the app wrote; an index past the
		// end gives null, which DeviceListTest relies on.
		DeviceData dev = db.getDeviceData(index);
		db.close();
		return dev;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		// setup takes the activity through create, start and resume before the test touches it.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		s_controllers.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Starts the app from its launcher.
	 */
	static DeviceList startList()
	{
		LaunchActivity launcher = start(LaunchActivity.class, null);
		// Passes on the launcher's own next intent, so DeviceList gets whatever extras the
		// launcher gave.
		return start(DeviceList.class, shadowOf(launcher).getNextStartedActivity());
	}

	static View row(DeviceList list, int index)
	{
		ListView listView = (ListView) list.findViewById(R.id.list);
		// With no recycled view, the adapter builds a fresh row from current data, so each call
		// reflects the latest state rather than a stale on-screen child.
		return listView.getAdapter().getView(index, null, listView);
	}

	/**
	 * The drawable that a row's state icon shows.
	 */
	static int state(DeviceList list, int index)
	{
		// getCreatedFromResId gives the resource id the background was loaded from, which the
		// tests compare with R.drawable.online and offline.
		return shadowOf(row(list, index).findViewById(R.id.DeviceState).getBackground()).getCreatedFromResId();
	}

	/**
	 * Stops the activities and stand-ins, waits for the app's threads to end (DeviceList's loops
	 * end at their next pass) and resets the static state.
	 */
	static void cleanUp() throws InterruptedException
	{
		for (int i = s_controllers.size() - 1; i >= 0; i--)
			s_controllers.get(i).pause().stop().destroy();
		s_controllers.clear();
		long end = System.currentTimeMillis() + 10000;
		// Stops polling once no thread of an inner class of DeviceList, EditDevice or
		// ActivityCommonAction is alive, or after 10 s; a time-out does not fail the test, and
		// cleanup goes on.
		for (boolean busy = true; busy && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(50);
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t.getClass().getName().matches("jallero\\.tw\\.com\\.auviss\\.(DeviceList|EditDevice|ActivityCommonAction)\\$.*");
		}
		// With the app's threads ended, the static state is reset: MapCtrl's devices, the P2P
		// clients, the alarm and GCM fields, and the table property.
		MapCtrl.DeleteObjAll();
		StunClientP2PList.closeAllStunClient();
		for (StandInDvr dvr : s_dvrs)
			dvr.stop();
		s_dvrs.clear();
		AlarmNotifyReceiveQueue.m_check_state = AlarmNotifyReceiveQueue.ALARM_NOTIFY_STATE.NONE;
		AlarmNotifyReceiveQueue.m_current_alarm_notify = null;
		GCMIntentService.GCM_REGISTRATION_ID = "";
		GCMIntentService.m_reg_param = null;
		ActivityCommonAction.m_activity = null;
		System.clearProperty(StunClientP2P.TABLE_PROPERTY);
	}
}
