// Stand-in for the Tencent QQ SDK (see com.tencent.tauth.Tencent): an open API answered with an HTTP error.
package com.tencent.open;

public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
