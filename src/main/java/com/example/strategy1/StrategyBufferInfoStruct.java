/*
 * Plain holder for one entry's view string, content-string URL and id; StrategyBuffer fills
 * _ContentImageUrls after parsing.
 */
package com.example.strategy1;

import java.util.Vector;

class StrategyBufferInfoStruct{
	public String _ViewString;
	public String _ContentStringUrl;
	public Vector<String> _ViewImageUrls;
	public Vector<String> _ContentImageUrls;
	public int _nId;

	public StrategyBufferInfoStruct(String viewstring,String contentStringurl ,int nId){
		_ViewString = viewstring;
		_ContentStringUrl = contentStringurl;
		_nId = nId;
	}
}
