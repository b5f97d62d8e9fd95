/*
 * Tests My profile against an IvpServer started for each test and stopped in tearDown. Most tests
 * log in through logIn, set fields on server.user(uid), open the screen and wait for the nickname.
 * They then check views found by tag, the intents the screen starts and the toasts it shows. The
 * failure test instead answers from a server made by Screens.replying and finally cuts the
 * network.
 */
package com.welvidor.natives.ivp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.ivp.qq.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;
import com.welvidor.natives.ivp.entity.PhotoInfo;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.server.IvpServer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IvpMyProfileActivityTest {
	/**
	 * A local PNG as a file: URI, which java.net.URL opens without any network, so avatar and logo
	 * loads decode a real bitmap.
	 */
	private static final String AVATAR = new File("res/drawable/a_host_level_0.png").toURI().toString();
	private final Context app = RuntimeEnvironment.getApplication();
	private IvpServer server;

	@Before
	public void setUp() throws Exception {
		server = new IvpServer(0);
		// The field is static, so each test must point it at its own server again.
		ProtocolUtils.serverUrl = server.getUrl();
		Tencent.setAccount("Alice", AVATAR, "0", "0");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Logs in as the login screen does, with the server's 1064 reply. */
	private int logIn(String openid, String nickname) throws Exception {
		JSONObject reply = new JSONObject(HttpTools.post(app, ProtocolUtils.getProtocolUrl(1064),
				ProtocolUtils.getQQLoginJsonObject("t", openid, "100", nickname, AVATAR, "0", "0").toString(), ""));
		CommonData.setUserInfo(app, reply, "", "", openid);
		return reply.getInt("uid");
	}

	private IvpMyProfileActivity open() throws Exception {
		IvpMyProfileActivity profile = Robolectric.buildActivity(IvpMyProfileActivity.class).setup().get();
		final TextView nickname = Screens.tagged(profile, "tv_nickname");
		// A non-empty nickname is taken as the sign that the profile reply has been applied.
		Screens.waitFor(() -> nickname.length() > 0);
		return profile;
	}

	private static String text(Activity activity, String tag) {
		return ((TextView) Screens.tagged(activity, tag)).getText().toString();
	}

	private static int icon(Activity activity, String tag) {
		// getCreatedFromResId gives the resource id the drawable was made from, for comparison
		// with the ids UserLevelUtils returns.
		return shadowOf(((ImageView) Screens.tagged(activity, tag)).getDrawable()).getCreatedFromResId();
	}

	private static Intent click(Activity activity, String tag) {
		Screens.tagged(activity, tag).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees only what
		// started after the previous one, and null when the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsTheProfileFromTheServer() throws Exception {
		int uid = logIn("o1", "Alice");
		// Chained puts set the fields on server.user(uid) before the screen opens.
		server.user(uid).put("isAuthentication", 1).put("level", 2).put("richLevel", 9).put("vip", 1)
				.put("followingNum", 3).put("followedNum", 4).put("virtualCurrency", 500).put("pnotice", "Live at 8")
				.put("levelscore", 250).put("nextlevelscore", 1000).put("levelamount", 1200).put("nextlevelamount", -1)
				.put("massInfo", new JSONObject().put("massId", 7).put("massName", "Stars").put("logoUrl", AVATAR));

		final IvpMyProfileActivity p = open();

		assertEquals("Alice", text(p, "tv_nickname"));
		assertEquals(R.drawable.a_host_level_2, icon(p, "img_level"));
		assertEquals(R.drawable.a_vip_level_1, icon(p, "img_vip"));
		assertEquals(R.drawable.a_host_level_2, icon(p, "curHostLvl"));
		// Host level 2 shows gray 3 as the next level. richLevel 9 clamps to the last rich icon,
		// at index 3.
		assertEquals(R.drawable.a_level_gray_3, icon(p, "nextHostLvl"));
		assertEquals(R.drawable.a_rich_level_3, icon(p, "curRichLvl"));
		// levelscore 250 of nextlevelscore 1000 gives 250 * 100 / 1000 = 25.
		assertEquals(25, ((ProgressBar) Screens.tagged(p, "hostLvlPB")).getProgress());
		// With nextlevelamount -1 the rich bar is full and the next-amount text shows levelamount,
		// 1200.
		assertEquals(100, ((ProgressBar) Screens.tagged(p, "richLvlPB")).getProgress());
		assertEquals("1200", text(p, "tvNextRichExp"));
		assertEquals("3", text(p, "tv_follow"));
		assertEquals("4", text(p, "tv_fans"));
		assertEquals("500", text(p, "tv_virtual_currency"));
		assertEquals("Live at 8", text(p, "tv_roomNotification"));
		assertEquals("Stars", text(p, "tv_societies"));
		// These are visible for a user with isAuthentication 1, a notice and a massInfo. In the
		// reload test, with none of these set, enterZone is GONE.
		for (String shown : new String[] { "hostLvlLayout", "notifyLayout", "host_org_group", "enterZone" })
			assertEquals(shown, View.VISIBLE, Screens.tagged(p, shown).getVisibility());
		// Images load on worker threads, so this polls until both tagged image views hold
		// BitmapDrawables decoded from AVATAR.
		Screens.waitFor(() -> ((ImageView) Screens.tagged(p, -1)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) Screens.tagged(p, -2)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void closesWithNobodyLoggedInAndLoadsAgainForAnotherUser() throws Exception {
		// With no login stored, the screen finishes as soon as it is set up.
		assertTrue(Robolectric.buildActivity(IvpMyProfileActivity.class).setup().get().isFinishing());

		logIn("o1", "Alice");
		ActivityController<IvpMyProfileActivity> controller = Robolectric.buildActivity(IvpMyProfileActivity.class).setup();
		final TextView nickname = Screens.tagged(controller.get(), "tv_nickname");
		Screens.waitFor(() -> "Alice".contentEquals(nickname.getText()));
		assertEquals(View.GONE, Screens.tagged(controller.get(), "enterZone").getVisibility());

		logIn("o2", "Bob");
		// Pausing and resuming after Bob's login makes the same screen load again and show the new
		// user.
		controller.pause().resume();
		Screens.waitFor(() -> "Bob".contentEquals(nickname.getText()));
	}

	@Test
	public void failuresShowWhy() throws Exception {
		logIn("o1", "Alice");
		String noNet = app.getString(R.string.a_common_msg_no_net);
		// Each case pairs a reply body with the toast expected. A body of "3" and an empty body
		// both give the no-network message, and only the 401 case also opens the login screen.
		String[][] cases = { { "3", noNet }, { "", noNet },
				{ "{\"code\":\"501\"}", app.getString(R.string.a_my_profile_msg_not_exist) },
				{ "{\"code\":\"401\"}", app.getString(R.string.a_common_msg_session_missing) },
				{ "{\"code\":\"403\",\"message\":\"banned\"}", "banned" } };
		// A one-element array, so the loop can change the body the Screens.replying server answers
		// with between cases.
		String[] reply = new String[1];
		HttpServer fake = Screens.replying(reply);
		try {
			for (final String[] c : cases) {
				reply[0] = c[0];
				IvpMyProfileActivity p = Robolectric.buildActivity(IvpMyProfileActivity.class).setup().get();
				Screens.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
				Intent next = shadowOf(p).getNextStartedActivity();
				assertEquals(c[0].contains("401") ? IvpUserLoginActivity.class.getName() : null,
						next == null ? null : next.getComponent().getClassName());
			}

			// The reset keeps the banned toast from the last case from satisfying the wait.
			// reply[0] still holds that 403 body, and cancelling the waiting dialog must both
			// close the screen and show the message.
			ShadowToast.reset();
			IvpMyProfileActivity p = Robolectric.buildActivity(IvpMyProfileActivity.class).setup().get();
			ShadowDialog.getLatestDialog().cancel();
			Screens.waitFor(() -> p.isFinishing() && "banned".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Stopped with no delay in finally, so a failing case does not leave the server open.
			fake.stop(0);
		}

		ShadowToast.reset();
		// With no active network, HttpTools.post returns "1" before connecting, and the toast is
		// checked right after setup without waiting.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(IvpMyProfileActivity.class).setup();
		assertEquals(noNet, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followAndFansOpenTheListOrSayItIsEmpty() throws Exception {
		int uid = logIn("o1", "Alice");
		// followingNum is left unset while followedNum is 2, so only the fans click opens the
		// list, with the user's uid and type 0.
		server.user(uid).put("followedNum", 2);
		IvpMyProfileActivity p = open();

		assertNull(click(p, "follow_group"));
		assertEquals(app.getString(R.string.a_history_user_no_follow), ShadowToast.getTextOfLatestToast());

		Intent fans = click(p, "fans_group");
		assertEquals(IvpFollowActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals(uid, fans.getIntExtra("uid", 0));
		assertEquals(0, fans.getIntExtra("type", -1));
	}

	@Test
	public void editProfileShowsAndSharesItsResult() throws Exception {
		int uid = logIn("o1", "Alice");
		IvpMyProfileActivity p = open();

		Intent edit = click(p, "profile_group");
		assertEquals(IvpModifyProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Alice", edit.getStringExtra("nickname"));
		assertEquals(AVATAR, edit.getStringExtra("avatarUrl"));
		assertEquals("", edit.getStringExtra("location"));
		// uploadUrl is the server address with /upload/ and the uid appended.
		assertEquals(server.getUrl() + "/upload/" + uid, edit.getStringExtra("uploadUrl"));

		shadowOf(p).receiveResult(edit, Activity.RESULT_OK,
				new Intent().putExtra("nickname", "Alicia").putExtra("avatarUrl", "file:/new.png").putExtra("gender", 1));
		assertEquals("Alicia", text(p, "tv_nickname"));
		// The result is written to the UserInfo object that getUserInfo shares, so other screens
		// see the new nickname and avatar.
		assertEquals("Alicia", CommonData.getUserInfo(app).nickName);
		assertEquals("file:/new.png", CommonData.getUserInfo(app).avatarUrl);
	}

	@Test
	public void chargeZoneSocietyAndBack() throws Exception {
		int uid = logIn("o1", "Alice");
		server.user(uid).put("isAuthentication", 1)
				.put("massInfo", new JSONObject().put("massId", 7).put("massName", "Stars").put("logoUrl", "file:/s.png"));
		IvpMyProfileActivity p = open();

		assertNull(click(p, "btnCharge"));
		// The charge button only shows the not-available toast and starts nothing.
		assertEquals(app.getString(R.string.a_common_msg_no_function), ShadowToast.getTextOfLatestToast());
		assertEquals(IvpHostZoneActivity.class.getName(), click(p, "enterZone").getComponent().getClassName());
		Intent society = click(p, "host_org_group");
		assertEquals(IvpSocietiesInformationActivity.class.getName(), society.getComponent().getClassName());
		assertEquals("Stars", society.getStringExtra("massName"));
		assertEquals(7, society.getIntExtra("massId", 0));
		assertEquals("file:/s.png", society.getStringExtra("imaUrl"));

		click(p, "btn_back");
		assertTrue(p.isFinishing());
		// Back finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	/** Plays the device's media store: it scans a camera's file and has the path of a picked image. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Builds the path from the URI's last segment: .../media/172 gives
			// /storage/sdcard0/a/172.jpg, whose name 172.jpg the album case expects.
			cursor.addRow(new Object[] { "/storage/sdcard0/a/" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ListView chooser(Activity p) {
		Screens.tagged(p, "btn_upload").performClick();
		// The chooser dialog's list: item 0 opens the camera and item 1 the album.
		return (ListView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("list");
	}

	private static ArrayList<PhotoInfo> photos(int count) {
		ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		for (int i = 0; i < count; i++)
			photos.add(new PhotoInfo("file:/photo" + i + ".jpg"));
		return photos;
	}

	@Test
	public void cameraAndAlbumPicturesAreUploadedAndShown() throws Exception {
		// Registers the provider under the media store's authority, so the screen's media queries
		// reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		logIn("o1", "Alice");
		IvpMyProfileActivity p = open();

		chooser(p).performItemClick(null, 0, 0);
		Intent camera = shadowOf(p).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The camera result carries no data, so the screen must use the EXTRA_OUTPUT URI it chose,
		// whose last segment is the digits-plus-.jpg name checked below.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		Intent describe = shadowOf(p).getNextStartedActivity();
		assertEquals(IvpDescribleUploadPictureActivity.class.getName(), describe.getComponent().getClassName());
		assertEquals("uri", describe.getStringExtra("type"));
		String name = describe.getStringExtra("name");
		assertTrue(name, name.matches("[0-9]+\\.jpg"));
		assertEquals(name, ((Uri) describe.getParcelableExtra("uri")).getLastPathSegment());

		chooser(p).performItemClick(null, 1, 1);
		Intent album = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		assertEquals("image/*", album.getType());
		Uri picked = Uri.parse("content://media/external/images/media/172");
		shadowOf(p).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		describe = shadowOf(p).getNextStartedActivity();
		assertEquals(picked, describe.getParcelableExtra("uri"));
		assertEquals("172.jpg", describe.getStringExtra("name"));

		shadowOf(p).receiveResult(describe, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("photoes", photos(9)));
		// Nine photos come back but the grid shows eight, and the no-picture text is hidden.
		assertEquals(8, ((GridView) Screens.tagged(p, "gv_photo")).getAdapter().getCount());
		assertEquals(View.GONE, Screens.tagged(p, "tv_noPicture").getVisibility());
	}

	@Test
	public void uploadNeedsTheLoadedProfile() throws Exception {
		logIn("o1", "Alice");
		// Without a network the profile never loads, so the upload click must open no chooser.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		IvpMyProfileActivity p = Robolectric.buildActivity(IvpMyProfileActivity.class).setup().get();
		Screens.tagged(p, "btn_upload").performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// Recreated while the camera ran: created again, its result comes before onResume.
		p = Robolectric.buildActivity(IvpMyProfileActivity.class).create().get();
		p.onActivityResult(1003, Activity.RESULT_OK, null);
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void aPhotoTapOpensTheViewer() throws Exception {
		logIn("o1", "Alice");
		IvpMyProfileActivity p = open();
		// The same photoes extra as the describe result, delivered with request code 1005, fills
		// the grid.
		p.onActivityResult(1005, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("photoes", photos(2)));

		((GridView) Screens.tagged(p, "gv_photo")).performItemClick(null, 1, 1);

		Intent viewer = shadowOf(p).getNextStartedActivity();
		assertEquals(IvpImageSwitchActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(2, viewer.getParcelableArrayListExtra("photolist").size());
		// Tapping item 1 passes the whole list, selectedId 1 and the owner's nickname.
		assertEquals(1, viewer.getIntExtra("selectedId", -1));
		assertEquals("Alice", viewer.getStringExtra("nickname"));
	}

	@Test
	public void inviteSignsInToQqUnlessItsCachedTokenIsValid() throws Exception {
		logIn("o1", "Alice");
		IvpMyProfileActivity p = open();

		// Logs are cleared before each click, so the counts belong to that click alone.
		ShadowLog.clear();
		click(p, "invite_group");
		Screens.waitFor(() -> ShadowLog.getLogsForTag("Tencent").size() == 2);
		assertTrue(ShadowLog.getLogsForTag("Tencent").get(0).msg.startsWith("login"));
		assertTrue(ShadowLog.getLogsForTag("Tencent").get(1).msg.startsWith("invite"));
		// The first click logs in to QQ, then invites, and stores an expiry later than now.
		assertTrue(CommonData.getUserInfoExpiresIn(app) > System.currentTimeMillis());

		ShadowLog.clear();
		click(p, "invite_group");
		// With that expiry still ahead, the second click only invites, checked at once without
		// waiting.
		assertEquals(1, ShadowLog.getLogsForTag("Tencent").size());
		assertTrue(ShadowLog.getLogsForTag("Tencent").get(0).msg.startsWith("invite"));
	}
}
