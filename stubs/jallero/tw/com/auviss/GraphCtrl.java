package jallero.tw.com.auviss;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Stands in for the DVR client library's connection to one device: plain text lines over TCP to
 * the device's control port (StandInDvr is such a device). On connecting it sends
 * "LOGIN user=U password=P mode=M flag=F"; the device announces its child DVRs,
 * "CHILD name@address:ctrlPort:dataPort:user:password" each, then "READY", and from READY on the
 * device counts as connected. Commands: "REBOOT", "REGISTER ..." and "UNREGISTER ..." (MapCtrl).
 * The data port is the video pipeline's, which does not run here.
 */
public class GraphCtrl {
	private static final int CONNECT_TIMEOUT = 3000;

	private String m_dev_name = "", m_ip_addr = "", m_user = "", m_password = "", m_qr_code = "";
	private int m_ctrl_port = 0;
	// The streams chosen by MapCtrl.SetDeviceAttr (0 for a temporary GraphCtrl), sent with LOGIN.
	short m_mode = 0, m_flag = 0;
	private Socket m_socket = null;
	private PrintWriter m_writer = null;
	private boolean m_is_ready = false;
	// Counts Disconnect calls, so that a connect that was under way when one came is dropped.
	private int m_disconnect_count = 0;
	private final ArrayList<VtServerDevTag> m_child_list = new ArrayList<VtServerDevTag>();

	public synchronized void SetDevice(String name, String ip){
		m_dev_name = name;
		m_ip_addr = ip;
	}

	public synchronized void SetDevicePort(long ctrl_port, long data_port){
		m_ctrl_port = (int)ctrl_port;
	}

	public synchronized void SetUser(String user, String password){
		m_user = user;
		m_password = password;
	}

	synchronized void SetQRCode(String qr_code){
		m_qr_code = qr_code;
	}

	/**
	 * Connects unless connected. A device with a QR code and no address is reached at what its P2P
	 * look-up found (started here when there is none yet); with no address at all it isn't.
	 */
	public void AutoConnect_Device(){
		String name, ip, qr_code;
		int port, disconnect_count;
		synchronized (this){
			if (m_socket != null)
				return;
			name = m_dev_name;
			ip = m_ip_addr;
			qr_code = m_qr_code;
			port = m_ctrl_port;
			disconnect_count = m_disconnect_count;
		}
		if ("".equals(ip) && qr_code != null && !qr_code.equals("")){
			if (StunClientP2PList.getStunClientP2PbyDVRName(name) == null)
				MapCtrl.P2PQueryStart(name, qr_code, true);
			StunClientP2P p2p = StunClientP2PList.getStunClientP2PbyDVRName(name);
			if (p2p != null && p2p.getP2PResult(true) == 0){
				ip = p2p.getDeviceIPAddress();
				port = p2p.getDeviceCtrlPort();
			}
		}
		if ("".equals(ip))
			return;

		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			synchronized (this){
				if (m_socket != null || disconnect_count != m_disconnect_count){
					socket.close();
					return;
				}
				m_socket = socket;
				m_writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
				m_writer.println("LOGIN user=" + m_user + " password=" + m_password + " mode=" + m_mode + " flag=" + m_flag);
			}
			new Thread(){
				public void run(){
					readLines(socket, reader);
				}
			}.start();
		} catch (Exception e) {
			// Unreachable, refused, or a bad address or port: stays not connected.
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}
	}

	public void Reboot(){
		SendCommand("REBOOT");
	}

	synchronized void SendCommand(String line){
		if (m_writer != null)
			m_writer.println(line);
	}

	synchronized boolean IsConnected(){
		return m_is_ready;
	}

	synchronized ArrayList<VtServerDevTag> GetChildList(){
		return new ArrayList<VtServerDevTag>(m_child_list);
	}

	synchronized void Disconnect(){
		m_disconnect_count++;
		if (m_socket != null){
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}
		m_socket = null;
		m_writer = null;
		m_is_ready = false;
		m_child_list.clear();
	}

	/**
	 * Takes the device's announcements until the connection closes, from either side.
	 */
	private void readLines(Socket socket, BufferedReader reader){
		try {
			String line;
			while ((line = reader.readLine()) != null){
				synchronized (this){
					if (m_socket != socket)
						break;
					if (line.startsWith("CHILD "))
						m_child_list.add(new VtServerDevTag(line.substring(6)));
					else if (line.equals("READY"))
						m_is_ready = true;
				}
			}
		} catch (Exception e) {
		}
		synchronized (this){
			if (m_socket == socket)
				Disconnect();
		}
	}
}
