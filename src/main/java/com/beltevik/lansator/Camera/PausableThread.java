/*
 * Runs camera preview and recording on a thread of its own as a state machine driving one
 * CameraToMPEGRecorder. Other threads request transitions through setState, which changes mState
 * under this object's lock and stops the current preview or recording so that the recorder call in
 * run can return. run then reads the new state and starts the next step. onPause and onResume hold
 * or release the loop through mPauseLock.
 */
package com.beltevik.lansator.Camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.MJPEGUtils.CameraToMPEGRecorder;

class PausableThread extends Thread {
	/**
	 * Written by setState under this object's lock and by run, and read through checkState.
	 */
	private State mState;
	CameraProcessor mCamCorder;
	Camera mCamera;
	CamcorderProfile mVideoProfile;
	CameraRecordCallback mCallback;
	boolean mStarted = false;
	// Pause mechanism variables
	private Object mPauseLock;
	private boolean mPaused;
	/**
	 * Checked only at the top of the loop, so a thread waiting on the pause lock also needs
	 * onResume before it can exit.
	 */
	private boolean mFinished;
	private boolean VERBOSE = false;
	String mVideoPath;
	// Targets
	CameraToMPEGRecorder cameraMpegRecorder;

	private State checkState() {
		synchronized (this) {
			return mState;
		}
	}

	public PausableThread(Camera camera, CamcorderProfile profile,
			CameraRecordCallback callback) {
		mCallback = callback;
		mVideoProfile = profile;
		mCamera = camera;
		mCamCorder = null;
		mVideoPath = null;

		mPauseLock = new Object();
		// Starts paused, but CREATED and PREVIEWING skip the wait, so the thread goes straight to
		// preview once started.
		mPaused = true;
		mFinished = false;

		// Initial state preparation
		mState = State.CREATED;
		createEncoder(mCamera, mVideoProfile);

		if (VERBOSE)
			DLog.d("PausableThread", "Finished constructor");
	}

	/**
	 * The new camera and profile take effect only when a RESTART builds the next recorder.
	 */
	public void updateSettings(Camera camera, CamcorderProfile profile) {
		mVideoProfile = profile;
		mCamera = camera;
	}

	/**
	 * Builds a recorder only when none exists, which is the case after STOPPED or RESTART has
	 * cleared it.
	 */
	private void createEncoder(Camera camera, CamcorderProfile profile) {
		if (cameraMpegRecorder == null) {

			cameraMpegRecorder = new CameraToMPEGRecorder(camera, profile,
					mCallback);
		}
	}

	public boolean isRunning() {
		return mStarted;
	}

	/**
	 * Call this on pause.
	 */
	public void onPause() {
		synchronized (mPauseLock) {
			mPaused = true;
		}
	}

	/**
	 * Call this on resume.
	 */
	public void onResume() {
		synchronized (mPauseLock) {
			mPaused = false;
			mPauseLock.notifyAll();
		}
	}

	@Override
	public void run() {
		// run through the states, waiting while paused in states where we should hold
		boolean shouldPause;
		mStarted = true;
		while (mFinished == false) {
			shouldPause = true;
			if (VERBOSE)
				DLog.d("pasuableThread", "Run loop!");
			
			// States that set shouldPause to false loop again at once; the others then wait for as
			// long as mPaused is true.
			switch (checkState()) {
			case CREATED:	
				cameraMpegRecorder.prepareSurfaceAndEncoder();	
				mCallback.onCameraReady();	
				mState = State.PREVIEWING;
				shouldPause = false;
			break;
			// Does nothing and leaves shouldPause true; while the loop is not paused, this pass
			// repeats without waiting.
			case READY:
				break;
			case RECORDING:
				// Both the video path and the CameraProcessor must be set first; if either is
				// missing, the state stays RECORDING and the loop waits while paused.
				if (mVideoPath == null) {
					DLog.e("pausableThread",
							"READY: Video path has not been set!");
					break;
				}

				if (mCamCorder == null) {
					DLog.e("pausableThread",
							"READY: Cam corder has not been set!");
					break;
				}

				if (VERBOSE)
					DLog.d("run",
							"Entered RECORDING state, calling startRecordingVideo()");
				
					cameraMpegRecorder.startRecordingVideo(mCamCorder, mVideoPath);
					if (VERBOSE)
						DLog.d("run",
								"Ended startRecordingVideo() - recording stopped.");
					// Once startRecordingVideo returns, the loop falls back to previewing
					// unless another state was requested meanwhile.
					synchronized (this) {
						if (mState == State.RECORDING)
							mState = State.PREVIEWING;
					}
					shouldPause = false;
				break;
			case STOPPED:
				if (VERBOSE)
					DLog.d("run", "State is now STOPPED");
				// The encoder is released and nulled, and the thread waits for onResume. Only a
				// RESTART creates a new one.
				if (cameraMpegRecorder != null) {
					cameraMpegRecorder.cleanup();
					cameraMpegRecorder = null;
				}
				mCallback.onPreviewingStopped();
				this.onPause();
				break;
			// The surface and encoder are prepared and preview mode is marked before the preview
			// call, which returns after setState calls stopPreviewingVideo.
			case PREVIEWING:
				cameraMpegRecorder.prepareSurfaceAndEncoder();
				cameraMpegRecorder.setIsPreviewing();
				cameraMpegRecorder.startPreviewingVideo();
				if (VERBOSE)
					DLog.d("run", "Ended startPreviewingVideo - preview stopped.");
				shouldPause = false;
				break;
			// Drops the old recorder, builds a new one from the camera and profile last given, and
			// goes back through CREATED so that onCameraReady fires again.
			case RESTART:
				if (VERBOSE)
					DLog.d("run", "Entering RESTART state. Cleaning up");
				if (cameraMpegRecorder != null) {
					cameraMpegRecorder.cleanup();
					cameraMpegRecorder = null;
				}
				if (VERBOSE)
					DLog.d("run", "RESTART: Cleanup done.");
				
				createEncoder(mCamera, mVideoProfile);
				if (VERBOSE)
					DLog.d("run", "RESTART: Created new encoder.");
				mState = State.CREATED;
				shouldPause = false;				
				break;				
			default:
				if (VERBOSE)
					DLog.d("run", "Calling onPause() from INITIAL state");
				this.onPause();
				break;
			}

			if (shouldPause)
				synchronized (mPauseLock) {
					while (mPaused) {
						try {
							if (VERBOSE)
								DLog.d("pausableThread", "Pausing execution.");
							// An interrupt is caught and ignored; the while loop checks mPaused
							// again and goes back to waiting.
							mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

		}
	}

	public void setCamCorder(CameraProcessor camTarget) {
		synchronized (this) {
			mCamCorder = camTarget;
		}
	}

	public void setFinished(boolean finished) {
		synchronized (this) {
			mFinished = finished;
		}
	}

	/**
	 * A request that isn't paired with the current state leaves the state unchanged; for example,
	 * RESTART while READY or STOPPED does nothing.
	 */
	public void setState(State state) {
		synchronized (this) {
			// The state isn't changed here; once startRecordingVideo returns, run moves RECORDING
			// to PREVIEWING itself.
			if (state == State.PREVIEWING
					&& mState == State.RECORDING) {

				cameraMpegRecorder.stopRecordingVideo();
				if (VERBOSE)
					DLog.d("PausableThread", "STOPPED video recording.");

			} else if (state == State.RECORDING
					&& mState == State.READY) {
				// The state is set before the preview is stopped, so when the preview call in run
				// returns, the next pass sees RECORDING.
				mState = State.RECORDING;
				cameraMpegRecorder.stopPreviewingVideo();
				if (VERBOSE)
					DLog.d("PausableThread", "Woke up thread, started recording.");
			} 
			else if (state == State.RECORDING
					&& mState == State.PREVIEWING){
				if (VERBOSE)
					DLog.d("PausableThread",
							"Woke up thread. Preparing surface and starting recording.");
				mState = State.RECORDING;
				cameraMpegRecorder.stopPreviewingVideo();
				
			} 
			else if (state == State.STOPPED) {
				if (VERBOSE)
					DLog.d("PausableThread", "State.STOPPED requested. mState = "
							+ mState);
				// STOPPED is set before recording is stopped, so the RECORDING case in run keeps
				// STOPPED instead of falling back to PREVIEWING.
				if (mState == State.RECORDING) {
					mState = State.STOPPED;
					if (VERBOSE)
						DLog.d("PausableThread", "Calling stopRecordingVideo.");
					cameraMpegRecorder.stopRecordingVideo();
				} else if (mState == State.PREVIEWING) {
					mState = State.STOPPED;
					if (VERBOSE)
						DLog.d("PausableThread", "Calling stopPreviewingVideo.");
					cameraMpegRecorder.stopPreviewingVideo();
				} else
					mState = State.STOPPED;

			} else if (state == State.RESTART) {
				if (mState == State.RECORDING) {
					if (VERBOSE)
						DLog.d("PausableThread", "Trying to switch from RECORDING to RESTART state");
					mState = State.RESTART;
					if (VERBOSE)
						DLog.d("PausableThread", "Calling stopRecordingVideo.");
					cameraMpegRecorder.stopRecordingVideo();					
				} else if (mState == State.PREVIEWING) {
					if (VERBOSE)
						DLog.d("PausableThread", "Trying to switch from PREVIEWING to CREATED state");
					mState = State.RESTART;
					if (VERBOSE)
						DLog.d("PausableThread", "Calling stopPreviewingVideo.");
					cameraMpegRecorder.stopPreviewingVideo();
				}

			}
		}
	}

	public void setVideoPath(String videoPath) {
		synchronized (this) {
			mVideoPath = videoPath;

		}
	}

	/**
	 * The states of a PausableThread
	 */
	public enum State {
	    CREATED, READY, RECORDING, STOPPED, RESTART, PREVIEWING
	}
}
