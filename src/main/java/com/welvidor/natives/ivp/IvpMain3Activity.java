package com.welvidor.natives.ivp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: the login screen when nobody is logged in, else My profile. */
public class IvpMain3Activity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		if (CommonData.getUserInfo(this).uid <= 0) {
			intent = new Intent(this, IvpUserLoginActivity.class);
			intent.putExtra("fromWhere", 0);
		} else
			intent = new Intent(this, IvpMyProfileActivity.class);
		startActivity(intent);
		finish();
	}
}
