package jallero.tw.com.auviss;

import java.util.HashMap;

/**
 * Stands in for the P2P service's list of look-ups, one a device name (MapCtrl.P2PQueryStart
 * adds them).
 */
public class StunClientP2PList {
	private static final HashMap<String, StunClientP2P> m_client_map = new HashMap<String, StunClientP2P>();

	public static synchronized StunClientP2P getStunClientP2PbyDVRName(String dev_name){
		return m_client_map.get(dev_name);
	}

	static synchronized void putStunClientP2P(String dev_name, StunClientP2P client){
		m_client_map.put(dev_name, client);
	}

	public static synchronized void closeAllStunClient(){
		m_client_map.clear();
	}
}
