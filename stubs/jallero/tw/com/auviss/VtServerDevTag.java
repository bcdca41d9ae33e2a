package jallero.tw.com.auviss;

/**
 * Stands in for the DVR client library's record of a child DVR that a CMS server announces.
 * Made from the announcement "name@address:ctrlPort:dataPort:user:password" (see GraphCtrl).
 */
public class VtServerDevTag {
	public byte[] dev_name;
	public byte[] name;
	public byte[] pwd;
	public byte[] dev_ip_addr = new byte[4];
	public int ctrl_port;
	public int data_port;

	VtServerDevTag(String child){
		int at = child.indexOf('@');
		String[] fields = child.substring(at + 1).split(":", 5);
		String[] ip = fields[0].split("\\.");
		dev_name = child.substring(0, at).getBytes();
		for (int i = 0; i < 4; i++)
			dev_ip_addr[i] = (byte)Integer.parseInt(ip[i]);
		ctrl_port = Integer.parseInt(fields[1]);
		data_port = Integer.parseInt(fields[2]);
		name = fields[3].getBytes();
		pwd = fields[4].getBytes();
	}
}
