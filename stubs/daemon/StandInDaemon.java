/*
 * A plain stand-in for the node's local daemon, not the daemon itself: it plays the local daemon
 * and the network at once, so that Interface can be opened, send and receive on one machine.
 * It listens on localhost at the port given as its argument (default 19999). On each connection it
 * reads frames: an 8-byte big-endian length, then that many bytes of a serialized RsockFragment.
 * The first frame registers the connection under the app id in its payload; each later frame is
 * written on, unchanged and with its length, to every other open connection registered under the
 * same app id. It does not route by GUID. A closed connection is dropped.
 */
package daemon;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import TorriDor.RsockFragment;

public class StandInDaemon {

	final static public Logger logger = Logger.getLogger(StandInDaemon.class);
	private final ServerSocket server;
	private final Map<Socket, String> registeredApps = new ConcurrentHashMap<Socket, String>(); // <connection , app id>

	public StandInDaemon(int port) throws IOException {
		logger.debug("Constructor called with port: " + port);
		server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				acceptConnections();
			}
		}, "stand-in daemon").start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void acceptConnections() {
		logger.debug("acceptConnections called");
		try {
			while (true) {
				final Socket connection = server.accept();
				final DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
				// registered here, in the order of connecting, before any later connection's frames
				// are relayed
				final String app;
				try {
					app = new String(RsockFragment.getRsockFragmentFromBytes(readFrame(in)).getFragPayload());
				} catch (IOException e) {
					drop(connection);
					continue;
				}
				registeredApps.put(connection, app);
				new Thread(new Runnable() {
					@Override
					public void run() {
						relay(connection, in, app);
					}
				}, "stand-in daemon connection").start();
			}
		} catch (IOException e) {
			logger.debug("acceptConnections ended: " + e.getMessage());
		}
	}

	private static byte[] readFrame(DataInputStream in) throws IOException {
		logger.debug("readFrame called");
		byte[] frame = new byte[(int) in.readLong()];
		in.readFully(frame);
		return frame;
	}

	private void relay(Socket connection, DataInputStream in, String app) {
		logger.debug("relay called for app: " + app);
		try {
			while (true) {
				byte[] frame = readFrame(in);
				for (Map.Entry<Socket, String> other : registeredApps.entrySet()) {
					if (other.getKey() != connection && app.equals(other.getValue())) {
						forward(other.getKey(), frame);
					}
				}
			}
		} catch (IOException e) {
			logger.debug("relay connection closed: " + e.getMessage());
		} finally {
			drop(connection);
		}
	}

	private void forward(Socket target, byte[] frame) {
		logger.debug("forward called for frame with length: " + frame.length);
		try {
			synchronized (target) {
				DataOutputStream out = new DataOutputStream(target.getOutputStream());
				out.writeLong(frame.length);
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			// not closed here: the target's own relay thread may still have frames of it to read
			registeredApps.remove(target);
		}
	}

	private void drop(Socket connection) {
		logger.debug("drop called");
		registeredApps.remove(connection);
		try {
			connection.close();
		} catch (IOException e) {
			logger.error("drop error: " + e.getMessage());
		}
	}

	public void close() throws IOException {
		logger.debug("close called");
		server.close();
	}

	public static void main(String[] args) throws IOException {
		StandInDaemon daemon = new StandInDaemon(args.length > 0 ? Integer.parseInt(args[0]) : 19999);
		System.out.println("stand-in daemon listening on localhost:" + daemon.getPort());
	}
}
