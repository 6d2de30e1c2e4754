/*
 * Describes one piece of data to fetch and carries its result. The type (net, netandsave or local)
 * picks where EasyDataGet reads from, and the URL, path and file name give the source or target.
 * The fetching thread writes the progress and the has-get flag while other threads poll them and
 * may set the cancel flag, which is why those three fields are volatile. After a fetch,
 * getStringData and get read the result back, either from memory or from the saved file depending
 * on the type.
 */
package com.example.easydataapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyData 
{
     public final static String GETTYPE_NET="net";
     public final static String GETTYPE_NETANDSAVE="netandsave";
     public final static String GETTYPE_LOCAL="local";
     
     private EasyDataUser _User;
     /**
      * Set only by a fetch that ran to the end, so readers use it to tell a finished result from a
      * partial or cancelled one.
      */
     private volatile boolean _HasGet=false;
     private volatile boolean _NeedToCancel=false;
     /**
      * Progress in percent, which a fetch forces to 100 when it completes.
      */
     private volatile int _nDownScale;
     private String _sType;
     private String _sName;
     private int _nUserId;
     
     private String _sUrl;
     
     /**
      * Text content for the net and local types; netandsave writes to the file instead and leaves
      * this unset.
      */
     private String _sData;
     private String _sPath;
     private String _sFileName;

	 public EasyData(String type,String name,int userid)
	 {
		 _sType=type;
		 _sName=name;
		 _nUserId=userid;
	 }
	 /**
	  * Each factory sets exactly the fields that isUseful requires for its type.
	  */
	 public static EasyData createNetEasyData(String name,int userid,String URL)
	 {
		 EasyData data=new EasyData(EasyData.GETTYPE_NET,name,userid);
		 data.setUrl(URL);
		 return data;
	 }
	 public static EasyData createNetAndSaveEasyData(String name,int userid,String URL,String path,String filename)
	 {
		 EasyData data=new EasyData(EasyData.GETTYPE_NETANDSAVE,name,userid);
		 data.setUrl(URL);
		 data.setPath(path);
		 data.setFileName(filename);
		 return data;
	 }
	 public static EasyData createLocalEasyData(String name,int userid,String path,String filename)
	 {
		 EasyData data=new EasyData(EasyData.GETTYPE_LOCAL,name,userid);
		 data.setPath(path);
		 data.setFileName(filename);
		 return data;
	 }
	 /**
	  * Returns null until the fetch has finished. For netandsave the content is re-read by a
	  * synchronous local fetch of the saved file, which blocks the caller for the whole read. The
	  * placeholder name and user id of that temporary item are never matched against anything.
	  */
	 public String getStringData()
	 {
		 String data=null;
		 if(this.hasget())
		 {
			 if(!_sType.equals(GETTYPE_NETANDSAVE))
			 {
				 data=_sData;
			 }
			 else
			 {
				 EasyData tmp=EasyData.createLocalEasyData("data",1,_sPath,_sFileName);
				 (new EasyDataGet()).doGet(tmp);
				 data=tmp.getData();
			 }
		 }
		 return data;
	 }
	 /**
	  * Returns an open stream only for a finished netandsave item whose file exists, and the
	  * caller must close it. Every other case returns null.
	  */
	 public FileInputStream get()
	 {
		 FileInputStream fis=null;
		 if(this.hasget()&&this._sType.equals(GETTYPE_NETANDSAVE))
		 {
			 File file=new File(this.getPathAndFile());
			 if(file.exists())
			 {
				 try {
					fis=new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			 }
		 }
		 return fis;
	 }
	 public void cancel()
	 {
		 _NeedToCancel=true;
	 }
	 public boolean isNeedCancel()
	 {
		 return _NeedToCancel;
	 }
	public void setDownScale(int downscale)
	{
		_nDownScale=downscale;
	}
	public  void setUser(EasyDataUser user)
	{
		_User=user;
	}
	public void setData(String data)
	{
		_sData=data;
	}
	public void setPath(String path)
	{
		_sPath=path;
	}
	public void setFileName(String filename)
	{
		_sFileName=filename;
	}
	/**
	 * setHasGet and sethasget both only raise the flag; nothing here lowers it again.
	 */
	public void setHasGet()
	{
		_HasGet=true;
	}
    public void setUrl(String url)
    {
    	_sUrl=url;
    }
     /**
      * The URL, file name and progress are not included.
      */
     public String getJsonString()
     {
    	 JSONObject json=new JSONObject();
    	 try {
			json.put("hasget", _HasGet);
			json.put("type", _sType);
			json.put("name", _sName);
	    	json.put("data", _sData);
	    	json.put("savepath", _sPath);
	    	json.put("userId",_nUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	 return json.toString();
     }
     public void sethasget( )
     {
    	 _HasGet=true;
     }
     public boolean hasget()
     {
    	 return _HasGet;
     }
     public EasyDataUser getUser()
     {
    	 return _User;
     }
     public String getPath()
     {
    	 return _sPath;
     }
     public String getfilename()
     {
    	 return _sFileName;
     }
     public int getDownScale()
     {
    	 return _nDownScale;
     }
     /**
      * Joins the two parts with a single slash, e.g. path "/sdcard/d" and file "a.txt" give
      * "/sdcard/d/a.txt"; returns null when either part is missing.
      */
     public String getPathAndFile()
     {
    	 if(_sPath==null||_sFileName==null)
    	 {
    		 return null;
    	 }
    	 return _sPath + "/" + _sFileName;
     }
     public String getData()
     {
    	 return _sData;
     }
     public int getuserId()
     {
    	 return _nUserId;
     }
     public String getName()
     {
    	 return _sName;
     }
     public String getType()
     {
    	 return _sType;
     }
     public String getUrl()
     {
    	 return _sUrl;
     }
     public boolean isUseful()
     {
    	 if(_sType==null||_sName==null)return false;
    	 if(_sType.equals(GETTYPE_LOCAL))
    	 {
    		 if(_sPath==null||_sFileName==null)return false;
    	 }
    	 else if(_sType.equals(GETTYPE_NET))
    	 {
    		 if(_sUrl==null)return false;
    	 }
    	 else if(_sType.equals(GETTYPE_NETANDSAVE))
    	 {
    		 if(_sPath==null||_sFileName==null||_sUrl==null)return false;
    	 }
    	 else
    	 {
    		 return false;
    	 }
    	 return true;
     }
     public String getInfo()
     {
    	return "EasyData:"+"userId="+_nUserId+",name="+_sName; 
     }
}
