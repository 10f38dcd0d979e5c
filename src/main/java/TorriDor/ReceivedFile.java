/*
 * Holds a received file's hash, caller-given size and bytes, returned as stored by the getters;
 * the empty constructor leaves them null and zero.
 */
package TorriDor;

public class ReceivedFile {

	private String FileHash;
	private int FileSize;
	private byte [] FileArray;

	public ReceivedFile(){}
	
	public ReceivedFile(String fileHash_val, int filesize_val, byte [] fileArray_val){
		this.FileHash = fileHash_val;
		this.FileSize = filesize_val;
		// the caller's array is kept as given, not copied
		this.FileArray = fileArray_val;
	}

	public String getFileHash() {
		return FileHash;
	}

	public int getFileSIze() {
		return FileSize;
	}

	public byte [] getFileArray() {
		return FileArray;
	}

	

}
