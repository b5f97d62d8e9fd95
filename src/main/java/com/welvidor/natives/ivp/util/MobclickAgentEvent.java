package com.welvidor.natives.ivp.util;

import android.content.Context;

import com.welvidor.natives.ivp.CommonData;

import java.util.HashMap;

public class MobclickAgentEvent {
	/** The parameters sent with every analytics event: who the user is. */
	public static HashMap<String, String> getParam(Context context) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", String.valueOf(CommonData.getUserInfo(context).uid));
		return param;
	}
}
