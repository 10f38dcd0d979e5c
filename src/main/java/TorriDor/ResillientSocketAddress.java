/*
 * Pairs a node GUID with an app id, both set at construction, as a value whose equality uses both
 * fields.
 */
package TorriDor;

public class ResillientSocketAddress {

	private String nodeGUID;
	private String appId;

	public ResillientSocketAddress(String nodeGUID, String appID) {
		this.nodeGUID = nodeGUID;
		this.appId = appID;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getGUID() {
		return this.nodeGUID;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ResillientSocketAddress))
			return false;

		ResillientSocketAddress address = (ResillientSocketAddress) other;

		return (nodeGUID.equals(address.nodeGUID) && this.appId
				.equals(address.appId));
	}

	/**
	 * Joining the fields with a slash makes equal addresses hash alike.
	 */
	@Override
	public int hashCode() {
		String key = nodeGUID + "/" + this.appId;
		return key.hashCode();
	}
}
