// Stand-in for Adobe AIR's FREContext, the host app that embeds these screens: it logs each event
// dispatched to the host. A run or test plays the host and sets NativeANEActivity.freContext.
package com.adobe.fre;

import android.util.Log;

public class FREContext {
	public void dispatchStatusEventAsync(String code, String level) {
		Log.d("FREContext", code + " " + level);
	}
}
