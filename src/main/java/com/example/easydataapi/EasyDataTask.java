/*
 * Runs a blocking fetch for one EasyData through MyAsyncTask, which calls doInbackground on a
 * worker thread and then onPostExecute, an empty hook that subclasses can override.
 */
package com.example.easydataapi;

public class EasyDataTask 
{
	protected EasyData _Data;
	public void start(EasyData data)
	{
		_Data=data;
		MyAsyncTask myTask=new MyAsyncTask(this);
		myTask.execute(0);
	}
	public EasyData doInbackground()
	{
		EasyDataManager dm=EasyDataManager.getInstance();
		dm.getInThisThread(_Data);
		return _Data;
	}
	public void onPostExecute(EasyData data)
	{
		
	}
	
}
