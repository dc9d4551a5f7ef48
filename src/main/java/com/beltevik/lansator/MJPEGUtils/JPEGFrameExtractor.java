/*
 * Reads one compressed JPEG frame at a time into a shared, reusable byte buffer, then has a
 * JPEGTranscoder decode it into a Bitmap or a YUV byte array. A frame comes either from an MJPEG
 * movie file, found through an index table's offset and size, or from a standalone JPEG file.
 * initWithFileName must run first: it stores the movie and directory names, builds the
 * BitmapFactory options and loads the index table that the readers and size queries rely on. The
 * inGetImage flag, guarded by imageLock, lets one getImage call at a time use the shared buffer
 * and transcoder. cleanup closes the cached movie handle and finishes the transcoder.
 */
package com.beltevik.lansator.MJPEGUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is responsible for extracting JPEG and YUV data from Lansator MJPEG files, using the
 * Lansator indexT file formant
 */

public class JPEGFrameExtractor {
	
	/**
	 * Stored by setLansatorDescriptor; nothing else in this class reads it.
	 */
	LansatorDescriptor lansator;
	/**
	 * Built in initWithFileName; createAndAllocateBitmap uses it for header-only decodes, whose
	 * outWidth and outHeight getWidth and getHeight report.
	 */
	BitmapFactory.Options options;
	
	private static boolean VERBOSE = false;
	/**
	 * Counts Bitmap decodes that succeeded and is the divisor for avgDecodingTime.
	 */
	int numberOfDecodedFrames = 0;
	/**
	 * Handed to options.inBitmap when initWithFileName builds the options; release and cleanup
	 * clear it.
	 */
	Bitmap 	decodedImage;
	// accumulated decoding time in milliseconds
    long    totalDecodingTime = 0;
    // avg decoding time is calculated as we go, can be displayed for info
    int     avgDecodingTime = 0;
    /**
     * When true, the Bitmap getImage skips decoding and returns the allocated or supplied bitmap
     * as it is.
     */
    boolean usingImageCache = false;
    /**
     * Busy flag: set while a getImage call owns data and jpd, cleared under imageLock with
     * notifyAll so force-loading callers can proceed.
     */
    boolean inGetImage = false;
	private String directoryName_;
	private String movieFileName_;
	/**
	 * Supplies the per-frame offset and size entries, the width and height that size the buffer,
	 * and the frame count.
	 */
	MJPEGUtility.MJPEGIndexTable indexTable_;
	/**
	 * Created lazily by whichever decode path needs it first, and finished by cleanup.
	 */
	JPEGTranscoder jpd;
    Bitmap bitmap;
    // JPEG image data
    byte[] data = null;
    // MJPEG video file
    RandomAccessFile inputFHMovie_ = null;
    /**
     * Monitor for inGetImage and for the wait/notifyAll handshake between getImage callers.
     */
    private Object imageLock = new Object();


    /**
     * The frame index is used only on the movie path, and the width and height only on the
     * single-file path.
     */
    private void readFrame(String frameFile, int frame, int destWidth, int destHeight) {
        // prefer the MJPEG movie file, fall back to a single JPEG frame file
        File file = new File(movieFileName_);
        // A non-empty movie file takes precedence, so frameFile is read only when the movie is
        // absent or empty.
        if (file.exists() && file.length() > 0) {
            readFrameFromMJPEG(frame);
        } else {
            readFrameFromJPEG(frameFile, destWidth, destHeight);
        }
    }

    /**
     * The buffer grows but never shrinks, so one allocation is reused across frames; any exception
     * sets data to null, which callers treat as no frame.
     */
    private void readFrameFromJPEG(String frameFile, int destWidth, int destHeight) {
        try {
            
            RandomAccessFile raFile = new RandomAccessFile(frameFile, "r");
            if (VERBOSE) DLog.d("readFrame","reading frameFile: " + frameFile);

            // One byte per destination pixel caps the compressed size; for example 640x480 allows
            // up to 307200 bytes.
            int size = destWidth * destHeight * 1;
             if (data == null || data.length < size) {
                 data = new byte[size];
             }
             // The byte count read is not kept, so a shorter file leaves the rest of the buffer
             // holding earlier bytes.
             raFile.read(data, 0, size);
             raFile.close();
         } catch(Exception e) {
        	 DLog.e("getImage", "Could not read image data: " + e.getLocalizedMessage());
        	 data = null;
         }
    }
    /**
     * Opens the movie for each call and closes it in the finally block even when seek or read
     * throws. That differs from getImage(byte[], int), which keeps its handle open.
     */
    private void readFrameFromMJPEG(int frame) {
        // An out-of-range or missing entry clears data, so the caller has nothing to decode.
        if (frame >= indexTable_.entries.size()) {
        	data = null;
            return;
        }

        MJPEGUtility.JPEGEntry entry = indexTable_.entries.get(frame);
        if (entry == null) {
            data = null;
            return;
        }

        try {
            RandomAccessFile inputFHM = new RandomAccessFile(movieFileName_, "r");
            try {

            // Sized from the index table at one byte per pixel, the same figure getDestImageSize
            // returns.
            int size = (int)indexTable_.width * (int)indexTable_.height * 1;
            if (data == null || data.length < size) {
                data = new byte[size];
            }
            inputFHM.seek(entry.offset);
            // Reads entry.size + 1 bytes from the entry's offset; for example offset 1000 and size
            // 4999 read bytes 1000 through 5999, 5000 in all.
            inputFHM.read(data, 0, (int)entry.size + 1);
            } finally {
                inputFHM.close();
            }
        }
        catch (Exception e) {
            DLog.e("getImage", "Seek failed in: " + movieFileName_);
            data = null;
        }
    }
	
	/**
	 * Checks and sets the flag atomically and does not wait; a false result makes the byte-array
	 * getImage variants return null at once.
	 */
	private boolean tryEnterGetImage() {
		synchronized (this.imageLock) {
			if (inGetImage) {
				return false;
			}
			inGetImage = true;
			return true;
		}
	}

	/**
	 * After this call, getWidth, getHeight and createAndAllocateBitmap need options again, so
	 * initWithFileName must run before they are used; jpd is recreated on the next decode.
	 */
	public void cleanup() {
		if (inputFHMovie_ != null) {
			try {
				inputFHMovie_.close();
			} catch (IOException e) {
				DLog.printErrorWithStackTrace(e);
			}
			inputFHMovie_ = null;
		}
		if (jpd != null) {
			jpd.finishDecode();
		}
		jpd = null;
		if (bitmap != null) {
			bitmap = null;			
		}
		if (decodedImage != null) {
			decodedImage = null;
		}
		if (data != null) {
			data = null;
		}
		if (options != null) {
			options = null;
		}
	}
	// create bitmap with proper size and check if byte array holds a valid JPEG

	Bitmap createAndAllocateBitmap(byte[] imgData, int frameIndex) {
		//  switch off image decoding
		options.inJustDecodeBounds = true;

		Bitmap dest = null;
		// With inJustDecodeBounds set, BitmapFactory only parses the header, returning null and
		// filling outWidth and outHeight.
		dest = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
		int width = options.outWidth;
		int height = options.outHeight;
		// Non-positive dimensions mean the header could not be parsed, so the bytes are not
		// treated as a JPEG.
		if ((width <= 0) || (height <= 0)) {
			DLog.e("createAndAllocateBitmap", "Could not create image. Invalid parameters for frame number: " + frameIndex);
			dest = null;
		}
		else {
			if ((width > 0) && (height > 0)) {
				// Allocates an empty ARGB_8888 bitmap of the JPEG's own size for the transcoder to
				// fill.
				dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			//  switch on image decoding
			options.inJustDecodeBounds = false;
		}
		return dest;
	}

	/**
	 * Returns the text between the last separator and the last dot, e.g. "/a/b/clip.mjpeg" gives
	 * "clip"; a path with no dot makes substring throw.
	 */
	public String filename(String fullPath) {
		int dot = fullPath.lastIndexOf(".");
		int sep = fullPath.lastIndexOf(File.separator);
		return fullPath.substring(sep + 1, dot);
	}
	
	/**
	 * Returns the size of the image in bytes
	 * @return number of bytes for the decoded image 
	 */
	public int getDestImageSize() {
		
		int size =  (int)indexTable_.width * (int)indexTable_.height * 1;
		if (VERBOSE) DLog.d("getDestImageSize", "" +size);
		return size;
	}
	/**
	 * Reports outHeight from the most recent header decode in createAndAllocateBitmap.
	 */
	public int getHeight() {
		return options.outHeight;
	}

	/**
	 * When another call holds the flag, it returns null unless forceLoad is set, in which case it
	 * waits on imageLock until the flag clears. Each return path clears the flag and notifies
	 * waiters.
	 */
	public Bitmap getImage(int imageSize, Bitmap targetBitmap, String frameFile1, int frame,
						   boolean resize, int destWidth, int destHeight, boolean forceLoad) {
        if (VERBOSE) DLog.d("getImage", "getting image for frame " + frame);
		synchronized(this.imageLock) {
			if (inGetImage) {
				if (forceLoad == false) {
					if (VERBOSE) DLog.d("getImage", "Already in getImage");
					return null;
				}
				else {
					// wait releases imageLock, and the loop re-checks the flag after waking; an
					// interrupt is logged and waiting continues.
					do {
						try {
							DLog.d("getImage", "force load, waiting for image.");
							this.imageLock.wait();
						} catch (InterruptedException e) {
							DLog.printErrorWithStackTrace(e);
						}
					}
					while (inGetImage);
				}
			}
			inGetImage = true;
		}

		inGetImage = true;

        //TODO: this is not where the frame path should be generated!!!
		if (frameFile1.equals("")) {
			// An empty path is replaced by "<directory>/<frame>_H.jpeg"; for frame 7 that is
			// "<directory>/7_H.jpeg". A file "<movie>_7" is renamed to it if present.
			frameFile1 = directoryName_ + File.separator + frame + "_H.jpeg";

			File fil = new File(movieFileName_ + "_" + frame);
			if (fil.exists()) {
				fil.renameTo(new File(frameFile1));
			}
		}

		if (VERBOSE) DLog.d("getImage", "Opening frame: " + frameFile1);
		readFrame(frameFile1, frame, destWidth, destHeight);

		long  startTime = 0;
		// No bytes were read, so the flag is released before returning null.
		if (data == null) {
            synchronized (this.imageLock) {
				inGetImage = false;
				this.imageLock.notifyAll();
            }
			return null;
		}
		startTime = System.currentTimeMillis();
		Bitmap dest;
		// A caller's bitmap is used as given; otherwise one is allocated from the JPEG header.
		if (targetBitmap == null) {
			dest = createAndAllocateBitmap(data, frame);
		}
		else
			dest = targetBitmap;
		// Decoding is skipped when allocation failed or the cache flag is set; a null dest falls
		// through to the failure branch below.
		if ((dest == null) || (usingImageCache == true)) {}
		else {
			if (VERBOSE) DLog.d("getImage", "Decoding image");

			if (jpd == null) {
				jpd = new JPEGTranscoder();
				jpd.CreateDecompressor();
			}

			if ((dest.getHeight() <= 0) || (dest.getWidth() <= 0)) {
			}
			else {
				boolean result = false;
				// Only a resize request decodes; without it result stays false and the call
				// returns null.
				if (resize) {
					if (VERBOSE) DLog.d("getImage", "Decoding JPEG");
					result = jpd.decodeJPEG(dest, data);
				}
				if (VERBOSE) DLog.d("getImage", "Image decoded");
				if (result == false) {
					dest = null;
					synchronized (this.imageLock) {
						inGetImage = false;
						this.imageLock.notifyAll();
					}
					return null;
				}
			}
		}

		if (dest == null) {
			DLog.e("getImage", "Decoding image failed!");
			synchronized (this.imageLock) {
				dest = null;
				inGetImage = false;
				this.imageLock.notifyAll();
			}
			return dest;
		}
		long endTime = System.currentTimeMillis();
		numberOfDecodedFrames++;
		totalDecodingTime += (endTime - startTime);
		// Integer average in milliseconds; for example 250 ms over 3 frames gives 83.
		avgDecodingTime = ((int) totalDecodingTime) / numberOfDecodedFrames;
		
		synchronized (this.imageLock) {
			inGetImage = false;
			this.imageLock.notifyAll();
		}
		return dest;
	}
	/**
	 * The path "<movie>_<frame>" is read only when no movie file exists; decodeYUV writes into the
	 * caller's array.
	 */
	public byte[] getImage(int imageSize, byte[] dest, int frame, int destWidth, int destHeight) {
		if (!tryEnterGetImage()) {
			if (VERBOSE) DLog.d("getImage", "Already in getImage");
			dest = null;
		}
		else {
            inGetImage = true;
            String frameFile1 = movieFileName_ + "_" + frame;

            if (VERBOSE) DLog.d("getImage", "Opening frame: " + frameFile1);
            readFrame(frameFile1, frame, destWidth, destHeight);

			if (jpd == null) {
				jpd = new JPEGTranscoder();
				jpd.CreateDecompressor();
			}

			if (data != null) {
				jpd.decodeYUV(data, dest);
			}

			synchronized(this.imageLock) {
				inGetImage = false;
				this.imageLock.notifyAll();
			}
			// The caller's array is returned only when bytes were actually read.
			if (data == null) {
				dest = null;
			}
			else if (dest == null) {
				dest = null;
			}
		}
		return dest;
	}
	/**
	 * Always reads the standalone file, capped at destWidth*destHeight bytes, and converts it to
	 * YUV in dest.
	 */
	public byte[] getImage(String imageDescriptor, byte[] dest, int destWidth, int destHeight) {
        if (VERBOSE) DLog.d("getImage", "getting image for path " + imageDescriptor);
		if (!tryEnterGetImage()) {
			if (VERBOSE) DLog.d("getImage", "Already in getImage");
			dest = null;
		}
		else {
            inGetImage = true;

            readFrameFromJPEG(imageDescriptor, destWidth, destHeight);

			if (jpd == null) {
				jpd = new JPEGTranscoder();
				jpd.CreateDecompressor();
			}

			if (data != null) {
				jpd.decodeYUV(data, dest);
			}

			synchronized(this.imageLock) {
				inGetImage = false;
				this.imageLock.notifyAll();
			}
			if (data == null) {
				dest = null;
			}
			else if (dest == null) {
				dest = null;
			}
		}
		return dest;
	}
	/**
	 * The caller's path is read only when no movie file exists; otherwise the frame comes from the
	 * movie by index.
	 */
	public byte[] getImage(String imageDescriptor, byte[] dest, int frame, int destWidth, int destHeight) {
		if (!tryEnterGetImage()) {
			if (VERBOSE) DLog.d("getImage", "Already in getImage");
			dest = null;
		}
		else {
            inGetImage = true;

            if (VERBOSE) DLog.d("getImage", "Opening frame: " + imageDescriptor);
            readFrame(imageDescriptor, frame, destWidth, destHeight);

			if (jpd == null) {
				jpd = new JPEGTranscoder();
				jpd.CreateDecompressor();
			}

			if (data != null) {
				jpd.decodeYUV(data, dest);
			}

            synchronized (this.imageLock) {
                inGetImage = false;
                this.imageLock.notifyAll();
            }
			if (data == null) {
				dest = null;
			}
			else if (dest == null) {
				dest = null;
			}
		}
		return dest;
	}
	/**
	 * Reads straight from the movie through a handle kept open across calls, and closed only by
	 * cleanup.
	 */
	public byte[] getImage(byte[] dest, int frame) {
		if (!tryEnterGetImage()) {
			if (VERBOSE) DLog.d("getImage", "Already in getImage");
			dest = null;
		}
		else {
            inGetImage = true;

			if (frame >= indexTable_.entries.size()) {
                synchronized (this.imageLock) {
                    inGetImage = false;
                    this.imageLock.notifyAll();
                }
				dest = null;
			}
			else {
				MJPEGUtility.JPEGEntry entry = indexTable_.entries.get(frame);
				if (entry == null) {
					DLog.d("getImage","Invalid frame: " + frame + " requested.");
                    synchronized (this.imageLock) {
                        inGetImage = false;
                        this.imageLock.notifyAll();
                    }
					dest = null;
				}
				else {
					// If opening fails the handle stays null, so the seek below throws and the
					// catch branch returns null.
					if (inputFHMovie_ == null) {
						try {
							inputFHMovie_ = new RandomAccessFile(movieFileName_, "r");
						}
						catch(FileNotFoundException e) {
							DLog.e("getImage","File not found: " + movieFileName_);
						}
					}

					// Allocated only when absent; an existing buffer is reused at its current
					// length.
					if (data == null) {
						data = new byte[(int)indexTable_.width * (int)indexTable_.height * 1];
					}
                    try {
                        inputFHMovie_.seek(entry.offset);
                        int result = inputFHMovie_.read(data, 0, (int)entry.size + 1);
                        // A negative count means the read started at end of file.
                        if (result < 0) {
                            DLog.e("getImage", "Error: reading from MJPEG file failed.");
                            synchronized (this.imageLock) {
                                inGetImage = false;
                                this.imageLock.notifyAll();
                            }
                            return null;
                        }
                    }
                    catch(Exception e) {
                        DLog.e("getImage","Seek failed in: " + movieFileName_);
                        synchronized (this.imageLock) {
                            inGetImage = false;
                            this.imageLock.notifyAll();
                        }
                        return null;
                    }
					long startTime = System.currentTimeMillis();
					if (jpd == null) {
						jpd = new JPEGTranscoder();
						jpd.CreateDecompressor();
					}
					jpd.decodeYUV(data, dest);

                    synchronized (this.imageLock) {
                        inGetImage = false;
                        this.imageLock.notifyAll();
                    }

					if (data == null) {
						dest = null;
					}
					else if (dest == null) {
						dest = null;
					}
				}
			}
		}
		return dest;
	}
	/**
	 * Reads a standalone JPEG into dest, allocating a destWidth x destHeight bitmap when none is
	 * given; a failed decode returns null.
	 */
	public Bitmap getJpegFromPath(String filepath, Bitmap dest, int destWidth, int destHeight) {
		String frameFile1 = filepath;

		readFrameFromJPEG(frameFile1, destWidth, destHeight);

		if (dest == null) {
			dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		}

		if (dest != null) {
			if (jpd == null) {
				jpd = new JPEGTranscoder();
				jpd.CreateDecompressor();
			}

			// A bitmap with no pixels is returned undecoded.
			if ((dest.getHeight() <= 0) || (dest.getWidth() <= 0)) {
			}
			else {
				// A missing buffer or a failed decode gives null.
				boolean result = data != null && jpd.decodeJPEG(dest, data);
				if (!result) {
					dest = null;
				}
			}
		}

		return dest;
	}
	
	/**
	 * returns the number of frames in the Lansator file
	 * @return the number of frames in the lansator file
	 */
	public int getNumberOfFrames() {
		return (int) indexTable_.numberOfFrames;
	}
	
	/**
	 * Returns the width for decoded images in pixels
	 * @return width			width in pixels
	 */
	public int getWidth() {
		return options.outWidth;
	}
	
	/**
	 * Returns this so construction can be chained; any exception while building options or loading
	 * the index is logged, and the object is still returned.
	 */
	public JPEGFrameExtractor initWithFileName(String mFilename, String directoryName, String indexFile) 
	{
        directoryName_ = directoryName;
        movieFileName_ = mFilename;

		String[] temp = directoryName.split("/");
		if (VERBOSE) DLog.d("initWithFileName", "initWithFilename called for: " +mFilename);
		try {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inBitmap = decodedImage;
			options.inMutable = false;
			options.inSampleSize = 1;
			options.inPreferQualityOverSpeed = false;
			options.inDither = false;
			options.inPurgeable = false;
			options.inInputShareable = false;

			indexTable_ = new MJPEGUtility.MJPEGIndexTable();
			// The loaded table replaces the empty one created just above.
			indexTable_ = MJPEGUtility.loadIndexTable(indexFile);
			
		}
		catch(Exception e) {
			DLog.printErrorWithStackTrace(e);
		}
		
		return this;
	}
	
	public void release()
	{
		decodedImage = null;
	}
	public void setLansatorDescriptor(LansatorDescriptor lansator) {
		this.lansator = lansator;
	}
}
