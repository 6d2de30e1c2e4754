/*
 * Fetches a page from a fixed URL and downloads every image it links to into CONTENT_IMAGE_ROOT.
 * The page text can then be rewritten to point at the local copies. requestAndWait blocks while
 * EasyDataManager callbacks fill the shared fields that it polls. A caller then checks
 * getIsBuffered and calls transContentString. cancel, or any failure callback, ends the wait
 * early.
 */
package com.example.strategy1;

import android.util.Log;

import com.example.easydataapi.EasyData;
import com.example.easydataapi.EasyDataManager;
import com.example.easydataapi.EasyDataUser;

import java.util.Vector;

public class NatureViewBuffer implements EasyDataUser{

	private final String URL="http://api.gameportal.example/open/zt/block.json?id=41&sn=%E5%88%87%E6%8D%A2%E5%8C%BA&callback=fun($data)";
	private String _ContentString;
	/**
	 * Null until the page arrives; empty if the page names no image.
	 */
	private Vector<String> _ContentImageUrls;
	/**
	 * Holds one request per image URL, in URL order; the wait loop checks these in that order.
	 */
	private Vector<EasyData> _ContentImage;
	private boolean _Buffered=false;
	private boolean _NeedToCancel=false;
	
	public NatureViewBuffer(){
		_ContentImage=new Vector<EasyData>();
	}
	
	/**
	 * Blocks the calling thread, polling once per second. Scanning stops at the first unfinished
	 * image. _Buffered is set when the last image is done, or when the page has arrived naming no
	 * image. A cancel, or a failed page or image, ends the wait with _Buffered unset.
	 */
	public void requestAndWait(){
		// The name "naturecontentstring" is what successcallback matches to tell the page apart
		// from image downloads.
		EasyData requestdata=EasyData.createNetEasyData("naturecontentstring", 1, URL);
		requestdata.setUser(this);
		EasyDataManager.getInstance().getByCallback(requestdata);
		while(true){
			if(_NeedToCancel)
				return;
			if(_ContentImageUrls!=null&&_ContentImageUrls.size()==0){
				_Buffered=true;
				return;
			}
			for(int i=0;i<_ContentImage.size();i++)
			{
				// Image completion is seen here by polling hasget, because successcallback ignores
				// image results.
				if(_ContentImage.get(i).hasget())
				{
					if(i==_ContentImage.size()-1)
					{
						_Buffered=true;
						return;
					}
					else{
						if(_NeedToCancel)
							return;
					}
						
				}
				else{
					break;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void requestimage(){
		for(int i=0;i<_ContentImageUrls.size();i++){
			String toget=_ContentImageUrls.get(i);
			Log.i("imageurl",toget);
			// The file name is VERSIONSUFFIX, then the URL's hashCode, then the extension, so the
			// same URL always maps to the same file.
			EasyData getimagedata=EasyData.createNetAndSaveEasyData("strategybuffercontentimage", 1,toget,StrategyBuffer.CONTENT_IMAGE_ROOT,StrategyBuffer.VERSIONSUFFIX+toget.hashCode()+"."+getImageTypeFromUrl(toget));
			getimagedata.setUser(this);
			_ContentImage.add(getimagedata);
			EasyDataManager.getInstance().getByCallback(getimagedata);
		}
	}
	
	private String getImageTypeFromUrl(String url){
		String toreturn=null;
		if(url.endsWith(".jpeg"))
		{
			// For "x.jpeg" this gives "jpeg"; for "x.png" the last three characters give "png".
			toreturn=url.substring(url.length()-4);
		}
		else{
			toreturn=url.substring(url.length()-3);
		}
		return toreturn;
	}
	
	public static Vector<String> getImageUrlFromData(String content){
		// Output is grouped by extension in this order, so ["a.png","b.jpg"] becomes
		// ["b.jpg","a.png"].
		String imagetype[]={".jpg",".png",".gif",".jpeg"};
		Vector<String> allurl=getUrlString(content);
		Vector<String> needurl=new Vector<String>();
		for(int j=0;j<4;j++){
			for(int i=0;i<allurl.size();i++){
				if(allurl.get(i).endsWith(imagetype[j])){
					needurl.add(allurl.get(i));
				}
			}
		}
		return needurl;
	}
	
	private static Vector<String> getUrlString(String content){
		int startpos=0;
		int endpos=0;
		Vector<String> url=new Vector<String>();
		String toget=content;
		// Each pass looks for a quote followed by http and the next quote after it, then cuts
		// toget past that point. A candidate shorter than five characters is skipped, and the loop
		// stops when no closing quote is found.
		while(startpos!=-1)
		{
			startpos=toget.indexOf("\"http");
			String secondget=toget.substring(startpos+1);
			endpos=startpos+1+secondget.indexOf("\"");
			if(endpos-startpos-1==-1){
				break;
			}
			if(endpos-startpos-1<5){
				toget=toget.substring(endpos+1);
				continue;
			}
			Log.i("geturlstring", toget.substring(startpos+1, endpos-1));
			url.add(toget.substring(startpos+1, endpos-1));
			if(endpos-startpos==secondget.length()){
				break;
			}
			toget=toget.substring(endpos+1);
		}
		return url;
	}
	
	/**
	 * Call only after the page has arrived; each image's URL is replaced by its local path in the
	 * stored text.
	 */
	public String transContentString(){
		for(int i=0;i<_ContentImage.size();i++){
			String beforeconvert=_ContentImage.get(i).getUrl();
			String afterconvert="downloadimage/contentimage/"+_ContentImage.get(i).getfilename();
			_ContentString=_ContentString.replace(beforeconvert, afterconvert);
		}
		Log.i("contentstring",_ContentString);
		return _ContentString;
	}
	
	public void cancel(){
		_NeedToCancel=true;
	}
	
	public boolean getIsBuffered(){
		return _Buffered;
	}

	@Override
	public void failcallback(String callbackcode) {
		Log.e("natureviewbuffer", callbackcode);
		// Fires for the page or any image, and makes requestAndWait return unbuffered.
		_NeedToCancel=true;
	}

	@Override
	public int getHashcode() {
		return 0;
	}

	@Override
	public void setHashcode(int arg0) {
		
	}

	@Override
	public void successcallback(EasyData easydata) {
		if(easydata.getName().equals("naturecontentstring")){
			_ContentString=easydata.getStringData();
			_ContentImageUrls=getImageUrlFromData(_ContentString);
			// With no image URLs no downloads start, and the wait loop reports the page as
			// buffered.
			if(_ContentImageUrls.size()==0)
				Log.e("successcallback","find no image url");
			else
				requestimage();
			Log.i("content",_ContentString);
		}
	}
}
