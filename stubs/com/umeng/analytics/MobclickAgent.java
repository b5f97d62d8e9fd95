// Stand-in for Umeng analytics: it sends nothing and logs each call.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId, Map<String, String> params) {
		Log.d(TAG, "onEvent " + eventId + " " + params);
	}

	/**
	 * Umeng starts timing a session here, which onPause ends; this stub only logs it.
	 */
	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
