/*
 * Reads the stored profile image fully into memory, posts it as a multipart part named "avatar" to
 * the URL in params[0], and passes any non-empty reply to AppController.processAvatarResponse.
 * Returns the reply, or null if the file could not be read or the request failed.
 */
package app.task;

import android.os.AsyncTask;

import app.feed2.AppLog;
import app.util.MediaUtils;
import app.util.MultipartRequest;

import com.beltevik.lansator.AppController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is for sending Pic
 */

public class SendAvatarTask extends AsyncTask<String, Integer, String>
{

	
	@Override
	public String doInBackground(String... params)
	{
		String requestURL = params[0];
		String responseString = null;
		
		FileInputStream inputStream;
		try 
		{
			// If the profile image file cannot be opened, null is returned before any request is
			// made.
			inputStream = new FileInputStream(MediaUtils.getProfileImagePath());
		} 
		catch (FileNotFoundException e1) 
		{
			AppLog.logException(e1);
			return responseString;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		try 
		{
			// Copies the image into memory in 1 KB chunks so it can be sent as one byte array.
			while ((len = inputStream.read(buffer)) != -1) 
			{
				outputStream.write(buffer, 0, len);
			}
		} 
		catch (IOException e) 
		{
			AppLog.logException(e);
			return responseString;
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e2)
			{
				AppLog.logException(e2);
			}
		}
		
		byte[] fileData = outputStream.toByteArray();
		MultipartRequest req = null;


		// Any Throwable from building or sending the request is logged, and responseString stays
		// null.
		try
		{
			req = new MultipartRequest(requestURL);
		
			req.start();
			req.addFilePart("avatar", "avatar", fileData);
			req.finish();
			responseString = req.getResponse();
		}
		catch(Throwable e)
		{
			AppLog.logException(e);
		}
		
		// A null or empty reply skips processing and is returned as is.
		if(responseString == null || responseString.isEmpty())
			return responseString;
		
		AppController.instance.processAvatarResponse(responseString);
		
		
		return responseString;
	}
}
