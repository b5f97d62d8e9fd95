// Stand-in for the Tencent QQ SDK (see com.tencent.tauth.Tencent): an open API request without a network.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	public NetworkUnavailableException(String message) {
		super(message);
	}
}
