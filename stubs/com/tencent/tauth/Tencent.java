// Stand-in for the Tencent QQ SDK, a sign-in service that can't be had here. The QQ account that
// signs in is set by the run or test with setAccount; with none set, sign-in reports cancel. It
// issues its own tokens and checks them on the open API call, with no QQ server behind it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static final String TAG = "Tencent";
	/** The life of an issued token, in seconds. */
	public static long tokenLifetime = 7776000;
	private static JSONObject account;
	/** Every token issued, with its expiry in ms. */
	private static final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private String openId;
	private String accessToken;
	private long expiresAt;

	/** The QQ account that signs in from now on; a null nickname signs nobody in. */
	public static void setAccount(String nickname, String figureurl, String isYellowYearVip, String yellowVipLevel) {
		try {
			account = nickname == null ? null : new JSONObject().put("nickname", nickname)
					.put("figureurl_2", figureurl).put("is_yellow_year_vip", isYellowYearVip)
					.put("yellow_vip_level", yellowVipLevel);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Tencent(Context context) {
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context);
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return accessToken != null && !accessToken.isEmpty() && expiresAt > System.currentTimeMillis();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		Log.d(TAG, "login " + scope);
		if (!isSessionValid()) {
			if (account == null) {
				main.post(new Runnable() {
					public void run() {
						listener.onCancel();
					}
				});
				return;
			}
			openId = UUID.nameUUIDFromBytes(account.optString("nickname").getBytes()).toString().replace("-", "");
			setAccessToken(UUID.randomUUID().toString().replace("-", ""), String.valueOf(tokenLifetime));
			tokens.put(accessToken, expiresAt);
		}
		final JSONObject session = new JSONObject();
		try {
			session.put("access_token", accessToken).put("openid", openId)
					.put("expires_in", String.valueOf((expiresAt - System.currentTimeMillis()) / 1000));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		main.post(new Runnable() {
			public void run() {
				listener.onComplete(session);
			}
		});
	}

	public void reAuth(Activity activity, String scope, IUiListener listener) {
		accessToken = null;
		login(activity, scope, listener);
	}

	/** Calls the open API off the main thread, as a network call would. */
	public void requestAsync(final String graphPath, Bundle params, String httpMethod, final IRequestListener listener,
			final Object state) {
		new Thread(new Runnable() {
			public void run() {
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					listener.onNetworkUnavailableException(new NetworkUnavailableException("network unavailable"), state);
					return;
				}
				if (!"user/get_simple_userinfo".equals(graphPath)) {
					listener.onHttpStatusException(new HttpStatusException("http status code error:404"), state);
					return;
				}
				Long expiry = accessToken == null ? null : tokens.get(accessToken);
				try {
					JSONObject response;
					if (expiry == null || expiry < System.currentTimeMillis() || account == null)
						response = new JSONObject().put("ret", 100030).put("msg", "token invalid");
					else
						response = new JSONObject(account.toString()).put("ret", 0).put("msg", "");
					listener.onComplete(response, state);
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		}).start();
	}

	public void invite(Activity activity, final Bundle params, final IUiListener listener) {
		Log.d(TAG, "invite " + params);
		final boolean valid = isSessionValid();
		main.post(new Runnable() {
			public void run() {
				if (!valid) {
					listener.onError(new UiError(100030, "session invalid", null));
					return;
				}
				JSONObject sent = new JSONObject();
				try {
					for (String key : params.keySet())
						sent.put(key, params.get(key));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(sent);
			}
		});
	}

	/** Sign-in here shows no screen, so there is no result to read. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
