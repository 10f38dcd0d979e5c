/*
 * Carries one fragment of application data or a registration request and turns it to and from Java
 * object-serialization bytes. registerPacket builds a register-type fragment, SerializeToByte
 * writes the whole object through an ObjectOutputStream, and getRsockFragmentFromBytes reads it
 * back while accepting only the classes in FRAGMENT_CLASSES. Both conversions log any exception
 * and return null instead of throwing, so every caller has to check for null.
 */
package TorriDor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class RsockFragment implements Serializable 
{
	/**
	 * Bytes serialized under a different serialVersionUID fail to read, and
	 * getRsockFragmentFromBytes then returns null.
	 */
	private static final long serialVersionUID = 6871154682079821425L;
	
	private String fragHash;
	private int fragPayLoadSize;
	private int fragID;
	private byte[] fragPayload;
	private int totalNumberofFrags;
	private Type type;
	/**
	 * Serialization writes an enum constant by its name, so reordering constants is harmless but
	 * renaming one breaks reading.
	 */
	public enum Type { register, data }
	private long ttl;
	private String guid;
	/** The only classes a serialized fragment holds; getRsockFragmentFromBytes refuses any other. */
	private static final List<String> FRAGMENT_CLASSES = Arrays.asList(RsockFragment.class.getName(),
			Type.class.getName(), Enum.class.getName(), byte[].class.getName());
		
	public RsockFragment()
	{
		Interface.logger.debug("RsockFragment empty Constructor called");
	}
	
	public int getPayLoadSize() 
	{
		return fragPayLoadSize;
	}

	public void setPayLoadSize(int fragSize) 
	{
		this.fragPayLoadSize = fragSize;
	}

	public int getFragID() 
	{
		return fragID;
	}

	public void setFragID(int fragSeqID) 
	{
		this.fragID = fragSeqID;
	}

	public String getFragHash() 
	{
		return fragHash;
	}

	public void setFragHash(String fragHash) 
	{
		this.fragHash = fragHash;
	}

	public byte[] getFragPayload()
	{
		return fragPayload;
	}

	public void setFragPayload(byte[] fragePayload) 
	{
		this.fragPayload = fragePayload;
	}

	public int getTotalNumberofFrags() 
	{
		return totalNumberofFrags;
	}

	public void setTotalNumberofFrags(int totalNumberofFrags) 
	{
		this.totalNumberofFrags = totalNumberofFrags;
	}

	public Type getType() 
	{
		return this.type;
	}

	public void setType(Type type_val) 
	{
		this.type = type_val;
	}

	public String getGuid() 
	{
		return guid;
	}

	public void setGuid(String guid_val) 
	{
		this.guid = guid_val;
	}
	
	public long getTtl() 
	{
		return ttl;
	}

	public void setTtl(long ttl_val) 
	{
		this.ttl = ttl_val;
	}
	
	public static RsockFragment registerPacket(String app)
	{
		Interface.logger.debug("RsockFragment registerPacket called");
		RsockFragment pkt = new RsockFragment();
		pkt.setType(Type.register);
		// getBytes() uses the platform default charset, so the reader must decode with the same
		// one; for app "chat" the payload and its size are both 4 bytes, while hash, id, guid and
		// ttl keep their defaults.
		pkt.setFragPayload(app.getBytes());
		pkt.setPayLoadSize(app.getBytes().length);
		return pkt;
	}
	
	public byte[] SerializeToByte()
	{
		try 
		{
			Interface.logger.debug("RsockFragment SerializeToByte called");
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);
			   
			//return class object serialized to binary stream
		    so.writeObject(this);   
		    // Flushing pushes the stream's buffered block data into bo; without it toByteArray
		    // could return truncated bytes.
		    so.flush();
		    return bo.toByteArray();
			
		} 
		catch (Exception e) 
		{
			Interface.logger.error("RsockFragment SerializeToByte exception: " + e.getMessage());
		}
		
		//return null if there is an exception
		return null;
	}
	
	public static RsockFragment getRsockFragmentFromBytes(byte[] bytes)
	{
		RsockFragment rsockFrag=null;
		
		try 
		{
			Interface.logger.debug("RsockFragment getRsockFragmentFromBytes called");
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// This runs for each class descriptor before any object of that class is
					// built, so a stream naming any other class fails here.
					if (!FRAGMENT_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not part of a fragment");
					}
					return super.resolveClass(desc);
				}
			};
			// An allowed but different top-level object, such as a bare byte[], throws
			// ClassCastException here and ends in the catch below.
			rsockFrag = (RsockFragment) ois.readObject(); //cast the object
	        bis.close();
	        ois.close();
		} 
		catch (Exception e) 
		{
			// Truncated bytes, a refused class or a failed cast all land here, leaving rsockFrag
			// null.
			Interface.logger.error("RsockFragment getRsockFragmentFromBytes exception: " + e.getMessage());
		}
		
		return rsockFrag;
	}
}
