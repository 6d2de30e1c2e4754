/*
 * Downloads one guide entry's content string through EasyDataManager callbacks, then downloads
 * each image URL found in it into CONTENT_IMAGE_ROOT. A caller thread blocks in requestAndWait
 * while successcallback queues the image downloads and failcallback raises the cancel flag, so
 * these flags are shared between the waiting thread and the callbacks. After buffering,
 * transContentString rewrites the image URLs to local relative paths. saveData then stores the
 * view and content strings in LocalData under the entry id, so transContentString must run first
 * for the saved content to point at local files.
 */
package com.example.strategy1;

import android.util.Log;

import com.example.easydataapi.EasyData;
import com.example.easydataapi.EasyDataManager;
import com.example.easydataapi.EasyDataUser;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class StrategyBuffer implements EasyDataUser,User{
	public static final String VIEW_IMAGE_ROOT=InitActivity._sLocalPath+"/gameguide/downloadimage/viewimage";
	public static final String DATA_PATH = InitActivity._sLocalPath+"/gameguide";
	public static final String DATA_NAME = "data.json";
	public static final String CONTENT_IMAGE_ROOT=InitActivity._sLocalPath+"/gameguide/downloadimage/contentimage";
	/**
	 * Prefix of each saved image file name, followed by the URL's hashCode and its extension; a
	 * .png URL whose hashCode were 42 is saved as VERSIONSUFFIX+"42.png".
	 */
	public static final String VERSIONSUFFIX="1$versionsuffix";
	
	private StrategyBufferInfoStruct _Info;
	/**
	 * Set by cancel or failcallback and polled by requestAndWait; once set it is never cleared.
	 */
	private boolean _NeedToCancel = false;
	private boolean _Buffered = false;
	/**
	 * One EasyData per image URL, in request order; transContentString pairs each one's URL with
	 * its saved file name.
	 */
	private Vector<EasyData> _ContentImage = new Vector<EasyData>();
	private String _ViewString;
	private String _ContentString;
	
	public StrategyBuffer(StrategyBufferInfoStruct info){
		_Info = info;
		_ViewString = info._ViewString;
	}
	/**
	 * Blocks the caller, rescanning the image list once a second. _Buffered is set when every
	 * queued image reports hasget, or when the content string has arrived naming no image. Images
	 * are queued from successcallback, so the list fills only after the content string arrives.
	 * A cancel, or a failed content string or image, ends the wait with _Buffered unset.
	 */
	public void requestAndWait(){
		EasyData contentstring = EasyData.createNetEasyData("strategybuffercontentstring", 1, _Info._ContentStringUrl);
		contentstring.setUser(this);
		EasyDataManager.getInstance().getByCallback(contentstring);
		while(true){
			if(_NeedToCancel){
				return;
			}
			// _ContentImageUrls stays null until successcallback assigns it, so this case fires
			// only after the content string has arrived.
			if(_Info._ContentImageUrls != null && _Info._ContentImageUrls.size() == 0){
				_Buffered = true;
				return ;
			}
			// An empty list skips the loop; otherwise the scan breaks at the first unfinished
			// image, and reaching the last index means every image has arrived.
			for(int i = 0; i<_ContentImage.size(); i++){
				if(!_ContentImage.get(i).hasget()){
					break;
				}
				if(i == _ContentImage.size() - 1){
					_Buffered = true;
					return ;
				}
				if(_NeedToCancel){
					return;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void cancel(){
		_NeedToCancel = true;
	}
	
	public boolean getIsBuffered(){
		return _Buffered;
	}
	
	private void requestimage(){
		for(int i = 0; i<_Info._ContentImageUrls.size(); i++){
			String url = _Info._ContentImageUrls.get(i);
			Log.i("imageurl",url);
			EasyData data = EasyData.createNetAndSaveEasyData("strategybuffercontentimage", 1, url, CONTENT_IMAGE_ROOT,
					VERSIONSUFFIX+url.hashCode()+"."+getImageTypeFromUrl(url));
			data.setUser(this);
			_ContentImage.add(data);
			EasyDataManager.getInstance().getByCallback(data);
		}
	}
	
	public String transContentString(){
		for(int i = 0; i<_ContentImage.size(); i++){
			String originalurl = _ContentImage.get(i).getUrl();
			String modifiedurl = "downloadimage/contentimage/"+_ContentImage.get(i).getfilename();
			_ContentString = _ContentString.replace(originalurl,modifiedurl);
		}
		Log.i("contentstring",_ContentString);
		return _ContentString;
	}
	
	public void saveData(){
		JSONObject temp = new JSONObject();
		try {
			temp.put("view", _ViewString);
			temp.put("content", _ContentString);
			// Keyed by the id as a decimal string; save() follows add so the new entry is written
			// out.
			LocalData.getInstance().add(_Info._nId+"", temp);
			LocalData.getInstance().save();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void failcallback(String info) {
		Log.e("strategy:easydata failed","info:" + info);
		cancel();
	}

	public int getHashcode() {
		return 0;
	}

	public void setHashcode(int hashcode) {
		
	}

	public void successcallback(EasyData data) {
		if(data.getName().equals("strategybuffercontentstring")){
			_ContentString = data.getStringData();
			// Replaces any earlier list, which requestAndWait watches to detect a content string
			// with no images.
			_Info._ContentImageUrls = getImageUrlFromData(_ContentString);
			if(_Info._ContentImageUrls.size() != 0){
				requestimage();
			}
			Log.i("content",_ContentString);
		}
	}

	
	public void callback(String msg) {
	}
	
	/**
	 * Expects a URL ending in one of the extensions from getImageUrlFromData: "a.jpeg" gives
	 * "jpeg", "a.png" gives "png".
	 */
	private String getImageTypeFromUrl(String url){
		if(url.endsWith(".jpeg")){
			return url.substring(url.length() - 4);
		}
		return url.substring(url.length() - 3);
	}
	
	/**
	 * Results are grouped by extension in array order (all .jpg, then .png, .gif, .jpeg), not by
	 * position in the text; a URL that appears twice is kept twice and downloaded twice.
	 */
	public static Vector<String> getImageUrlFromData(String data){
		String[] filetype = {".jpg",".png",".gif",".jpeg"};
		Vector<String> urlstring = getUrlString(data);
		Vector<String> imageurls= new Vector<String>();
		for(int i = 0; i<4; i++){
			for(int j = 0; j<urlstring.size(); j++){
				if(urlstring.get(j).endsWith(filetype[i])){
					imageurls.add(urlstring.get(j));
				}
			}
		}
		return imageurls;
	}
	
	// Collects the quoted strings starting with "http; the character just before each closing quote is left out.
	private static Vector<String> getUrlString(String data){
		String source = data;
		int index = 0;
		Vector<String> string = new Vector<String>();
		while(index != -1 ){
			index = source.indexOf("\"http");
			String temp = source.substring(index+1);
			int endpos = index + 1 + temp.indexOf("\"");
			// No closing quote follows, so scanning stops.
			if(endpos - index - 1 == -1){
				break;
			}
			// Spans shorter than five characters between the quotes are skipped without being
			// collected.
			if(endpos - index - 1 >= 5){
				Log.i("geturlstring",source.substring(index+1,endpos - 1));
				string.add(source.substring(index+1,endpos - 1));
				// The closing quote is the last character of source, leaving nothing to scan.
				if(endpos - index == temp.length()){
					break;
				}
			}
			// Drops everything up to and including the closing quote, so the next indexOf searches
			// only the rest.
			source = source.substring(endpos + 1);
			
		}
		return string;
	}

}
