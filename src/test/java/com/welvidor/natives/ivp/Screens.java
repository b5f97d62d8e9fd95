package com.welvidor.natives.ivp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.welvidor.natives.ivp.util.ProtocolUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** Plays the app's server answering every request with reply[0], and points the app at it. */
	static HttpServer replying(final String[] reply) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		ProtocolUtils.serverUrl = "http://localhost:" + server.getAddress().getPort();
		return server;
	}
}
