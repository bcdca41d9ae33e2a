package jallero.tw.com.auviss;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stands in for the P2P service's client, which finds a device by its QR code. The service can't
 * be had: the look-up reads a table file named by the system property "p2p.table", lines
 * CODE=address:ctrlPort.
 */
public class StunClientP2P {
	public static final String TABLE_PROPERTY = "p2p.table";

	private String m_ip_addr = "";
	private int m_ctrl_port = 0;
	// 0 when the code was found.
	private int m_result = -1;

	/**
	 * Throws when the table can't be read (the service is out of reach).
	 */
	StunClientP2P(String qr_code) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(System.getProperty(TABLE_PROPERTY, "")));
		try {
			String line;
			while ((line = reader.readLine()) != null){
				line = line.trim();
				int eq = line.indexOf('=');
				int colon = line.lastIndexOf(':');
				if (eq > 0 && colon > eq && line.substring(0, eq).equals(qr_code)){
					m_ip_addr = line.substring(eq + 1, colon);
					m_ctrl_port = Integer.parseInt(line.substring(colon + 1));
					m_result = 0;
					break;
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * The table gives one address for the control and the data port alike.
	 */
	public int getP2PResult(boolean isCtrlPort){
		return m_result;
	}

	public String getDeviceIPAddress(){
		return m_ip_addr;
	}

	public int getDeviceCtrlPort(){
		return m_ctrl_port;
	}
}
