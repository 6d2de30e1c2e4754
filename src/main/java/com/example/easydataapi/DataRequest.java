/*
 * Parses a JSON request into the fields a data request carries and builds from them an EasyData of
 * the kind its datatype names. Callers create it with createByJsonString, check isUseful, and only
 * then call toEasyData.
 */
package com.example.easydataapi;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest 
{
	private String  _sType;
	private int     _nUserId;
	private String  _sDataName;
	private String  _sEasyDataType;
	private String  _sUrl;
	private String  _sPath;
	private String  _sFileName;
	
	/**
	 * Missing string keys stay null and a missing userid becomes 0. On malformed JSON the stack
	 * trace is printed and the request is still returned with no field set, which isUseful then
	 * rejects.
	 */
	public static DataRequest createByJsonString(String json)
	{
		DataRequest request=new DataRequest();
		try {
			JSONObject jsobject=new JSONObject(json);
			request._sType=jsobject.optString("type",null);
			request._nUserId=jsobject.optInt("userid");
			request._sDataName=jsobject.optString("dataname",null);
			request._sEasyDataType=jsobject.optString("datatype",null);
			request._sUrl=jsobject.optString("url",null);
			request._sPath=jsobject.optString("path",null);
			request._sFileName=jsobject.optString("filename",null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	public boolean isUseful()
	{
		// Only type, dataname and datatype are required; url, path and filename may stay null and
		// are passed on unchanged.
		if(_sType==null||_sDataName==null||_sEasyDataType==null)return false;
		return true;
	}
	public String getType()
	{
		return _sType;
	}
	public int getUserId()
	{
		return _nUserId;
	}
	public String getDataName()
	{
		return _sDataName;
	}
	public String getEasyDataType()
	{
		return _sEasyDataType;
	}
	public EasyData toEasyData()
	{
		// Call isUseful first, since a null datatype throws here. A datatype that matches none of
		// the three constants gets the bare constructor, with no url, path or file name.
		if(_sEasyDataType.equals(EasyData.GETTYPE_NET))
		{
			return EasyData.createNetEasyData(_sDataName,_nUserId,_sUrl);
		}
		if(_sEasyDataType.equals(EasyData.GETTYPE_NETANDSAVE))
		{
			return EasyData.createNetAndSaveEasyData(_sDataName,_nUserId,_sUrl,_sPath,_sFileName);
		}
		if(_sEasyDataType.equals(EasyData.GETTYPE_LOCAL))
		{
			return EasyData.createLocalEasyData(_sDataName,_nUserId,_sPath,_sFileName);
		}
		return new EasyData(_sEasyDataType,_sDataName,_nUserId);
	}
}
