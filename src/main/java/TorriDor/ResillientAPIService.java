/*
 * Connects one application to a local daemon connector through two background threads and two
 * queues. regAppToappToConnector must run before read, write or close, since they all call the
 * single ConnectorInfo it stores. Its reader thread moves fragments from the connector into an
 * unbounded receive queue that read takes from. Its writer thread drains a send queue of at most
 * ten packets into the connector, so write returns once a packet is queued, before it is written.
 */
package TorriDor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ResillientAPIService {
	
	final static public Logger logger = Logger.getLogger(ResillientAPIService.class);
   
	public ResillientAPIService() {
		 logger.debug("Constructor called");
	}
	
	/**
	 * Opens a connector for the local GUID, registers appId and starts both threads; if that
	 * throws, the exception propagates and connectorInfo keeps its earlier value.
	 */
	public synchronized void regAppToappToConnector( String appId , String localGUID ) throws IOException{
		logger.debug("application does not exist, create it");
			
		 connectorInfo = new ConnectorInfo( appId , localGUID ); 
			
	}
	
	public RsockFragment read( String appId ) throws IOException	{
		logger.debug("read called");

		return connectorInfo.read();
	}
	
	/**
	 * Reports true after queuing; delivery is done later by the writer thread, whose errors are
	 * only logged.
	 */
	public boolean write( byte[] src, ResillientSocketAddress remoteAddress, 
			String appId, ResillientQosRequirement QoS) throws IOException{
		logger.debug("write called");
		
		return  connectorInfo.write( src , remoteAddress , appId , QoS );
	}
	
	public void close( String appId) throws IOException{
		logger.debug("close called");

		connectorInfo.close();
	}
	
	
	/////////////////////
	ConnectorInfo connectorInfo;
	
	/**
	 * Owns the connector and its two queues; running is only read or set through synchronized
	 * methods, so both threads see the false that close sets.
	 */
	private class ConnectorInfo {
		private ResillientSocketDaemonConnector connector;
		private BlockingQueue<RsockFragment> receiveQ;
		private BlockingQueue<byte[]> sendQ;
		private Thread readerThd, writerThd;
		private boolean running;
	    private String localGUID;
	
		public ConnectorInfo( String appId , String localGuid ) throws IOException {

			logger.debug("ConnectorInfo constructor called");
			receiveQ = new LinkedBlockingQueue<RsockFragment>();
			// Holds ten packets, so write blocks its caller while the writer thread is ten packets
			// behind.
			sendQ = new ArrayBlockingQueue<byte[]>(10);
			running = true;
			this.localGUID = localGuid;
			
			try {
				this.connector = new ResillientSocketDaemonConnector(localGUID);
				connector.register( appId );
				
				readerThd = new Thread(new Runnable() {

					@Override
					public void run() {
						logger.debug("ConnectorInfo new reader connector thread running");

						try {
							while (isRunning()) {

								RsockFragment rsockFrag = null;
								try{

									// Any other IOException leaves rsockFrag null, so nothing is
									// queued and the loop reads again.
									rsockFrag = connector.readRsockFragment();

								} catch(IOException e){
									logger.error("ConnectorInfo reader connector thread IOException error: " + e.getMessage());

									// An asynchronous close means the connector was shut down, and
									// end of stream that the daemon closed it, so the loop ends
									// instead of retrying.
									if(e instanceof AsynchronousCloseException || e instanceof EOFException){
										break;
									}
								}

								if (rsockFrag != null) {
									try {

										receiveQ.put(rsockFrag);

									} catch (InterruptedException
											| NullPointerException e) {
										e.printStackTrace();
									}
								}

								Thread.sleep(0);
							}
						} catch (InterruptedException e) {
							logger.error("ConnectorInfo reader connector thread InterruptedException error: " + e.getMessage());
							e.printStackTrace();
						}

						logger.debug("ConnectorInfo reader connector thread interrupted");
					}

				});

				writerThd = new Thread(new Runnable() {
					@Override
					public void run() {
						logger.debug("ConnectorInfo new writer connector thread running");

						try {
							while (isRunning()) {

								try{
									// Blocks until a packet is queued; errors are logged inside
									// the loop, so one failed write does not stop the thread.
									connector.write(sendQ.take());
								} catch(InterruptedException | NullPointerException | IOException e){
									logger.error("ConnectorInfo writer connector thread inside loop Exception error: " + e.getMessage());
									e.printStackTrace();
								}

							}
						} catch (Exception e) {
							logger.error("ConnectorInfo writer connector thread outside loop Exception error: " + e.getMessage());
							e.printStackTrace();
						}
						logger.debug("ConnectorInfo writer connector thread interrupted");
					}

				});

				readerThd.start();
				writerThd.start();



			} catch (IOException e) {

				logger.error("ConnectorInfo writer connector thread IOException error: " + e.getMessage());
				e.printStackTrace();
				// Closes a connector opened before the failure, then rethrows so the caller knows
				// registration failed.
				if (connector != null) {
					connector.close();
				}
				throw e;
			}
		}

		public RsockFragment read() throws IOException{

			logger.debug("ConnectorInfo read called");

			RsockFragment rsockFrag = null;
			try {
				// If interrupted, null is returned.
				rsockFrag = receiveQ.take();
			} catch (InterruptedException e) {
				logger.error("ConnectorInfo read error: " + e.getMessage());
				e.printStackTrace();
				return null;
			}
			logger.debug("ConnectorInfo read ret rsockFrag with payloadSize: " + rsockFrag.getPayLoadSize());
			return rsockFrag;
		}

		public boolean write(byte[] src, ResillientSocketAddress remoteAddr, String appId, ResillientQosRequirement QoS ) {
			
			logger.debug("ConnectorInfo write called");
			try {
				sendQ.put(src);
			} catch (InterruptedException e) {
				logger.error("ConnectorInfo write error: " + e.getMessage());
				e.printStackTrace();
			}

			return true;
		}

		private synchronized boolean isRunning() {
			logger.debug("ConnectorInfo isRunning called and returned: " + running );
			return running;
		}

		private synchronized void setRunning( boolean flag) {
			this.running = flag;
		}

		/**
		 * Spins without sleeping until the writer has taken every queued packet, then waits for
		 * the writer to finish the packet it took last, stops the reader and closes the connector.
		 */
		public void close() {
			
			logger.debug("ConnectorInfo close called");
			boolean keepRunning = true;
			// wait until all queued data has been written to the connector
			while (keepRunning) {
				// Example: with three packets still queued, the loop keeps polling until the
				// writer has taken all three, and only then stops the threads.
				if (sendQ.isEmpty()) {
					try {
						keepRunning = false;
						// the writer ends its loop after the packet it is writing, or wakes on
						// this empty one and ends
						setRunning(false);
						sendQ.put(new byte[0]);
						writerThd.join();
						readerThd.interrupt();
						// If the writer ended after its last real packet without taking the empty
						// marker, clear removes it, and any fragments never read are dropped too.
						sendQ.clear();
						receiveQ.clear();
							// A reader blocked in readRsockFragment that gets an
							// AsynchronousCloseException from this close leaves its loop through
							// the break above.
							connector.close();
					} catch (IOException | InterruptedException e) {
						logger.error("ConnectorInfo close error: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
				
		} 
		
	} //end of class
	
}//end of class
