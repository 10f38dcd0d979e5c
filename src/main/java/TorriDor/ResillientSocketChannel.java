package TorriDor;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Communication channel for clients (i.e. Mobile-Apps)
 * to communicate to Connectors (i.e. Rsock Daemons).
 *
 * It takes as input the local GUID, the application id and the QoS requirement
 * for that channel.
 *
 * For the outgoing data it assigns the remote GUID and the desired Quality of Service
 * and passes them to the API layer for further processing.
 */


public class ResillientSocketChannel {
	
	final static public Logger logger = Logger.getLogger(ResillientSocketChannel.class);
	private ResillientSocketAddress localAddress;
	private ResillientAPIService apiService;
	private String appId = "";
	private ResillientQosRequirement QoS;
	
    /**
     * The local address pairs the local GUID with the app id. If connecting or registration throws,
     * the error is logged and thrown on.
     */
    public ResillientSocketChannel(String localGuid, String appID , ResillientQosRequirement QoS) throws IOException {
		logger.debug("Constructor called with local guid: " + localGuid + ", appID: " + appID + ", QoS ttl: " + QoS.getTtl());
    	this.localAddress = new ResillientSocketAddress(localGuid , appID);
    	this.appId = appID;
    	this.QoS = QoS;
    	try {
			this.apiService = new ResillientAPIService() ;

	    	this.apiService.regAppToappToConnector(this.localAddress.getAppId(), this.localAddress.getGUID());
	    	
		} catch (IOException e) {
			logger.error("Constructor IOException error: " +e.getMessage());
			throw e;
		}
    	
	}
    
    public RsockFragment read() throws IOException {
    	logger.debug("read called");
   	
    	RsockFragment rsockFrag = apiService.read(this.localAddress.getAppId());
    	if(rsockFrag == null)
    	{
    		logger.debug("read returned null");
    		return null;
    	}
    	logger.debug("read returned rsockFrag with payload size: " + rsockFrag.getPayLoadSize());
        return rsockFrag;
    }

    /**
     * The remote address reuses this channel's own app id, so data only goes to the same
     * application on the remote node. Any IOException is rethrown with its message only, dropping
     * the original cause.
     */
    public boolean write( byte[] src , String remoteGUID ) throws IOException {
    	
    	logger.debug("write for remote guid: " + remoteGUID + " is called");
    	try {
    		ResillientSocketAddress remoteAddr = new ResillientSocketAddress(remoteGUID , this.appId);

    		return apiService.write(src, remoteAddr , remoteAddr.getAppId(), this.QoS);
    	} catch (IOException e) {
    		logger.error("write error: " + e.getMessage());
    		throw new IOException(e.getMessage());
    	}
    }
   
 public void close()
 {
	 try {
		 logger.debug("close for appID: " + this.appId + " is called");
		apiService.close(appId);
	} catch (IOException e) {
		logger.error("close error: " + e.getMessage());
		e.printStackTrace();
	}
	 
 }
    
}
