/*
 * Wraps a native recording engine: the constructor flattens three settings objects into one native
 * create call and keeps the returned handle in ptr. Each later method passes that handle to its
 * native counterpart, so every call depends on a successful construction. Frames arrive through
 * process, sensor events through processIMU, and stopRecording closes the session and returns
 * direction, gravity and convexity. The nested result types and their Status enums come back from
 * native methods and carry @KeepNative like the class.
 */
package beltevik.vislib;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARAndroidImageSource;

import proguard.KeepNative;

@KeepNative
public class LansatorRecordingLogic {

	/**
	 * Chooses which sensor streams the native side synchronizes; all three are on by default.
	 */
	@KeepNative
	public static class SensorSynchronizationSettings {
		public boolean use_gravity = true;
		public boolean use_user_acceleration = true;
		public boolean use_magnetic_field = true;
	}

	@KeepNative
	public static class DebuggingSettings {
		public boolean record_all_frames = false;
	}

	/**
	 * Defaults describe a manual recording with no validators and no lansator directory.
	 */
	@KeepNative
	public static class Settings {
		public LansatorRecordingMode recording_mode = LansatorRecordingMode.MANUAL;
		public String[] validator_names = {};
		public String lansator_dir = null;
		public boolean skip_processing = false;
		public boolean front_camera = false;
		public boolean enable_reverse_track = false;
		public boolean compute_motion_information = false;
	}

	@KeepNative
	public static class ProcessIMUResult {
		@KeepNative
		public enum Status {
			SUCCESS,
			FAILURE,
			FAILURE_IMU_DEFECT,
			FAILURE_OUT_OF_MEMORY
		};

		public Status status;
		public RotationStatus rotation_status;
	};

	@KeepNative
	public static class ProcessFrameResult {
		@KeepNative
		public enum Status {
			SUCCESS,
			SUCCESS_STOP_RECORDING,
			FAILURE,
		};

		public Status status;
		public MotionInformation motion_information;
		public MotionConditionHint motion_condition_hint;
		public MotionDirectionHint motion_direction_hint;
		public FrameDroppingInformation frame_dropping_information;
		public ValidationResult[] validation_results;
	};


	@KeepNative
	public static class StopRecordingResult {
		@KeepNative
		public enum Status {
			SUCCESS,
			FAILURE,
			FAILURE_WRITE_TO_ISD,
			FAILURE_WRITE_TO_MOTION_DATA_FILE
		}

		public Status status;
		public double direction_x;
		public double direction_y;
		public double gravity_x;
		public double gravity_y;
		public Convexity convexity;
	};

	@KeepNative
	public static class ValidationResult {
		@KeepNative
		public enum Result {
			INVALID,
			POTENTIALLY_VALID
		};

		public String name;
		public Result result;
	};

	/**
	 * Handle returned by create, never 0 once the constructor returns; each wrapper passes it
	 * unchanged to native code.
	 */
	public long ptr = 0;

	public LansatorRecordingLogic(Settings settings, SensorSynchronizationSettings sensor_settings, DebuggingSettings debugging_settings) {
		// Argument order must match create's parameters, and the mode crosses as its ordinal, e.g.
		// PANORAMA becomes 2, so reordering LansatorRecordingMode changes what native code
		// receives.
		ptr = create(settings.recording_mode.ordinal(),
					 settings.lansator_dir, debugging_settings.record_all_frames, settings.skip_processing,
					 settings.front_camera, settings.enable_reverse_track, settings.compute_motion_information,
					 settings.validator_names,
					 sensor_settings.use_gravity, sensor_settings.use_user_acceleration,
					 sensor_settings.use_magnetic_field);

		// Zero signals native failure; throwing keeps any instance from holding an unusable
		// handle.
		if (0 == ptr) {
			throw new RuntimeException("Could not initialize the FRL");
		}
	}

	public native long create(int recordingMode,
			String lansatorDir, boolean recordAllFrames, boolean skipProcessing,
			boolean frontCamera, boolean enableReverseTrack, boolean computeMotionInformation,
			String[] validators, boolean useGravity, boolean useUserAcc, boolean useMagneticField);

	public ProcessFrameResult process(ARAndroidImageSource images, ARAndroidFrameModel frame, boolean doPrefetch) {
		// The frame model is used only when it is non-null and natively valid; otherwise the image
		// source is processed, even if a frame was given.
		if (null != frame && frame.isNativeValid()) {
			return processFrameModel(frame, doPrefetch);
		} else {
			return processImageSource(images, doPrefetch);
		}
	}

	public native ProcessFrameResult processFrameModel( long ptr, long frame, boolean doPrefetch );

	public ProcessFrameResult processFrameModel(ARAndroidFrameModel frame, boolean doPrefetch) {
		long frame_ptr = ARAndroidFrameModel.getCPtr(frame);
		return processFrameModel(ptr, frame_ptr, doPrefetch);
	}

	public native ProcessIMUResult processIMU( long ptr, int imuType, double timestamp, double[] values);

	public ProcessIMUResult processIMU(SensorEvent event) {
		// The event type also crosses as its ordinal, so its enum order is part of the native
		// contract.
		return processIMU(ptr, event.type.ordinal(), event.timestamp, event.data);
	}

	public native ProcessFrameResult processImageSource( long ptr, long images, boolean doPrefetch );

	public ProcessFrameResult processImageSource(ARAndroidImageSource images, boolean doPrefetch) {
		long image_ptr = ARAndroidImageSource.getCPtr(images);
		return processImageSource(ptr, image_ptr, doPrefetch);
	}

	public native StopRecordingResult stopRecording( long ptr );
	public StopRecordingResult stopRecording() {
		return stopRecording(ptr);
	}
}
