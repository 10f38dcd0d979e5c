package TorriDor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Wraps a resilient socket channel for one application: send splits a byte array into fragments of
 * at most 63500 bytes, and a reader thread started in the constructor reassembles incoming
 * fragments by hash and queues whole files for receive.
 */
public class Interface {

	final static public Logger logger = Logger.getLogger(Interface.class);
	private static final int MAX_FRAGMENT_PAYLOAD = 63500;
	/**
	 * Upper bound on fragments per file, so a file assembled from valid fragments cannot exceed
	 * about Integer.MAX_VALUE bytes; with 63500 per fragment this is 33819.
	 */
	private static final int MAX_FRAGMENTS = (int) Math.ceil((double) Integer.MAX_VALUE / MAX_FRAGMENT_PAYLOAD);
	private long ttl;
	private String appId = "";
	private String localGUID;
	private ResillientSocketChannel rsc;
	private ResillientQosRequirement QoS;
	private volatile boolean isRunning = false;
	/**
	 * Created in the constructor and shared between the reader thread and receive, hence the
	 * concurrent map.
	 */
	Map<String, BlockingQueue<ReceivedFile> > allCompleteFiles; // <appID , completed files for that application
    
	/**
	 * Both reassembly maps are created in the constructor and filled only by the reader thread, so
	 * plain HashMaps are used; close clears them once that thread has ended. A file's entries are
	 * removed when it completes, so a later file with the same hash is assembled anew.
	 */
	Map<String, Vector<byte[]> > assembeledFiles; // <Hash , fragments received so far for every file>
	Map<String, Integer > assembeledFilesRemainingFrags; // <Hash , remaining frags counter for every file>
	private Thread readerThd;
	
	public Interface(String localguid, String appID, long ttl) throws IOException {
		 
		 logger.debug("Constructor called with local guid: " + localguid + " appID: " + appID + " ttl: " + ttl);
		
		 this.appId = appID;
		 this.localGUID = localguid;
		 this.ttl = ttl;
		 QoS = new ResillientQosRequirement(ttl); 
		
		 // Must be set before the reader thread starts, or its loop would exit at once.
		 isRunning = true;
		 rsc = new ResillientSocketChannel( localGUID, this.appId , QoS );
		 
		 allCompleteFiles = new ConcurrentHashMap< String , BlockingQueue<ReceivedFile> > ();
		 // Built before the reader thread starts, so close finds them even when called at once.
		 assembeledFiles = new HashMap<String, Vector<byte[]>> (); // <Hash , fragments received so far for every file>
		 assembeledFilesRemainingFrags = new HashMap<String, Integer >(); // <Hash , remaining frags counter for every file>
		 
		 readerThd = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
				while (isRunning ) {

					// Blocks until a fragment arrives; a null or malformed fragment is skipped by
					// the check below.
					RsockFragment rsockFrag = rsc.read();

					if (!isValidFragment(rsockFrag)) {
						continue;
					}

					String fileHash = rsockFrag.getFragHash();
					
					if(!assembeledFiles.containsKey(fileHash) ) {
						logger.debug("readerThd file with hash: " + fileHash + " does not exist, create it");
						
						Vector<byte []> vec  = new Vector<byte []> ();
						// Slots are sized to the announced total and start as null, so a null slot
						// means "not yet received" and fragments may arrive in any order.
						vec.setSize(rsockFrag.getTotalNumberofFrags());
						
						vec.set(rsockFrag.getFragID(), rsockFrag.getFragPayload());
						assembeledFiles.put(fileHash, vec);
						// The fragment just stored counts as received, so a one-fragment file
						// starts at 0 and completes on this same pass.
						assembeledFilesRemainingFrags.put(fileHash , rsockFrag.getTotalNumberofFrags() - 1); // minus one to reduce from the total actual required frags
					}
					else
					{
						logger.debug("readerThd file with hash: " + fileHash + " already existed");
						Vector<byte []> existingVec = assembeledFiles.get(fileHash);
						// A later fragment that disagrees on the total would index outside the
						// slots or never complete the count, so it is dropped.
						if (existingVec.size() != rsockFrag.getTotalNumberofFrags()) {
							logger.error("readerThd fragment for file with hash: " + fileHash + " has mismatching total fragment count, dropped");
							continue;
						}
						// Duplicates are dropped before the counter is lowered; counting them
						// twice would mark the file complete while slots are still null.
						if (existingVec.get(rsockFrag.getFragID()) != null) {
							logger.debug("readerThd fragment: " + rsockFrag.getFragID() + " of file with hash: " + fileHash + " already received, dropped");
							continue;
						}
						existingVec.set(rsockFrag.getFragID(), rsockFrag.getFragPayload() );
					
						int currentRemFrag = assembeledFilesRemainingFrags.get(fileHash);
						assembeledFilesRemainingFrags.put( fileHash, currentRemFrag - 1);
					}
					
					// Zero here guarantees every slot is non-null, so the length sum below cannot
					// meet a null payload.
					if( assembeledFilesRemainingFrags.get(fileHash) == 0){ // then the file has been fully received already
						logger.debug("readerThd file with hash: " + fileHash + " is completed, all fragments will be assembled now to be pushed to application: " + appID);
						int fileSize = 0;
						
						// Two passes: first sum the sizes to allocate exactly, then copy in
						// fragment order; e.g. 63500 + 63500 + 1000 gives 128000 bytes.
						for (byte [] payloadVal : assembeledFiles.get(fileHash)){
						    fileSize += payloadVal.length;
						}
						byte[] whole_packet_payload = new byte[fileSize];
						
						int last_copy_index = 0;
						for (byte [] payloadVal : assembeledFiles.get(fileHash)){
							for(int i = 0 ; i < payloadVal.length ; i++){
								whole_packet_payload[ last_copy_index ] = payloadVal[i];
								last_copy_index++;
							}
						}
						logger.debug("readerThd file with hash: " + fileHash + " assembled with size: " + whole_packet_payload.length);
						assembeledFiles.remove(fileHash);
						assembeledFilesRemainingFrags.remove(fileHash);
						
						// Locks the anonymous Runnable, not the Interface, so it does not exclude
						// calls to send or receive.
						synchronized (this) {
							try{
								ReceivedFile rcvdfile = new ReceivedFile(fileHash, fileSize, whole_packet_payload);
								// receive may have created this queue already; both sides create
								// it on first use, with putIfAbsent so neither replaces the other's.
								if(!allCompleteFiles.containsKey(appID)){
									allCompleteFiles.putIfAbsent(appID, new LinkedBlockingQueue< ReceivedFile > () );
								}
								allCompleteFiles.get(appID).put( rcvdfile );
							} catch (InterruptedException e) {
							  logger.error("readerThd error: " + e.getMessage());
							  e.printStackTrace();
							}
							logger.debug("file with uuid " + fileHash + " has been put in queue for application to consume.");
						}
					}
					else{
						logger.debug("readerThd file with hash: " + fileHash + " is not yet completed received: " +( rsockFrag.getTotalNumberofFrags() - assembeledFilesRemainingFrags.get(fileHash)) +
								" out of: " + rsockFrag.getTotalNumberofFrags() + " and still missing: " + assembeledFilesRemainingFrags.get(fileHash) + " frags" );
					}
					
				}

				}catch(Exception ex){
					 logger.error("error in the receiver thread ub interface: " + ex.getMessage());
				}
			}
			 
		});
		 readerThd.start();
	}

	/**
	 * Rejects fragments whose total, id or payload could index outside the slot vector or break
	 * the size sum: total in 1..MAX_FRAGMENTS, id in 0..total-1, payload non-null and no longer
	 * than MAX_FRAGMENT_PAYLOAD.
	 */
	private boolean isValidFragment(RsockFragment rsockFrag) {
		if (rsockFrag == null) {
			return false;
		}
		int totalFrags = rsockFrag.getTotalNumberofFrags();
		int fragId = rsockFrag.getFragID();
		byte[] payload = rsockFrag.getFragPayload();
		if (totalFrags <= 0 || totalFrags > MAX_FRAGMENTS || fragId < 0 || fragId >= totalFrags
				|| payload == null || payload.length > MAX_FRAGMENT_PAYLOAD) {
			logger.error("readerThd invalid fragment received with total frags: " + totalFrags + " and frag id: " + fragId + ", dropped");
			return false;
		}
		return true;
	}

	/**
	 * Synchronized so fragments of two files are not interleaved by concurrent callers. Returns
	 * true once every fragment was handed to the channel, even if a single write reported failure;
	 * only an IOException yields false.
	 */
	public synchronized boolean send(String fileHash_val, byte[] byteArray, int fileSize, 
			 String fileExtension, String type, String dest_guid, int sendingDelay) {
		
		logger.debug("send called for file " + "uuid:" + fileHash_val + ", size:" +fileSize + ", extension: " + fileExtension +
				", type: " + type + ", dest guid: " + dest_guid + ", delay: " + sendingDelay);
		
		// A hash that is not exactly 12 characters is replaced by the first 12 characters of a
		// random UUID, so the receiver still has a key to group fragments under.
		if(fileHash_val.length() != 12){
	        fileHash_val = UUID.randomUUID().toString().substring(0, 12);
		}
		
		try {
		// fileSize, not byteArray.length, decides the split; byteArray must hold at least fileSize
		// bytes.
		if(fileSize <= MAX_FRAGMENT_PAYLOAD ) // can fit in one fragment
		{
			RsockFragment currentFrag = new RsockFragment();
			
			logger.debug("send fileSize: "  + fileSize + " can be fit in one fragment");
					
					currentFrag.setTotalNumberofFrags( 1 );
					currentFrag.setFragHash(fileHash_val);
					currentFrag.setFragID(0);
					currentFrag.setGuid(dest_guid);
					currentFrag.setType(RsockFragment.Type.data);
					currentFrag.setTtl(ttl);
					
					currentFrag.setFragPayload(Arrays.copyOf(byteArray, fileSize));
					currentFrag.setPayLoadSize(fileSize);
					
					byte[] packet_byte_array = currentFrag.SerializeToByte();
					long payload_size = packet_byte_array.length;
					logger.debug("send currentFrag size: " + payload_size);
					
					// the serialized fragment is prefixed with its length as 8 bytes
					ByteBuffer length_in_byte_buffer = ByteBuffer.allocate(8);
					length_in_byte_buffer.putLong(payload_size);
					byte [] length_in_byte_array = length_in_byte_buffer.array();
					
					byte[] whole_packet_byte_array = new byte[ length_in_byte_array.length + packet_byte_array.length];
					
					for ( int i = 0 ; i < whole_packet_byte_array.length ; i++){

						whole_packet_byte_array[i] = (i >= length_in_byte_array.length) ? 
								packet_byte_array[i - length_in_byte_array.length] : length_in_byte_array[i]; 
					}
					 boolean sent_pkt = rsc.write(whole_packet_byte_array , dest_guid);
					 if( sent_pkt )  	
        	         	 logger.debug("send file of 1 fragment successfully");
					 else
						 logger.error("send file of 1 fragment failed");
		}
		else // the file cannot be fit into one fragment
		{
			// E.g. 130000 bytes gives ceil(130000 / 63500) = 3 fragments: 63500, 63500 and 3000.
			int total_num_of_frags = (int) Math.ceil((double)fileSize / MAX_FRAGMENT_PAYLOAD );
			logger.debug("send fileSize: "  + fileSize + " cannot be fit in one fragment, it will fragmented into: " + total_num_of_frags + " fragments");
		    //Divide the file into chunks
		    //and send each chunk to it's requested source
		    
		    int current_byte_index = 0;
		    int current_frag_index = 0;
		    
		    while( current_byte_index < fileSize ) // until the whole file array has been read
		    {
		    	// Full-size fragments are cut while at least 63500 bytes remain; the last, shorter
		    	// remainder goes to the else branch.
		    	if( ((fileSize - current_byte_index) >= MAX_FRAGMENT_PAYLOAD) ) // can be fit to a full fragment size // case if full frag size payload
		    	{
		    		byte [] current_payload = new byte [MAX_FRAGMENT_PAYLOAD];
		    		for (int i = 0; i < MAX_FRAGMENT_PAYLOAD; i++) {
		    			current_payload[i] = byteArray[current_byte_index];
		    			current_byte_index++;  // this is to check that always reading from the left of the file array
		    		}
		    		
		    		 
		    		RsockFragment currentFrag = new RsockFragment();
					
					currentFrag.setTotalNumberofFrags(total_num_of_frags);
					currentFrag.setFragHash(fileHash_val);
					currentFrag.setFragID(current_frag_index);
					currentFrag.setGuid(dest_guid);
					currentFrag.setType(RsockFragment.Type.data);
					currentFrag.setTtl(ttl);
					
					currentFrag.setFragPayload(current_payload);
					currentFrag.setPayLoadSize(current_payload.length);
					
					byte[] packet_byte_array = currentFrag.SerializeToByte();
					long payload_size = packet_byte_array.length;
					logger.debug("send currentFrag size: " + payload_size);
					
					// Each serialized fragment is prefixed by its length as an 8-byte big-endian
					// long.
					ByteBuffer length_in_byte_buffer = ByteBuffer.allocate(8);
					length_in_byte_buffer.putLong(payload_size);
					byte [] length_in_byte_array = length_in_byte_buffer.array();
					
					byte[] whole_packet_byte_array = new byte[ length_in_byte_array.length + packet_byte_array.length];
					
					for ( int i = 0 ; i < whole_packet_byte_array.length ; i++){
						
						whole_packet_byte_array[i] = (i >= length_in_byte_array.length) ? 
								packet_byte_array[i - length_in_byte_array.length] : length_in_byte_array[i]; 
					}
					boolean sent_pkt = rsc.write(whole_packet_byte_array , dest_guid);
					if( sent_pkt )
						logger.debug("send fragment: " + current_frag_index + " successfully");
					else
						logger.debug("send fragment: " + current_frag_index + " failed");
					
		    		current_frag_index++;
		    	}
		    	else // the remaining of the file is less than one full packet
		    	{
		    		byte [] current_payload = new byte [ fileSize - current_byte_index ];
		    		int size_last_index = fileSize - current_byte_index;
		    		for (int i = 0; i < size_last_index; i++) {
		    			current_payload[i] = byteArray[current_byte_index];
		    			current_byte_index++;  // this is to check that always reading from the left of the file array 
		    		}
		    		
		    		RsockFragment currentFrag = new RsockFragment();
					
					currentFrag.setTotalNumberofFrags(total_num_of_frags);
					currentFrag.setFragHash(fileHash_val);
					currentFrag.setFragID(current_frag_index);
					currentFrag.setGuid(dest_guid);
					currentFrag.setType(RsockFragment.Type.data);
					currentFrag.setTtl(ttl);
					
					currentFrag.setFragPayload(current_payload);
					currentFrag.setPayLoadSize(current_payload.length);
					
					byte[] packet_byte_array = currentFrag.SerializeToByte();
					long payload_size = packet_byte_array.length;
					logger.debug("send currentFrag size: " + payload_size);
					ByteBuffer length_in_byte_buffer = ByteBuffer.allocate(8);
					length_in_byte_buffer.putLong(payload_size);
					byte [] length_in_byte_array = length_in_byte_buffer.array();
					
					byte[] whole_packet_byte_array = new byte[ length_in_byte_array.length + packet_byte_array.length];
					
					for ( int i = 0 ; i < whole_packet_byte_array.length ; i++){
						
						whole_packet_byte_array[i] = (i >= length_in_byte_array.length) ? 
								packet_byte_array[i - length_in_byte_array.length] : length_in_byte_array[i]; 
					}
					boolean sent_pkt = rsc.write(whole_packet_byte_array , dest_guid);
					if( sent_pkt )
						logger.debug("send fragment: " + current_frag_index + " successfully");
					else
						logger.debug("send fragment: " + current_frag_index + " failed");
					
		    		current_frag_index++;
		    	}
		    }//end of while loop
		  	    
		}
		logger.debug("all fragments of file with hash: " + fileHash_val + " sent from client");
		return true;
		
		} 
		catch(IOException ex)
		{
			logger.error("send exception: " + ex.getMessage());
			return false;
		}
	}
	
	 /**
	  * Blocks until the reader thread queues a complete file for this application. Returns null
	  * only when interrupted.
	  */
	 public ReceivedFile receive( )

            throws NullPointerException, InterruptedException
            {
		 logger.debug("Application: " + appId + " call receive function" );
		 if(!allCompleteFiles.containsKey(appId)){
			 allCompleteFiles.putIfAbsent(appId, new LinkedBlockingQueue< ReceivedFile > () );
		 }
		 
		try {
			ReceivedFile rcvdfile = allCompleteFiles.get(appId).take();

			if(rcvdfile == null){ 
				return null;
			}
			
			logger.debug("file with size: " + rcvdfile.getFileSIze() + " sent to application: " + appId + " successfully");
			return rcvdfile;
		} catch (InterruptedException e) {
			logger.error("receive error: " + e.getMessage());
			e.printStackTrace();
			
		}
		return null;
        }
	 
	 /**
	  * Closes the channel, which first writes out what was queued, then stops the reader thread,
	  * which ends its wait in read, and waits for it to end before clearing the maps.
	  */
	 public void close(){
		 logger.debug("close called and ends TorriDor");
		 rsc.close();
		 isRunning = false;
		 readerThd.interrupt();
		 try {
			 readerThd.join();
		 } catch (InterruptedException e) {
			 logger.error("close error: " + e.getMessage());
		 }
		 allCompleteFiles.clear();
		 assembeledFiles.clear();
	 }
}
