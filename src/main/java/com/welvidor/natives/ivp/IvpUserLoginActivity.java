/*
 * Drives a QQ sign-in screen: a tap on the qqLogin view, or an automatic call 100 ms after start
 * when the screen is opened from the main screen with a stored openid, runs qqLogin. qqLogin
 * reuses a cached token if it is still valid and starts the Tencent login. Its callback fills
 * mInfo with the token, openid and lifetime, then getQQUserInfo fetches the simple profile, and
 * sendSimpleUserInfo posts all seven values to the server on a worker thread. The reply comes back
 * to the UI thread through handler message 1 (or 0 on failure), and notifyUserActivity stores the
 * session and leaves according to fromWhere. The mInfo array and openid field carry state between
 * these asynchronous steps.
 */
package com.welvidor.natives.ivp;

import air.ivp.qq.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class IvpUserLoginActivity extends Activity {
	private static final String TAG = "IvpNatives";

	// QQ login
	private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,"
			+ "add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,"
			+ "get_intimate_friends_weibo,match_nick_tips_weibo";
	/**
	 * Created anew on each qqLogin call; onActivityResult forwards to it only once it exists.
	 */
	private Tencent mTencent;

	/**
	 * Read from stored user info in onCreate, replaced by the openid from the Tencent login, and
	 * cleared on login error or cancel; notifyUserActivity saves it with the user info.
	 */
	private String openid = "";
	// about views
	private View rootView;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Shown when a login starts, and dismissed by message 0, by every listener failure, or at the
	 * end of notifyUserActivity.
	 */
	private WaitingDialog dlg = null;
	int fromActivity = -1; // 哪一个页面跳转过来的 0=主页面 1=签到页面，2=评论页面,

	// handler
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The handler is created on the UI thread, so the worker thread in sendSimpleUserInfo
			// posts here: what 0 reports failure, and what 1 carries the server reply string.
			switch (msg.what) {
			case 0:
				if(dlg != null) dlg.dismiss();
				showToast(getString(SystemUtils.getStringResourceId(2131165342)));
				break;
			case 1:
				// 提交QQ 登录
				String result = (String) msg.obj;
				Log.d(TAG,"result = "+result);
				notifyUserActivity(result);
				break;
			}
		}
	};

	/**
	 * Slots: 0 access token, 1 openid, 2 expires_in seconds as a string, 3 nickname, 4
	 * figureurl_2, 5 is_yellow_year_vip, 6 yellow_vip_level; 0 to 2 come from qqLogin or its login
	 * callback, 3 to 6 from getQQUserInfo.
	 */
	private String[] mInfo = new String[7];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_login, null);
		setContentView(rootView);

		// 初始化控件
		LinearLayout qqLogin = (LinearLayout) rootView.findViewWithTag("qqLogin");
		qqLogin.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				dlg = new WaitingDialog(mContext);
				dlg.show();
				dlg.setDialogWindowStyle();
				MobclickAgent.onEvent(mContext, "ivp_log_qq", MobclickAgentEvent.getParam(mContext));
				qqLogin();
			}

		});

		// The click listener reads mContext only when it runs, so assigning it after registration
		// still happens before any click can arrive.
		mActivity = IvpUserLoginActivity.this;
		mContext = this;

		openid = CommonData.getUserInfoOpenid(mContext);
		fromActivity = this.getIntent().getIntExtra("fromWhere", -1);
		// Automatic login happens only for fromWhere 0 with a stored openid; the button is hidden
		// and the 100 ms delay lets onCreate finish first. Every other case wipes the cached uid,
		// session, openid, expiry and token, so the user must sign in again.
		if(fromActivity==0 && !openid.equals("")){ // 主页面登录
			qqLogin.setVisibility(View.INVISIBLE);
			dlg = new WaitingDialog(mContext);
			dlg.show();
			dlg.setDialogWindowStyle();
			handler.postDelayed(new Runnable(){
				public void run() {
					qqLogin();
				}
			}, 100);
		}else{
			// 清空该用户 缓存
			CommonData.setUserInfoUid(this, -1);
			CommonData.setUserInfoSessionId(this, "");
			CommonData.setUserInfoOpenid(this, "");
			CommonData.setUserInfoExpiresIn(this, 0);
			CommonData.setUserInfoAccessToken(this, "");
		}
	}

	/**
	 * 登录成功，关闭 登录界面
	 * @param result 服务器返回的登录结果
	 */
	private void notifyUserActivity(String result) {
		// The strings "1", "2" and "3" are treated as failed requests rather than JSON and get the
		// same failure text as message 0.
		if(result.equals("1")||result.equals("2")||result.equals("3")){
			Log.d(TAG,"[notifyUserActivity] error! = "+result);
			showToast(getString(SystemUtils.getStringResourceId(2131165342)));
		}else{
			try {
				JSONObject userObject = new JSONObject(result);
				String retCode = userObject.getString("code");
				if(retCode.equals("200")){ // 登录成功
					CommonData.setUserInfo(mContext, userObject, "", "", openid);
					// Expiry is stored as absolute milliseconds: expires_in "7776000" at time T
					// stores T + 7,776,000,000, which qqLogin later turns back into remaining
					// seconds.
					CommonData.setUserInfoExpiresIn(this, System.currentTimeMillis()+Long.parseLong(mInfo[2])*1000);
					CommonData.setUserInfoAccessToken(this, mInfo[0]);
					
					MobclickAgent.onEvent(mContext, "ivp_log_succeed", MobclickAgentEvent.getParam(mContext));
					// fromWhere decides the exit: 0 opens the main screen, 1 and 2 return
					// RESULT_OK to the caller, anything else rejoins the chat room or just
					// closes.
					if(fromActivity ==0){
						Intent intent = new Intent(this, IvpMain3Activity.class);
						startActivity(intent);
						finish();
						return;
					}else if(fromActivity ==1){
						Intent intent = new Intent(this, IvpSignInActivity.class);
						intent.putExtra("login", true);
						setResult(RESULT_OK,intent);
						finish();
						return;
					}else if(fromActivity ==2){
						Intent intent = new Intent(this, IvpCommentsHostPictureActivity.class);
						setResult(RESULT_OK,intent);
						finish();
						return;
					}else{
						// To rejoin a room, it sends uid and sessionId from the reply plus the
						// current room values as a "Chatroom_Change" event to the native context;
						// if building the JSON throws, it returns early and leaves this screen
						// open.
						if(RoomCommonData.isInChatroom){
							Log.d(TAG,"LoginChatroom reconnect room!");
							JSONObject json = new JSONObject();
							try{
								json.put("userId", userObject.getInt("uid"));
								json.put("roomId", RoomCommonData.roomCurrentRoomId);
								json.put("nickname", RoomCommonData.roomCurrentNickname);
								json.put("pubId", RoomCommonData.roomCurrentPubId);
								json.put("sessionId", userObject.getString("sessionId"));
								json.put("level", RoomCommonData.roomCurrentLevel);
								Log.d(TAG,"LoginChatroom json ="+json.toString());
							}catch(JSONException e){
								e.printStackTrace();
								Log.d(TAG,"LoginChatroom json error!");
								return;
							}
							NativeANEActivity.freContext.dispatchStatusEventAsync("Chatroom_Change", json.toString());
							mActivity.finish();
							return;
						}else
							finish();
					}
				}else if(retCode.equals("501")||retCode.equals("701"))
					showToast(getString(SystemUtils.getStringResourceId(2131165343)));
				else{ // 显示原因
					showToast(userObject.getString("message"));
				}
			} catch (JSONException e) {
				Log.d(TAG,"[notifyUserActivity] json exception!");
				e.printStackTrace();
			}
		}
		// Every path that reaches here dismisses the dialog; the success branches that return
		// earlier finish the activity instead.
		if(dlg != null) dlg.dismiss();
	}

	private Toast toast = null;
	private void showToast(String message)
	{
		// A single Toast is reused so that quick successive messages replace its text instead of
		// queuing.
		if(toast == null)
			toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
		else
			toast.setText(message);
		toast.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d(TAG,"onKeyDown");
		boolean result = false;
		// If NativeANEActivity cannot be loaded, the screen simply closes. Otherwise, when a
		// native context exists, a logged-in user's uid and session are cleared and a
		// "KEYCODE_BACK" event is sent. The key is consumed either way, and the activity is not
		// finished here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(TAG,"onKeyDown -> KeyEvent.KEYCODE_BACK");
			try {
				Class.forName("com.welvidor.natives.ivp.NativeANEActivity");
			}catch(ClassNotFoundException e)
			{
				Log.d(TAG,"ClassNotFoundException");
				e.printStackTrace();
				finish();
				return true;
			}
			if(NativeANEActivity.freContext != null)	{
				CommonData.UserInfo info = CommonData.getUserInfo(mContext);
				if(info.uid > 0){ // 登录了，清除 该用户 缓存
					CommonData.setUserInfoUid(mContext, -1);
					CommonData.setUserInfoSessionId(mContext, "");
				}
				MobclickAgent.onPause(this);
				NativeANEActivity.freContext.dispatchStatusEventAsync("KEYCODE_BACK", "");
			}
			result = true;
		}else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	public void dismissDialog(){
		if(dlg != null)
			dlg.dismiss();
	}

	// QQ登录
	public void qqLogin()
	{
		Log.d(TAG,"qqLogin");
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		long qqLoginLastTime = CommonData.getUserInfoExpiresIn(mContext);
		long curMillis = System.currentTimeMillis();
		// Example: a stored expiry of T+3,600,000 ms checked at T+600,000 gives 3,000,000/1000 =
		// 3000 seconds, so the token is reused with expires_in "3000". A zero or negative result,
		// including a cleared expiry of 0, skips reuse.
		long loginTime = (qqLoginLastTime - curMillis) / 1000; // 剩余有效秒数
		if(loginTime > 0){
			mInfo[0] = CommonData.getUserInfoAccessToken(mContext);  // access_token
			mInfo[1] = CommonData.getUserInfoOpenid(mContext);
			mInfo[2] = String.valueOf(loginTime); // expires_in
			mTencent.setOpenId(mInfo[1]);
			mTencent.setAccessToken(mInfo[0], mInfo[2]);
		}
		IUiListener listener = new BaseUiListener()
		{
			@Override
			protected void doComplete(JSONObject values)
			{
				Log.d(TAG, "doComplete:" + values);
				try {
					// If a field is missing, the exception is printed, the remaining slots keep
					// their earlier values, and getQQUserInfo still runs.
					mInfo[0] = values.getString("access_token");
					mInfo[1] = values.getString("openid");
					mInfo[2] = values.getString("expires_in");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				openid = mInfo[1];
				getQQUserInfo();
			}
		};
		mTencent.login(this,SCOPE, listener);
	}

	/**
	 * 获取QQ用户信息，成功后提交登录
	 */
	public void getQQUserInfo()
	{
		// needReAuth is false, and this listener replaces the base doComplete anyway, so a 100030
		// reply never triggers reAuth here.
		String scope = "get_simple_userinfo";
		//scope为走openapi 请求方式
		BaseApiListener listener = new BaseApiListener(scope, false)
		{
			@Override
			protected void doComplete(JSONObject response, Object state) {
				try {
					int ret = response.getInt("ret"); // ret=0 access_token 是正确的
					// Only ret 0 goes on to the server login; any other reply fails the login
					// through message 0.
					if(ret == 0){
						mInfo[3] = response.getString("nickname");
						mInfo[4] = response.getString("figureurl_2");
						mInfo[5] = response.getString("is_yellow_year_vip");
						mInfo[6] = response.getString("yellow_vip_level");
						sendSimpleUserInfo();
					}else
						handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}

		};
		// has login
		mTencent.requestAsync("user/get_simple_userinfo", null, "GET", listener, null);
	}

	public void sendSimpleUserInfo(){
		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject qqloginJson = ProtocolUtils.getQQLoginJsonObject(
						mInfo[0], mInfo[1], mInfo[2],mInfo[3],mInfo[4],mInfo[5],mInfo[6]
				);
				Log.d(TAG,"commitLogin: qqloginJson = " + qqloginJson);
				// This runs off the UI thread because the post blocks. A null or empty reply is
				// reported as message 0; any other text, including the "1" to "3" error strings,
				// goes on as message 1.
				String result = HttpTools.post(mContext, ProtocolUtils.getProtocolUrl(1064),  qqloginJson.toString(), "");
				if(result == null || result.equals(""))
				{
					handler.sendEmptyMessage(0);
					return;
				}

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}


	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent data) {
		Log.d("TAG", "onActivityResult:" + requestCode);
		// The Tencent login result arrives as an activity result; forwarding it lets the SDK call
		// the listener given to login.
		if(mTencent!=null)
			mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The default doComplete asks for re-authorization on the UI thread only when ret is 100030
	 * and needReAuth is set. Each failure callback just dismisses the dialog and logs, with no
	 * toast.
	 */
	private class BaseApiListener implements IRequestListener
	{
		private String mScope = "all";
		private Boolean mNeedReAuth = false;
		public BaseApiListener(String scope,boolean needReAuth)
		{
			mScope = scope;
			mNeedReAuth = needReAuth;
		}
		@Override
		public void onComplete(final JSONObject response, Object state) {
			Log.d("IRequestListener.onComplete:", response.toString());
			doComplete(response,state);
		}

		protected void doComplete(JSONObject response, Object state) {
			try {
				int ret = response.getInt("ret");
				if (ret == 100030) {
					if (mNeedReAuth) {
						Runnable r = new Runnable() {
							public void run() {
								mTencent
										.reAuth(IvpUserLoginActivity.this,
												mScope, new BaseUiListener());
							}
						};
						IvpUserLoginActivity.this.runOnUiThread(r);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("TAG", response.toString());
			}

		}

		@Override
		public void onIOException(final IOException e, Object state) {
			dismissDialog();
			Log.d("IRequestListener.onIOException:", e.getMessage());

		}

		@Override
		public void onMalformedURLException(final MalformedURLException e, Object state) {
			dismissDialog();
			Log.d("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, Object state) {
			dismissDialog();
			Log.d("IRequestListener.onJSONException:", e.getMessage());

		}

		@Override
		public void onConnectTimeoutException(
				ConnectTimeoutException arg0, Object arg1) {
			dismissDialog();
			Log.d("IRequestListener.onConnectTimeoutException:", arg0.getMessage());
		}

		@Override
		public void onSocketTimeoutException(
				SocketTimeoutException arg0, Object arg1) {
			dismissDialog();
			Log.d("IRequestListener.SocketTimeoutException:", arg0.getMessage());
		}

		@Override
		public void onUnknowException(Exception arg0, Object arg1) {
			dismissDialog();
			Log.d("IRequestListener.onUnknowException:", arg0.getMessage());

		}

		@Override
		public void onHttpStatusException(HttpStatusException arg0,
										  Object arg1) {
			dismissDialog();
			Log.d("IRequestListener.HttpStatusException:", arg0.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException arg0, Object arg1) {
			dismissDialog();
			Log.d("IRequestListener.onNetworkUnavailableException:", arg0.getMessage());
		}

	}

	/**
	 * onComplete delegates to doComplete, which is empty here and filled in by qqLogin; error and
	 * cancel both clear openid and dismiss the dialog.
	 */
	private class BaseUiListener implements IUiListener
	{

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e)
		{
			Log.d(TAG,"code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
			openid = "";
			dismissDialog();
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "onCancel");
			openid = "";
			dismissDialog();
		}
	}
}
