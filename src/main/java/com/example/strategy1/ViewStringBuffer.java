/*
 * Process-wide singleton holding two lists of raw view strings, filled by addjinghua and
 * addputong. getAll returns a fresh vector with the jinghua entries ahead of the putong ones.
 * isjinghua searches only the jinghua list and getviewstringById only the putong list. Both parse
 * each entry as a JSON object whose "data" array holds items with an integer "ID", and skip any
 * entry that fails to parse.
 */
package com.example.strategy1;

import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewStringBuffer {
	private static ViewStringBuffer _SingleInstance = new ViewStringBuffer();
	
	private ViewStringBuffer(){
		
	}
	
	public static ViewStringBuffer getSingleInstance(){
		return _SingleInstance;
	}
	
	private Vector<String> _JinghuaDatas = new Vector<String>();
	private Vector<String> _PutongDatas = new Vector<String>();
	
	public Vector<String> getAll(){
		Vector<String> temp = new Vector<String>();
		for(int i=0; i<_JinghuaDatas.size(); i++){
			temp.add(_JinghuaDatas.get(i));
		}
		for(int i=0; i<_PutongDatas.size(); i++){
			temp.add(_PutongDatas.get(i));
		}
		return temp;
	}
	
	public boolean isjinghua(int id){
		String viewstringjson;
		JSONArray viewstring;
		for(int i=0; i<_JinghuaDatas.size(); i++){
			// Drops the first 13 characters and the last one before parsing; a 20-character entry
			// yields characters 13 through 18.
			viewstringjson = _JinghuaDatas.get(i).substring(13,_JinghuaDatas.get(i).length()-1);
			try {
				viewstring = new JSONObject(viewstringjson).getJSONArray("data");
				for(int j=0; j<viewstring.length(); j++){
					if(id==viewstring.getJSONObject(j).getInt("ID")){
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public String getviewstringById(int id){
		String viewstringjson;
		JSONArray viewstring;
		for(int i=0; i<_PutongDatas.size(); i++){
			viewstringjson = _PutongDatas.get(i).substring(13,_PutongDatas.get(i).length()-1);
			Log.i("viewstringjson",viewstringjson);
			try {
				viewstring = new JSONObject(viewstringjson).getJSONArray("data");
				for(int j=0; j<viewstring.length(); j++){
					if(id==viewstring.getJSONObject(j).getInt("ID")){
						// The first match across entries wins; its JSON text is returned, and null
						// means no entry held the id.
						return viewstring.getJSONObject(j).toString();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void addjinghua(String data){
		_JinghuaDatas.add(data);
	}
	
	public void addputong(String data){
		_PutongDatas.add(data);
	}
}
