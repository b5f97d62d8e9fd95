package com.welvidor.natives.ivp.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolUtils {
	/** The app server's address, a setting: -Divp.server=http://host:port, or set by a test. */
	public static String serverUrl = System.getProperty("ivp.server", "http://localhost:8090");

	public static String getProtocolUrl(int protocolId) {
		return serverUrl + "/protocol/" + protocolId;
	}

	/** Request 1064: log in with the QQ session and the QQ user's simple info. */
	public static JSONObject getQQLoginJsonObject(String accessToken, String openid, String expiresIn, String nickname,
			String figureurl, String isYellowYearVip, String yellowVipLevel) {
		JSONObject json = new JSONObject();
		try {
			json.put("access_token", accessToken);
			json.put("openid", openid);
			json.put("expires_in", expiresIn);
			json.put("nickname", nickname);
			json.put("figureurl_2", figureurl);
			json.put("is_yellow_year_vip", isYellowYearVip);
			json.put("yellow_vip_level", yellowVipLevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** Request 1020: the profile of the user uid. */
	public static JSONObject getMyHistoryJsonObject(int uid) {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
