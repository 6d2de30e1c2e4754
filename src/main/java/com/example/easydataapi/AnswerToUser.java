/*
 * Holds the reply that EasyDataManager builds for a request: a user id, a data name, one of the
 * type strings below, a progress value and optional text content. Fields are filled through
 * setters, then read back through getters or turned into JSON by toJsonString for requestByJson.
 */
package com.example.easydataapi;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerToUser 
{
	/**
	 * Reply types: wait, notask and complete answer a progress request; success and fail answer a
	 * create request.
	 */
	public final static String ANSWERTOUSERTYPE_WAIT       = "wait";
	public final static String ANSWERTOUSERTYPE_NOTASK     = "notask";
	public final static String ANSWERTOUSERTYPE_COMPLETE   = "complete";
	public final static String ANSWERTOUSERTYPE_CREATESUCCESS = "success";
	public final static String ANSWERTOUSERTYPE_CREATEFAIL = "fail";
	
	private int     _nUserId;
	private String  _sDataName;              
	private String  _sType;
	private int     _nProgress;
	private String  _sDataContent;
	
	public void setUserId(int userid)
	{
		_nUserId=userid;
	}
	public void setDataName(String dataname)
	{
		_sDataName=dataname;
	}
	public void setType(String type)
	{
		_sType=type;
	}
	public void setProgress(int progress)
	{
		_nProgress=progress;
	}
	public void setDataContent(String datacontent)
	{
		_sDataContent=datacontent;
	}
	public int getUserId()
	{
		return _nUserId;
	}
	public String getDataName()
	{
		return _sDataName;
	}
	public String getType()
	{
		return _sType;
	}
	public int getProgress()
	{
		return _nProgress;
	}
	public String getDataContent()
	{
		return _sDataContent;
	}
	public String toJsonString()
	{
		String json=null;
		JSONObject jsobject=new JSONObject();
		try {
			jsobject.put("userid", _nUserId);
			if(_sDataName!=null)
			{
				jsobject.put("dataname", _sDataName);
			}
			if(_sType!=null)
			{
				jsobject.put("type", _sType);
			}
			jsobject.put("progress", _nProgress);
			if(_sDataContent!=null)
			{
				jsobject.put("datacontent", _sDataContent);
			}
			json=jsobject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	public boolean isUseful()
	{
		if(_sDataName==null||_sType==null)return false;
		return true;
	}
}
