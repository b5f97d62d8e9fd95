package com.welvidor.natives.ivp;

import android.app.Activity;

import com.adobe.fre.FREContext;

/** The native extension's entry in the host app; the host sets freContext to hear from these screens. */
public class NativeANEActivity extends Activity {
	public static FREContext freContext;
}
