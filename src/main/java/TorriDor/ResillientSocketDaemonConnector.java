package TorriDor;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Client side of a local TCP link to the daemon. Each frame it sends or reads is an 8-byte
 * big-endian length followed by a serialized RsockFragment. register must succeed before write or
 * readRsockFragment, and close ends that state.
 */
public class ResillientSocketDaemonConnector 
{
	public static Logger logger =  Logger.getLogger(ResillientSocketDaemonConnector.class);
	
	private String DaemonGUIDAddr = ""; 
	/**
	 * Read only when a connector is constructed, so a change affects later connectors only.
	 */
	public static int daemonPort = 19999;
	
	private ResillientSocketAddress  daemonAddr;
	private SocketChannel sc;
	private boolean isRegistered;
	private String app;
	
	public ResillientSocketAddress getDaemonGUIDAddr() 
	{
		return daemonAddr;
	}
		
	/**
	 * Connects to the local daemon
	 * @param	localguid
	 */
	public ResillientSocketDaemonConnector(String localguid) throws IOException
	{
		//set the GUID Address of the daemon
		this.DaemonGUIDAddr = localguid;
		// The address holds the given GUID with an empty second part. getDaemonGUIDAddr returns
		// this object, not the string.
		this.daemonAddr = new ResillientSocketAddress(this.DaemonGUIDAddr, "");
        //init the referred socket 
        this.sc = SocketChannel.open(new InetSocketAddress("localhost", daemonPort));
		
        if(this.sc.isConnected())
        {
        	logger.debug("ResillientSocketDaemonConnector is connected to socket");
        	System.out.print("api to socket is connected");
        }
        else
        {
        	logger.debug("ResillientSocketDaemonConnector is not connected to socket");
        	System.out.print("api to socket is not connected");
        }
	}
	
	/**
	 * This register should be called before any read or write operations
	 * @param	app
	 */
	public boolean register(String app) throws IOException
	{
		       
		logger.debug("register called for app: " + app);
		
		int number_of_written_bytes = 0;
		
		// A second call sends nothing and returns false, so each connector sends at most one
		// register packet.
		if(this.isRegistered == true)
		{
			logger.debug("register app: " + app + " already registered");
			return false;
		}
		
		//create the register packet
		RsockFragment regFrag = RsockFragment.registerPacket(app);
		byte[] packet_byte_array = regFrag.SerializeToByte();
		
		
		logger.debug("register regFrag size: " + packet_byte_array.length);
		
		//create the length of the packet and convert to the byte buffer
		long payload_size = packet_byte_array.length;
		// ByteBuffer defaults to big-endian, so a 200-byte packet gets the prefix 00 00 00 00 00
		// 00 00 C8 and a 208-byte frame.
		ByteBuffer length_in_byte_buffer = ByteBuffer.allocate(8);
		length_in_byte_buffer.putLong(payload_size);
		byte[] length_in_byte_array = length_in_byte_buffer.array();
		
		//create the whole packet in byte array: length prefix followed by the serialized packet
		byte[] whole_packet_byte_array = new byte[packet_byte_array.length + length_in_byte_array.length];
		for(int i=0; i<whole_packet_byte_array.length; i++)
		{
			whole_packet_byte_array[i] = ( i < length_in_byte_array.length) ? length_in_byte_array[i] 
																		    : packet_byte_array[i - length_in_byte_array.length];
		}
	
		//write the packet to the socket
		ByteBuffer whole_packet_byte_buffer = ByteBuffer.wrap(whole_packet_byte_array);
		
		// Holding the channel lock keeps this frame's prefix and body together against other code
		// that locks the same channel.
		synchronized (this.sc) 
		{
			// A single write call may take only part of the buffer. Looping until nothing remains
			// sends the whole frame.
			while(whole_packet_byte_buffer.hasRemaining()) 
			{
				number_of_written_bytes += this.sc.write(whole_packet_byte_buffer);
			}
			logger.debug("register reg packet for app : " + app + " with: " + number_of_written_bytes + " bytes is prepared");
		}
		
		// Success means at least one byte went out. The app name and registered flag are set only
		// then.
		if(number_of_written_bytes>0)
		{
			logger.debug("registeration succeeded");
			this.app = app;
			this.isRegistered = true;
			return true;
		}
		logger.debug("registeration failed");
		return false;
	}
	
	/**
	 * This write should be called after registration
	 * @param	data
	 */
	public int write(byte[] data) throws IOException
	{
		// Data goes out as given, with no length prefix, so the caller supplies any framing. The
		// result is -1 when the channel is not open and connected, otherwise the count from one
		// write call.
		logger.debug("write called for data with length: " + data.length);
		if(this.isRegistered==false)
		{
			throw new IOException("daemon is not connected yet");
		}
		
		int num_written_bytes = -1;
		
		//make sure the socket is open and connected
		if(this.sc.isOpen() && this.sc.isConnected())
		{
			ByteBuffer whole_packet_byte_buffer = ByteBuffer.wrap(data);
			num_written_bytes = sc.write(whole_packet_byte_buffer);
		}

		logger.debug("write bytes: " + num_written_bytes);
		return num_written_bytes;
	}
	
	/**
	 * This readRsockFragment should be called after registration
	 */
	public RsockFragment readRsockFragment() throws IOException
	{
		logger.debug("readRsockFragment called");
		int num_read_bytes = 0;
        
		if(this.isRegistered==false)
		{
			logger.error("readRsockFragment daemon is not connected yet");
			throw new IOException("readRsockFragment daemon is not connected yet");
		}
		
		//make sure the socket is open and connected
		if(this.sc.isOpen() && this.sc.isConnected())
		{
			//get the length of the Rsock Frag object
			 long size_of_received = 0;
	         ByteBuffer byteBuffer = ByteBuffer.allocate(8);
	         byteBuffer.clear();
	                    
	         // Reads until all 8 length bytes arrive. A negative read means the daemon closed the
	         // stream, and it ends in EOFException rather than a partial length.
	         do
	         {
	         	num_read_bytes = this.sc.read(byteBuffer);
	         	if (num_read_bytes < 0) {
	         		throw new EOFException("readRsockFragment daemon closed the connection");
	         	}
	         }while(byteBuffer.position()<8);
	            
	         
	         byteBuffer.flip();
	         size_of_received = byteBuffer.getLong();
	         logger.debug("readRsockFragment size_of_received RsockFragment object: " + size_of_received);
	         
	         //read from the stream to get the rsock packet
	         ByteBuffer rsockFrag_byte_buffer = ByteBuffer.allocate((int)(size_of_received));
	         rsockFrag_byte_buffer.clear();
	         
	         // The length was cast to int for the buffer. This loop reads exactly that many bytes
	         // and again fails with EOFException on end of stream.
	         do
	         {
	        	 num_read_bytes = this.sc.read(rsockFrag_byte_buffer);	
	        	 if (num_read_bytes < 0) {
	        		 throw new EOFException("readRsockFragment daemon closed the connection");
	        	 }
	         }while(rsockFrag_byte_buffer.position()<size_of_received);
	            
	            rsockFrag_byte_buffer.flip();
	            
	            //put the byte buffer into byte array to do deserialization
	            byte[] rsockFrag_byte_array = new byte[(int)size_of_received]; 
	            rsockFrag_byte_buffer.get(rsockFrag_byte_array);
	            
	            //get the fragment from the byte array
	            RsockFragment recRsockFrag = RsockFragment.getRsockFragmentFromBytes(rsockFrag_byte_array);
	            // null when the bytes are not a fragment; the caller skips it
	            if (recRsockFrag != null) {
	            	logger.debug("readRsockFragment received with hash: " + recRsockFrag.getFragHash() + " fragment id: " + recRsockFrag.getFragID() + " payload size: " + recRsockFrag.getPayLoadSize());
	            }
	            return recRsockFrag;
	            
	        }
		
		// Reached when the channel is not open or not connected. Callers get the same null as for
		// an undecodable fragment.
		logger.debug("readRsockFragment return null");
		return null;
	}
	
	public void close() throws IOException
	{
		logger.debug("close called");
		this.sc.close();
		// Clearing the flag makes later write and readRsockFragment calls throw IOException.
		this.isRegistered = false;
	}
	
	public String getApp()
	{
		logger.debug("getApp called and return: " + this.app);
		return this.app;
	}
}
