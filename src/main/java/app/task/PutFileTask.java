/*
 * Uploads one slice of a local file with an HTTP POST, starting offset bytes in and sending at
 * most 250 KB. doInBackground builds the connection, streams the slice in 10 KB buffers and reads
 * the reply, reporting progress and the reply to the listener. onPostExecute then passes the
 * boolean outcome back to that listener. closeConnection releases the response streams and the
 * connection. The fields are volatile, so values written on another thread are visible to the
 * worker thread.
 */
package app.task;

import android.os.AsyncTask;

import app.share.Expandable;
import app.feed2.AppLog;
import app.feed2.DeleteOnSuccessCallback;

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

/**
 * This class sends a file for upload.
 */

public class PutFileTask  extends AsyncTask<Void, Integer, Boolean>
{
	/**
	 * Every use casts this to DeleteOnSuccessCallback, so a listener of any other Expandable type
	 * throws ClassCastException.
	 */
	public volatile  Expandable listener;
	public volatile String filePath;
	public volatile String url;
	public volatile String responseMessage;
	/**
	 * Running count of bytes written in this run, checked against the 250 KB cap before each read.
	 */
	public volatile long bytesSent = 0;
	/**
	 * Number of leading file bytes skipped before sending, and subtracted from the file length
	 * when sizing the body.
	 */
	public volatile int offset = 0;
	
	public PutFileTask(String filePath, String urlString, Expandable listener)
	{
		this.listener = listener;
		this.filePath = filePath;
		url = urlString;
	}
	
	@Override
	public Boolean doInBackground(Void... voids)
	{
		int maxBufferSize = 1024 * 10; // 10k
		int maxSize = 1024 * 250; // 250k
		FileInputStream fileInputStream = null;
		HttpURLConnection con = null;
		URL url;
		boolean success = true;
		try 
		{
			int bytesRead;
			File file = new File(filePath);
			
			// A missing or zero-length file returns false before any network work.
			if(!file.exists() || file.length() < 1)
				return false; // Don't bother.
		
			// Setup connection.
			try
			{
				// The stored url is passed through AppController.apiUrl to build the full address.
				// A malformed result returns false.
				url = new URL(com.beltevik.lansator.AppController.apiUrl(this.url));
			}
			catch(MalformedURLException e) 
			{
				AppLog.logException(e);
				return false;
			}
			
			// Setup connection; a failure here leaves con null and ends in the general exception handler
			try 
			{
				con = (HttpURLConnection) url.openConnection();
			} 
			catch (IOException e) 
			{
				AppLog.logException(e);
			}
			
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			
			// Use fixed length streaming to chunk to max size
			con.setFixedLengthStreamingMode((int)Math.min(maxSize, file.length()-offset));
			con.setRequestProperty("Content-length", ""+(int) Math.min(maxSize, file.length()-offset));
			con.setRequestProperty("Content-Type","application/stream");
			con.setRequestProperty("Connection","Keep-Alive");
	
			try
			{
				con.setRequestMethod("POST");
			}
			catch(ProtocolException e)
			{
				AppLog.logException(e);
				return false;
			}
			
			// Create an Output Stream for the Request.
			OutputStream os;
			try
			{
				os = con.getOutputStream();
			}
			catch(IOException e)
			{
				AppLog.logException(e);
				return false;
			}
			
			// A null output stream is reported as success without sending anything.
			if(os == null)
				return true;
			
			// Create output and input streams.
			BufferedOutputStream out = new BufferedOutputStream(os);
			try 
			{
				fileInputStream = new FileInputStream(file);
				// Skipping offset bytes puts the read position at the start of this slice.
				fileInputStream.skip(offset); // Skip what we already sent.
			} 
			catch (IOException e) 
			{
				AppLog.logException(e);
				return false;
			}
			BufferedInputStream in = new BufferedInputStream(fileInputStream);
			
			// Setup buffer for data and write it by buffer to file.
			byte[] buffer = new byte[maxBufferSize];
			try
			{
				// The count is checked before each read, so no extra read happens once the cap is
				// reached. With a 256,000-byte cap and 10,240-byte buffers, that is exactly 25
				// full reads. A failure inside the loop is only logged, and the method goes on to
				// ask for a response.
				while (bytesSent < maxSize && (bytesRead = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, bytesRead);
					bytesSent += bytesRead;
					// onProgress receives this buffer's byte count and the whole file length, not
					// a running total.
					if(listener != null) ((DeleteOnSuccessCallback)listener).onProgress(bytesRead, file.length());
				}
			}
			catch (Exception e)
			{
				AppLog.logException(e);
			}
			
			// Get the response code, and see if we get anything else. This will send the data at this point
			BufferedReader reader;
			
			// Be sure to finish out the request by flushing.
			out.flush();
			
			String responseLine = null;
			
			// Get response.
			try
			{
				// Asking for the response message completes the request. If that fails, the
				// connection is closed and the method returns false.
				responseMessage = con.getResponseMessage();
			}
			catch(IOException e)
			{
				closeConnection(con);
				AppLog.logException(e);
				return false;
			}
			
			try
			{
				// A status other than 200 marks failure and forwards the status message to the
				// listener. A 200 reply has its body read and forwarded instead.
				if(con.getResponseCode() != 200)
				{
					success = false;
					if(listener != null)
						((DeleteOnSuccessCallback)listener).onResult(responseMessage);
				}
				else
				{
					reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					
					StringBuilder sb = new StringBuilder();
					try 
					{
						// readLine drops line breaks, so the body lines are joined with no
						// separator.
						while ((responseLine = reader.readLine()) != null)
						    sb.append(responseLine);
						
						AppLog.logDebug("response", sb.toString());
						if(listener != null)
							((DeleteOnSuccessCallback)listener).onResult(sb.toString());
						
					} 
					catch (IOException e) 
					{
						AppLog.logException(e);
					}
				}
			}
			catch (IOException e)
			{
				AppLog.logException(e);
				return false;
			}
			finally
			{
				// The connection is closed whether or not the response body was read.
				closeConnection(con);
			}
		}
		catch (Exception ex)
		{
            //Exception handling 
			AppLog.logError("fooey", ex.toString());
            // Any other exception, including one from using a connection that failed to open,
            // makes the result false.
            success = false;
        }
		finally
		{
			// This cleanup runs on every path, including the early returns, and releases the file
			// stream and the connection.
			if(fileInputStream != null)
			{
				try 
				{
					fileInputStream.close();
				}
				catch (IOException e)
				{
					AppLog.logError("PutFile", e.toString());
				}
				fileInputStream = null;
			}

			if (con != null)
				con.disconnect();
		}
		return success;
	}
	
	@Override
	public void onPostExecute(final Boolean success) 
	{
		// Runs on the main thread and gives the listener the boolean outcome through onCancelled.
		if(listener != null)
			((DeleteOnSuccessCallback)listener).onCancelled(success);
	}

	/**
	 * Each stream is closed in its own try, so a failure closing one stream still lets the other
	 * close and the disconnect run. If getInputStream throws on an error response, the exception
	 * is only logged.
	 */
	public final void closeConnection(HttpURLConnection con)
	{
		if(con == null) return;
		try
		{
			if(con.getErrorStream() != null)
				con.getErrorStream().close();
		}
		catch (IOException e)
		{
			AppLog.logError("PutFile", e.toString());
		}
		
		try
		{
			if(con.getInputStream() != null)
				con.getInputStream().close();
		}
		catch (IOException e)
		{
			AppLog.logError("PutFile", e.toString());
		}
		
		con.disconnect();
	}
}
