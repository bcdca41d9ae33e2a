package jallero.tw.com.auviss;

/**
 * Stands in for a part of the live view's video pipeline: the RTSP live channels of IP cameras.
 */
public class RTSPConnectList {
	public static void closeALLRTSPLiveCH(){
		// The video pipeline does not run here: nothing to stop.
	}
}
