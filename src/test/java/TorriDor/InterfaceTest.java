/*
 * Tests Interface end to end against a StandInDaemon that is started on a free port before any
 * test and closed after all of them. Each test uses its own app id, and the daemon relays frames
 * only between connections under the same app id, so the tests stay apart. For a remote node,
 * remoteNode registers a ResillientSocketDaemonConnector under the test's app id, and frame builds
 * the raw frames it writes.
 */
package TorriDor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import daemon.StandInDaemon;

/**
 * Runs the jobs through Interface against the stand-in daemon from stubs/, started on a free port.
 * Raw frames come from a ResillientSocketDaemonConnector registered under the same app id, which
 * plays the remote node.
 */
public class InterfaceTest {

	private static StandInDaemon daemon;

	@BeforeClass
	public static void startDaemon() throws IOException {
		daemon = new StandInDaemon(0);
		// daemonPort is a static field read when a connector opens, so it must be set before any
		// Interface or remote connector is made. Port 0 lets the system pick a free port.
		ResillientSocketDaemonConnector.daemonPort = daemon.getPort();
	}

	@AfterClass
	public static void stopDaemon() throws IOException {
		daemon.close();
	}

	private static ResillientSocketDaemonConnector remoteNode(String appId) throws IOException {
		ResillientSocketDaemonConnector remote = new ResillientSocketDaemonConnector("node-remote");
		remote.register(appId);
		return remote;
	}

	private static byte[] frame(String hash, int fragId, int totalFrags, byte[] payload) {
		RsockFragment frag = new RsockFragment();
		frag.setFragHash(hash);
		frag.setFragID(fragId);
		frag.setTotalNumberofFrags(totalFrags);
		frag.setType(RsockFragment.Type.data);
		frag.setFragPayload(payload);
		byte[] serialized = frag.SerializeToByte();
		// Matches the framing the daemon reads: an 8-byte length, big-endian by ByteBuffer's
		// default, then the serialized fragment. For example, a 40-byte fragment becomes a 48-byte
		// frame.
		return ByteBuffer.allocate(8 + serialized.length).putLong(serialized.length).put(serialized).array();
	}

	private static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// The cast keeps the low 8 bits, and the seed makes files of equal size differ. For
			// example, seed 2 and i = 9 give 281, which is stored as 25.
			data[i] = (byte) (i * 31 + seed);
		}
		return data;
	}

	@Test(timeout = 20000)
	public void openRegistersTheAppIdWithTheDaemon() throws Exception {
		Interface app = new Interface("node-a", "open", 60);
		ResillientSocketDaemonConnector remote = remoteNode("open");
		// The app was opened first, so the daemon already has its connection registered when this
		// frame is relayed. Fragment 0 of 1 completes a file on its own.
		remote.write(frame("openfile0001", 0, 1, new byte[] { 1, 2, 3 }));
		ReceivedFile file = app.receive();
		assertEquals("openfile0001", file.getFileHash());
		assertArrayEquals(new byte[] { 1, 2, 3 }, file.getFileArray());
		remote.close();
		app.close();
	}

	@Test(timeout = 20000)
	public void openFailsWithoutADaemonAndReadEndsWhenTheDaemonCloses() throws Exception {
		// Accepts the connection but serves nothing, so the connector can be pointed at a daemon
		// that goes away.
		ServerSocket closingDaemon = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		int port = ResillientSocketDaemonConnector.daemonPort;
		ResillientSocketDaemonConnector.daemonPort = closingDaemon.getLocalPort();
		try {
			ResillientSocketDaemonConnector connector = remoteNode("gone");
			Socket connection = closingDaemon.accept();
			// Shutting down output sends end of stream, so the connector's next read is expected
			// to throw EOFException.
			connection.shutdownOutput();
			try {
				connector.readRsockFragment();
				fail("read past end of stream");
			} catch (EOFException expected) {
			}
			connection.close();
			// Once this socket is closed, nothing listens on the port, so opening an Interface
			// must throw IOException.
			closingDaemon.close();
			try {
				new Interface("node-a", "gone", 60);
				fail("opened without a daemon");
			} catch (IOException expected) {
			}
		} finally {
			// Restored so that later tests reach the shared daemon again.
			ResillientSocketDaemonConnector.daemonPort = port;
		}
	}

	@Test(timeout = 20000)
	public void sendDeliversOneFragmentAndManyFragmentFilesByteForByte() throws Exception {
		Interface receiver = new Interface("node-r", "send", 60);
		Interface sender = new Interface("node-s", "send", 60);
		byte[] small = bytes(10, 1);
		byte[] large = bytes(200000, 2);
		sender.send("smallfile012", small, small.length, "bin", "file", "node-r", 0);
		// The hash passed here is "x", but the check below expects a 12-character hash on the
		// received file.
		sender.send("x", large, large.length, "bin", "file", "node-r", 0);

		ReceivedFile first = receiver.receive();
		assertEquals("smallfile012", first.getFileHash());
		assertArrayEquals(small, first.getFileArray());
		ReceivedFile second = receiver.receive();
		assertEquals(12, second.getFileHash().length());
		assertEquals(200000, second.getFileSIze());
		assertArrayEquals(large, second.getFileArray());
		sender.close();
		receiver.close();
	}

	@Test(timeout = 20000)
	public void receiveReassemblesFragmentsInAnyOrderAndDropsADuplicate() throws Exception {
		Interface app = new Interface("node-a", "order", 60);
		ResillientSocketDaemonConnector remote = remoteNode("order");
		remote.write(frame("orderfile001", 2, 3, new byte[] { 5, 6 }));
		remote.write(frame("orderfile001", 0, 3, new byte[] { 1, 2 }));
		// A second fragment 0 with other bytes must be dropped, or the result would not be 1 to 6.
		remote.write(frame("orderfile001", 0, 3, new byte[] { 9, 9 }));
		remote.write(frame("orderfile001", 1, 3, new byte[] { 3, 4 }));
		ReceivedFile file = app.receive();
		assertEquals(6, file.getFileSIze());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, file.getFileArray());
		// The same hash is reused after its file completed, and it must start a new one-fragment
		// file.
		remote.write(frame("orderfile001", 0, 1, new byte[] { 7 }));
		assertArrayEquals(new byte[] { 7 }, app.receive().getFileArray());
		remote.close();
		app.close();
	}

	@Test(timeout = 20000)
	public void receiveDropsInvalidAndMismatchingFragments() throws Exception {
		Interface app = new Interface("node-a", "drop", 60);
		ResillientSocketDaemonConnector remote = remoteNode("drop");
		// Length 3 followed by 3 bytes that do not form a valid RsockFragment.
		remote.write(ByteBuffer.allocate(11).putLong(3).put(new byte[] { 1, 2, 3 }).array());
		// Fragment id 2 is not below its total of 2.
		remote.write(frame("invalidfile1", 2, 2, new byte[] { 7 }));
		remote.write(frame("mismatchfile", 0, 2, new byte[] { 1 }));
		// A total of 3 disagrees with the total of 2 given by fragment 0.
		remote.write(frame("mismatchfile", 1, 3, new byte[] { 8 }));
		remote.write(frame("mismatchfile", 1, 2, new byte[] { 2 }));
		ReceivedFile file = app.receive();
		assertEquals("mismatchfile", file.getFileHash());
		assertArrayEquals(new byte[] { 1, 2 }, file.getFileArray());
		remote.close();
		app.close();
	}

	@Test(timeout = 30000)
	public void closeRightAfterOpenEndsEveryThread() throws Exception {
		for (int i = 0; i < 10; i++) {
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			new Interface("node-c", "close", 60).close();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// The daemon's own threads outlive each close, so they are skipped. join has no
				// timeout, so any other thread left running makes the test fail by its timeout.
				if (!before.contains(thread) && !thread.getName().startsWith("stand-in daemon")) {
					thread.join();
				}
			}
		}
	}

	@Test(timeout = 30000)
	public void closeRightAfterSendStillDeliversTheFile() throws Exception {
		Interface receiver = new Interface("node-r", "sendclose", 60);
		byte[] file = bytes(1000, 3);
		// Each sender is closed right after send, so all 20 files arriving shows that close does
		// not lose data still being sent.
		for (int i = 0; i < 20; i++) {
			Interface sender = new Interface("node-s", "sendclose", 60);
			sender.send("", file, file.length, "bin", "file", "node-r", 0);
			sender.close();
		}
		for (int i = 0; i < 20; i++) {
			assertArrayEquals(file, receiver.receive().getFileArray());
		}
		receiver.close();
	}
}
