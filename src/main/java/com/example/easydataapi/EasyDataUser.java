/*
 * Callback target for getByCallback: successcallback receives the finished data, failcallback a
 * message, and both run on the fetch thread.
 */
package com.example.easydataapi;

public interface EasyDataUser 
{
	int _nHashcode=0;
	int getHashcode();
	void setHashcode(int hashcode);
	void successcallback(EasyData data);
	void failcallback(String Info);

}
