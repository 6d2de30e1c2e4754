/*
 * Performs the write that a Save describes. The constructor creates parent directories and an
 * empty target file right away, on the calling thread. startInThisThread picks the string or
 * stream path from the Save's type. startInNewThread runs the same work on a new thread.
 * Save.saved() is called only when the write finishes; on an exception the error is only printed.
 */
package com.example.strategy1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveToLocal {

	private Save _Save;
	
	public SaveToLocal(Save save){
		_Save=save;
		File file=new File(_Save.getPathTo());
		if(!file.exists()){
			File parent=file.getParentFile();
			if(parent!=null)
				parent.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startInThisThread(){
		if(_Save.getType().equals(Save.SAVETYPE_STRING))
			saveString();
		if(_Save.getType().equals(Save.SAVETYPE_STREAM))
			saveStream();
	}
	
	public void startInNewThread(){
		Thread thread=new Thread(){
			public void run(){
				startInThisThread();
			}
		};
		thread.start();
	}
	
	private void saveString(){
		try {
			// FileWriter replaces any existing contents of the file.
			FileWriter fw=new FileWriter(_Save.getPathTo());
			fw.write(_Save.getData());
			fw.close();
			_Save.saved();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void saveStream(){
		// Copies in chunks of up to 1024 bytes until read returns -1.
		byte[] bs=new byte[1024];
		int len;
		InputStream is=_Save.getStream();
		OutputStream os;
		try {
			os = new FileOutputStream(_Save.getPathTo());
			while(true)
			{
				len = is.read(bs);
				if(len==-1)
				{
					os.close();
					is.close();
					break;
				}
				// The stop check comes after a read but before its write. A stopped copy closes
				// both streams, leaves a partial file and does not call saved().
				if(_Save.getNeedToStop())
				{
					os.close();
					is.close();
					return;
				}
				os.write(bs, 0, len);
			}
			_Save.saved();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}
