/*
 * Reads the pending profile upload file fully into memory and posts it as a multipart part named
 * "avatar" to the URL in params[0]. If the JSON reply has a "success" value above zero, the
 * pending file is deleted. Any non-empty reply is passed to AppController.processAvatarResponse.
 * The reply string is returned, or null when no reply was obtained.
 */
package app.task;

import android.os.AsyncTask;

import app.feed2.AppLog;
import app.util.MediaUtils;
import app.util.MultipartRequest;

import com.beltevik.lansator.AppController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for sending Pic
 */

public class SendAndDeleteTempPicTask extends AsyncTask<String, Integer, String>
{

	
	@Override
	public String doInBackground(String... params) 
	{
		String requestURL = params[0];
		String responseString = null;
		
		File profile =  MediaUtils.getProfileUploadFile();
		// Without an upload file, nothing is sent and null is returned.
		if (profile == null) 
		{
			AppLog.logError("SendAndDeleteTempPic", "File == null");
		} 
		else 
		{
			FileInputStream inputStream = null;
			try 
			{
				inputStream = new FileInputStream(profile);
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
				// Copies the whole file into memory in 1 KB chunks, because the multipart part
				// takes a byte array.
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
				catch (IOException e)
				{
					AppLog.logException(e);
				}
			}
			
			byte[] fileData = outputStream.toByteArray();
			
			MultipartRequest req = null;
			// Any Throwable from the request is logged. responseString then stays null, and the
			// check below returns null.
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
			if(responseString == null)
				return responseString;
			
			// delete the image..if saved successfully
			JSONObject response;
			try 
			{
				// If the reply is not JSON or has no integer "success", deletion is skipped, but
				// the reply still goes on to processAvatarResponse.
				response = new JSONObject(responseString);
				int success = response.getInt("success");
				if(success > 0)
					MediaUtils.deleteProfileUpload();
			} 
			catch (JSONException e) 
			{
				
			}
		
			// An empty reply is returned without being processed.
			if(!responseString.isEmpty())
				AppController.instance.processAvatarResponse(responseString);
		}
		
		return responseString;
	}
}
