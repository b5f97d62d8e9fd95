/*
 * Runs the app under Robolectric from its launcher, through a QQ login, to My profile, printing
 * each screen it opens. With nobody stored, the launcher opens the login screen and a click on
 * qqLogin logs in. The launcher is then built again with the intent the login screen started, and
 * this time it opens the profile, whose nickname is awaited.
 */
package com.welvidor.natives.ivp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.server.IvpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app from its launcher under Robolectric, its host here. It talks to the server
 * stand-in at -Divp.server, or to one started here; the QQ account -Dqq.nickname signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// serverUrl is read on every getProtocolUrl call, so replacing it before any screen starts
		// sends every request to the server made here.
		if (System.getProperty("ivp.server") == null)
			ProtocolUtils.serverUrl = new IvpServer(0).getUrl();
		Tencent.setAccount(System.getProperty("qq.nickname", "Guest"), "", "0", "0");

		Intent next = launch(new Intent(), IvpMain3Activity.class);
		final Activity login = Robolectric.buildActivity(IvpUserLoginActivity.class, next).setup().get();
		Screens.tagged(login, "qqLogin").performClick();
		Screens.waitFor(() -> login.isFinishing());
		System.out.println("Logged in as uid " + CommonData.getUserInfo(login).uid);

		next = launch(shadowOf(login).getNextStartedActivity(), IvpMain3Activity.class);
		final Activity profile = Robolectric.buildActivity(IvpMyProfileActivity.class, next).setup().get();
		final TextView nickname = Screens.tagged(profile, "tv_nickname");
		Screens.waitFor(() -> nickname.length() > 0);
		System.out.println("My profile shows " + nickname.getText());
	}

	/**
	 * Builds and sets up the screen with the intent and returns what it started. If the screen
	 * starts nothing, next is null and the print throws.
	 */
	private static Intent launch(Intent intent, Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println(screen.getSimpleName() + " opened " + next.getComponent().getShortClassName());
		return next;
	}
}
