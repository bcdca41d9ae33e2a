/*
 * Drives DeviceList as a user would: it starts the app through LaunchActivity, clicks rows,
 * buttons and dialog items, and checks the rows, the form fields and what the store holds
 * afterwards. Tests add devices with DataBase before start, because the list and the form for row
 * 1 are built from the store when the activity starts; row 0 is always the multiple-device row.
 * The helpers read rows afresh from the adapter, and clicks idle the main looper so posted work
 * lands before each check. Export and import go through files in CMS_Device_List on external
 * storage, which those tests mark as mounted first. After each test, ConnectionTest.cleanUp tears
 * down the activities, servers and static state.
 */
package jallero.tw.com.auviss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jallero.tw.com.auviss.ConnectionTest.cleanUp;
import static jallero.tw.com.auviss.ConnectionTest.dvr;
import static jallero.tw.com.auviss.ConnectionTest.idle;
import static jallero.tw.com.auviss.ConnectionTest.stored;
import static jallero.tw.com.auviss.ConnectionTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The device list, driven as a user would from the launcher: the list's rows and buttons,
 * the device form, the dialogs, and the store behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * Set by start and read by the row and form helpers, so start must come before them.
	 */
	private DeviceList activity;
	/**
	 * Set by addAtStandIn or by a test directly; waitForUnregister reads its lines.
	 */
	private StandInDvr m_dvr;

	@After
	public void stop() throws Exception {
		cleanUp();
		MapCtrl.StartRunning();
		// The killed-process record is cleared because backClosesTheApp asserts at first that no
		// kill has happened.
		ShadowProcess.clearKilledProcesses();
	}

	// ---- helpers

	private static DataBase db() {
		return new DataBase(RuntimeEnvironment.getApplication());
	}

	/** Adds DVRs with add_Btn_Function's values and the given default flag. */
	private static void add(String isDefault, String... names) {
		// One DataBase serves the whole batch; every name gets the same default flag, and the
		// other values match what add_Btn stores.
		DataBase db = db();
		for (String name : names)
			db.addObject("DVR", name, "", "67", "68", "aa", "11", "N", "Extra", isDefault, "32", "4", "", "N", "554", "", "80", "");
		db.close();
	}

	/** Adds a DVR whose address is a stand-in DVR on a loopback port. */
	private void addAtStandIn(String name) throws Exception {
		m_dvr = dvr();
		DataBase db = db();
		// The control port is the server's port, so the app's unregister message reaches it.
		db.addObject("DVR", name, "127.0.0.1", "" + m_dvr.getPort(), "68", "aa", "11", "N", "Extra", "0", "32", "4", "", "N", "554", "", "80", "");
		db.close();
	}

	private void waitForUnregister(String name) throws InterruptedException {
		// The space after the name stops a prefix match, so waiting for DVR-1 does not accept a
		// line for DVR-1_Unregister.
		waitFor("UNREGISTER of " + name, () -> m_dvr.getLines().stream().anyMatch(l -> l.startsWith("UNREGISTER ") && l.contains(" dvr_name=" + name + " ")));
	}

	/** A device's values; an empty IPCAM model reads as the form's first, as EditDevice reads it. */
	private static String fields(DeviceData d) {
		// Flags stored as Y or N come back as booleans, so N prints as false; for example, add's
		// values print as DVR,DVR-2,,67,68,aa,11,false,Extra,0,32,4,,false,554,ONVIF,80,.
		return d.m_dev_type + "," + d.m_dev_name + "," + d.m_ip_addr + "," + d.m_ctrl_port + "," + d.m_data_port + ","
				+ d.m_username + "," + d.m_password + "," + d.m_auto_connect + "," + d.m_video_stream + ","
				+ d.m_is_default_DVR + "," + d.m_number_of_cameras + "," + d.m_default_view + "," + d.m_server_name + ","
				+ d.m_rtsp + "," + d.m_rtsp_port + "," + (d.m_ipcam_model.isEmpty() ? "ONVIF" : d.m_ipcam_model) + ","
				+ d.m_onvif_port + "," + d.m_qrcode_string;
	}

	private static String storeText() {
		// Prints every row, including row 0, one per line, then group 0's entries joined by
		// commas, so a single string compares the whole store before and after an import.
		DataBase db = db();
		String s = "";
		for (int i = 0; i < db.GetDevicesCount(); i++)
			s += fields(db.getDeviceData(i)) + "\n";
		// The group count sizes the array that getMultipleDeviceGroupDataList fills.
		String[] group = new String[db.GetMultipleDevicesGroupCount(0)];
		db.getMultipleDeviceGroupDataList(group, 0, 4);
		db.close();
		return s + String.join(",", group);
	}

	/** Starts the app from its launcher, which hands over to the device list. */
	private DeviceList start() {
		Activity launcher = ConnectionTest.start(LaunchActivity.class, null);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The launcher must finish and name DeviceList as its next activity; the intent is passed
		// on unchanged.
		assertTrue(launcher.isFinishing());
		assertEquals(DeviceList.class.getName(), intent.getComponent().getClassName());
		return activity = ConnectionTest.start(DeviceList.class, intent);
	}

	private View row(int i) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// A new row from the adapter with no recycled view, so it shows current data and its
		// buttons carry the row's listeners.
		return list.getAdapter().getView(i, null, list);
	}

	private int rows() {
		return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
	}

	private String name(int i) {
		// The name button's text is the row's label, with "* " in front for the default device.
		return ((Button) row(i).findViewById(R.id.enterDeviceView_Btn)).getText().toString();
	}

	private void click(View v) {
		v.performClick();
		// Idles after each click so handlers and posted work finish before the next check.
		idle();
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void clickRow(int i, int id) {
		click(row(i).findViewById(id));
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest dialog is still showing, so an earlier dismissed dialog is never
		// taken for a new one.
		assertTrue(d.isShowing());
		return d;
	}

	/** The shown alert's message; the alert is closed. */
	private static String alert() {
		AlertDialog d = dialog();
		// Dismissed first so that a later dialog() call cannot pick up this alert while it is
		// still open.
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	/** The app's OK buttons are its dialogs' negative buttons. */
	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private void exportTo(String filename) {
		// The export dialog's view is the file-name field; OK writes the file or, for an existing
		// name, raises an overwrite warning that the caller must answer.
		click(R.id.export_Btn);
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(filename);
		ok(d);
	}

	private void importFrom(String filename) {
		click(R.id.import_Btn);
		AlertDialog list = dialog();
		// Finds the file by name among the dialog's items; after the pick, the import always asks
		// before overwriting the store.
		int i = Arrays.asList(shadowOf(list).getItems()).indexOf(filename);
		shadowOf(list).clickOnItem(i);
		idle();
		AlertDialog warning = dialog();
		assertEquals(activity.getString(R.string.STR_OVERWRITE_DATABASE), shadowOf(warning).getMessage().toString());
		ok(warning);
	}

	private static File listFile(String filename) {
		return new File(Environment.getExternalStorageDirectory(), "CMS_Device_List/" + filename);
	}

	private Intent startedView() {
		// Fails unless the list started DeviceView next; the intent's extras tell which device it
		// opened.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceView.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// ---- tests

	@Test
	public void startOnEmptyStoreAddsFirstDeviceAndOpensItsForm() {
		// An empty store gets DVR-1 at start, saved at row 1, and its form opens; with the
		// multiple-device row that makes two rows.
		start();
		assertEquals(2, rows());
		assertEquals(activity.getString(R.string.STR_MULTIPLE_DEVICE_NAME), name(0));
		assertEquals("DVR-1", name(1));
		assertEquals("DVR-1", stored(1).m_dev_name);
		assertEquals("DVR-1", text(R.id.deviceName_textField));
	}

	@Test
	public void startOpensDefaultDeviceLiveView() {
		add("0", "DVR-1");
		add("1", "DVR-2");
		// DVR-2 is the default at store index 2, so start opens its live view directly rather than
		// the multiple view.
		start();
		Intent view = startedView();
		assertEquals(2, view.getIntExtra("nowSelectDevice", -1));
		assertFalse(view.getBooleanExtra("isMultipleDevice", true));
	}

	@Test
	public void addMakesDefaultRowAndOkSavesIt() {
		add("0", "DVR-1");
		start();
		click(R.id.add_Btn);
		assertEquals(3, rows());
		assertEquals("DVR-2", name(2));
		// Traced stored values: auto-connect and RTSP (N) read as false, default 0, 32 cameras,
		// view 4, and the empty model shows as ONVIF.
		assertEquals("DVR,DVR-2,,67,68,aa,11,false,Extra,0,32,4,,false,554,ONVIF,80,", fields(stored(2)));
		assertEquals("DVR-2", text(R.id.deviceName_textField));
		// Add stays disabled until the new device is saved with OK.
		assertFalse(activity.findViewById(R.id.add_Btn).isEnabled());
		type(R.id.deviceName_textField, "Yard");
		click(R.id.ok_Btn);
		assertEquals("Yard", stored(2).m_dev_name);
		assertEquals("Yard", name(2));
		assertTrue(activity.findViewById(R.id.add_Btn).isEnabled());
	}

	@Test
	public void editSavesRenamesGroupUnregistersOldAddressAndCancelRefills() throws Exception {
		addAtStandIn("DVR-1");
		DataBase db = db();
		// A group entry naming DVR-1, so the rename can be checked there too.
		db.addMultipleDeviceGroupObject("0", "4", "0", "DVR-1", "0", "0", "", "DVR", "N");
		db.close();
		start();
		type(R.id.deviceName_textField, "Gate");
		// A changed address makes the app unregister the device at its old address.
		type(R.id.address_textField, "localhost");
		click(R.id.ok_Btn);
		assertEquals("* Gate", name(1)); // the only device becomes the default
		assertEquals("Gate,localhost", stored(1).m_dev_name + "," + stored(1).m_ip_addr);
		db = db();
		assertEquals("Gate", db.getMultipleDeviceGroupData(0, 0).m_dev_name);
		db.close();
		// The server at the old address receives an UNREGISTER under the name DVR-1_Unregister.
		waitForUnregister("DVR-1_Unregister");

		type(R.id.deviceName_textField, "Junk");
		// Cancel refills the form from the store, dropping the unsaved Junk.
		click(R.id.cancel_Btn);
		assertEquals("Gate", text(R.id.deviceName_textField));
	}

	@Test
	public void okAlertsOnDuplicateNameAndCameraCountOutside1To32() {
		add("0", "DVR-1", "DVR-2");
		start();
		// Renaming DVR-1 to DVR-2 clashes with the other device's name.
		type(R.id.deviceName_textField, "DVR-2");
		click(R.id.ok_Btn);
		assertEquals(activity.getString(R.string.STR_DEVICE_NAME_DUP_MSG), alert());
		type(R.id.deviceName_textField, "DVR-1");
		// Empty, 0 and 33 each raise the same alert, so only counts from 1 to 32 pass.
		for (String count : new String[] { "", "0", "33" }) {
			type(R.id.numberofCameras_textField, count);
			click(R.id.ok_Btn);
			assertEquals(count, activity.getString(R.string.STR_NUMBER_OF_CAMERAS32_ERROR_MSG), alert());
		}
		// None of the rejected OK clicks saved anything.
		assertEquals("DVR-1,32", stored(1).m_dev_name + "," + stored(1).m_number_of_cameras);
	}

	@Test
	public void formSwitchesExcludeEachOtherAndIpcamHasItsOwnForm() {
		add("0", "DVR-1");
		DataBase db = db();
		// An IPCAM with the second model and RTSP on, at row 2.
		db.addObject("IPCAM", "Cam", "", "67", "68", "aa", "11", "N", "Extra", "0", "1", "1", "", "Y", "554", Config_H.STR_IPCAM_MODEL[1], "80", "");
		db.close();
		start();
		int rtsp = R.id.rtsp_uiswitch, cms = R.id.cmsServer_uiswitch, qr = R.id.qr_uiswitch;
		// Turning RTSP on enables its port field; the loop starts from this state.
		click(rtsp);
		assertTrue(activity.findViewById(R.id.rtspPort_textField).isEnabled());
		// each switch turned on turns the one before off
		int[] order = { qr, cms, rtsp, cms, qr, rtsp };
		// Traced first pass: QR on turns RTSP off, hides the address row and shows the QR text
		// row; each later pass checks that the switch before it is off.
		for (int i = 0; i < order.length; i++) {
			click(order[i]);
			assertTrue(checked(order[i]) && !checked(i == 0 ? rtsp : order[i - 1]));
			assertEquals(order[i] == rtsp, activity.findViewById(R.id.rtspPort_textField).isEnabled());
			assertEquals(order[i] == qr ? View.GONE : View.VISIBLE, activity.findViewById(R.id.tableRow_address).getVisibility());
			assertEquals(order[i] == qr ? View.VISIBLE : View.GONE, activity.findViewById(R.id.tableRow_QRCode_text).getVisibility());
		}
		// The DVR form never shows the ONVIF port row.
		assertEquals(View.GONE, activity.findViewById(R.id.tableRow_ONVIFPort).getVisibility());

		// Row 2's edit button loads the IPCAM form, whose first child is a FrameLayout and which
		// hides the control port, camera count, CMS and QR rows.
		clickRow(2, R.id.enterEditDevice_Btn);
		ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.right_fragment)).getChildAt(0);
		assertEquals(FrameLayout.class, form.getChildAt(0).getClass());
		for (int id : new int[] { R.id.tableRow_controlPort, R.id.tableRow_numOfCamera, R.id.tableRow_cmsServer, R.id.tableRow_QRCode })
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tableRow_ipcamModel).getVisibility());
		// With the second model the ONVIF port field is disabled; choosing the first model enables
		// it.
		assertFalse(activity.findViewById(R.id.onvifPort_textField).isEnabled());
		((Spinner) activity.findViewById(R.id.ipcamModel_spinner)).setSelection(0);
		idle();
		assertTrue(activity.findViewById(R.id.onvifPort_textField).isEnabled());
	}

	@Test
	public void deleteInEditModeRemovesRowUnregistersItAndDefaultMarkFollows() throws Exception {
		addAtStandIn("DVR-1");
		add("1", "DVR-2");
		start();
		click(R.id.edit_Btn);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Uses the on-screen child, not a fresh row, because the delete state must stay on the
		// view that is shown.
		click(list.getChildAt(1).findViewById(R.id.DeleteState));
		View delete = list.getChildAt(1).findViewById(R.id.delete_Btn);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// the tapped button is off until the rows are bound again
		delete.performClick();
		// The button's own click disables it at once; idling rebinds the rows, which enables it
		// again.
		assertFalse(delete.isEnabled());
		idle();
		assertTrue(delete.isEnabled());
		assertEquals(2, rows());
		// DVR-1 is gone and DVR-2 moves up to index 1, so index 2 is empty; DVR-2 was the default,
		// so its row keeps the mark.
		assertNull(stored(2));
		assertEquals("* DVR-2", name(1));
		// The server at DVR-1's address receives DVR-1's UNREGISTER.
		waitForUnregister("DVR-1");
	}

	@Test
	public void orderButtonMovesRowAfterPickedPlace() {
		add("0", "DVR-1", "DVR-2", "DVR-3");
		start();
		click(R.id.edit_Btn);
		// In edit mode, row 3's edit button opens a list of places instead of the form.
		clickRow(3, R.id.enterEditDevice_Btn);
		// Item 1 places DVR-3 right after DVR-1, so DVR-1, DVR-2, DVR-3 becomes DVR-1, DVR-3,
		// DVR-2 in the list and in the store, the same order that InsertAfter(3, 1) gives.
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals("DVR-1,DVR-3,DVR-2", name(1) + "," + name(2) + "," + name(3));
		assertEquals("DVR-3", stored(2).m_dev_name);
	}

	@Test
	public void tapNameInEditModeSetsAndClearsDefault() {
		add("0", "DVR-1", "DVR-2");
		start();
		click(R.id.edit_Btn);
		// In edit mode a name tap changes the default flag instead of opening the live view.
		clickRow(2, R.id.enterDeviceView_Btn);
		assertEquals("* DVR-2", name(2));
		clickRow(1, R.id.enterDeviceView_Btn);
		assertEquals("0,1", stored(1).m_is_default_DVR + "," + stored(2).m_is_default_DVR);
		assertEquals("DVR-1", name(1));
		// Tapping the default DVR-2 again clears it, leaving no default, and no live view is
		// started throughout.
		clickRow(2, R.id.enterDeviceView_Btn);
		assertEquals("0,0", stored(1).m_is_default_DVR + "," + stored(2).m_is_default_DVR);
		assertEquals("DVR-2", name(2));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void exportWritesNamedFileAndWarnsBeforeOverwrite() throws Exception {
		// Export needs external storage to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		add("0", "DVR-1");
		start();
		exportTo("list.txt");
		String content = new String(Files.readAllBytes(listFile("list.txt").toPath()));
		// NumOfDevice counts row 0 too, so one device gives 2.
		assertTrue(content, content.startsWith("NumOfDevice=2\n") && content.contains("DeviceName1=DVR-1\n"));
		add("0", "DVR-2");
		// Exporting under the same name finds the file already there, so a warning comes first and
		// OK overwrites it, now with a count of 3.
		exportTo("list.txt");
		AlertDialog warning = dialog();
		assertEquals(activity.getString(R.string.STR_FILENAME_EXIST_MSG), shadowOf(warning).getMessage().toString());
		ok(warning);
		content = new String(Files.readAllBytes(listFile("list.txt").toPath()));
		assertTrue(content, content.startsWith("NumOfDevice=3\n") && content.contains("DeviceName2=DVR-2\n"));
	}

	@Test
	public void importReplacesStoreWithExportedRowsAndRebuildsList() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataBase db = db();
		db.addObject("DVR", "DVR-1", "127.0.0.1", "6000", "6001", "admin", "1234", "N", "Record", "1", "16", "9", "", "Y", "8554", "", "80", "");
		db.addObject("CMS Server", "Hub", "", "67", "68", "aa", "11", "Y", "Extra", "0", "32", "4", "Hub", "N", "554", "", "80", "");
		db.addObject("IPCAM", "Cam", "localhost", "67", "68", "aa", "11", "N", "Extra", "0", "1", "1", "", "Y", "554", Config_H.STR_IPCAM_MODEL[1], "8080", "");
		db.addObject("DVR", "P2P", "", "67", "68", "aa", "11", "N", "Extra", "0", "4", "1", "", "N", "554", "", "80", "QR-77");
		// 36 group entries, four for each value of the third field from 0 to 8, with DVR-1 at even
		// positions and empty names at odd ones.
		for (int i = 0; i < 36; i++)
			db.addMultipleDeviceGroupObject("0", "4", "" + i / 4, i % 2 == 0 ? "DVR-1" : "", "" + i, "" + i, "", "DVR", "N");
		db.close();
		// Snapshot of the store before export; after the changes below, the import must restore
		// exactly this.
		String before = storeText();
		start();
		exportTo("all.txt");
		db = db();
		// The store changes after export: Hub is dropped, DVR-1 is cleared from the group and two
		// devices are added, so the import must undo each change.
		db.removeObjectAtIndex(2);
		db.UpdateMDG_DeviceNameByDVR_Name(0, "DVR-1", "", "", "DVR", "N");
		db.close();
		add("0", "Extra-1", "Extra-2");
		importFrom("all.txt");
		assertEquals(before, storeText());
		// The multiple-device row plus the four imported devices; the list is rebuilt from the new
		// store.
		assertEquals(5, rows());
		assertEquals("Hub,Cam,P2P", name(2) + "," + name(3) + "," + name(4));
	}

	@Test
	public void importFallsBackToDefaultsForUnknownValues() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		add("0", "DVR-1");
		start();
		try (FileWriter w = new FileWriter(listFile("odd.txt"))) {
			// NumOfDevice 3 means two devices, with an unknown type, out-of-range ports, view,
			// camera count and stream, an unknown model and an out-of-range channel.
			w.write("NumOfDevice=3\nDeviceType1=Toaster\nDeviceName1=Odd\nCtrlPort1=70000\nDataPort1=x\nDefaultView1=9\n"
					+ "NumOfCameras1=33\nRTSPPort1=-5\nVideoStream1=7\nDeviceType2=IPCAM\nDeviceName2=Cam\nDeviceModel2=Nope\n"
					+ "ONVIFPort2=65536\nDefaultView2=3\nPosition0.Channel=99\n");
		}
		importFrom("odd.txt");
		// Each bad value falls back to add's default: Toaster to DVR, port 70000 to 67, x to 68,
		// view 9 to 4, 33 cameras to 32, stream 7 to Extra.
		assertEquals("DVR,Odd,,67,68,aa,11,false,Extra,0,32,4,,false,554,ONVIF,80,", fields(stored(1)));
		// The IPCAM's unknown model reads as empty, port 65536 falls back to 80 and view 3 falls
		// back to 1.
		assertEquals("IPCAM,Cam,,67,68,aa,11,false,Extra,0,32,1,,false,554,ONVIF,80,", fields(stored(2)));
		DataBase db = db();
		// Channel 99 falls back to camera 0.
		assertEquals(0, db.getMultipleDeviceGroupData(0, 0).m_camera_id);
		db.close();
	}

	@Test
	public void liveViewKeepsItsDeviceAndBackDisconnectsAll() throws Exception {
		m_dvr = dvr();
		add("0", "DVR-1", "DVR-2");
		start();
		for (String name : new String[] { "DVR-1", "DVR-2" }) {
			MapCtrl.SetDeviceAttr(name, "127.0.0.1", m_dvr.getPort(), 0, "aa", "11", (short) 0, (short) 9, "");
			MapCtrl.ConnectToDevice(name, true, false);
			// Both devices connect through MapCtrl directly, to the same server.
			waitFor(name + " connected", () -> MapCtrl.IsDeviceConnected(name) > 0);
		}
		clickRow(1, R.id.enterDeviceView_Btn);
		Intent view = startedView();
		assertEquals(1, view.getIntExtra("nowSelectDevice", -1));
		// Opening DVR-1's live view leaves only DVR-1 connected.
		assertEquals("1,0", MapCtrl.IsDeviceConnected("DVR-1") + "," + MapCtrl.IsDeviceConnected("DVR-2"));
		// A RESULT_CANCELED return from the view disconnects DVR-1 too, while the form still shows
		// DVR-1.
		shadowOf(activity).receiveResult(view, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(0, MapCtrl.IsDeviceConnected("DVR-1"));
		assertEquals("DVR-1", text(R.id.deviceName_textField));
	}

	@Test
	public void multipleDeviceRowBuildsGroupFromFirstDevice() {
		add("0", "DVR-1", "DVR-2");
		start();
		// Tapping row 0 when no group is stored builds one before the view opens.
		clickRow(0, R.id.enterDeviceView_Btn);
		Intent view = startedView();
		assertTrue(view.getBooleanExtra("isMultipleDevice", false));
		DataBase db = db();
		String[] group = new String[db.GetMultipleDevicesGroupCount(0)];
		db.getMultipleDeviceGroupDataList(group, 0, 4);
		assertTrue(db.getMultipleDeviceData(0).m_have_data);
		db.close();
		// All 36 entries of group 0 name the first device, DVR-1.
		assertEquals(Collections.nCopies(36, "DVR-1"), Arrays.asList(group));
	}

	@Test
	public void multipleDeviceViewWithoutDevicesAlerts() {
		DataBase db = db();
		// Marking row 0 as the default makes start try the multiple view with no devices in it, so
		// the list alerts and opens nothing.
		db.UpdateDefaultDVR(0, true);
		db.close();
		start();
		assertEquals(activity.getString(R.string.MULTIPLE_DEVICE_ALERT), alert());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backClosesTheApp() throws Exception {
		start();
		// Back finishes the list, but the process is killed only after cleanUp lets the app's
		// threads end.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		cleanUp();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp-mdpi")
	public void localAddressAndScreenDerivedSizes() throws Exception {
		// The expected address is the first non-loopback IPv4 address on any interface, or null if
		// there is none.
		String address = null;
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress ia : Collections.list(nif.getInetAddresses()))
				if (address == null && ia instanceof Inet4Address && !ia.isLoopbackAddress())
					address = ia.getHostAddress();
		assertEquals(address, ActivityCommonAction.getLocalIpAddress());

		start();
		// Traced at 600 by 1000 dp on mdpi, where a dp equals a pixel: the left pane is 600/5*2 =
		// 240, the right is 360, and each row is 1000/15 = 66 with integer division.
		assertEquals(600 / 5 * 2, activity.findViewById(R.id.left_fragment).getLayoutParams().width);
		assertEquals(600 / 5 * 3, activity.findViewById(R.id.right_fragment).getLayoutParams().width);
		assertEquals(1000 / 15, row(1).findViewById(R.id.LinearLayout01).getLayoutParams().height);
	}
}
