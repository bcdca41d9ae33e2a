/*
 * The camera and the preview surface come from separate callbacks: onResume opens the camera,
 * surfaceCreated records the holder, and whichever comes second starts the preview, so their order
 * does not matter. onPause releases the camera every time and onResume opens it again. Frames are
 * decoded on the preview callback until one yields a code.
 */
package jallero.tw.com.auviss;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera preview and reads a QR code from its frames. The first code read is returned
 * to the caller as the extra "qrcode" with RESULT_OK; Back leaves RESULT_CANCELED.
 */
public class ScanQRCode extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private Camera m_camera = null;
	// The preview surface, while it exists.
	private SurfaceHolder m_holder = null;
	/**
	 * Read from the open camera in onResume; the luminance source needs them to find where the Y
	 * plane ends in each frame.
	 */
	private int m_preview_width;
	private int m_preview_height;
	private QRCodeReader m_reader = new QRCodeReader();

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.scan_qrcode );
		((SurfaceView)findViewById( R.id.surfaceView_preview )).getHolder().addCallback( this );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Camera.open() with no argument opens the first back-facing camera.
		m_camera = Camera.open();
		// Frames are NV21 (the default preview format) of the camera's preview size.
		Camera.Size size = m_camera.getParameters().getPreviewSize();
		m_preview_width = size.width;
		m_preview_height = size.height;
		m_camera.setPreviewCallback( this );
		if( m_holder != null )
			startPreview();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The callback is cleared before release so no frame is delivered for a released camera.
		m_camera.setPreviewCallback( null );
		m_camera.release();
		m_camera = null;
	}

	private void startPreview()
	{
		try
		{
			m_camera.setPreviewDisplay( m_holder );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		m_camera.startPreview();
	}

	public void surfaceCreated( SurfaceHolder holder )
	{
		m_holder = holder;
		if( m_camera != null )
			startPreview();
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) { }

	public void surfaceDestroyed( SurfaceHolder holder )
	{
		m_holder = null;
	}

	public void onPreviewFrame( byte[] data, Camera camera )
	{
		// The Y plane at the start of an NV21 frame is its luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource( data, m_preview_width, m_preview_height,
				0, 0, m_preview_width, m_preview_height, false );
		Result result;
		try
		{
			// HybridBinarizer turns the luminance into black and white; a frame with no readable
			// code throws NotFoundException, ChecksumException or FormatException, all
			// ReaderExceptions.
			result = m_reader.decode( new BinaryBitmap( new HybridBinarizer( source ) ) );
		}
		catch( ReaderException e )
		{
			// No code in this frame: wait for the next one.
			return;
		}
		// Detaching the callback first stops later frames from decoding again while finish takes
		// effect, so only one result is set.
		camera.setPreviewCallback( null );
		Intent intent = new Intent();
		intent.putExtra( "qrcode", result.getText() );
		setResult( RESULT_OK, intent );
		finish();
	}
}
