/*
 * Decodes a byte array into a bitmap off the main thread and passes the wrapped result to a
 * listener. The bytes come from the constructor, not from the execute parameters. When no options
 * are set, it decodes an immutable RGB_565 bitmap at the screen density. On completion, the
 * listener gets onResultMessage with the key if one was given, otherwise onResult.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.media.BitmapHolder;
import app.share.ShareResultListener;

import com.beltevik.lansator.AppController;

public class BitmapDecodeTask extends AsyncTask<byte[], Void, BitmapHolder> {
	public volatile ShareResultListener listener;
	public byte[] data;
	public BitmapFactory.Options options;
	public String key = null;

	@Override
	public BitmapHolder doInBackground(byte[]... params) {
		BitmapHolder bitmapHolder;
		if (options == null) {
			options = new BitmapFactory.Options();
			options.inMutable = false;
			options.inSampleSize = 1;
			options.inDither = false;
			options.inScreenDensity = AppController.instance
					.getScreenDensityDpi();
			options.inTargetDensity = AppController.instance
					.getScreenDensityDpi();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		// The varargs params are ignored, and data must be non-null here, since its length is read
		// directly.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				options);
		bitmapHolder = new BitmapHolder(bitmap);
		return bitmapHolder;
	}

	public BitmapDecodeTask(byte[] data, ShareResultListener listener) {
		this.listener = listener;
		this.data = data;
	}

	public BitmapDecodeTask(byte[] data, String key,
			ShareResultListener listener) {
		this.listener = listener;
		this.data = data;
		this.key = key;
	}

	@Override
	public void onPostExecute(BitmapHolder bitmapHolder) {
		super.onPostExecute(bitmapHolder);
		// Releases the byte array once decoding is done, so the task no longer holds the raw
		// bytes.
		data = null;
		if (listener != null) {
			if (key != null)
				listener.onResultMessage(bitmapHolder, key);
			else
				listener.onResult(bitmapHolder);
		}
	}
}
