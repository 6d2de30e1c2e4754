/*
 * Fetches one data item on a background thread, adding it to the shared EasyDatas list first so
 * that progress requests can find it while it downloads.
 */
package com.example.easydataapi;

class DataGetByRequestThread extends Thread
{
	private EasyData _Data;
	private EasyDatas _Datas;
	public DataGetByRequestThread(EasyData data,EasyDatas datas)
	{
		_Data=data;
		_Datas=datas;
	}
	public void run()
	{
		_Datas.add(_Data);
		new EasyDataGet().doGet(_Data);
		// Only a failed, uncancelled fetch is dropped; cancelled items stay listed.
		if(!_Data.hasget()&&!_Data.isNeedCancel())
		{
			_Datas.remove(_Data);
		}
	}
}
