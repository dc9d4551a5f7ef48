/*
 * Reads the pending upload profile image fully into memory and posts it as a multipart "avatar"
 * part to the URL given as the first parameter. If the JSON reply has success greater than 0, the
 * stored image is deleted. Any non-empty reply is handed to AppController. The result is the reply
 * text, or null when reading or uploading fails.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;

import com.beltevik.lansator.AppController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAndDeleteTempPic extends AsyncTask<String,Void,String>{
	
	@Override
	protected String doInBackground(String... params) {
		
		// The caller must pass at least one parameter; only the first is used.
		String URL = params[0];
		String responseString = null;
		
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(IOHelper.getUploadProfileImage());
		}
		catch (FileNotFoundException e)
		{
			DLog.printErrorWithStackTrace(e);
			return responseString;
		}
		
		// The whole image is held in memory, because the multipart part is added as one byte
		// array.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    
	    byte[] buffer = new byte[1024];
	    
	    int len = 0;
	    
	    try
	    {
			while ((len = inputStream.read(buffer)) != -1)
			{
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
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				DLog.printErrorWithStackTrace(e);
			}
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
	    	// Any upload failure is only logged, and responseString stays null.
	    	DLog.printErrorWithStackTrace(e2);
		}

	    // Delete stored image if the upload succeeded
	    try
	    {
			// A reply that is not JSON or has no success field raises a JSONException, which is
			// ignored, so the image is kept.
			if (responseString != null)
			{
				JSONObject responseJSON = new JSONObject(responseString);

				int success = responseJSON.getInt("success");
				
				if (success > 0)
				{
					IOHelper.deleteUploadProfileImage();
				}
			}
			
		} 
	    
	    catch (JSONException e)
	    {
		}
	    
	    // This runs whether or not the upload reported success.
	    if(responseString != null && !responseString.isEmpty())
	    {
	        AppController.getInstance().updateUsernameFromJSONonlyImage(responseString);
	    }

		return responseString;
		    
	}

}
