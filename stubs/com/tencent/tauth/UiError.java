// Stand-in for the Tencent QQ SDK (see Tencent.java): why a sign-in or an invite failed.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
