/*
 * Bridges EasyDataTask to Android's AsyncTask: the background step runs the task's blocking fetch,
 * and the result goes to the task's onPostExecute on the main thread. If the data was cancelled,
 * only a log line is written instead.
 */
package com.example.easydataapi;

import android.os.AsyncTask;
import android.util.Log;

class MyAsyncTask extends AsyncTask<Integer, Integer,EasyData>
{
	private EasyDataTask _Task;
	public MyAsyncTask(EasyDataTask task) 
	{
		_Task=task;
	}

	@Override
	protected EasyData doInBackground(Integer... params) 
	{
		return _Task.doInbackground();
	}
	@Override
	protected void onPostExecute(EasyData data) 
	{
		if(data.isNeedCancel())
		{
			Log.i("MyAsyncTask","data get task canceled,info:"+data.getInfo());
		}
		else
		{
			_Task.onPostExecute(data);
		}
	}
}
