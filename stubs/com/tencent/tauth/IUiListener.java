// Stand-in for the Tencent QQ SDK (see Tencent.java): the listener of a sign-in or an invite.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
