package jallero.tw.com.auviss;

/**
 * Stands in for a part of the live view's video pipeline: the ONVIF media profiles read from IP cameras.
 */
public class ONVIFDeviceProfileList {
	public static void removeDeviceProfilesData(){
		// The video pipeline does not run here: nothing to stop.
	}
}
