package jallero.tw.com.auviss;

/**
 * Stands in for a part of the live view's video pipeline: the H.264 decoder thread.
 */
public class H264Decoder {
	public static void H264Thread_Close(){
		// The video pipeline does not run here: nothing to stop.
	}
}
