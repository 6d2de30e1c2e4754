/*
 * Registry of request-mode tasks, keyed by user id and data name and backed by a synchronized
 * Vector.
 */
package com.example.easydataapi;

import android.util.Log;

import java.util.Vector;

class EasyDatas 
{
	private Vector<EasyData> _Datas;
	public EasyDatas() 
	{
		_Datas=new Vector<EasyData>();
	}
	public void add(EasyData data)
	{
		_Datas.add(data);
	}
	public void remove(EasyData data)
	{
		_Datas.remove(data);
	}
	/**
	 * Returns the first entry that matches both the user id and the name, or null; any duplicates
	 * after the first are never returned.
	 */
	public EasyData find(int userId,String name)
	{
		EasyData data=null;
		for(int i=0;i<_Datas.size();i++)
		{
			if(userId==_Datas.get(i).getuserId()&&name.equals(_Datas.get(i).getName()))
			{
				data=_Datas.get(i);
				break;
			}
		}
		return data;
	}
	/**
	 * Returns the progress percentage of the matching task, or -1 when none is listed.
	 */
	public int tryGet(int userId,String name)
	{
		EasyData data=find(userId,name);
		if(data!=null)
		{
			return data.getDownScale();
		}
		else
		{
			Log.e("EasyDatas tryGet","no such task:id+"+userId+",dataname="+name);
			return -1;
		}
		
	}
	/**
	 * Returns and removes the first finished matching entry, so each result can be taken only
	 * once. Unfinished matches are skipped, and null is returned if none has finished.
	 */
	public EasyData get(int userId,String name)
	{
		EasyData data=null;
		boolean getsucceed=false;
		for(int i=0;i<_Datas.size();i++)
		{
			if(userId==_Datas.get(i).getuserId()&&name.equals(_Datas.get(i).getName()))
			{	
				if(_Datas.get(i).hasget())
				{
					data=_Datas.get(i);
					getsucceed=true;
					_Datas.remove(i);
					break;
				}
			}
		}
		if(!getsucceed)
		{
			Log.i("EasyDatas","get data failed.userId="+userId+"dataname="+name);
			return null;
		}
		return data;
	}

}
