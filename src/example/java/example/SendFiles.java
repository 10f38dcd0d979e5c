package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.log4j.Logger;

import TorriDor.Interface;
import TorriDor.ReceivedFile;

/**
 * Does a caller's part: opens a receiving and a sending Interface under the same app id, sends each
 * file named on the command line to the receiver's GUID, receives them and prints for each its
 * hash, size and whether the bytes equal the file, then closes both. Needs a daemon on localhost
 * at ResillientSocketDaemonConnector.daemonPort, such as the stand-in in stubs/.
 */
public class SendFiles {

	final static public Logger logger = Logger.getLogger(SendFiles.class);

	public static void main(String[] args) throws Exception {
		logger.debug("main called with " + args.length + " files");
		Interface receiver = new Interface("node-receiver", "example", 60);
		Interface sender = new Interface("node-sender", "example", 60);
		System.out.println();
		for (String name : args) {
			byte[] file = Files.readAllBytes(Paths.get(name));
			// "node-receiver" must equal the receiver's first constructor argument, the GUID the
			// file is addressed to.
			sender.send("", file, file.length, "", "file", "node-receiver", 0);
			// Receiving right after each send pairs every printed line with the file just named,
			// since receive blocks until a whole file arrives.
			ReceivedFile received = receiver.receive();
			System.out.println(name + ": hash " + received.getFileHash() + ", size " + received.getFileSIze()
					+ ", matches: " + Arrays.equals(file, received.getFileArray()));
		}
		sender.close();
		receiver.close();
	}
}
