/*
 * Holds one time-to-live value, set at construction and returned unchanged by getTtl.
 */
package TorriDor;

import org.apache.log4j.Logger;

public class ResillientQosRequirement {

	Logger logger = Logger.getLogger(getClass());
	private long defaultTtl;
    
    public ResillientQosRequirement(long ttl) {		
		this.defaultTtl = ttl;
	}

	
	public long getTtl(){
		return this.defaultTtl;
	}
	
}
