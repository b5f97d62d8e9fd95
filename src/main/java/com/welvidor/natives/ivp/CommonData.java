package com.welvidor.natives.ivp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, kept in SharedPreferences. getUserInfo hands out one shared object per
 * preferences file, so a change made to it by one screen is seen by the others.
 */
public class CommonData {
	private static final String PREFS = "ivp_user_info";

	public static class UserInfo {
		public int uid;
		public String sessionId;
		public String nickName;
		public String avatarUrl;
	}

	private static SharedPreferences sPrefs;
	private static UserInfo sUserInfo;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized UserInfo getUserInfo(Context context) {
		SharedPreferences prefs = prefs(context);
		if (prefs != sPrefs) {
			sPrefs = prefs;
			sUserInfo = new UserInfo();
			sUserInfo.uid = prefs.getInt("uid", -1);
			sUserInfo.sessionId = prefs.getString("sessionId", "");
			sUserInfo.nickName = prefs.getString("nickName", "");
			sUserInfo.avatarUrl = prefs.getString("avatarUrl", "");
		}
		return sUserInfo;
	}

	/**
	 * Stores the server's login reply (uid, sessionId, nickname, avatarUrl) with the openid.
	 * account and password belong to an account login; a QQ login passes them empty.
	 */
	public static void setUserInfo(Context context, JSONObject json, String account, String password, String openid) throws JSONException {
		setUserInfoUid(context, json.getInt("uid"));
		setUserInfoSessionId(context, json.getString("sessionId"));
		UserInfo info = getUserInfo(context);
		info.nickName = json.getString("nickname");
		info.avatarUrl = json.getString("avatarUrl");
		prefs(context).edit().putString("nickName", info.nickName).putString("avatarUrl", info.avatarUrl).apply();
		setUserInfoOpenid(context, openid);
	}

	public static void setUserInfoUid(Context context, int uid) {
		getUserInfo(context).uid = uid;
		prefs(context).edit().putInt("uid", uid).apply();
	}

	public static void setUserInfoSessionId(Context context, String sessionId) {
		getUserInfo(context).sessionId = sessionId;
		prefs(context).edit().putString("sessionId", sessionId).apply();
	}

	public static String getUserInfoOpenid(Context context) {
		return prefs(context).getString("openid", "");
	}

	public static void setUserInfoOpenid(Context context, String openid) {
		prefs(context).edit().putString("openid", openid).apply();
	}

	/** The QQ token's expiry, in milliseconds since the epoch; 0 when there is none. */
	public static long getUserInfoExpiresIn(Context context) {
		return prefs(context).getLong("expiresIn", 0);
	}

	public static void setUserInfoExpiresIn(Context context, long expiresIn) {
		prefs(context).edit().putLong("expiresIn", expiresIn).apply();
	}

	public static String getUserInfoAccessToken(Context context) {
		return prefs(context).getString("accessToken", "");
	}

	public static void setUserInfoAccessToken(Context context, String accessToken) {
		prefs(context).edit().putString("accessToken", accessToken).apply();
	}
}
