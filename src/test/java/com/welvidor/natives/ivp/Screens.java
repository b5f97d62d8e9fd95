package com.welvidor.natives.ivp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

/** Helpers of the tests and the start: views by tag, and waiting on the app's threads. */
class Screens {
	@SuppressWarnings("unchecked")
	static <T extends View> T tagged(Activity activity, Object tag) {
		return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Runs the main looper until done holds, while the app's threads and the server work. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}
}
