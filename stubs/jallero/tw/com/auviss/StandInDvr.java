package jallero.tw.com.auviss;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a DVR or a CMS server, to run beside the app (pure JDK, a single-file program):
 *   java stubs/jallero/tw/com/auviss/StandInDvr.java <port> [child ...]
 * It listens on 127.0.0.1 at port, takes any number of connections, and prints every command line
 * that it receives ("LOGIN ...", "REBOOT", "REGISTER ...", "UNREGISTER ..."). Right after a
 * connection opens it announces its child DVRs, as a CMS server would, one line
 * "CHILD name@address:ctrlPort:dataPort:user:password" each, and then "READY". After REBOOT it
 * drops that connection, as a restarting device does.
 * In-process (tests): new StandInDvr(0) listens on a free port (getPort()), getLines() answers the
 * lines received so far, stop() closes the port and every connection.
 */
public class StandInDvr {
	private static final String CHILD_FORM = "[^@]+@\\d{1,3}(\\.\\d{1,3}){3}:\\d{1,5}:\\d{1,5}:[^:]*:.*";
	private static final String USAGE = "usage: java StandInDvr.java <port> [child ...]\n"
			+ "  child: name@address:ctrlPort:dataPort:user:password (an IPv4 address; no '@' in the name, no ':' in the user)\n"
			+ "  e.g.   java StandInDvr.java 6000 DVR-A@127.0.0.1:6001:6002:admin:1234";

	private final ServerSocket m_server;
	private final List<String> m_children;
	private final List<String> m_lines = new ArrayList<String>();
	private final List<Socket> m_sockets = new ArrayList<Socket>();

	public StandInDvr(int port, String... children) throws IOException {
		m_children = Arrays.asList(children);
		m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(){
			public void run(){
				acceptLoop();
			}
		}.start();
	}

	public int getPort(){
		return m_server.getLocalPort();
	}

	public List<String> getLines(){
		synchronized (m_lines){
			return new ArrayList<String>(m_lines);
		}
	}

	public void stop(){
		synchronized (m_sockets){
			close(m_server);
			for (Socket socket : m_sockets)
				close(socket);
		}
	}

	private void acceptLoop(){
		try {
			while (true){
				final Socket socket = m_server.accept();
				synchronized (m_sockets){
					if (m_server.isClosed()){
						close(socket);
						break;
					}
					m_sockets.add(socket);
				}
				new Thread(){
					public void run(){
						serve(socket);
					}
				}.start();
			}
		} catch (IOException e) {
			// stop() closed the port.
		}
	}

	private void serve(Socket socket){
		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (String child : m_children)
				writer.println("CHILD " + child);
			writer.println("READY");
			String line;
			while ((line = reader.readLine()) != null){
				System.out.println(line);
				synchronized (m_lines){
					m_lines.add(line);
				}
				if (line.equals("REBOOT"))
					break;
			}
		} catch (IOException e) {
			// The app or stop() closed the connection.
		}
		synchronized (m_sockets){
			m_sockets.remove(socket);
		}
		close(socket);
	}

	private static void close(Closeable closeable){
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws IOException {
		boolean isValid = args.length > 0 && args[0].matches("\\d{1,5}") && Integer.parseInt(args[0]) <= 65535;
		for (int i = 1; i < args.length; i++)
			isValid = isValid && args[i].matches(CHILD_FORM);
		if (!isValid){
			System.err.println(USAGE);
			System.exit(2);
		}
		StandInDvr dvr = new StandInDvr(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Stand-in DVR listening on 127.0.0.1:" + dvr.getPort() + ", children: " + dvr.m_children);
	}
}
