/*
 * Splash screen that prepares local files and then opens CatalogueActivity. If the leiting list
 * page is missing, it first seeds the local folder from bundled assets. It then starts loading
 * LocalData and records whether a network is available. After one second it opens the catalogue in
 * "local" or "net" mode and finishes itself. The flag is static so other code can read it through
 * isNetworkConnected().
 */
package com.example.strategy1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class InitActivity extends Activity {
	
	/**
	 * These paths are computed once when the class loads, and every one is rooted at external
	 * storage.
	 */
	public static final String _sSDCardRoot=Environment.getExternalStorageDirectory().getPath();
	public static final String _sDataRoot=_sSDCardRoot+"/strategy";
	public static final String _sCatalogueDataPath=_sDataRoot+"/catalogue.json";
	public static final String _sLocalPath=InitActivity._sSDCardRoot+"/strategy/local";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.initlayout);
		// list.html marks an earlier copy; when it is absent, the three FileCopy calls run in
		// order against the local root.
		File file=new File(_sLocalPath+"/leiting/list.html");
		if(!file.exists())
		{
			FileCopy cp=FileCopy.LeitingCopy(InitActivity._sLocalPath);
			cp.leitingcreatefile();
			cp.leitinggetallstream(getAssets());
			cp.writeAll();
		}
		LocalData.getInstance().init();
		
	// The flag is only assigned here, so it keeps the state seen at startup.
	_IsNetworkConnected=isNetworkConnected(this);
	if(!_IsNetworkConnected)
	{
		new Handler().postDelayed(new Runnable(){
			public void run(){
				Intent intent=new Intent(InitActivity.this,CatalogueActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("type", "local");
				intent.putExtra("bundle", bundle);
				InitActivity.this.startActivity(intent);
				InitActivity.this.finish();
			}
		},1000);
		}
		else
		{
			new Handler().postDelayed(new Runnable(){
				public void run(){
					final Intent intent=new Intent(InitActivity.this,CatalogueActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("type", "net");
					intent.putExtra("bundle", bundle);
					InitActivity.this.startActivity(intent);
					InitActivity.this.finish();
				}
				},1000);
		}
	
	}
	
	
	private static boolean _IsNetworkConnected;
	
	/**
	 * Returns false for a null context or when there is no active network.
	 */
	private boolean isNetworkConnected(Context context){
		if(context!=null){
			ConnectivityManager mConnectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo=mConnectivityManager.getActiveNetworkInfo();
			if(mNetworkInfo!=null){
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	public static boolean isNetworkConnected(){
		return _IsNetworkConnected;
	}

}
