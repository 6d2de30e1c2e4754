/*
 * Singleton JSON store of entries keyed by id, each holding a "view" field whose value is itself
 * JSON text. init either loads data.json through EasyDataManager or starts empty. add and
 * getObject work on the in-memory object. save hands a string snapshot to Save and SaveToLocal for
 * a background write. getJsonPString renders every view as a pageCallback JSONP string. It serves
 * as the EasyDataUser for the load and as the User notified when a save completes.
 */
package com.example.strategy1;

import android.util.Log;

import com.example.easydataapi.EasyData;
import com.example.easydataapi.EasyDataManager;
import com.example.easydataapi.EasyDataUser;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalData implements EasyDataUser,User{
	
	private static final LocalData _SingleInstance=new LocalData();
	private JSONObject _LocalData;
	/**
	 * Stays false while data.json is loading, which holds back save until the loaded data is in
	 * place.
	 */
	private boolean _HaveInited=false;
	private LocalData(){    	
	}
	
	public static LocalData getInstance(){
		return _SingleInstance;
	}
	
	/**
	 * With a non-empty data.json, loading is asynchronous and _LocalData stays null until
	 * successcallback. Otherwise the file is created if missing and the store starts empty at once.
	 */
	public void init(){
		File dir=new File(StrategyBuffer.DATA_PATH);
		File file=new File(StrategyBuffer.DATA_PATH+"/"+StrategyBuffer.DATA_NAME);
		if(file.exists()&&file.length()>0){
			EasyData data=EasyData.createLocalEasyData("localdata", 1, StrategyBuffer.DATA_PATH, StrategyBuffer.DATA_NAME);
			data.setUser(this);
			EasyDataManager.getInstance().getByCallback(data);
		}
		else{
			dir.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_LocalData=new JSONObject();
			_HaveInited=true;
		}
	}
	
	public String getJsonPString(){
		String toreturn;
		String jsonp="pageCallback(";
		String jsonpend=")";
		JSONObject finalobj=new JSONObject();
		JSONArray needarray=new JSONArray();
		
		// Null means the load is still pending, or it failed before any add.
		if(_LocalData==null){
			return "loading";
		}
		
		// org.json returns null from names() for an empty object, so an empty store also yields
		// "nothing".
		JSONArray array=_LocalData.names();
		if(array==null)
		{
			return "nothing";
		}
		
		if(array.length()!=0)
		{
			for(int i=0;i<array.length();i++)
			{	
				try {
					// Each "view" string is parsed into an object, and an entry without a parsable
					// view is logged and left out. For example, {"7":{"view":"{\"t\":1}"}} gives
					// pageCallback({"data":[{"t":1}]}).
					needarray.put(new JSONObject(_LocalData.getJSONObject(array.getString(i)).getString("view")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			return "nothing";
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
	
	/**
	 * An existing id is replaced. When the store is null, for example during loading, a fresh
	 * object is created so that successcallback can merge these entries. Returns false only if put
	 * throws.
	 */
	public boolean add(String id,JSONObject obj){
		boolean result=true;
		if(_LocalData!=null)
		{
			try {
				_LocalData.put(id, obj);
			} catch (JSONException e) {
				result=false;
				e.printStackTrace();
			}
		}
		else{
			_LocalData=new JSONObject();
			try {
				_LocalData.put(id, obj);
			} catch (JSONException e) {
				result=false;
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Writes the whole store to data.json on a new thread; does nothing before data exists or while
	 * data.json is still loading.
	 */
	public void save(){
		if(_LocalData!=null&&_HaveInited){
			// The text is taken at call time, so entries added afterwards need another save.
			Save save=new Save(_LocalData.toString(),StrategyBuffer.DATA_PATH+"/"+StrategyBuffer.DATA_NAME);
			save.setUser(this);
			new SaveToLocal(save).startInNewThread();
		}
	}
	
	/**
	 * Returns null when the store is missing, the id is absent, or its value is not a JSON object.
	 */
	public JSONObject getObject(String id){
		JSONObject toreturn=null;
		if(_LocalData!=null){
			if(_LocalData.has(id))
			{
				try {
					toreturn=_LocalData.getJSONObject(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return toreturn;
	}
	
	
	@Override
	public void failcallback(String callbackcode) {
		Log.e("localdata get data failed",callbackcode);
		// Marks the store as initialised even on failure, so later saves write whatever the store
		// then holds.
		_HaveInited=true;
	}


	@Override
	public int getHashcode() {
		// Always 0; setHashcode ignores its argument.
		return 0;
	}


	@Override
	public void successcallback(EasyData data) {
		// Replaces the whole store, keeping and saving the entries added while it loaded. On a parse
		// failure _LocalData stays as it was, so before any add it remains null.
		if(data.getName().equals("localdata")){
			JSONObject added=_LocalData;
			try {
				_LocalData=new JSONObject(data.getStringData());
				JSONArray names=added==null?null:added.names();
				// Entries added during loading overwrite loaded entries with the same id.
				for(int i=0;names!=null&&i<names.length();i++){
					_LocalData.put(names.getString(i),added.get(names.getString(i)));
				}
				Log.i("localdatainit","success,localdata:"+data.getStringData());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			_HaveInited=true;
			// Saves only when entries were added while the file was loading.
			if(added!=null){
				save();
			}
		}
	}


	@Override
	public void setHashcode(int hashcode) {
		
	}

	@Override
	public void callback(String callbackcode) {
		// Called by Save after SaveToLocal has written data.json.
		Log.i("localdatasave","save succeed,info:"+callbackcode);
	}

	
}
