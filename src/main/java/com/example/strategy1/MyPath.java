/*
 * Walks a file tree from a root, building a MyPath node for each entry. For each regular file it
 * opens a FileInputStream into the caller's map, keyed by the file's path with the source root
 * swapped for the target root. The walk state lives in static fields, so only one walk can run at
 * a time. While streams is non-null a walk is in progress, and getInstance returns null. The
 * opened streams belong to whoever reads the map.
 */
package com.example.strategy1;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

class MyPath {
	
	private Vector<MyPath> _Children;
	private String _sMyPath;
	private static File file;
	private static HashMap<String,InputStream> streams;
	/**
	 * Counts non-empty directories visited; it is only logged above 100 and does not stop the
	 * walk.
	 */
	private static int recursionnum=0;
	private static String _sPathFrom;
	private static String _sPathTo;
	
	private MyPath(){
		_Children=new Vector<MyPath>();
	}
	
	/**
	 * Returns null if the root does not exist. A root that is a regular file yields one node and
	 * one stream.
	 */
	public static MyPath getInstance(String mypath,String pathto,HashMap<String,InputStream> astreams){
		MyPath toreturn=null;
		file=new File(mypath);
		if(!file.exists()||streams!=null)
			return toreturn;
		else{
			streams=astreams;
			recursionnum=0;
			File[] children=file.listFiles();
			toreturn=new MyPath();
			toreturn._sMyPath=mypath;
			_sPathFrom=mypath;
			_sPathTo=pathto;
			if(children!=null)
			{
				if(children.length>0)
				{
					recursionnum++;
				}
				if(recursionnum>100)
					Log.e("recursionnum",""+recursionnum);
				for(int i=0;i<children.length;i++)
				{
					toreturn._Children.add(MyPath.Instance(children[i].getPath()));
				}
			}
			else{
				try {
					streams.put(toreturn.toPath(mypath), new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// Clears the map reference so that the next walk is accepted.
		MyPath.streams=null;
		return toreturn;
	}
	
	private String toPath(String frompath){
		// With _sPathFrom "/a" and _sPathTo "/b", "/a/x/y.html" maps to "/b/x/y.html".
		return _sPathTo+frompath.substring(_sPathFrom.length());
	}
	
	private static MyPath Instance(String mypath){
		MyPath toreturn=null;
		file=new File(mypath);
		if(file.exists()){
			// listFiles returns null for a regular file, which marks a leaf. An empty directory
			// returns an empty array and so adds no children and no stream.
			File[] children=file.listFiles();
			toreturn=new MyPath();
			toreturn._sMyPath=mypath;
			if(children!=null)
			{
				if(children.length>0)
				{
					recursionnum++;
				}
				if(recursionnum>100)
					Log.e("recursionnum",""+recursionnum);
				for(int i=0;i<children.length;i++)
				{
					toreturn._Children.add(MyPath.Instance(children[i].getPath()));
				}
			}
			else{
				try {
					streams.put(toreturn.toPath(mypath), new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return toreturn;
	}
	
	/**
	 * Also true for an empty directory.
	 */
	public boolean isFile(){
		return _Children.size()==0;
	}
	
	public String getMyPath(){
		return _sMyPath;
	}
	
	public Vector<MyPath> getChildren(){
		// Returns null rather than an empty vector for leaves.
		return _Children.size()>0?_Children:null;
	}

}
