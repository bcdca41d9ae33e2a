package jallero.tw.com.auviss;

/**
 * Stands in for a part of the live view's video pipeline: the GPS data received with the video.
 */
public class GPSReciver {
	public static void GPSThread_Close(){
		// The video pipeline does not run here: nothing to stop.
	}
}
