/*
 * Sends one blocking JSON POST, so it must run off Android's main thread. The network check comes
 * first, then the request goes out with the session as a header. It returns the reply body or one
 * of three short failure codes as a string.
 */
package com.welvidor.natives.ivp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpTools {
	/**
	 * The limit applies to connecting and to each read separately, so a slow reply can take longer
	 * than 15 seconds in all.
	 */
	private static final int TIMEOUT = 15000;

	/** 0 when there is no network, else 1. */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? 1 : 0;
	}

	/**
	 * Posts json to url with the user's session and returns the reply's body; on failure "1" (no
	 * network), "2" (timed out) or "3" (any other error).
	 */
	public static String post(Context context, String url, String json, String sessionId) {
		if (getNetworkStatus(context) == 0)
			return "1";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("sessionId", sessionId);
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is reported as "3" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "3";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			return "2";
		} catch (IOException e) {
			Log.e("HttpTools", url + ": " + e);
			return "3";
		} finally {
			// Runs on each return once the connection is open, including the early "3", so the
			// connection is released.
			if (conn != null)
				conn.disconnect();
		}
	}
}
