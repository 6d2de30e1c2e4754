/*
 * Performs the actual read for an EasyData, with doGet choosing by type between a download into
 * memory, a download into a file, or a read of a local file into memory. Each reader polls
 * isNeedCancel between reads and updates the progress percentage as bytes arrive. Only after the
 * whole source is consumed does it store the text, set the has-get flag and force progress to 100.
 * Errors are printed and swallowed, so callers learn of a failure only because the flag stays
 * false.
 */
package com.example.easydataapi;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class EasyDataGet 
{
	/**
	 * Reads the response one byte at a time into a growing buffer, then decodes it as UTF-8.
	 */
	private void getFromNet(EasyData data)
	{
		try {
			URL myURL=new URL(data.getUrl());
			URLConnection ucon=myURL.openConnection();
			// TIMEOUT bounds only the connect phase.
			ucon.setConnectTimeout(EasyDataManager.TIMEOUT);
			InputStream is=ucon.getInputStream();
			BufferedInputStream bis=new BufferedInputStream(is);
			int maxlen=ucon.getContentLength();
			int down=0;
			ByteArrayBuffer baf=new ByteArrayBuffer(50);
			int current=0;
			while((current=bis.read())!=-1)
			{
				// On cancel the streams are closed and the method returns without storing data or
				// setting the flag.
				if(data.isNeedCancel())
				{
					bis.close();
					is.close();
					return ;
				}
				baf.append((byte)current);
				down++;
				// Percent of the declared length, e.g. 512 of 2048 bytes gives 25.
				data.setDownScale((int)((double)down/maxlen*100));
			}
			data.setData(EncodingUtils.getString(baf.toByteArray(),"UTF-8"));
			bis.close();
			is.close();
			data.sethasget();
			data.setDownScale(100);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	/**
	 * Throws FileNotFoundException when the file is missing; doGet catches and prints it, and the
	 * flag stays false.
	 */
	private void getFromLocal(EasyData data) throws FileNotFoundException
	{
		
		File file=new File(data.getPathAndFile());
		if(!file.exists())
		{
			Log.e("getFromLocal","file not find!");
			throw new FileNotFoundException();
		}
		try {
			InputStream is=new FileInputStream(file);
			BufferedInputStream bis=new BufferedInputStream(is);
			// available() is used as the expected total length for the progress percentage.
			int maxlen=bis.available();
			int down=0;
			ByteArrayBuffer baf=new ByteArrayBuffer(50);
			int current=0;
			while((current=bis.read())!=-1)
			{
				if(data.isNeedCancel())
				{
					bis.close();
					is.close();
					return ;
				}
				baf.append((byte)current);
				down++;
				data.setDownScale((int)((double)down/maxlen*100));
			}
			data.setData(EncodingUtils.getString(baf.toByteArray(),"UTF-8"));
			bis.close();
			is.close();
			data.sethasget();
			data.setDownScale(100);
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Creates the target directory and file if needed, then streams the response into the file in
	 * 1024-byte chunks without keeping the content in memory.
	 */
	private void getAndSave(EasyData data)
	{
		try {
			File path=new File(data.getPath());
			if(!path.exists())
			{
				path.mkdirs();
			}
			File file=new File(data.getPathAndFile());
			if(!file.exists())
			{
				file.createNewFile();
			}
			URL myURL=new URL(data.getUrl());
			URLConnection ucon=myURL.openConnection();
			ucon.setConnectTimeout(EasyDataManager.TIMEOUT);
			InputStream is=ucon.getInputStream();
			int maxlen=ucon.getContentLength();
			int down=0;
			int current=0;
			byte []buff=new byte[1024];
			// Opening a FileOutputStream truncates any existing file, so a previous download is
			// overwritten.
			OutputStream os = new FileOutputStream(data.getPathAndFile());
			while((current=is.read(buff))!=-1)
			{
				// A cancel leaves the partly written file in place and the flag unset.
				if(data.isNeedCancel())
				{
					os.close();
					is.close();
					return ;
				}
				os.write(buff,0,current);
				down+=current;
				data.setDownScale((int)((double)down/maxlen*100));
			}
			os.close();
			is.close();
			data.sethasget();
			data.setDownScale(100);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * The three checks are separate ifs, but because the type strings differ at most one reader
	 * runs; an unknown type does nothing.
	 */
	public void doGet(EasyData data)
	{
		if(data.getType().equals(EasyData.GETTYPE_NET))
		{
			getFromNet(data);
		}
		if(data.getType().equals(EasyData.GETTYPE_NETANDSAVE))
		{
			getAndSave(data);
		}
		if(data.getType().equals(EasyData.GETTYPE_LOCAL))
		{
			try {
				getFromLocal(data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
