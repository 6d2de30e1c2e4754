package com.google.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: it logs the ad request and shows no ad.
 */
public class AddActivity {
	private String _sAppId;

	private AddActivity() {
	}

	public static AddActivity getInstance(Activity activity) {
		return new AddActivity();
	}

	public void setappId(String appid) {
		_sAppId = appid;
	}

	public void sendRequest(int count) {
		Log.i("AddActivity", "ad request for " + _sAppId + ", count " + count + ": no ad is shown");
	}
}
