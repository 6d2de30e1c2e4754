/*
 * Describes one pending write of either a string or an input stream to a target path. SaveToLocal
 * reads it through the getters and checks getNeedToStop between stream chunks. After a successful
 * write it calls saved(), which marks the save done and notifies the User.
 */
package com.example.strategy1;

import android.util.Log;

import java.io.InputStream;

public class Save {
	public static final String SAVETYPE_STRING="string";
	public static final String SAVETYPE_STREAM="stream";
	private boolean _Saved=false;
	private boolean _NeedToStop=false;
	private String _Data;
	private InputStream _Stream;
	private String _PathTo;
	private String _Type;
	
	/**
	 * The default user only logs the path; setUser replaces it, as LocalData does.
	 */
	private User _User=new User(){
		@Override
		public void callback(String pathto) {
			Log.i("mysave",pathto+" have save successful");
		}
		
	};
	
	public Save(InputStream stream,String pathto)
	{
		_Stream=stream;
		_PathTo=pathto;
		_Type=SAVETYPE_STREAM;
	}
	
	public Save(String data,String pathto){
		_Data=data;
		_PathTo=pathto;
		_Type=SAVETYPE_STRING;
	}
	
	public String getType(){
		return _Type;
	}
	
	public String getData(){
		return _Data;
	}
	
	public InputStream getStream(){
		return _Stream;
	}
	
	public String getPathTo(){
		return _PathTo;
	}
	
	public void saved(){
		_Saved=true;
		_User.callback(_PathTo);
	}
	
	public boolean getSaved(){
		return _Saved;
	}
	
	/**
	 * Only stream saves check this flag, between chunks; string saves ignore it.
	 */
	public void stop(){
		_NeedToStop=true;
	}
	
	public boolean getNeedToStop(){
		return _NeedToStop;
	}
	
	public void setUser(User user)
	{
		_User=user;
	}

}
