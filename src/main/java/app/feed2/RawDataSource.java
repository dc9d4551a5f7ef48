/*
 * Reads a raw Android resource as an ExoPlayer DataSource. open parses a "rawresource" URI whose
 * last path segment is the integer resource id, opens that resource's file descriptor, and skips
 * to the asset start plus the requested position. read then serves bytes until the remaining count
 * reaches zero, where -1 means the length is unknown. close releases the stream and the
 * descriptor, so open must come before read.
 */
package app.feed2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RawDataSource implements DataSource {

	/**
	 * Thrown when IOException is encountered during local asset read operation.
	 */
	public static class RawResourceDataSourceException extends IOException {

		public RawResourceDataSourceException(String message) {
			super(message);
		}

		public RawResourceDataSourceException(IOException cause) {
			super(cause);
		}

	}

	public final Resources resources;

	public Uri dataUri;
	public AssetFileDescriptor assetFileDescriptor;
	public InputStream inputStream;

	public long bytesRemaining;
	public boolean opened;

	public RawDataSource(Context context) {
		resources = context.getResources();
	}

	@Override
	public long open(DataSpec dataSpec) throws RawResourceDataSourceException {
		try {
			dataUri = dataSpec.uri;
			if (!TextUtils.equals("rawresource", dataUri.getScheme())) {
				throw new RawResourceDataSourceException("URI must use scheme rawresource");
			}
			final int resourceId;
			try {
				// A non-numeric or null last segment makes parseInt throw, and that is reported as
				// a RawResourceDataSourceException.
				resourceId = Integer.parseInt(dataUri.getLastPathSegment());
			} catch (NumberFormatException e) {
				throw new RawResourceDataSourceException("Resource identifier must be an integer.");
			}

			assetFileDescriptor = resources.openRawResourceFd(resourceId);
			inputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
			// The descriptor can point into a larger file, so the stream is first moved to the
			// asset's start offset; only then is the requested position applied.
			inputStream.skip(assetFileDescriptor.getStartOffset());
			// Skipping fewer bytes than asked means the position lies past the end of the data.
			if (inputStream.skip(dataSpec.position) < dataSpec.position) {
				throw new EOFException();
			}
			if (dataSpec.length != -1) {
				bytesRemaining = dataSpec.length;
			} else {
				long assetFileDescriptorLength = assetFileDescriptor.getLength();
				// For example, a length of 1000 with position 200 leaves 800 bytes; an unknown
				// length stays -1, so reads run until the stream itself ends.
				bytesRemaining = assetFileDescriptorLength == AssetFileDescriptor.UNKNOWN_LENGTH ? -1 : assetFileDescriptorLength - dataSpec.position;
			}
		} catch (IOException e) {
			// The scheme and id errors thrown above are IOExceptions too, so they are wrapped
			// again here along with EOFException.
			throw new RawResourceDataSourceException(e);
		}
		opened = true;
		return bytesRemaining;
	}

	@Override
	public void close() throws RawResourceDataSourceException {
		dataUri = null;
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			throw new RawResourceDataSourceException(e);
		} finally {
			// The fields are nulled even when a close throws, so a later close does not touch them
			// again.
			inputStream = null;
			try {
				if (assetFileDescriptor != null) {
					assetFileDescriptor.close();
				}
			} catch (IOException e) {
				throw new RawResourceDataSourceException(e);
			} finally {
				assetFileDescriptor = null;
				if (opened) {
					opened = false;
				}
			}
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws RawResourceDataSourceException {
		// With -1 (unknown length) this never ends the read; the end then comes from the stream
		// returning -1.
		if (bytesRemaining == 0) {
			return -1;
		} else {
			int bytesRead = 0;
			try {
				// For example, 300 bytes remaining and a readLength of 512 reads at most 300; the
				// cast is in range because the minimum is never above readLength.
				int bytesToRead = bytesRemaining == -1 ? readLength : (int) Math.min(bytesRemaining, readLength);
				bytesRead = inputStream.read(buffer, offset, bytesToRead);
			} catch (IOException e) {
				throw new RawResourceDataSourceException(e);
			}

			// A -1 from the stream at its end leaves the count unchanged and is passed straight
			// back to the caller.
			if (bytesRead > 0) {
				if (bytesRemaining != -1) {
					bytesRemaining -= bytesRead;
				}
			}

			return bytesRead;
		}
	}

}
