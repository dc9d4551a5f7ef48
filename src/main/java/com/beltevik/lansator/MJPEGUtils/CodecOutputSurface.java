package com.beltevik.lansator.MJPEGUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import com.beltevik.lansator.CGSize;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorBufferManager;
import com.beltevik.lansator.LansatorCameraProfile;
import com.beltevik.lansator.LansatorClass;
import com.beltevik.lansator.GlobalConstants;

import beltevik.vislib.FloatVec;
import beltevik.vislib.TransformationParameters;
import beltevik.vislib.TransformationParametersVec;
import beltevik.vislib.VislibJavaHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.opencv.core.Size;

/**
 * Offscreen EGL surface that receives decoded video frames and hands them to consumer threads.
 */
class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * With one PBO, readToPBO reads into and maps the same buffer, so the mapped bytes are the
     * frame just read. Above 1 it alternates two buffers and maps the one filled on the previous
     * call. pboIds is sized from this value when the object is built.
     */
    private static int PBO_COUNT=1;
	String lansatorId;
    CGSize mProcessedSize;
    String mjpegIndexTableFilename;
    private STextureRender mTextureRender;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private  EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    private  EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
    private  EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    int mWidth;
    int mHeight;
    
    private boolean mFrameAvailable;

    private Context context;

    private Object mFrameSyncObject = new Object();     // guards mFrameAvailable
	boolean writingFirstFrame = true;
    boolean outputFileOpened = false;
    int jpegFrameNumber=0;
	MJPEGUtility mjpegIndexTableUtility=null;
	private ByteBuffer mPixelBuf=null;

	int savedToDiskFrameNumber = 0;

	boolean isLocalLansator = false;

	private boolean useLegacyPath = false;
	private EGL10 mEgl;

	/**
	 * Creates a pbuffer-backed surface with the given dimensions, makes its EGL context
	 * current and prepares the SurfaceTexture that receives the decoded frames.
	 */
	public CodecOutputSurface(Context context2, int width, int height, boolean useLansatorJPEGTranscoder) {
		// Non-positive sizes are rejected before any EGL work, since the pbuffer, the bitmaps and
		// the RGBA byte count (width*height*4) are all built from them.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}
		mEgl = (EGL10) EGLContext.getEGL();

		mWidth = width;
		mHeight = height;
		context = context2;
		useLegacyPath=useLansatorJPEGTranscoder;
		// Order matters: eglSetup creates the context, makeCurrent binds it to this thread, and
		// setup then creates the GL texture, which needs a current context.
		eglSetup();
		makeCurrent();
		setup();

	}


	private void checkEglError(String msg) {
        int error;
        // eglGetError returns the oldest pending error and resets it, so each check reports errors
        // raised since the last check.
        if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

	
    /**
     * Close stream and file pointers.
     */

    private void closeMJPEGFiles(List<FileChannelObject> mJPEGFiles) {
    	// Each close failure is logged and skipped so the remaining channels still get closed; the
    	// list itself is left unchanged.
    	Iterator<FileChannelObject> it = mJPEGFiles.iterator();
    	while (it.hasNext()) {
    	    FileChannelObject fco = it.next();
    	    FileChannel f = fco.fileChannel;
    	    try {
				f.close();
			} catch (Exception e) {
				DLog.printErrorWithStackTrace(e);
			}
    	}
	}
    

	/**
	 * appendFrame lowers both counts to 1 for local or non-natively-transcoded input. That only
	 * takes effect on the first call, because queues and consumers are created once.
	 */
	private int QUEUE_CAPACITY = 4;
	private int CONSUMER_THREADS = 4;

	private boolean queuesCreated = false;
	/**
	 * Runs once: dataQ is filled with QUEUE_CAPACITY free work units, procQ starts empty, and
	 * appendFrame moves units from dataQ to procQ.
	 */
	private void createQueues() {

		if (!queuesCreated) {

			procQ = new ArrayBlockingQueue<BitmapObject>(QUEUE_CAPACITY);
	        dataQ = new ArrayBlockingQueue<BitmapObject>(QUEUE_CAPACITY);

			// initialize the resources of the queues
			for (int frameNumber = 0; frameNumber < QUEUE_CAPACITY; frameNumber++) {
				
				BitmapObject bo ;
				
				if(this.mWidth<=0 || this.mHeight<=0){
					return;
				}
				
				
				// Local frames need a full-size input bitmap and an output bitmap at the processed
				// size. The PBO holds one RGBA frame, e.g. 1920x1080 needs 8,294,400 bytes.
				if (isLocalLansator) {
					if (LansatorCameraProfile.get(6) !=null && this.mWidth == LansatorCameraProfile.get(6).videoFrameWidth &&
						this.mHeight == LansatorCameraProfile.get(6).videoFrameHeight)
						this.mProcessedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_HIGH;
					else
						this.mProcessedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_LOW;
					
					
					if(this.mWidth<=0 || this.mHeight<=0){
						return;
					}
			        this.initPBOs (this.mWidth*this.mHeight*4);

					bo = new BitmapObject(this,
							 Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888),
							 Bitmap.createBitmap((int)this.mProcessedSize.width, (int)this.mProcessedSize.height, Bitmap.Config.ARGB_8888),
							 true,
							 null, null, null); 
						}
				else{
					// The legacy path only needs the input bitmap for the read-back pixels; the
					// native path carries no bitmaps because frames travel as source buffers.
					if(useLegacyPath){
						bo = new BitmapObject(this,
								 Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888),
								 null,
							 true,
							 null, null, null);}
					else{
						bo = new BitmapObject(this,
								 null, null, true,
								 null, null, null);
					}
				}
						
				// offer never blocks here; the loop adds exactly QUEUE_CAPACITY units, so each one
				// fits.
				dataQ.offer(bo);
			}
			queuesCreated = true;

		}
	}
	
    
    /**
     * Deletes the temporary index table from the disk after the process is complete.
     */
    private void deleteTempFiles(String lansatorFolderPath) {
    	// The temporary table sits beside the index table with a ".tmp" suffix, the same name init
    	// falls back to and finish writes when temporaries are kept.
    	File tempIndexTable = new File(mjpegIndexTableFilename + ".tmp");
    	if (tempIndexTable.exists()) {
    		tempIndexTable.delete();
    	}
    }
    
	/**
	 * initializes the EGL environment 
	 */
	private void eglSetup() {
        mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];    
        if (!mEgl.eglInitialize(mEGLDisplay, version)) {
            mEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Configure EGL for pbuffer and OpenGL ES 2.0, 32-bit RGBA. 
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is requested; it is used for both the context and the
        // pbuffer.
        if (!mEgl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
                numConfigs)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        
        // Configure context for OpenGL ES 2.0. 
        int[] attrib_list = {
                0x3098, 2,
                EGL10.EGL_NONE
        };
        mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
                attrib_list );
        checkEglError( "eglCreateContext");
        if (mEGLContext == null) {
            throw new RuntimeException("null context");
        }
        
        // Create a pbuffer surface.  By using this for output, we can use glReadPixels
        // to read back the output. 
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, mWidth,
                EGL10.EGL_HEIGHT, mHeight,
                EGL10.EGL_NONE
        };
        // The pbuffer matches the frame size, so reading mWidth x mHeight pixels covers it
        // exactly.
        mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0],
                surfaceAttribs);
        checkEglError("eglCreatePbufferSurface");
        if (mEGLSurface == null) {
            throw new RuntimeException("surface was null");
        }
	}

	
	private int pboIds[]= new int[PBO_COUNT];
	
	private void initPBOs(int bufferSize){
		            // create the pixel buffer objects, they are deleted again in finish()
		            GLES30.glGenBuffers(PBO_COUNT, IntBuffer.wrap(pboIds));
		            for (int index = 0; index < PBO_COUNT; ++index) {
		                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds[index]);
		                GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, bufferSize,
		                        null, GLES30.GL_STREAM_DRAW);
		            }
		            // Unbinding matters: while a pack buffer is bound, glReadPixels writes into it
		            // instead of client memory.
		            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
		            mTextureRender.checkGlError("after PBO init");
		    
	}
	

    private void openMJPEGFiles(List<FileChannelObject> mJPEGFiles, String absoluteFilename) {
    	for (int channel = 0; channel < CONSUMER_THREADS; channel ++) {
    		try {
				FileChannelObject fco = new FileChannelObject(this);
				fco.fileChannel = new FileInputStream(
						absoluteFilename + "_" + channel).getChannel();
				fco.offset = 0;
				mJPEGFiles.add(fco);
			} catch (Exception e) {
				DLog.printErrorWithStackTrace(e);
			}
    	}
	}
    
	private int pboIndex=0;
	private ByteBuffer readToPBO(){
	    if (pboIds[0] == 0) {
	        this.initPBOs(mWidth*mHeight*4);
	    }

	    // With PBO_COUNT 1 both indices stay 0, so reading and mapping use the same buffer.
	    int pboEncoderIndex=0;
	    
	    
	    // "pboIndex" is used to read pixels from framebuffer to a PBO
	    // "pboEncoderIndex" is used to process pixels in the other PBO
	    if(PBO_COUNT > 1) {
	    	// Alternates 0,1,0,...; the encoder index is always the other buffer, so the mapped
	    	// data lags one frame behind the read.
	    	pboIndex = (pboIndex + 1) % 2;
	    	pboEncoderIndex = (pboIndex + 1) % 2;
	        
	    }


	    // drawImage renders into the back buffer of the pbuffer, so that is the buffer read.
	    GLES30.glReadBuffer(GLES30.GL_BACK);

        // read pixels to one PBO, and map the pixel buffer from the other PBO to process on CPU
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds[pboIndex]);
        // The final 0 is a byte offset into the bound pack buffer, not a client pointer.
        JPEGTranscoder.glReadPixelsPBO(0, 0, mWidth, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
        
        

		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds[pboEncoderIndex]);
		// Maps 4 bytes per RGBA pixel, e.g. 1280x720 gives 3,686,400 bytes.
		ByteBuffer pixelBuffer =
				 (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0,
						 mWidth*mHeight*4, GLES30.GL_MAP_READ_BIT);
		pixelBuffer.order(ByteOrder.nativeOrder());
		mPixelBuf.rewind();
		mPixelBuf.put(pixelBuffer);
		GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
		
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);


        mTextureRender.checkGlError("PBO read");
        return mPixelBuf;
        
	}




	/**
     * Prepares GL state.  Initializes an external texture that will receive output from the video decoder.
     */
    private  void setup() {
        mTextureRender = new STextureRender();
        mTextureRender.surfaceCreated();
        
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        // Each decoded frame signals awaitNewImage through mFrameSyncObject.
        mSurfaceTexture.setOnFrameAvailableListener(this);

        // The decoder renders into this Surface, which getSurface hands out.
        mSurface = new Surface(mSurfaceTexture);

    }
    Canvas offscreenCanvas=null;

	Map<Integer, Consumer> consumerMap = null;


	private void transformNativeImage(ByteBuffer mInput, ByteBuffer mOutput, TransformationParameters currentParams, float scale, boolean reflectX, int width, int height) {
        transformationParametersToMatrix (currentParams, scale, reflectX, width, height);
        DLog.w("LansatorMovieProcessor","unimplemented code in method transformNativeImage");
    }  	
    
    Matrix matrix = null;
    
	private void transformRGBAImage(Bitmap mInput, Bitmap mOutput, TransformationParameters currentParams, float scale,
            boolean reflectX) {
	    if (offscreenCanvas == null) {
	        offscreenCanvas = new Canvas ();
	    }
	    // The save and restore bracket the matrix change, so the reused canvas starts each frame
	    // without the previous transform.
	    offscreenCanvas.setBitmap(mOutput);
	    offscreenCanvas.save();
	    
	    int width = mInput.getWidth();
	    int height = mInput.getHeight();
	    transformationParametersToMatrix (currentParams, scale, reflectX, width, height);
	    offscreenCanvas.setMatrix(matrix);
	    offscreenCanvas.drawBitmap(mInput, 0, 0, null);
	    
	    // undo modifications done to canvas
	    offscreenCanvas.restore();    
        
    }
 
	private void transformationParametersToMatrix(
			TransformationParameters currentParams, float scale,
			boolean reflectX, int width,
			int height) {

	    // Needs mProcessedSize set first, either by createQueues on the local path or by
	    // writeProcessedSize. The result maps the input centre to the output centre. For example,
	    // with an identity transform and scale 1, a 1920x1080 input mapped to 960x540 sends
	    // (960,540) to (0,0), then to (480,270).
	    if (matrix == null) {
	        matrix = new Matrix();
	    }
	    matrix.reset();
	    FloatVec rvec = VislibJavaHelper.getTransformForParameters(currentParams).getTransform();
	    float[] values = new float[9];
	    
	    for (int i = 0; i < 9; i ++) {
	        values[i] = (float) rvec.get(i);
	    }
	    
		matrix.setValues(values);

	    matrix.postScale((float) scale, (float) scale);

	    if (reflectX) {
	        // preScale applies before the stored transform, and after centring once the
	        // preTranslate below is added. A (-1,-1) flip is therefore a half turn about the image
	        // centre.
	        matrix.preScale(-1, -1);
	    }
	    // Integer division: for an odd width such as 1081 the shift is -540.
	    matrix.preTranslate(-width / 2, -height / 2);
	    // scale image to processed final size
	    matrix.postScale((float)(mProcessedSize.width/width), (float)mProcessedSize.height/height);

	    matrix.postTranslate((float)mProcessedSize.width / 2.0f, (float)mProcessedSize.height/ 2.0f);
		
	}
    






    
    
    private void writeFrameToDiskInNativeFormat(int frameNumber, String absoluteFilename, ByteBuffer byteBuffer, MediaFormat mediaFormat) {
    	// Only records the source buffer and format; no pixels are read back from GL on this path.
    	workUnit.mediaFormat = mediaFormat;
    	workUnit.sourceBuffer = byteBuffer;
    	workUnit.frameNumber = frameNumber;
	}

	/**
     * Reads the current framebuffer into the current work unit.
     */
    private void writeFrameToDiskUsingLegacyPath(int frameNumber, String absoluteFilename, TransformationParametersVec mParams, float scale, boolean reflectX) {
    	if (mPixelBuf==null) {
			mPixelBuf = ByteBuffer.wrap(LansatorBufferManager.getInstance()
					.getByteArrayWithSize(mWidth * mHeight * 4, LansatorBufferManager.PROCESSOR_BUFFER));
           	mPixelBuf.order(ByteOrder.LITTLE_ENDIAN);	
			
		}
        mPixelBuf = this.readToPBO();
        // Rewinding makes copyPixelsFromBuffer start at byte 0 of the buffer just mapped.
        mPixelBuf.rewind();

        workUnit.input.copyPixelsFromBuffer(mPixelBuf);
        
        // If we are not working with a local Lansator then
        // The user has no control over how the video will be transcoded
        //SO frame numbers need to be set based on frames actually written to
        // disk
        if (!this.isLocalLansator) {
        	// For non-local input, frame numbers follow the decoder. For local input the counter
        	// keeps counting frames actually handed on, and that count indexes mParams below.
        	savedToDiskFrameNumber = frameNumber;
        }
        workUnit.frameNumber = savedToDiskFrameNumber;
        
        if (isLocalLansator) {
        	// A negative frame number or missing parameters leaves the output bitmap untouched and
        	// isLocal unset.
        	if (frameNumber >= 0 && mParams != null) {
        		// rotate the frame into the output bitmap
		        TransformationParameters currentParams = mParams.get(workUnit.frameNumber);
		        
		        transformRGBAImage (workUnit.input, workUnit.output, currentParams, scale, reflectX);
		        workUnit.isLocal = true;
           }
        }
    }

    /**
     * Hands the current frame to the consumer threads, starting them on first use.
     * 
     * @return the input bitmap of the current work unit, or null if there is none
     * @throws IOException
     * @throws InterruptedException
     */
    public Bitmap appendFrame(String absoluteFilename, boolean frameNotSkipped, int frameNumber, 
    		TransformationParametersVec mParams, float scale, boolean reflectX, ByteBuffer sourceBuffer, String sourceMessage, MediaFormat formatOfSource, boolean natively_transcoded) throws IOException, InterruptedException {
    	
    	if (mParams != null) {
    		// Once set, the local flag is not cleared by this class.
    		isLocalLansator = true;
    	}
    	
    	// Must precede createQueues and the consumer start-up, because both read these counts.
    	if (isLocalLansator || !natively_transcoded) {
    			CONSUMER_THREADS = 1;
    			QUEUE_CAPACITY = 1;    		
    	}
		createQueues();
		
		{
			// Consumers start once. Each gets its index n and shares the queues and locks, and
			// finish sends one kill unit per map entry.
			if (!consumersCreated) {
				// start up Consumers
				for (int n = 0; n < CONSUMER_THREADS; n ++) {
					Consumer c = new Consumer(this, context, procQ,
							dataQ,
							absoluteFilename, // mp4OutputFilePath
							this.mjpegIndexTableFilename, 
							mParams != null, 
							compressionLock,
							writeToDiskLock,
							terminationCheck,n, useLegacyPath);
					if (consumerMap == null) {
						consumerMap = new HashMap<Integer, Consumer>();
					}
					consumerMap.put(n, c);
					new Thread(c).start();
				}
				consumersCreated = true;
			}			
		}

		
        
		// A skipped frame takes no work unit and does not advance the counter; the return value is
		// then the previous unit's input, or null before any frame.
		if (frameNotSkipped == true) {
            // Blocks until a free work unit is available in dataQ.
            workUnit = dataQ.take();
            // The file name uses the counter before the increment below.
            workUnit.filePath = absoluteFilename + "_" + Integer.toString(savedToDiskFrameNumber);
            
            if (natively_transcoded) {
            	writeFrameToDiskUsingLegacyPath (frameNumber, absoluteFilename, mParams, scale, reflectX);
            }
            else {
            	writeFrameToDiskInNativeFormat (frameNumber, absoluteFilename, sourceBuffer, formatOfSource);
            }

			// Blocks while procQ is full.
			this.procQ.put(workUnit);
            
            savedToDiskFrameNumber++;
        }
		return (workUnit != null) ? workUnit.input : null;
	}
	




	/**
     * Latches the next buffer into the texture.  Must be called from the thread that created
     * the CodecOutputSurface object.  (More specifically, it must be called on the thread
     * with the EGLContext that contains the GL texture object used by SurfaceTexture.)
     */
    public boolean awaitNewImage() {
        final int TIMEOUT_MS = 3000;
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // A wait that ends without a frame returns false, so the texture is not
                    // latched for that call.
                    mFrameSyncObject.wait(TIMEOUT_MS);
                    if (!mFrameAvailable) {
                        DLog.d("awaitNewImage","Timeout exceeded! no image found");
                        return false;
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            // The flag is cleared before latching so the next onFrameAvailable is not treated as a
            // second pending frame.
            mFrameAvailable = false;
        }



        // Latch the data.
        mTextureRender.checkGlError("before updateTexImage");
        mSurfaceTexture.updateTexImage();
        return true;
    }
   
    



	/**
     * Draws the data from SurfaceTexture onto the current EGL surface.
     * 
     */
	public void drawImage(boolean invert) {
        mTextureRender.drawFrame(mSurfaceTexture, invert);
    }

	// SurfaceTexture callback
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (mFrameSyncObject) {
            // Only one unlatched frame may be pending; a second arrival before awaitNewImage
            // consumes the first throws instead of overwriting it.
            if (mFrameAvailable) {
            	DLog.d("LansatorMovieProcessor","onFrameAvailable mFrameAvailable already set!");
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");            	
            }
            
            mFrameAvailable = true;
            mFrameSyncObject.notify();
        }
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Discard all resources held by this class, notably the EGL context.
     */
    public void release() {
        if (mEGLDisplay != EGL10.EGL_NO_DISPLAY) {
            // EGL frees a destroyed surface or context that is still current only once it is
            // unbound, which the eglMakeCurrent call does before eglTerminate.
            mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
            
            mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
            mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglTerminate(mEGLDisplay); 
        }

        // Resetting to the sentinels makes a later call skip the EGL teardown.
        mEGLDisplay = EGL10.EGL_NO_DISPLAY;
        mEGLContext = EGL10.EGL_NO_CONTEXT;
        mEGLSurface = EGL10.EGL_NO_SURFACE;

        mSurface.release();
        mSurfaceTexture.release();

        mTextureRender = null;
        mSurface = null;
        mSurfaceTexture = null;
        mPixelBuf = null;
    }
    private boolean consumersCreated = false;

    
    /**
     * Stops the consumer threads and saves or cleans up the index table.
     */
    void finish(boolean keepTemporary, String lansatorPath, boolean skipIndexTable) throws InterruptedException {
    	if (consumerMap != null) {
    		int consumerCount = 0;
    		for (int index = 0; index < consumerMap.size(); index++) {
    			consumerMap.get(index);
    			consumerCount++;
    		}
    		// send one kill unit per consumer
    		for (int n = 0; n < consumerCount; n++) {
    			// Kill units carry no bitmaps; the kill flag alone tells a consumer to stop.
    			BitmapObject killUnit = new BitmapObject(this, null, null, false, null, null, null);
    			killUnit.kill = true;
    			procQ.offer(killUnit);
    		}
    	}

    	if (useLegacyPath) {
    		if (!compressionThreadsDone) {
    			synchronized (compressionLock) {
    				// Waits at most 5 seconds for a notification on compressionLock.
    				compressionLock.wait(5000L);
    			}
    		}
    		if (consumerMap != null && consumerMap.size() == 0) {
    			consumerMap = null;
    		}
    	}

    	// Either the final table is saved, the .tmp copy removed and an empty lansatorPath file
    	// created, or the table goes to the .tmp name that init reads back. Both branches need
    	// init to have run.
    	if (!keepTemporary) {
    		if (!skipIndexTable) {
    			MJPEGUtility.saveIndexTable(mjpegIndexTableFilename, mjpegIndexTableUtility.getIndexTable(), true);
    		}
    		deleteTempFiles(lansatorPath);
    		mjpegIndexTableUtility = null;
    		if (!skipIndexTable) {
    			File file = new File(lansatorPath);
    			new File(mjpegIndexTableFilename);
    			try {
    				file.createNewFile();
    			} catch (Exception e) {
    				DLog.printErrorWithStackTrace(e);
    			}
    		}
    	} else {
    		MJPEGUtility.saveIndexTable(mjpegIndexTableFilename + ".tmp", mjpegIndexTableUtility.getIndexTable(), true);
    	}

    	if (useLegacyPath) {
    		if (dataQ != null) {
    			for (int index = 0, count = dataQ.size(); index < count; index++) {
    				BitmapObject bo = dataQ.take();
    				bo.input = null;
    				bo.output = null;
    			}
    		}
    		if (procQ != null) {
    			for (int index = 0, count = procQ.size(); index < count; index++) {
    				BitmapObject bo = procQ.take();
    				bo.input = null;
    				bo.output = null;
    			}
    		}
    		if (workUnit != null) {
    			workUnit.input = null;
    			workUnit.output = null;
    			workUnit = null;
    		}
    	}
    	if (pboIds[0] != 0) {
    		// Deletes the PBOs made in initPBOs; the EGL context must be current on this thread.
    		GLES30.glDeleteBuffers(PBO_COUNT, pboIds, 0);
    	}
    }

    public Object getCompressionLock() {
    	return compressionLock;
    }

    /**
     * Check to see if all frames have been written to file
     * @return true if the compression threads are done
     */
    public boolean getCompressionThreadsDone() {
    	return compressionThreadsDone;
    }

    public Surface getSurface() {
    	return mSurface;
    }

	volatile int threadsFinished = 0;
	BitmapObject workUnit = null;
    private BlockingQueue<BitmapObject> procQ = null;
    private BlockingQueue<BitmapObject> dataQ = null;

   	final Object writeToDiskLock = new Object();
	final Object compressionLock = new Object();
	final Object terminationCheck = new Object();

	volatile int terminatedThreads = 0;

	boolean compressionThreadsDone = true;

	int encodedFrameNumber = 0;

	void init(String id, String fileName) {
		lansatorId = id;
		mjpegIndexTableFilename = fileName;
		MJPEGUtility.MJPEGIndexTable newIndexTable;
		
		// If the file is there, then it is the old index table
		if (new File(mjpegIndexTableFilename).exists()) {
			// The final table wins when present; otherwise the .tmp copy saved by finish is
			// loaded.
			newIndexTable = MJPEGUtility.loadIndexTable(mjpegIndexTableFilename);	
		}
		// else it is in a new location
		else {
			newIndexTable = MJPEGUtility.loadIndexTable(mjpegIndexTableFilename + ".tmp");	
		}

		// An existing utility is kept across init calls, but its dimensions are updated every
		// time.
		if (this.mjpegIndexTableUtility == null) {
			mjpegIndexTableUtility = new MJPEGUtility(newIndexTable);
		}
		mjpegIndexTableUtility.setImageDimensions(this.mWidth, this.mHeight);
	}

	public void writeProcessedSize(String absolutePath) {
		LansatorClass fc = new LansatorClass();
		fc.readFromFilePath(absolutePath);
		// calculate processed size and write to Lansator file
		// Check for high resolution
		if (LansatorCameraProfile.get(6) != null && mWidth == LansatorCameraProfile.get(6).videoFrameWidth &&
			mHeight == LansatorCameraProfile.get(6).videoFrameHeight) {
			mProcessedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_HIGH;
		} else {
			mProcessedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_LOW;
		}

		fc.setProcessedSize(new Size(mProcessedSize.width, mProcessedSize.height));
		fc.writeToFile(absolutePath, GlobalConstants.g_LANSATOR_MAGIC);  // write Magic Key
	}

	/**
	 * Saves the input bitmap of the current work unit to a JPEG file.
	 */
	void saveToJpeg (String debugPath) {
			
        FileOutputStream fos = null;

        try {
        	String fp = debugPath + "_" + this.savedToDiskFrameNumber + ".jpg";
        	fos = new FileOutputStream(fp);
            // Debug JPEG at quality 85, named after the current saved-frame counter.
            workUnit.input.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.getChannel();
            } catch (Exception e) {
            	Log.v("Error",e.toString());
            }
            finally
            {
                // Flush and close errors are ignored so cleanup cannot throw.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Throwable t) {
                        // Do Nothing
                    }
                }
            }
   	
	}

	
	
}
