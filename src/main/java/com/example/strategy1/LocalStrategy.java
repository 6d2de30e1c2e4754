/*
 * Immutable record of an id, view JSON text and content text. The static getJsonPString wraps the
 * parsed view of each record in dataCallback({"data":[...]}) and skips any view that fails to
 * parse.
 */
package com.example.strategy1;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalStrategy {
	
	private String _ViewString;
	private String _ContentString;
	private int _nId;
	
	/**
	 * Records keep their vector order in the output, and an empty vector gives
	 * dataCallback({"data":[]}).
	 */
	public static String getJsonPString(Vector<LocalStrategy> data){
		String toreturn=null;
		String jsonp="dataCallback(";
		String jsonpend=")";
		JSONObject finalobj=new JSONObject();
		JSONArray needarray=new JSONArray();
		for(int i=0;i<data.size();i++)
		{
			try {
				needarray.put(new JSONObject(data.get(i).getViewString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			finalobj.put("data", needarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		toreturn=jsonp+finalobj.toString()+jsonpend;
		Log.i("localjsonp",toreturn);
		return toreturn;
	}
	
	public LocalStrategy(int id,String viewString,String contentString){
		_nId=id;
		_ViewString=viewString;
		_ContentString=contentString;
	}
	
	public String getViewString(){
		return _ViewString;
	}
	
	public String getContentString(){
		return _ContentString;
	}
	
	public int getId(){
		return _nId;
	}

}
