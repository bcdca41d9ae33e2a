package jallero.tw.com.auviss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the DVR client library's device map: each device's settings and control
 * connection (a GraphCtrl) under its name. Called from several threads; the map is guarded by this
 * class, each connection by its GraphCtrl.
 */
public class MapCtrl {
	private static final HashMap<String, GraphCtrl> m_graph_map = new HashMap<String, GraphCtrl>();
	private static boolean m_is_closing = false;

	private static synchronized GraphCtrl getGraph(String name){
		return m_graph_map.get(name);
	}

	/**
	 * mode and connection_mode_flag choose the streams for the video pipeline, which does not run
	 * here; the device is told them at login.
	 */
	public static synchronized void SetDeviceAttr(String name, String ip, int ctrl_port, int data_port, String user, String password,
			short mode, short connection_mode_flag, String qr_code){
		GraphCtrl graph = m_graph_map.get(name);
		if (graph == null){
			graph = new GraphCtrl();
			m_graph_map.put(name, graph);
		}
		graph.SetDevice(name, ip);
		graph.SetDevicePort(ctrl_port, data_port);
		graph.SetUser(user, password);
		graph.SetQRCode(qr_code);
		synchronized (graph){ graph.m_mode = mode; graph.m_flag = connection_mode_flag; }
	}

	/**
	 * Connects (waiting for the connect, not for the device's READY) or disconnects a device whose
	 * attributes were set. The third flag is not used by the stand-in.
	 */
	public static void ConnectToDevice(String name, boolean isConnect, boolean flag){
		GraphCtrl graph = getGraph(name);
		if (graph == null)
			return;
		if (isConnect)
			graph.AutoConnect_Device();
		else
			graph.Disconnect();
	}

	/**
	 * 0: not connected; 1: the control connection is up.
	 */
	public static long IsDeviceConnected(String name){
		GraphCtrl graph = getGraph(name);
		return (graph != null && graph.IsConnected()) ? 1 : 0;
	}

	public static void SetAutoConnect(boolean isAutoConnect, String name){
		ConnectToDevice(name, isAutoConnect, false);
	}

	public static void Reboot(String name){
		GraphCtrl graph = getGraph(name);
		if (graph != null)
			graph.Reboot();
	}

	public static void RegisterAlarmNotify(boolean isRegister, String name, Reg_AlarmNotify_Param param){
		GraphCtrl graph = getGraph(name);
		if (graph != null)
			graph.SendCommand((isRegister ? "REGISTER" : "UNREGISTER") + " version=" + param.version
					+ " m_mobile_id=" + param.m_mobile_id + " app_name=" + param.app_name + " token=" + param.token
					+ " token_length=" + param.token_length + " dvr_name=" + param.dvr_name + " dvr_url=" + param.dvr_url);
	}

	/**
	 * The child DVRs that a connected CMS server announced; null for a device never set.
	 */
	public static ArrayList<VtServerDevTag> getServerChildList(String name){
		GraphCtrl graph = getGraph(name);
		return (graph != null) ? graph.GetChildList() : null;
	}

	/**
	 * Looks qr_code up for the device (StunClientP2PList); false when the P2P table can't be read.
	 */
	public static boolean P2PQueryStart(String name, String qr_code, boolean isCtrlPort){
		try {
			StunClientP2PList.putStunClientP2P(name, new StunClientP2P(qr_code));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The stand-in has no loop of its own: each connection has its reader thread. A new run is
	 * not closing.
	 */
	public static synchronized void StartRunning(){
		m_is_closing = false;
	}

	public static void StopRunning(){
		DisconnectAllGraph();
	}

	public static synchronized void SetCloseState(){
		m_is_closing = true;
	}

	public static synchronized boolean GetIsClosing(){
		return m_is_closing;
	}

	public static void DisconnectDeviceGraph(String name){
		ConnectToDevice(name, false, false);
	}

	public static synchronized void DisconnectAllGraph(ArrayList<String> keepConnectedDevice){
		for (Map.Entry<String, GraphCtrl> entry : m_graph_map.entrySet()){
			if (!keepConnectedDevice.contains(entry.getKey()))
				entry.getValue().Disconnect();
		}
	}

	public static void DisconnectAllGraph(){
		DisconnectAllGraph(new ArrayList<String>());
	}

	public static void DisconnectDeviceAll(){
		DisconnectAllGraph();
	}

	/**
	 * Forgets every device, closing its connection first.
	 */
	public static synchronized void DeleteObjAll(){
		DisconnectAllGraph();
		m_graph_map.clear();
	}
}
