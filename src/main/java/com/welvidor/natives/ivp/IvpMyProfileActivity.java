/*
 * Shows the signed-in user's own profile screen and its photo uploads. onResume fetches the
 * profile on a worker thread, and the raw reply goes through the main-thread handler to
 * notifyProfileInfoResult and SetMyProfile. These fill the mMyProfile and mMassInfo fields that
 * UpdateProfile renders. Clicks are routed by view tag to the follow and fans lists, profile
 * editing, the society page, the zone page and an invite flow that may log in first. Uploads run
 * from a chooser dialog to the camera or gallery, then to a describe-and-upload screen whose
 * returned photo list feeds the thumbnail grid.
 */
package com.welvidor.natives.ivp;

import air.ivp.qq.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.PhotoInfo;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.welvidor.natives.ivp.util.UserLevelUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpMyProfileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "IvpMyProfileActivity";
	/**
	 * Uid the loaded profile belongs to; onResume compares it with the logged-in uid so that
	 * switching accounts triggers a reload.
	 */
	private int mMyUid;
	/**
	 * Stays null until a reply parses completely, and is reset to null when parsing fails; the
	 * follow, fans, edit, charge and upload actions do nothing while it is null.
	 */
	private MyProfile mMyProfile;
	private View rootView;
	/**
	 * Filled only from an upload result in onActivityResult; the grid shows at most eight entries,
	 * while onItemClick passes the whole list on.
	 */
	public ArrayList<PhotoInfo> mPhotoList;
	private TextView mNickText;
	private ImageView mHeadPortraitImg;
	private ImageView mLevelImg;// 用户等级
	private ImageView mVipImg;
	private LinearLayout enterZoneLayout;
	private TextView mSocietiesText;
	private ImageView mSocietiesImg;
	private LinearLayout mHostOrgLayout;
	private TextView mNoPictureText;
	private LinearLayout profileLayout;

	private TextView mVirtualCurrencyText;
	private Button mBtnCharge;

	private LinearLayout mHostLvlLayout;
	private TextView mCurHostExp;
	private TextView mNextHostExp;
	private ImageView mCurHostLvl;
	private ImageView mNextHostLvl;
	private ProgressBar mHostLvlPB;

	private TextView mCurRichExp;
	private TextView mNextRichExp;
	private ImageView mCurRichLvl;
	private ImageView mNextRichLvl;
	private ProgressBar mRichLvlPB;

	private LinearLayout mNotifyLayout;
	private TextView mRoomNotification;

	private TextView mFollowText;
	private TextView mFansText;

	/**
	 * Values of Message.what, posted from the worker thread in requestDataFromProfileInfo and
	 * dispatched in handler.
	 */
	private static final int MESSAGE_CODE_NET_ERROR = 0;
	private static final int MESSAGE_CODE_PROFILE = 1;
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult, so each must stay
	 * distinct from the others.
	 */
	private static final int REQUEST_CODE_MODIFY = 1001;
	private static final int REQUEST_CODE_CHARGE = 1002;

	private static final int MESSAGE_CODE_EXCHANGE = 2;
	protected static final int TAKEPICTUREBYCAMERA = 1003;
	protected static final int FROMPHOTOES = 1004;
	protected static final int UPLOADPICTURESUCCESS = 1005;

	
	/**
	 * Built on the first upload click and only re-shown after that, so its list and listener are
	 * set up once.
	 */
	private Dialog dialog;
	private ListView list;
	private GridAdapter gadapter;
	/**
	 * Scratch holder reassigned by getView for whichever cell it is binding; it carries no state
	 * from one cell to the next.
	 */
	private ViewHolder mHolder;

	
	/**
	 * File name the camera is told to write to; it is set just before the camera starts and read
	 * back in onActivityResult to rebuild the same path.
	 */
	private String mImageName;
	/**
	 * Created on first use in setImageView and shared by the avatar, the society logo and the
	 * grid.
	 */
	private AsyncImageLoader mImageLoad;

	public MassInfo mMassInfo;
	/**
	 * Permissions asked for when qqInvite has to log in.
	 */
	private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
	private Tencent mTencent;
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views, which the
	 * worker thread must not do.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CODE_NET_ERROR:
				showToast(getString(SystemUtils.getStringResourceId(R.string.a_common_msg_no_net)));
				break;
			case MESSAGE_CODE_PROFILE:
				String result = (String) msg.obj;
				Log.d(TAG, "profile result = " + result);
				notifyProfileInfoResult(result);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One toast is reused so that quick messages replace the text instead of queueing up.
	 */
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up by tag rather than id, and onClick dispatches on the same tag
		// strings, so the layout's tags must match these literals.
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_ivp_my_profile, null);
		setContentView(rootView);
		
		Button btnBack = (Button) rootView.findViewWithTag("btn_back");
		btnBack.setOnClickListener(this);

		profileLayout = (LinearLayout) rootView.findViewWithTag("profile_group");
		profileLayout.setOnClickListener(this);
        
        mHeadPortraitImg = (ImageView) rootView.findViewWithTag("img_headprotrait");
		mLevelImg = (ImageView) rootView.findViewWithTag("img_level");
		mVipImg = (ImageView) rootView.findViewWithTag("img_vip");
		mNickText = (TextView) rootView.findViewWithTag("tv_nickname");

		enterZoneLayout = (LinearLayout) rootView.findViewWithTag("enterZone");
		enterZoneLayout.setVisibility(View.GONE);
		enterZoneLayout.setOnClickListener(this);

		mVirtualCurrencyText  = (TextView) rootView.findViewWithTag("tv_virtual_currency");
		mBtnCharge = (Button) rootView.findViewWithTag("btnCharge");
		mBtnCharge.setOnClickListener(this);

		mHostLvlLayout = (LinearLayout) rootView.findViewWithTag("hostLvlLayout");
		mHostLvlLayout.setVisibility(View.GONE);
		mCurHostExp = (TextView) rootView.findViewWithTag("tvCurrentHostExp");
		mNextHostExp = (TextView) rootView.findViewWithTag("tvNextHostExp");
		mCurRichExp = (TextView) rootView.findViewWithTag("tvCurrentRichExp");
		mNextRichExp = (TextView) rootView.findViewWithTag("tvNextRichExp");
		mCurHostLvl = (ImageView) rootView.findViewWithTag("curHostLvl");
		mNextHostLvl = (ImageView) rootView.findViewWithTag("nextHostLvl");
		mHostLvlPB = (ProgressBar) rootView.findViewWithTag("hostLvlPB");
		mCurRichLvl = (ImageView) rootView.findViewWithTag("curRichLvl");
		mNextRichLvl = (ImageView) rootView.findViewWithTag("nextRichLvl");
		mRichLvlPB = (ProgressBar) rootView.findViewWithTag("richLvlPB");

		mNotifyLayout = (LinearLayout) rootView.findViewWithTag("notifyLayout");
		mNotifyLayout.setVisibility(View.GONE);
		mRoomNotification = (TextView) rootView.findViewWithTag("tv_roomNotification");

		LinearLayout lv = (LinearLayout)rootView.findViewWithTag("follow_group");
		lv.setOnClickListener(this);
		lv = (LinearLayout)rootView.findViewWithTag("fans_group");
		lv.setOnClickListener(this);

		mFollowText = (TextView) rootView.findViewWithTag("tv_follow");
		mFansText = (TextView) rootView.findViewWithTag("tv_fans");

		mHostOrgLayout = (LinearLayout) rootView.findViewWithTag("host_org_group");
		mHostOrgLayout.setVisibility(View.GONE);
		mHostOrgLayout.setOnClickListener(this);

		mSocietiesText = (TextView)rootView.findViewWithTag("tv_societies");
		mSocietiesImg = (ImageView) rootView.findViewWithTag("image_societies");

		lv = (LinearLayout)rootView.findViewWithTag("invite_group");
		lv.setOnClickListener(this);

		mNoPictureText = (TextView) rootView.findViewWithTag("tv_noPicture");
		// The grid starts empty because getCount returns 0 while mPhotoList is null.
		GridView grid = (GridView) rootView.findViewWithTag("gv_photo");
		gadapter = new GridAdapter();
		grid.setAdapter(gadapter);
		grid.setOnItemClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A uid of 0 or less means nobody is logged in, so the screen closes. Otherwise it reloads
		// only when nothing is loaded yet or a different user has logged in, so returning from
		// child screens keeps the current profile.
		if(CommonData.getUserInfo(this).uid<=0){
			finish();
		}else if(mMyProfile==null||mMyUid!=CommonData.getUserInfo(this).uid){
			mMyUid = CommonData.getUserInfo(this).uid;
			requestDataFromProfileInfo();
		}
	}

	@Override
	public void finish() {
		Intent it = new Intent();
		setResult(RESULT_OK, it);
		super.finish();
	}
	
	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		// Branches are chosen by the clicked view's tag; a tag with no match does nothing.
		if ("host_org_group".equals(tag)) {
			if(mMassInfo!=null){
				Intent it = new Intent(this, IvpSocietiesInformationActivity.class);
				it.putExtra("massName", mMassInfo.getName());
				it.putExtra("massId", mMassInfo.getId());
				it.putExtra("imaUrl", mMassInfo.getLogoUrl());
				startActivity(it);
			}
		} else if ("btn_back".equals(tag)) {
			finish();
		} else if ("follow_group".equals(tag)) {
			if (mMyProfile != null) {
				// A zero count shows a toast instead of opening an empty list; IvpFollowActivity
				// gets type 1 for the people followed and type 0 for fans.
				if (mMyProfile.getFollowNum() == 0) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.a_history_user_no_follow)));
				} else {
					MobclickAgent.onEvent(this, "ivp_selfinfo_cli_follow", MobclickAgentEvent.getParam(this));
					Intent it = new Intent(this, IvpFollowActivity.class);
					it.putExtra("uid", mMyUid);
					it.putExtra("type", 1);
					startActivity(it);
				}
			}
		} else if ("fans_group".equals(tag)) {
			if (mMyProfile != null) {
				if (mMyProfile.getFansNum() == 0) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.a_history_user_no_fans)));
				} else {
					MobclickAgent.onEvent(this, "ivp_selfinfo_cli_fans", MobclickAgentEvent.getParam(this));
					Intent it = new Intent(this, IvpFollowActivity.class);
					it.putExtra("uid", mMyUid);
					it.putExtra("type", 0);
					startActivity(it);
				}
			}
		} else if ("profile_group".equals(tag)) {
			if (mMyProfile != null) {
				MobclickAgent.onEvent(this, "ivp_selfinfo_cli_modify", MobclickAgentEvent.getParam(this));
				Intent it = new Intent(this, IvpModifyProfileActivity.class);
				it.putExtra("avatarUrl", mMyProfile.getAvatarUrl());
				it.putExtra("nickname", mMyProfile.getNickname());
				it.putExtra("gender", mMyProfile.getGender());
				// Location is always sent as an empty string.
				it.putExtra("location", "");
				it.putExtra("uploadUrl", mMyProfile.getUploadUrl());
				// The edited values come back in onActivityResult under REQUEST_CODE_MODIFY.
				startActivityForResult(it, REQUEST_CODE_MODIFY);
			}
		} else if ("btnCharge".equals(tag)) {
			if (mMyProfile != null) {
				MobclickAgent.onEvent(this, "ivp_selfinfo_cli_charge", MobclickAgentEvent.getParam(this));
				// Charging only logs the event and shows a not-available message.
				Toast.makeText(this, SystemUtils.getStringResourceId(R.string.a_common_msg_no_function), Toast.LENGTH_LONG).show();
			}
		} else if("enterZone".equals(tag)) {
			MobclickAgent.onEvent(this, "ivp_hostinfo_cli_zone", MobclickAgentEvent.getParam(this));
			Intent it =new Intent(this,IvpHostZoneActivity.class);
			startActivity(it);	
		} else if("invite_group".equals(tag)) {
			MobclickAgent.onEvent(this, "ivp_selfinfo_cli_sandtoqq", MobclickAgentEvent.getParam(this));
			qqInvite();
		}
	}

	// 生成图片名
	public String GenImageName() {
		// Current time in milliseconds plus ".jpg", for example 1500000000000.jpg; two calls in
		// the same millisecond give the same name.
		return Calendar.getInstance().getTimeInMillis() + ".jpg";
	}

	public void onUploadDialogCreateClick(View view) {
		// The event is logged even when the method returns early below.
		sendUserData("ivp_hostinfo_cli_loadpic");
		// An upload needs the profile's upload address, so nothing opens before it has loaded.
		if (mMyProfile == null)
			return;
		if (dialog == null) {
			View views = getLayoutInflater().inflate(R.layout.a_common_dailog_list, null);
			dialog = new AlertDialog.Builder(this).create();
			// show() comes before the window's content is replaced, because AlertDialog installs
			// its own content the first time it is shown.
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			list = (ListView) views.findViewWithTag("list");
			// The list rows come from a string array resource, and their order decides the branch
			// in onItemClick below.
			String[] source = getResources().getStringArray(SystemUtils.getStringResourceId(R.array.a_pull_refresh_more));

			ArrayAdapter<String> simple = new ArrayAdapter<String>(this, R.layout.a_simple_item, source);
			list.setAdapter(simple);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 1 opens the gallery; any other position, including 0, opens the
					// camera.
					switch (position) {
					case 1:// 相册
						// 万能的隐式intent
						sendUserData("ivp_hostinfo_cli_album");
						Intent intent1 = new Intent();
						// 设置intent的action
						intent1.setAction(Intent.ACTION_PICK);
						// 设置intent的类别
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// 设置选择的数据的数据类别
						intent1.setType("image/*");
						startActivityForResult(intent1, FROMPHOTOES);
						dialog.dismiss();
						break;
					default://相机
						sendUserData("ivp_hostinfo_cli_camera");
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera result carries no path, so the name is kept in a field and
						// the same external-storage path is rebuilt after the camera returns.
						mImageName = GenImageName();
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory()
										+ "/"
										+ mImageName)));
						startActivityForResult(intent, TAKEPICTUREBYCAMERA);
						dialog.dismiss();
						break;
					}
				}
			});

			dialog.getWindow().setContentView(views);
		} else {
			dialog.show();
		}

	}

	/**
	 * Runs the MediaStore DATA query synchronously on the calling thread and returns that column
	 * from the first row. It throws if the query gives no cursor or lacks the column, so the
	 * caller wraps it in a try.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null,
				null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);//返回绝对路径 名如：/storage/sdcard0/jltv_test/172.jpg
		cursor.close();
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancel, is ignored for every request code.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			// 处理修改基本个人信息
			case REQUEST_CODE_MODIFY:
				// Both the local profile and the shared user info are updated, so other screens
				// see the new avatar and nickname, and then the screen is redrawn.
				mMyProfile.avatarUrl = data.getStringExtra("avatarUrl");
				CommonData.getUserInfo(this).avatarUrl = mMyProfile.avatarUrl;
				mMyProfile.nickname = data.getStringExtra("nickname");
				CommonData.getUserInfo(this).nickName = mMyProfile.nickname;
				mMyProfile.gender = data.getIntExtra("gender", 0);
				UpdateProfile();
				break;
			case REQUEST_CODE_CHARGE:
				requestDataFromProfileInfo();
				break;
			// 处理相机 返回来的数据
			case TAKEPICTUREBYCAMERA:
				// Recreated while the camera ran, this screen has no profile and no upload address
				// until onResume loads it again; the picture stays in its file.
				if (mMyProfile == null)
					break;
				Intent idescribe = new Intent(this,IvpDescribleUploadPictureActivity.class);
				// 存储在内存中的图片信息bitmap,和具体名称
				idescribe.putExtra("type", "bitmap");
				// Same path the camera was told to write to in onUploadDialogCreateClick.
				File picture = new File(Environment.getExternalStorageDirectory()
						+ "/" + mImageName);
				idescribe.putExtra("uploadUrl", mMyProfile.getUploadUrl());
				idescribe.putExtra("type", "uri");
				idescribe.putExtra("uri", Uri.fromFile(picture));
				idescribe.putExtra("name", mImageName);
				startActivityForResult(idescribe, UPLOADPICTURESUCCESS);
				break;
				//处理 相册 返回来的数据
			case FROMPHOTOES:

				if (data == null) {
					Log.e(TAG, "return a null picture");
					break;
				}
				Uri uri = data.getData();
				try {
					// The path is only used to derive a file name; the upload screen gets the
					// content uri itself.
					String path = getRealPathFromURI(uri);
					// 获取文件名字
					String name = path;
					// Keeps the text after the last slash, for example
					// "/storage/sdcard0/pics/172.jpg" gives "172.jpg"; a path with no slash is
					// used whole.
					if (path.contains("/")) {
						name = path.substring(path.lastIndexOf("/") + 1,
								path.length());
					}

					Intent idescribes = new Intent(this,IvpDescribleUploadPictureActivity.class);
					idescribes.putExtra("uploadUrl", mMyProfile.getUploadUrl());
					idescribes.putExtra("type", "uri");
					idescribes.putExtra("uri", uri);
					idescribes.putExtra("name", name);
					startActivityForResult(idescribes, UPLOADPICTURESUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOADPICTURESUCCESS:
				// 保存Photo
				ArrayList<PhotoInfo> newData = data.getParcelableArrayListExtra("photoes");
				if (newData != null && !newData.isEmpty()) {
					mPhotoList = newData;
					mNoPictureText.setVisibility(View.GONE);
					gadapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void requestDataFromProfileInfo() {
		// A status of 0 is handled as having no network, so no request is made and no dialog is
		// shown.
		if (HttpTools.getNetworkStatus(this) == 0) {
			showToast(getString(SystemUtils.getStringResourceId(R.string.a_common_msg_no_net)));
		} else {
			final WaitingDialog dlg = new WaitingDialog(this);
			// Cancelling the waiting dialog closes the whole screen, not just the request.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dlg.show();
			dlg.setDialogWindowStyle();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result;
					// The request body is built from mMyUid, which onResume set before starting
					// this thread.
					JSONObject actJson = ProtocolUtils.getMyHistoryJsonObject(mMyUid);
					Log.d(TAG, "我的资料请求Json = " + actJson);
					result = HttpTools.post(IvpMyProfileActivity.this, ProtocolUtils.getProtocolUrl(1020),
									actJson.toString(), CommonData.getUserInfo(IvpMyProfileActivity.this).sessionId);
					// A null or empty reply is reported through the handler as a network error.
					if (result != null && !"".equals(result)) {
						Message msg = new Message();
						msg.what = MESSAGE_CODE_PROFILE;
						msg.obj = result;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(MESSAGE_CODE_NET_ERROR);
					}
					dlg.dismiss();
				}
			}).start();
		}
	}

	private void notifyProfileInfoResult(String data) {
		// The bare replies "1", "2" and "3" are treated as network failures and get the no-network
		// toast instead of being parsed.
		if (data.equals("1") || data.equals("2") || data.equals("3")) {
			showToast(getString(SystemUtils.getStringResourceId(R.string.a_common_msg_no_net)));
		} else {
			try {
				JSONObject json = new JSONObject(data);
				String retCode = json.getString("code");
				if (retCode.equals("200")) {
					JSONObject jsonObj = json.getJSONObject("data");
					SetMyProfile(jsonObj);
				} else if (retCode.equals("501") || retCode.equals("701")) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.a_my_profile_msg_not_exist)));
				} else if (retCode.equals("401") || retCode.equals("10032")) {
					showToast(getString(SystemUtils.getStringResourceId(R.string.a_common_msg_session_missing)));
					Intent it = new Intent(this, IvpUserLoginActivity.class);
					startActivity(it);
				} else {
					// Any other code shows the server's message; if "message" is missing, the
					// JSONException is caught and logged below.
					showToast(json.getString("message"));
				}
			} catch (JSONException e) {
				Log.d(TAG, "[notifyProfileInfoResult] json exception!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * getString, getInt and getLong throw on a missing key, so one absent field abandons the whole
	 * profile. The server's followingNum feeds the follow count and followedNum the fans count.
	 */
	private void SetMyProfile(JSONObject jsonObj) {

		try {
			if (jsonObj != null) {
				mMyProfile = new MyProfile();
				mMyProfile.setNickname(jsonObj.getString("nickname"));
				mMyProfile.setAvatarUrl(jsonObj.getString("avatarUrl"));
				mMyProfile.setLevel(jsonObj.getInt("level"));
				mMyProfile.setRichLevel(jsonObj.getInt("richLevel"));
				mMyProfile.setVip(jsonObj.getInt("vip"));
				mMyProfile.setGender(jsonObj.getInt("gender"));
				mMyProfile.setFollowNum(jsonObj.getInt("followingNum"));
				mMyProfile.setFansNum(jsonObj.getInt("followedNum"));
				mMyProfile.setVirtualCurrency(jsonObj.getLong("virtualCurrency"));
				mMyProfile.setIsAuthentication(jsonObj.getInt("isAuthentication"));
				mMyProfile.setRoomNotification(jsonObj.getString("pnotice"));
				mMyProfile.setUploadUrl(jsonObj.getString("uploadUrl"));

				mMyProfile.setRichExp(jsonObj.getLong("levelamount"));
				// A next-level value of -1 marks the top level; the current amount is used in its
				// place so that the bar shows full, for example 5000 * 100 / 5000 = 100.
				if(jsonObj.getInt("nextlevelamount") == -1){
					mMyProfile.setNextRichExp(jsonObj.getLong("levelamount"));
				}else{
					mMyProfile.setNextRichExp(jsonObj.getLong("nextlevelamount"));
				}
				// Host experience follows the same -1 rule as the rich-level values above.
				mMyProfile.setHostExp(jsonObj.getInt("levelscore"));
				if(jsonObj.getInt("nextlevelscore") == -1){
					mMyProfile.setNextHostExp(jsonObj.getLong("levelscore"));
				}else{
					mMyProfile.setNextHostExp(jsonObj.getLong("nextlevelscore"));
				}

				// Society data is read only for authenticated accounts, and a massId of 0 or no
				// massInfo means there is no society to show.
				mMassInfo = null;
				if(mMyProfile.getIsAuthentication() == 1){
					JSONObject massObj = jsonObj.optJSONObject("massInfo");

					if(massObj!=null && massObj.length() != 0 && massObj.getInt("massId") != 0){
						mMassInfo = new MassInfo();
						mMassInfo.setId(massObj.getInt("massId"));
						mMassInfo.setName(massObj.getString("massName"));
						mMassInfo.setLogoUrl(massObj.getString("logoUrl"));
					}
				}
				// Rendering happens only after every field has parsed.
				UpdateProfile();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply missing a field leaves no half-filled profile, so onResume asks again.
			mMyProfile = null;
		}
	}

	private void UpdateProfile() {
		// The zone entry, host level bar, room notice and society row all start hidden in onCreate
		// and are only ever made visible here when isAuthentication is 1. The society row is hidden
		// again first, for a user without one.
		mHostOrgLayout.setVisibility(View.GONE);
		if(1 == mMyProfile.getIsAuthentication()){
			enterZoneLayout.setVisibility(View.VISIBLE);
		}
		// Tag -1 is the avatar and -2 the society logo, kept apart from the grid's tags 0 to 7 so
		// that loader callbacks reach the right view.
		setImageView(mHeadPortraitImg, mMyProfile.getAvatarUrl(), -1);
		mNickText.setText(mMyProfile.getNickname());
		
		int resId;
		// The level badge shows the host level for authenticated users and the rich level for
		// everyone else.
		if(mMyProfile.getIsAuthentication() == 1){
			resId = UserLevelUtils.getHostLevelDrawableID(mMyProfile.getLevel());
		}else{
			resId = UserLevelUtils.getRichLevelDrawableID(mMyProfile.getRichLevel());
		}
		mLevelImg.setImageResource(resId);

		if (mMyProfile.getVip() > 0) {
			mVipImg.setVisibility(View.VISIBLE);
			mVipImg.setImageResource(UserLevelUtils.getVipLevelDrawableID(mMyProfile.getVip()));
		} else {
			mVipImg.setVisibility(View.GONE);
		}

		if(mMyProfile.getIsAuthentication() == 1){
			mHostLvlLayout.setVisibility(View.VISIBLE);
			mCurHostExp.setText(""+mMyProfile.getHostExp());
			mNextHostExp.setText(""+mMyProfile.getNextHostExp());
			mCurHostLvl.setImageResource(UserLevelUtils.getHostLevelDrawableID(mMyProfile.getLevel()));
			mNextHostLvl.setImageResource(UserLevelUtils.getHostGrayLevelDrawableID(mMyProfile.getLevel() + 1));	
			// Percentage of the way to the next level, worked out in long before the cast, for
			// example 300 * 100 / 1200 = 25.
			mHostLvlPB.setProgress((int)(mMyProfile.getHostExp()*100/mMyProfile.getNextHostExp()));
		}

		mCurRichExp.setText(""+mMyProfile.getRichExp());
		mNextRichExp.setText(""+mMyProfile.getNextRichExp());
		mCurRichLvl.setImageResource(UserLevelUtils.getRichLevelDrawableID(mMyProfile.getRichLevel()));
		mNextRichLvl.setImageResource(UserLevelUtils.getRichGrayLevelDrawableID(mMyProfile.getRichLevel() + 1));
		mRichLvlPB.setProgress((int)(mMyProfile.getRichExp()*100/mMyProfile.getNextRichExp()));


		mFollowText.setText(String.valueOf(mMyProfile.getFollowNum()));
		mFansText.setText(String.valueOf(mMyProfile.getFansNum()));
		mVirtualCurrencyText.setText(String.valueOf(mMyProfile.getVirtualCurrency()));

		if(mMyProfile.getIsAuthentication() == 1){
			mNotifyLayout.setVisibility(View.VISIBLE);
			String notification = mMyProfile.getRoomNotification();
			// An empty notice leaves the text view's existing content in place.
			if(!TextUtils.isEmpty(notification))
				mRoomNotification.setText(notification);
			if(mMassInfo!=null){
				mHostOrgLayout.setVisibility(View.VISIBLE);
				mSocietiesText.setText(mMassInfo.getName());
				setImageView(mSocietiesImg, mMassInfo.getLogoUrl(), -2);
			}
		}
	}

	/**
	 * Tags the view with the position, then sets a cached bitmap right away or starts an async
	 * load. The load callback finds its view by tag under rootView, so the image lands on
	 * whichever view holds that tag when the load finishes.
	 */
	private void setImageView(ImageView iv, String imgUrl, int position) {
		if (mImageLoad == null) {
			mImageLoad = new AsyncImageLoader(new OnImageLoadListener() {
				public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position) {
					ImageView iv = (ImageView) rootView.findViewWithTag(position);
					// A missing view, a null bitmap or a recycled bitmap is skipped, so the view
					// keeps its current image.
					if (iv != null && bitmap != null && !bitmap.isRecycled()) {
						iv.setImageBitmap(bitmap);
					}
				}
			});
		}
		iv.setTag(position);
		Bitmap bitmap = mImageLoad.loadBitmapFromCache(imgUrl);
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
		} else {
			mImageLoad.loadBitmap(imgUrl, position);
		}

	}

	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int count = 0;
			if (mPhotoList != null) {
				count = mPhotoList.size();
			}
			// Shows at most eight thumbnails whatever the list size.
			return (count > 8) ? 8 : count;
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; the list is read through mPhotoList by getView and onItemClick.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A recycled cell is reused only when it already carries a ViewHolder tag; otherwise a
			// new cell is inflated.
			if (convertView == null || convertView.getTag() == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(IvpMyProfileActivity.this).inflate(
						R.layout.a_grad_host_item, null);
				mHolder.image_live = (ImageView) convertView.findViewWithTag("live");
				mHolder.image_picture = (ImageView) convertView.findViewWithTag("gridItem");
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.image_live.setVisibility(View.INVISIBLE);
			// Square cells take a quarter of the parent's width less 3 dp, for example (1080 - 3 *
			// 3.0) / 4 = 267 px after truncation; sizing is skipped while the parent is not yet
			// measured.
			if(parent.getMeasuredWidth()!=0){
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int width = (int)((parent.getMeasuredWidth()-3*dm.density)/ 4);
				convertView.setLayoutParams(new AbsListView.LayoutParams(width,width));
			}
			// The grid position doubles as the image tag, so it matches the tag the load callback
			// looks for.
			setImageView(mHolder.image_picture, mPhotoList.get(position).getSmallUrl(), position);
			return convertView;
		}
	}

	class ViewHolder {
		ImageView image_live;
		ImageView image_picture;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(this, IvpImageSwitchActivity.class);
		it.putParcelableArrayListExtra("photolist", mPhotoList);
		it.putExtra("selectedId", position);
		it.putExtra("nickname", CommonData.getUserInfo(this).nickName);
		startActivity(it);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Logs an analytics event under the given name with the shared parameters.
	 */
	public void sendUserData(String content) {
		MobclickAgent.onEvent(this, content, MobclickAgentEvent.getParam(this));
	}

	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	public void qqInvite() {
		Log.d(TAG, "qqinvite");
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// The stored expiry is an absolute time in milliseconds; this turns it into seconds left,
		// for example 90000 ms ahead gives 90.
		long expiresIn = (CommonData.getUserInfoExpiresIn(this) - System
				.currentTimeMillis()) / 1000;
		// A saved token is restored only while it has time left; otherwise the session check below
		// sends the user to log in.
		if (expiresIn > 0) {
			mInfo[0] = CommonData.getUserInfoAccessToken(this);
			mInfo[1] = CommonData.getUserInfoOpenid(this);
			mInfo[2] = String.valueOf(expiresIn);
			mTencent.setOpenId(mInfo[1]);
			mTencent.setAccessToken(mInfo[0], mInfo[2]);
		}
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				// After login, the token, the openid and an absolute expiry (now plus expires_in
				// times 1000) are saved for the next call, and then the invite is sent.
				protected void doComplete(JSONObject values) {
					Log.d(TAG, "doComplete");
					try {
						mInfo[0] = values.getString("access_token");
						mInfo[1] = values.getString("openid");
						mInfo[2] = values.getString("expires_in");
						CommonData.setUserInfoOpenid(IvpMyProfileActivity.this, mInfo[1]);
						CommonData.setUserInfoExpiresIn(IvpMyProfileActivity.this,
								System.currentTimeMillis() + Long.parseLong(mInfo[2]) * 1000);
						CommonData.setUserInfoAccessToken(IvpMyProfileActivity.this,
								mInfo[0]);
						callQQInvite();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// Login failure or cancel is only logged by BaseUiListener, and no invite is sent.
			mTencent.login(this, SCOPE, listener);
		} else {
			callQQInvite();
		}
	}
	
	/**
	 * Holds the access token, the openid and the seconds left, in that order, as strings;
	 * setOpenId and setAccessToken read them by index.
	 */
	private String[] mInfo = new String[3];
	/**
	 * Needs mTencent to have been set up by qqInvite first; the invite's outcome is only logged.
	 */
	public void callQQInvite() {
		Bundle params = new Bundle();
		params.putString("picurl", "http://images.example/qzone/ivp/images/mobile_icon.png");
		params.putString("desc", "一个人的孤单，不如一群人狂欢！超人气美女秀场，与你视频直播面对面！");
		params.putString("act", "进入应用");
		mTencent.invite(this, params, new BaseUiListener());
	}

	/**
	 * Listener whose onComplete hands the reply to doComplete, which does nothing unless a
	 * subclass overrides it; errors and cancels are only logged.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Log.d(TAG, "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "onCancel");
		}
	}

	/**
	 * Holder filled by SetMyProfile; onActivityResult also writes its fields directly, since an
	 * inner class's private fields are open to the outer class.
	 */
	private class MyProfile {
		private String nickname;
		private int level;
		private int richLevel;
		private int vip;
		private String avatarUrl;
		private int followNum;
		private int fansNum;
		private long virtualCurrency;
		private String RoomNotification;
		private int isAuthentication;
		private int gender;
		private String uploadUrl;
		private long richExp;
		private long nextRichExp;
		private long hostExp;
		private long nextHostExp;

		public MyProfile() {

		}

		public String getRoomNotification() {
			return RoomNotification;
		}

		public void setRoomNotification(String roomNotification) {
			RoomNotification = roomNotification;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int getRichLevel() {
			return richLevel;
		}

		public void setRichLevel(int richLevel) {
			this.richLevel = richLevel;
		}

		public int getVip() {
			return vip;
		}

		public void setVip(int vip) {
			this.vip = vip;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		public int getFollowNum() {
			return followNum;
		}

		public void setFollowNum(int followNum) {
			this.followNum = followNum;
		}

		public int getFansNum() {
			return fansNum;
		}

		public void setFansNum(int fansNum) {
			this.fansNum = fansNum;
		}

		public long getVirtualCurrency() {
			return virtualCurrency;
		}

		public void setVirtualCurrency(long virtualCurrency) {
			this.virtualCurrency = virtualCurrency;
		}

		public int getIsAuthentication() {
			return isAuthentication;
		}

		public void setIsAuthentication(int isAuthentication) {
			this.isAuthentication = isAuthentication;
		}

		public int getGender() {
			return gender;
		}

		public void setGender(int gender) {
			this.gender = gender;
		}

		public String getUploadUrl() {
			return uploadUrl;
		}

		public void setUploadUrl(String uploadUrl) {
			this.uploadUrl = uploadUrl;
		}

		public long getRichExp() {
			return richExp;
		}

		public void setRichExp(long richExp) {
			this.richExp = richExp;
		}

		public long getNextRichExp() {
			return nextRichExp;
		}

		public void setNextRichExp(long nextRichExp) {
			this.nextRichExp = nextRichExp;
		}

		public long getHostExp() {
			return hostExp;
		}

		public void setHostExp(long hostExp) {
			this.hostExp = hostExp;
		}

		public long getNextHostExp() {
			return nextHostExp;
		}

		public void setNextHostExp(long nextHostExp) {
			this.nextHostExp = nextHostExp;
		}
	}

	/**
	 * Society id, name and logo; SetMyProfile creates one only for authenticated users whose
	 * massId is nonzero.
	 */
	private class MassInfo{
		private int id;
		private String name;
		private String logoUrl;

		public MassInfo(){

		}

		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getLogoUrl() {
			return logoUrl;
		}
		public void setLogoUrl(String logoUrl) {
			this.logoUrl = logoUrl;
		}
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
