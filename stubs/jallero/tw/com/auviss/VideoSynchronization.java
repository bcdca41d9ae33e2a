package jallero.tw.com.auviss;

/**
 * Stands in for a part of the live view's video pipeline: the feed of decoded frames to the live view.
 */
public class VideoSynchronization {
	public static void stopPutVideo(){
		// The video pipeline does not run here: nothing to stop.
	}
}
