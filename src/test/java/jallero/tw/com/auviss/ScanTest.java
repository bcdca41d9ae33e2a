/*
 * Drives a QR scan end to end under Robolectric. Pressing the scan button on the device list, with
 * the QR switch on, must start ScanQRCode. The scanner is then fed made-up preview frames through
 * its camera's shadow: a blank frame must leave it running, and a frame holding a code must make
 * it finish. Its result, handed back to the list, must land in the QR code field.
 */
package jallero.tw.com.auviss;

import static jallero.tw.com.auviss.ConnectionTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The form's scan button, ScanQRCode reading camera frames, and the code coming back to the form.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
	@After
	public void tearDown() throws Exception
	{
		cleanUp();
	}

	@Test
	public void scannedQrCodeFillsTheForm() throws Exception
	{
		DeviceList list = startList();
		list.findViewById(R.id.qr_uiswitch).performClick();
		list.findViewById(R.id.scan_Btn).performClick();
		Intent scanIntent = shadowOf(list).getNextStartedActivity();
		ScanQRCode scan = start(ScanQRCode.class, scanIntent);
		// The scanner's camera sits in its private field m_camera, read by reflection so that the
		// shadow can deliver frames to its preview callback.
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(scan, "m_camera"));

		camera.invokePreviewCallback(frame(null));
		assertFalse(scan.isFinishing());
		camera.invokePreviewCallback(frame("QR-0042"));
		assertTrue(scan.isFinishing());

		// The result is passed back to the list by hand, and idle() then lets the list act on it
		// before the field is read.
		shadowOf(list).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		idle();
		assertEquals("QR-0042", ((EditText) list.findViewById(R.id.QR_Code_textField)).getText().toString());
	}

	/**
	 * A 640x480 NV21 frame, white, with the QR code of text (none: no code) in it.
	 */
	private static byte[] frame(String text) throws Exception
	{
		BitMatrix code = (text == null) ? new BitMatrix(400) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// An NV21 buffer is the 640x480 luma plane plus half as many chroma bytes: 307200 + 153600
		// = 460800. Only luma is written, and chroma stays 0.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				frame[y * 640 + x] = (byte) (x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40) ? 0 : 255);
		return frame;
	}
}
