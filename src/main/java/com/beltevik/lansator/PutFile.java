/*
 * Uploads one chunk of a local file, at most 256000 bytes starting at a byte offset, as a
 * fixed-length POST body on a background thread. While the body is written, the listener receives
 * progress per block. After that it receives the HTTP status message, and on a 200 response it
 * also receives the body text. The task returns false for a missing or empty file, a bad URL, I/O
 * failures or a non-200 status. onPostExecute then passes that result to the listener.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class PutFile extends AsyncTask<Void,Void, Boolean>
{

	private static final String TAG = "PutFile";

	/**
	 * Bytes written so far in this task. It starts at zero, and it stops the copy loop once one
	 * chunk has been sent.
	 */
	private volatile long progress = 0;

	private volatile Exception exception;
	
	private volatile String mFilePath;
	private volatile String mUrl;
	private volatile String response;
	private volatile PutFileListener mListener;
	/**
	 * Byte offset in the file where this chunk begins. The three-argument constructor leaves it at
	 * 0, so the upload starts at the beginning of the file.
	 */
	private volatile int mOffset = 0;
	
	public PutFile(String filePath,String urlString, int offset, PutFileListener listener)
	{
		super();
		
		mListener = listener;
		
    	mFilePath = filePath;
    	mUrl = urlString;
    	mOffset = offset;
	}

	public PutFile(String filePath,String urlString, PutFileListener listener)
	{
		super();
		
		mListener = listener;
		
    	mFilePath = filePath;
    	mUrl = urlString;
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
        FileInputStream fileInputStream = null;

        // Upper bound on bytes sent per request. With 1024-byte reads the loop stops after exactly
        // 250 blocks.
        int chunkSize = 256000;

        File file = new File(mFilePath);

        // Missing or empty files are rejected before any connection is opened.
        if(!file.exists() || file.length() < 1)
        	return false;

        HttpURLConnection conn = null;

		URL url = null;

		try
		{
			url = new URL(mUrl);
		}
		
		catch (MalformedURLException e1)
		{
			DLog.printErrorWithStackTrace(e1);
			return false;
		}

		try
		{
			conn = (HttpURLConnection) url.openConnection();
		}

		catch (IOException e)
		{
			DLog.printErrorWithStackTrace(e);
			conn = null;
		}	
		
		try
		{
			
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        // Body length is the smaller of the chunk size and the bytes left after the offset.
	        // For a 600000-byte file at offset 512000 that is min(256000, 88000) = 88000, and the
	        // same value is sent as Content-length.
	        conn.setFixedLengthStreamingMode((int) Math.min(chunkSize, file.length()-mOffset));
	        conn.setRequestProperty("Content-length", ""+(int)Math.min(chunkSize, file.length()-mOffset));

	        conn.setRequestProperty("Content-Type", "application/stream");
	        conn.setRequestProperty("Connection", "Keep-Alive");
	        
	        try
	        {
	            conn.setRequestMethod("POST");
	        }

	        catch (ProtocolException e)
	        {
	        	DLog.printErrorWithStackTrace(e);
	        	return false;
	        }
	        
	        OutputStream os = null;
	        
	        try
	        {
	            os = conn.getOutputStream();
	        } 
	        
	        catch (IOException e)
	        {
	        	DLog.printErrorWithStackTrace(e);
	        	return false;
	        }
	        
	        if(os != null)
	        {
	            BufferedOutputStream bos = new BufferedOutputStream(os);

	            try
	            {
	            	fileInputStream = new FileInputStream(file);
	            }
	            catch (IOException e1)
	            {
	            	DLog.printErrorWithStackTrace(e1);
	            	return false;
	            }
	            
	            try
	            {
					// Moves the stream to the chunk start, so the body begins at mOffset.
					fileInputStream.skip(mOffset);
				} 
	            
	            catch (IOException e2)
				{
	            	DLog.printErrorWithStackTrace(e2);
	            	return false;
				}

	            BufferedInputStream bin = new BufferedInputStream(fileInputStream);

				int bytesRead;

				byte [] buff = new byte[1024];

		        try
		        {

					// The read is tested before progress, so once progress reaches chunkSize, one
					// more block is read from the stream but never written.
					while((bytesRead = bin.read(buff)) > 0 && progress < chunkSize)
					{
					    bos.write(buff, 0, bytesRead);
					    bos.flush();
						
						progress += bytesRead;

						if(mListener != null)
						{
							// Reports this block's size against the whole file length, not against
							// the chunk length.
							mListener.onProgress(bytesRead, file.length());

							Thread.sleep(2);

							
						}
					}
		        }
		        
				catch (Exception e)
				{
					// A failure while copying is only logged. The stream is still closed and the
					// response is still read below.
					DLog.printErrorWithStackTrace(e);
				}
				
				try
				{
					bos.close();
				}
				
				catch (IOException e)
				{
					DLog.printErrorWithStackTrace(e);
		        	return false;					
				}
				
				try						
				{
					// The listener gets this status message before any body text.
					response = conn.getResponseMessage();
				}
		        
		        catch (IOException e)
		        {
		        	DLog.printErrorWithStackTrace(e);
		        	return false;
		        }
				
		        if(mListener     != null) mListener.onResponse( response);
		        
		        try
		        {
					// Any status other than 200 passes only the status message on, and the task
					// returns false.
					if (conn.getResponseCode() == 200)
					{
				        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				        String line=null;
				        StringBuilder builder=new StringBuilder();
				        
				        try
				        {
							while ((line=reader.readLine()) != null)
							{
							     // Lines are joined without separators, so the body reaches the
							     // listener with its line breaks removed.
							     builder.append(line);
							}
							
							DLog.d("response", builder.toString());

					        if(mListener != null ) mListener.onResponse( builder.toString());
							
						} 
				        
				        catch (IOException e)
				        {
				        	DLog.printErrorWithStackTrace(e);
						}
					}
					
					else 
					{		
						if(mListener != null) mListener.onResponse( response);
						return false;
					}		
		        } 
		        
		        catch (IOException e)
		        {
		        	DLog.printErrorWithStackTrace(e);
		        	return false;
				}

	        }       
		
		}

		catch(Exception e)
		{
			// Any other failure in the steps above, checked or unchecked, ends the task with
			// false.
			DLog.e("fooey", e.toString());
			return false;
		}

		finally 
		{

		    // Runs on every exit from the outer try, including the early returns inside it, so the
		    // file stream is closed and the connection released.
		    if (fileInputStream != null)
		    {
		        try {
					fileInputStream.close();
				} catch (IOException e)
		        {
		        	DLog.e(TAG, e.toString());
				}
		        fileInputStream = null;
		    }
		    
		    if (conn != null)
		    	conn.disconnect();
		    
		}

        return true;

	}

    @Override
    protected void onPostExecute(Boolean success)
    {
		// Runs on the UI thread with the background result. False covers every failure path and
		// every non-200 response.
		if(mListener != null)
			mListener.finishedUploadWithResult(success);
    }

}
