/*
 * Runs one fetch on a background thread started by getByCallback, then reports to the data's
 * EasyDataUser on this same worker thread. It calls successcallback if the fetch set the has-get
 * flag and failcallback otherwise, and makes no call at all if the data was cancelled.
 */
package com.example.easydataapi;

import android.util.Log;

class DataGetByCallbackThread extends Thread
{
	private EasyData _Data;
	public DataGetByCallbackThread(EasyData data)
	{
		_Data=data;
	}
	public void run()
	{
			new EasyDataGet().doGet(_Data);
			// Cancellation is checked first because a cancelled fetch returns without setting the
			// flag and would otherwise be reported as a failure.
			if(_Data.isNeedCancel())
			{
				Log.i("DataGetByCallbackThread","data get task canceled,info:"+_Data.getInfo());
				return;
			}
			if(_Data.getUser()!=null)
			{
				if(_Data.hasget())
				{
					_Data.getUser().successcallback(_Data);
				}
				else
				{
					_Data.getUser().failcallback("has doget,but has not get the data");
				}
			}
			else
			{
				Log.e("getByCallback","pass data without user,please provide the uer!!");
			}

	}
}
