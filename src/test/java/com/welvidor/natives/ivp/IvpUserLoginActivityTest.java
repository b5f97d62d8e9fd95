/*
 * Tests the QQ login screen under Robolectric against an in-process IvpServer on a free port. Each
 * test sets the QQ account that Tencent signs in with and opens the screen with a fromWhere extra.
 * It then clicks the view tagged qqLogin and pumps the main looper through Screens.waitFor until
 * the activity finishes or a toast and a dialog settle. Afterwards it checks what CommonData
 * stored, the activity's result or next started activity, and the FREContext log lines that record
 * events sent to the host. Static state shared with the app is reset around each test so nothing
 * leaks between tests: the server URL, the Tencent account, the host context and the chat-room
 * flag.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.adobe.fre.FREContext;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.server.IvpServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IvpUserLoginActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private IvpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port. A new server per test starts uids again at 10001,
		// which the uid assertions rely on.
		server = new IvpServer(0);
		ProtocolUtils.serverUrl = server.getUrl();
		// Tencent's account is static and qqFailuresCloseTheDialog changes it, so each test resets
		// it first.
		Tencent.setAccount("Alice", "http://pictures.test/alice.png", "1", "3");
	}

	@After
	public void tearDown() {
		server.stop();
		// Both are static fields of the app, cleared so a host or chat room set by one test is not
		// seen by the next.
		NativeANEActivity.freContext = null;
		RoomCommonData.isInChatroom = false;
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist for tagged()
	 * lookups.
	 */
	private IvpUserLoginActivity open(int fromWhere) {
		return Robolectric.buildActivity(IvpUserLoginActivity.class, new Intent().putExtra("fromWhere", fromWhere))
				.setup().get();
	}

	/**
	 * waitFor pumps the main looper for up to 10 s, letting posted Tencent callbacks and server
	 * replies run, and throws AssertionError on timeout.
	 */
	private IvpUserLoginActivity logIn(int fromWhere) throws Exception {
		final IvpUserLoginActivity login = open(fromWhere);
		Screens.tagged(login, "qqLogin").performClick();
		Screens.waitFor(() -> login.isFinishing());
		return login;
	}

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void opensLoggedOutFromAnywhereButTheMainPage() {
		// Seeds a logged-in user so the test can see opening with fromWhere 1 wipe every field.
		CommonData.setUserInfoUid(app, 5);
		CommonData.setUserInfoSessionId(app, "s");
		CommonData.setUserInfoOpenid(app, "o");
		CommonData.setUserInfoExpiresIn(app, Long.MAX_VALUE);
		CommonData.setUserInfoAccessToken(app, "t");

		IvpUserLoginActivity login = open(1);

		assertEquals(-1, CommonData.getUserInfo(app).uid);
		assertEquals("", CommonData.getUserInfo(app).sessionId);
		assertEquals("", CommonData.getUserInfoOpenid(app));
		assertEquals(0, CommonData.getUserInfoExpiresIn(app));
		assertEquals("", CommonData.getUserInfoAccessToken(app));
		assertEquals(View.VISIBLE, Screens.tagged(login, "qqLogin").getVisibility());
	}

	@Test
	public void qqLoginStoresTheUserAndLeavesByWhereItCameFrom() throws Exception {
		IvpUserLoginActivity login = logIn(0);
		assertEquals(IvpMain3Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		long before = System.currentTimeMillis();
		login = logIn(1);
		CommonData.UserInfo info = CommonData.getUserInfo(app);
		// Every login uses the same nickname, so Tencent derives the same openid each time. The
		// server gives its first new openid uid 10001 and keeps returning it.
		assertEquals(10001, info.uid);
		assertEquals("Alice", info.nickName);
		assertEquals("http://pictures.test/alice.png", info.avatarUrl);
		assertFalse(info.sessionId.isEmpty());
		assertFalse(CommonData.getUserInfoOpenid(app).isEmpty());
		assertFalse(CommonData.getUserInfoAccessToken(app).isEmpty());
		// Tencent reports expires_in in whole seconds, truncated, and time passes before it is
		// stored, so one second of slack is allowed. With 7776000 s the stored ms expiry must be
		// at least before + 7775999000.
		assertTrue(CommonData.getUserInfoExpiresIn(app) >= before + (Tencent.tokenLifetime - 1) * 1000);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("login", false));

		login = logIn(2);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(shadowOf(login).getResultIntent().hasExtra("login"));

		// fromWhere 7 gives RESULT_CANCELED and starts nothing.
		login = logIn(7);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void fromTheMainPageAStoredOpenidLogsInByItselfWithTheCachedToken() throws Exception {
		logIn(1);
		String token = CommonData.getUserInfoAccessToken(app);

		final IvpUserLoginActivity login = open(0);
		// With an openid stored, the main page hides the button and signs in by itself.
		assertEquals(View.INVISIBLE, Screens.tagged(login, "qqLogin").getVisibility());
		Screens.waitFor(() -> login.isFinishing());

		// Tencent issues a new token only when its session is not valid, so an unchanged token
		// shows the cached one was passed to it and reused.
		assertEquals(token, CommonData.getUserInfoAccessToken(app));
		assertEquals(IvpMain3Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoginInsideAChatRoomRejoinsIt() throws Exception {
		NativeANEActivity.freContext = new FREContext();
		RoomCommonData.isInChatroom = true;
		RoomCommonData.roomCurrentRoomId = 88;
		RoomCommonData.roomCurrentNickname = "Alice";
		RoomCommonData.roomCurrentPubId = 3;
		RoomCommonData.roomCurrentLevel = 2;

		logIn(-1);

		// FREContext logs code and level joined by a space, so the JSON sent to the host follows
		// the event name.
		String event = lastLog("FREContext");
		assertTrue(event, event.startsWith("Chatroom_Change "));
		JSONObject json = new JSONObject(event.substring("Chatroom_Change ".length()));
		assertEquals(10001, json.getInt("userId"));
		assertEquals(88, json.getInt("roomId"));
		assertEquals("Alice", json.getString("nickname"));
		assertEquals(3, json.getInt("pubId"));
		assertEquals(CommonData.getUserInfo(app).sessionId, json.getString("sessionId"));
		assertEquals(2, json.getInt("level"));
	}

	@Test
	public void serverFailuresShowWhyAndStay() throws Exception {
		String failed = app.getString(0x7f07009e);
		String notExist = app.getString(0x7f07009f);
		// Each pair is a server reply and the toast it should give: a non-object body, an empty
		// body, code 501, and a 403 whose message is shown as is.
		String[][] cases = { { "3", failed }, { "", failed }, { "{\"code\":\"501\"}", notExist },
				{ "{\"code\":\"403\",\"message\":\"banned\"}", "banned" } };
		String[] reply = new String[1];
		// Repoints ProtocolUtils.serverUrl at a fake answering every request with reply[0]; setUp
		// points it back for the next test.
		HttpServer fake = Screens.replying(reply);
		try {
			for (final String[] c : cases) {
				reply[0] = c[0];
				IvpUserLoginActivity login = open(1);
				Screens.tagged(login, "qqLogin").performClick();
				final Dialog dialog = ShadowDialog.getLatestDialog();
				// Waits for both the expected toast and the dialog opened by the click to have
				// closed.
				Screens.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()) && !dialog.isShowing());
				assertFalse(login.isFinishing());
				assertEquals(-1, CommonData.getUserInfo(app).uid);
			}
		} finally {
			fake.stop(0);
		}
	}

	@Test
	public void qqFailuresCloseTheDialog() throws Exception {
		// A null nickname makes Tencent.login report cancel.
		Tencent.setAccount(null, null, null, null);
		Screens.tagged(open(1), "qqLogin").performClick();
		final Dialog cancelled = ShadowDialog.getLatestDialog();
		Screens.waitFor(() -> !cancelled.isShowing());

		// The token has a future expiry but was never issued by Tencent. Login passes it through
		// as valid, but the user-info open API answers ret 100030.
		CommonData.setUserInfoOpenid(app, "o");
		CommonData.setUserInfoExpiresIn(app, System.currentTimeMillis() + 60000);
		CommonData.setUserInfoAccessToken(app, "revoked");
		open(0);
		final Dialog rejected = ShadowDialog.getLatestDialog();
		Screens.waitFor(() -> !rejected.isShowing());
		assertEquals(app.getString(0x7f07009e), ShadowToast.getTextOfLatestToast());

		Tencent.setAccount("Alice", "", "0", "0");
		// With no active network, requestAsync reports NetworkUnavailableException, so the server
		// is never asked to log in and holds no user 10001.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Screens.tagged(open(1), "qqLogin").performClick();
		final Dialog failed = ShadowDialog.getLatestDialog();
		Screens.waitFor(() -> !failed.isShowing());
		assertNull(server.user(10001));
	}

	@Test
	public void backWithTheHostSetLogsOutAndTellsTheHost() {
		NativeANEActivity.freContext = new FREContext();
		IvpUserLoginActivity login = open(1);
		CommonData.setUserInfoUid(app, 5);
		CommonData.setUserInfoSessionId(app, "s");

		// Back is consumed (true), yet the screen stays open.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertEquals(-1, CommonData.getUserInfo(app).uid);
		assertEquals("", CommonData.getUserInfo(app).sessionId);
		// The event has an empty level, hence the trailing space.
		assertEquals("KEYCODE_BACK ", lastLog("FREContext"));
		assertFalse(login.isFinishing());
	}
}
