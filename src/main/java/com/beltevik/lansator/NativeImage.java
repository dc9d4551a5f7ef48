/*
 * Holds one raw YUV frame as a byte buffer together with the MediaFormat that describes it, and
 * moves such frames to and from files. A file holds, in order, the format as written by
 * MediaFormatHelper, a 4-byte length-prefixed string, then expectedFileLength pixel bytes, where
 * that length comes from a NativeImageDescriptor built from the same format.
 * loadNativeImageFromFile reads these parts in the order saveNativeImageToFile writes them. Width,
 * height and plane layout are read from the format on each call, so the buffer and format must
 * stay consistent.
 */
package com.beltevik.lansator;

import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Allows us to hand images that are formatted in more or less any style. This will contain all the information required to decode
 * it.
 */
public class NativeImage {

	/**
	 * Pixel bytes, with the luma plane first and chroma from the descriptor's uvBufferOffset; the
	 * two-argument constructor stores the caller's buffer as is, so both sides see later writes.
	 */
	private ByteBuffer mBytes;
	private MediaFormat mMediaFormat;

    /**
     * Set from System.nanoTime() by both constructors, so it only measures intervals within the
     * running process; the copy constructor takes a fresh time instead of the source's.
     */
    private long mBirthTimeNS;

    /**
     * Simple deep copy constructor.
     * @param nativeImage
     */
    public NativeImage(NativeImage nativeImage) {
        // Copies the bytes between the source's position and limit into a new buffer and leaves
        // the source's position and limit unchanged; the MediaFormat object is shared, not copied.
        mBytes = deepCopy(nativeImage.getBytes(), null);
        mMediaFormat = nativeImage.mediaFormat();
        mBirthTimeNS = System.nanoTime();
    }

    /**
     * Construct from image buffer and mediaformat.
     * @param bufferImage
     * @param mediaFormat
     */
    public NativeImage(ByteBuffer bufferImage, MediaFormat mediaFormat){
		mBytes = bufferImage;
		mMediaFormat = mediaFormat;
        mBirthTimeNS = System.nanoTime();
	}

    /**
     * put copies bb.remaining() bytes and advances bb, so bb's position and limit are restored
     * afterwards; flip makes the result readable from 0 up to the copied length. A non-null out
     * needs at least bb.remaining() bytes of room, or put throws BufferOverflowException; the
     * shown caller passes null.
     */
    private ByteBuffer deepCopy(ByteBuffer bb, ByteBuffer out)
    {
        int initialPosition = bb.position();
        int initialLimit = bb.limit();
        if(out == null)
            out = ByteBuffer.allocate(bb.remaining());
        out.put(bb);
        out.flip();
        bb.position(initialPosition);
        bb.limit(initialLimit);
        return out;
    }

    /**
     * Create image object based on a file.
     * @param filepath
     * @param optionalBuffer reused when large enough, otherwise a new buffer is allocated
     */
    public static NativeImage loadNativeImageFromFile(String filepath, ByteBuffer optionalBuffer) {
        FileInputStream inputStream;
        MediaFormat mediaFormat;
        try {
            // Each failure below logs and returns null; the early exits before the pixel read
            // close the stream first.
            inputStream = new FileInputStream(filepath);
            inputStream.available();

        } catch (Exception e) {
            DLog.e(TAG, e.getMessage() + " Exception opening " + filepath);
            return null;
        }

        mediaFormat = MediaFormatHelper.loadMediaFormat(inputStream);
        if(mediaFormat == null) {
            DLog.e(TAG,"Error: loadMediaFormat returned invalid format!");
            try { inputStream.close(); } catch (IOException ignored) { }
            return null;
        }

        NativeImageDescriptor nativeImageDescriptor;
        try {
            nativeImageDescriptor = new NativeImageDescriptor(mediaFormat);
        }
        catch (Exception e) {
            DLog.e(TAG, e.getMessage() + " Exception creating NativeImageDescriptor" );
            try { inputStream.close(); } catch (IOException ignored) { }
            return null;
        }

        // Consumes the length-prefixed string that saveNativeImageToFile writes after the format;
        // its contents are discarded, but it must be read so the stream sits at the pixel data.
        loadString(inputStream);
        int expectedFileLength = nativeImageDescriptor.expectedFileLength;
        // For example, a planar 640x480 format gives 307,200 luma plus 153,600 chroma bytes,
        // 460,800 in all; a negative value ends the load.
        if (expectedFileLength < 0) {
            DLog.e(TAG, "invalid expectedFileLength " + expectedFileLength + " filepath " + filepath);
            try {
                inputStream.close();
            } catch (IOException e) {
                DLog.printErrorWithStackTrace(e);
            }
            return null;
        }

        try {
            // A file whose remaining byte count differs from expectedFileLength is still read; the
            // mismatch is logged only when VERBOSE is true.
            int available = inputStream.available();
            if( available != expectedFileLength && VERBOSE)
                DLog.w(TAG, "incorrect expectedFileLength " + expectedFileLength + ", available is " + available + " filepath " + filepath + " format " + mediaFormat.toString() + " descriptor " + nativeImageDescriptor);

            // Reuse depends on the limit, not the capacity, being at least expectedFileLength;
            // clear then sets position 0 and limit to capacity, so a reused buffer can keep a
            // limit past the pixel data. The buffer must be array-backed, because array() throws
            // UnsupportedOperationException for a direct buffer.
            if(optionalBuffer == null || optionalBuffer.limit() < expectedFileLength)
                optionalBuffer = ByteBuffer.allocate(expectedFileLength);
            else
                optionalBuffer.clear();


            // A single read may return fewer bytes than requested, or -1 at end of file; a short
            // read is not retried, and the unread part of a reused buffer keeps its old bytes.
            int bytesRead = inputStream.read(optionalBuffer.array(), 0, expectedFileLength);
            // Position 0 lets consumers read from the start of the pixel data.
            optionalBuffer.rewind();
            inputStream.close();
            if(bytesRead != expectedFileLength && VERBOSE)
                DLog.w(TAG, "error reading " + filepath + " bytesRead " + bytesRead + " expected " + expectedFileLength + " format " + mediaFormat.toString() + " descriptor " + nativeImageDescriptor);
        } catch (IOException e) {
            DLog.e(TAG, e.getMessage() + "failure reading NativeImage from " + filepath);
            DLog.printErrorWithStackTrace(e);
            return null;
        }

        return new NativeImage(optionalBuffer, mediaFormat);
    }

    /**
     * Reads a 4-byte big-endian length (ByteBuffer's default order), then that many bytes, decoded
     * with the platform default charset. A length below 0 or above the bytes still available
     * returns "" without reading further.
     */
    private static String loadString(FileInputStream inputStream) {
        ByteBuffer bytes;
        int length;
        bytes = ByteBuffer.allocate(4);
        try {
            inputStream.read(bytes.array(), 0, 4);
        } catch (IOException e) {
            DLog.printErrorWithStackTrace(e);
        }
        length = bytes.getInt();
        int remaining = 0;
        try {
            remaining = inputStream.available();
        } catch (IOException e) {
            DLog.printErrorWithStackTrace(e);
        }
        if (length < 0 || length > remaining) {
            DLog.e(TAG, "invalid string length " + length + ", available is " + remaining);
            return "";
        }
        bytes = ByteBuffer.allocate(length);
        try {
            inputStream.read(bytes.array(), 0, length);
        } catch (IOException e) {
            DLog.printErrorWithStackTrace(e);
        }
        return new String(bytes.array());
    }

    /**
     * Writes only the 4-byte big-endian length prefix that loadString reads first; the characters
     * themselves are not written.
     */
    private static void saveString(String passedString, FileOutputStream outputStream) {
        ByteBuffer bytes = ByteBuffer.allocate(4);
        bytes.putInt(passedString.length());
        bytes.rewind();

        if(outputStream != null)
            try {
                outputStream.write(bytes.array(),0, 4);
            } catch (IOException e) {
                DLog.printErrorWithStackTrace(e);
            }
    }

	/**
	 * Return nanosecond timestamp from object creation.
	 * @return
	 */
	public long birthTimeNS() {
		return mBirthTimeNS;
	}

    /**
     * Returns the image data buffer.
     * @return
     */
    public ByteBuffer getBytes() {
        return mBytes;
    }

	/**
	 * Returns the raw format value, which can differ from the descriptor's width and height
	 * because the descriptor swaps them so width is the larger.
	 */
	public int getHeight() {
		return mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
	}

	public int getWidth() {
		return mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
	}

	public MediaFormat mediaFormat() {
		return mMediaFormat;
	}

    /**
     * A new descriptor is computed from the current format on each call.
     */
    public NativeImageDescriptor nativeImageDescriptor() {
        return new NativeImageDescriptor(mMediaFormat);
    }

    /**
     * If the file cannot be opened, the error is logged and nothing is written.
     */
    public void saveNativeImageToFile(String filepath) {
        FileOutputStream outputStream = null;
        File file = new File(filepath);

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            file = null;
            DLog.e(TAG, e.getMessage() + "FileNotFoundException writing " + filepath );
        }
        if(file != null) {

            // The order here must mirror loadNativeImageFromFile: format, string prefix, then
            // pixels.
            MediaFormatHelper.storeMediaFormat(outputStream, mMediaFormat);
            saveString("", outputStream);

            NativeImageDescriptor descriptor = nativeImageDescriptor();

            if(outputStream != null) try {
                mBytes.rewind();
                // Writes straight from the backing array starting at arrayOffset, so mBytes must
                // be array-backed and hold at least expectedFileLength bytes; the buffer's
                // position does not affect what is written. Any exception is logged and the stream
                // closed.
                outputStream.write(mBytes.array(), mBytes.arrayOffset(), descriptor.expectedFileLength );
                outputStream.close();
            } catch (Exception e) {
                DLog.printErrorWithStackTrace(e);
                DLog.e(TAG, e.getMessage() + "failure in outputStream.write " + filepath);
                try { outputStream.close(); } catch (IOException ignored) { }
            }
        }
	}
	
	// TAG for log statements.
    private static String TAG = "NativeImage";
	/**
	 * When true, size mismatches found while loading are logged as warnings.
	 */
	private static boolean VERBOSE = false;

}
