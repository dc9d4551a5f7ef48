/*
 * Shrinks a held bitmap to half its width on a background thread, then hands a new holder to the
 * listener on the main thread. If a tag was given, the listener's onResultMessage gets the result
 * with that tag; otherwise onResult gets it.
 */
package app.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.media.BitmapHolder;
import app.share.ShareResultListener;

import common.graphics.BitmapUtils;

public class BitmapScaleTask extends AsyncTask<Void,Void,BitmapHolder>
{

	public ShareResultListener callback;
	public BitmapHolder bitmap;
	public String tag;
	
	@Override
	public BitmapHolder doInBackground(Void... voids)
	{
		// A missing, empty or recycled source bitmap ends the work early, and the listener is then
		// given a null result.
		if(bitmap == null || bitmap.bitmap  == null || bitmap.bitmap.isRecycled())
			return null;
		
		int width = bitmap.bitmap  == null ? 0 : bitmap.bitmap.getWidth();
		Bitmap newBitmap = null;
		
		// The target width uses integer division, so an 801-pixel-wide bitmap asks for 400 pixels.
		newBitmap = BitmapUtils.scaleBitmap(bitmap.bitmap, width/2 );
		return new BitmapHolder(newBitmap);
	}
	
	@Override
	public void onPostExecute(final BitmapHolder result) 
	{
		super.onPostExecute(result);
		if(callback != null)
		{
			// The tag picks which listener method runs. A null tag, as set by the two-argument
			// constructor, routes to onResult.
			if(tag != null) 
				callback.onResultMessage(result,tag);
			else
				callback.onResult(result);
		}
	}
	
	public BitmapScaleTask(BitmapHolder bitmap, ShareResultListener callback)
	{
		this.callback = callback;
		this.bitmap = bitmap;
	}
	
	public BitmapScaleTask(BitmapHolder bitmap,String tag, ShareResultListener callback)
	{
		this.callback = callback;
		this.bitmap = bitmap;
		this.tag = tag;
	}
}
