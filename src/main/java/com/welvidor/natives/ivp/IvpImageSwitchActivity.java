package com.welvidor.natives.ivp;

import android.app.Activity;

/** A screen of the larger program that these screens only open. */
public class IvpImageSwitchActivity extends Activity {
}
