/*
 * Reads the profile image fully into memory and posts it as a multipart "avatar" part to the URL
 * in the first parameter. Any non-empty reply is passed to AppController. Unlike the
 * temporary-picture task, it never deletes the local file. The result is the reply text, or null
 * if reading the file or uploading fails.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;

import com.beltevik.lansator.AppController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SendProfilePicture extends AsyncTask<String,Void,String>{

	@Override
	protected String doInBackground(String... params) {
		
		// Only the first parameter is read, so at least one must be given.
		String URL = params[0];
		String responseString = null;
		
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(IOHelper.getProfileImagePath());
		}
		catch (FileNotFoundException e)
		{
			DLog.printErrorWithStackTrace(e);
			return responseString;
		}
		
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    
	    byte[] buffer = new byte[1024];
	    
	    int len = 0;
	    
	    try
	    {
			while ((len = inputStream.read(buffer)) != -1) {
			    byteBuffer.write(buffer, 0, len);
			}
		
		} 
	    
	    catch (IOException e)
	    {
			DLog.printErrorWithStackTrace(e);
			return responseString;
		}
	    finally
	    {
			// Also runs after the early return on a read error, so the file is closed on both
			// paths.
			try { inputStream.close(); } catch (IOException e3) { DLog.printErrorWithStackTrace(e3); }
		}
	
	    try
	    {
			CustomHttpClient httpClient = new CustomHttpClient(URL);
			httpClient.connectForMultipart();
			
			httpClient.addFilePart("avatar", "avatar", byteBuffer.toByteArray());
			
			// Finish the POST request
			httpClient.finishMultipart();
			
			// Get the HTTP Response
			responseString = httpClient.getResponse();
			
		}
	    
	    catch (Throwable e2)
	    {
	    	// Catching Throwable means any failure leaves responseString null, so the update below
	    	// is skipped.
	    	DLog.printErrorWithStackTrace(e2);
		}

	    if(responseString != null && !responseString.isEmpty())
	    {
	        AppController.getInstance().updateUsernameFromJSONonlyImage(responseString);
	    }

		return responseString;
		
	}


}
