/*
 * Single entry point for fetching, with three modes. The first is a blocking fetch on the caller's
 * thread, and the second is a background fetch that reports through the data's EasyDataUser. The
 * third is request-driven: clients create a task, then poll its progress or cancel it by user id
 * and data name. That mode keeps its tasks in one EasyDatas list owned by the singleton, so every
 * poll sees tasks started by earlier create requests.
 */
package com.example.easydataapi;

import android.util.Log;

public class EasyDataManager 
{
	/**
	 * Connect timeout in milliseconds, passed to URLConnection.setConnectTimeout.
	 */
	public final static  int TIMEOUT=10000;
	private EasyDataManager() 
	{
		
	}
	/**
	 * Created eagerly; the private constructor keeps it the only instance.
	 */
	private static final EasyDataManager _EasyDataManager=new EasyDataManager();
	private EasyDatas _Datas=new EasyDatas();

	public static EasyDataManager getInstance()
	{
		return _EasyDataManager;
	}
	public void getInThisThread(EasyData data)
	{
		if(data.isUseful())
		{
			EasyDataGet dataget=new EasyDataGet();
			dataget.doGet(data);
		}
		else
		{
			Log.e("getInThisThread","the data is not useful,info:"+data.getInfo());
		}
	}
	public void getByCallback(EasyData data)
	{
		if(data.getUser()==null)
		{
			Log.e("getByCallback","pass data without user,please provide the uer!!");
		}
		else if(data.isUseful())
		{
			new DataGetByCallbackThread(data).start();
		}
		else
		{
			Log.e("getByCallback","the data is not useful,info:"+data.getInfo());
		}
	}
	/**
	 * Returns null when the request is not usable; otherwise the answer's type reflects what was
	 * done. A create answer reports success as soon as the thread starts, before any data arrives.
	 */
	public AnswerToUser getByRequest(DataRequest request)
	{
		AnswerToUser answer=null;
		if(request.isUseful())
		{
			answer=new AnswerToUser();
			String type=request.getType();
			if(type.equals("create"))
			{
				EasyData data=request.toEasyData();
				if(data.isUseful())
				{
					new DataGetByRequestThread(data,_Datas).start();
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_CREATESUCCESS);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
				}
				else
				{
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_CREATEFAIL);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
					Log.e("getByRequest","the create request is not useful,info:"+data.getInfo());
				}
			}
			else if(type.equals("progress"))
			{
				// tryGet returns -1 only when no task is listed; otherwise it returns that task's
				// progress percentage.
				int progress=_Datas.tryGet(request.getUserId(),request.getDataName());
				if(progress==-1)
				{
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_NOTASK);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
				}
				else if(progress==100&&_Datas.find(request.getUserId(),request.getDataName()).hasget())
				{
					// Progress can already read 100 after the last byte arrives but before the
					// flag is set, so both conditions are checked.
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_COMPLETE);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
					// For text types the content is taken with get, which removes the task from
					// the list, so a later progress request for it answers notask. Netandsave
					// tasks stay listed and the caller reads the file.
					if(!request.getEasyDataType().equals(EasyData.GETTYPE_NETANDSAVE))
					{
						answer.setDataContent(_Datas.get(request.getUserId(),request.getDataName()).getData());
					}
				}
				else
				{
					answer.setType(AnswerToUser.ANSWERTOUSERTYPE_WAIT);
					answer.setUserId(request.getUserId());
					answer.setDataName(request.getDataName());
				}
				
			}
			else
			{
				// Any other request type is treated as a cancel, and the answer then carries no
				// type, user id or name.
				EasyData data=_Datas.find(request.getUserId(),request.getDataName());
				if(data!=null)
				{
					data.cancel();
				}
			}
		}
		else
		{
			Log.e("getByRequest","request is not useful");
		}
		return answer;
	}
	public String requestByJson(String jsonString)
	{
		AnswerToUser answer=getByRequest(DataRequest.createByJsonString(jsonString));
		// Returns null when the request was not usable.
		return answer==null?null:answer.toJsonString();
	}

}
