package app.lansator.control;

import android.content.Context;

import app.auth2.RenderCallback;
import app.cache.RendererHolder;
import app.common.GestureDetector2;
import app.executor.AppExecutors;
import app.render.factory2.RenderFactory;
import app.render.mode.RendererFactory;
import app.render.queue.RenderQueue;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.telemetry.MotionListener;
import app.telemetry.MotionSensorManager;
import app.telemetry.TiltDetector;
import app.telemetry.gesture.DragEvent;
import app.telemetry.gesture.FlingEvent;
import app.telemetry.gesture.GestureAnalytics;
import app.telemetry.gesture.GestureRecordingSession;
import app.telemetry.gesture.TapEvent;
import com.beltevik.sdk.common.rendering.LansatorRenderer;
import app.util.AppUtils;
import lansator.viewer.input.LansatorDataAdapter;
import lansator.viewer.input.InputProcessor;

/**
 * An object responsible for orchestrating the display of a lansator, as well as its seeking and
 * animation. This is the central connector placed between the renderer and what is displayed
 * on screen.
 */

public class LansatorDisplayControl<RENDERCLASS extends LansatorRenderer> implements InputProcessor.MotionSink {
	/**
	 * Possible state for the display to be in.
	 */
	public enum DisplayState {
		CREATED, RUNNING, PAUSED, STOPPED
	}

	/**
	 * Listener that may intercept scroll gestures before they are handled.
	 */
	public interface DisplayListener {

	}

	/**
	 * Callback of the hosting view.
	 */
	public interface DisplayCallback {

	}

	/**
	 * Current perspective, -1 if none is set.
	 */
	public float perspective = -1.0f;

	/**
	 * The default perspective if none is specified.
	 */
	public float defaultPerspective = 0.0f;

	/**
	 * The current display mode used.
	 */
	public RenderFactory displayMode = null;

	/**
	 * The lansator data used.
	 */
	public LansatorDataAdapter lansatorAdapter;

	/**
	 * The current renderer used.
	 */
	public RENDERCLASS renderer;

	/**
	 * The input controller instance.
	 */
	public InputProcessor controller;

	public MotionSensorManager sensorController;

	@SuppressWarnings("FieldCanBeLocal")
	public MotionListener sensorListener;

	public GestureDetector2 gestureDetector;

	public GestureDetector2.GestureListener gestureListener;

	/**
	 * The callback handler.
	 */
	public DisplayCallback callback;

	public boolean touchEnabled = true;

	public boolean motionEnabled = true;

	/**
	 * The current state of the display.
	 */
	public DisplayState state = DisplayState.CREATED;

	/**
	 * Current screen orientation.
	 */
	public int orientation = 0;

	/**
	 * Rotation angle in degrees.
	 */
	public float rotation = 0.f;

	public boolean zoomEnabled = true;

	public boolean swipeEnabled = true;

	public DisplayListener listener = null;

	public volatile GestureRecordingSession cache;
	public volatile boolean loading = false;

	public boolean autoOrientation = true;

	// === VELOCITY AND ACCELERATION ANALYSIS ===================
	public TiltDetector frameStats = null;

	/**
	 * Creates an instance of this controller.
	 *
	 * @param source   The context used for gesture detection
	 * @param factory  The renderer factory used to create the selected renderer
	 * @param tMode    The display mode providing the renderer delegate and the swipe and motion policies
	 * @param callback The callback of the hosting view
	 */
	public LansatorDisplayControl(Context source, RendererFactory<RENDERCLASS> factory, RenderFactory tMode, DisplayCallback callback) {
		// Field initializers run before this constructor body, so rendererObserver is already
		// assigned when it is handed to the renderer here.
		renderer = factory.createRenderer(tMode.generateDelegate(), rendererObserver);
		displayMode = tMode;

		// Input, layout, and motion controller
		controller = new InputProcessor(renderer, tMode.generateSwipePolicy(), tMode.generateMotionPolicy());
		// Motion events queued by the controller come back through onMotion.
		controller.motionSink = this;

		sensorController = MotionSensorManager.getInstance();
		sensorListener = new FrameEventForwarder(this);

		gestureDetector = new GestureDetector2(source);
		// Copied once; later changes to zoomEnabled do not reach the detector from this class.
		gestureDetector.zoomEnabled = zoomEnabled;
		gestureListener = new SwipeGestureListener(this);

		this.callback = callback;

		frameStats = new TiltDetector();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void onMotion(InputProcessor.MotionEvent2 event) {

		final RendererHolder queued = controller.queueMotion(event);
		if(queued != null) {
			perspective = event.value;
			// Values past ±1 up to 1.01 pass silently. Larger ones are only logged and are still
			// rendered.
			if (perspective > 1.01f || perspective < -1.01f) {
				AppUtils.warn("LansatorDisplayControl", "Illegal perspective " + perspective + " set by motion in DC" + hashCode());
			}
			if (lansatorAdapter != null) {
				// The frame count is 0 when the adapter holds no lansator and 1 when there is no
				// adapter at all.
				frameStats.onSample((int) queued.tweeningInfo.getProgress(), lansatorAdapter.lansator != null? lansatorAdapter.magic.getNumProcessedFrames(): 0);
			} else {
				frameStats.onSample((int)queued.tweeningInfo.getProgress(),1);
			}
			int frameId = (int) queued.tweeningInfo.getProgress();
			if(isSessionReady()) {
				cache.lastX = frameId;
			}
			renderer.setImageBundle(queued);
			renderer.requestFrame();
			// Only the motion path records a tick; onSwipe does not.
			sendTick();
		}
	}

	/**
	 * Same flow as onMotion, but with no adapter no sample is taken, and no tick is ever recorded.
	 */
	public synchronized void onSwipe(InputProcessor.SwipeEvent event) {
		final RendererHolder queued = controller.tweenSwipe(event);
		if(queued != null) {
			perspective = event.value;
			if (perspective > 1.01f || perspective < -1.01f) {
				AppUtils.warn("LansatorDisplayControl", "Illegal perspective " + perspective + " set by swipe in DC" + hashCode());
			}
			if (lansatorAdapter != null) {
				frameStats.onSample((int) queued.tweeningInfo.getProgress(), lansatorAdapter.lansator != null? lansatorAdapter.magic.getNumProcessedFrames(): 0);
			}
			renderer.setImageBundle(queued);
			int frameId = (int) queued.tweeningInfo.getProgress();
			if(isSessionReady()) {
				cache.lastX = frameId;
			}
			renderer.requestFrame();
		}
	}

	public final void sendScroll(final float dxRel, final float dyRel){
		try {
			if(isSessionReady()){

				// A scroll with no movement on either axis records nothing.
				if(dxRel == 0 && dyRel == 0){
					return;
				}

				int frameId;
				long timestamp;

				frameId = (int) cache.lastX;
				if (cache.hasEvents()){
					return;
				}

				try {
					timestamp = System.currentTimeMillis();
					// Delay is the milliseconds since the session started, e.g. 2500; the int cast
					// wraps once that passes about 24.8 days.
					final int delay = (int) (timestamp - cache.startTime);
					cache.addEvent(new DragEvent(frameId, delay, dxRel, dyRel));
				} catch (NullPointerException ex){
					ex.printStackTrace();
				}

			}
		} catch (NullPointerException e){
			AppUtils.error("LansatorDisplayControl", e.getMessage());
		}
	}

	public final void sendTick(){
		try {
			if(isSessionReady()){
				long timestamp;
				boolean save;
				int frameId;

				frameId = (int) cache.lastX;
				timestamp = System.currentTimeMillis();

				// Record at most one tap event per second
				if(timestamp - cache.lastEventTime >= 1000){
					// lastEventTime moves forward only when a tick passes the gate. After a save
					// at 4900 ms, ticks at 5000 and 5600 are dropped and the next kept one is at
					// 5900 or later.
					cache.lastEventTime = timestamp;
					save = true;
				} else {
					save = false;
				}

				if (save && !cache.hasEvents()){
					try{
						final int delay = (int) (timestamp - cache.startTime);
						cache.addEvent(new TapEvent(frameId, delay));
					} catch (NullPointerException ex){
						ex.printStackTrace();
					}
				}
			}
		} catch (NullPointerException e){
			AppUtils.error("LansatorDisplayControl", e.getMessage());
		}
	}

	public final void sendGyro(final float vX, final float vY, final float vZ){
		try {
			if(isSessionReady()){

				int frameId;
				long timestamp;

				frameId = (int) cache.lastX;
				if (cache.hasEvents()){
					return;
				}

				try {
					timestamp = System.currentTimeMillis();
					final int delay = (int) (timestamp - cache.startTime);
					cache.addEvent(new FlingEvent(frameId, delay, vX, vY, vZ));
				} catch (NullPointerException ex){
					ex.printStackTrace();
				}
			}
		} catch (NullPointerException e){
			AppUtils.error("LansatorDisplayControl", e.getMessage());
		}
	}



	/**
	 * Internal callback. This is called by the renderer once it has been resized.
	 */
	public LansatorRenderer.Observer rendererObserver = new LansatorRenderer.Observer() {

		/**
		 * {@inheritDoc}
		 */
		public void onSizeChanged(int width, int height) {
			// Takes the same monitor as the synchronized methods, so the view size and perspective
			// change atomically with input handling.
			synchronized(LansatorDisplayControl.this) {
				if(controller != null) {
					controller.viewSize[0] = width;
					controller.viewSize[1] = height;

					// Re-render from the current perspective
					if(lansatorAdapter != null) {
						float p = perspective;
						// Any negative perspective, not only -1, falls back to defaultPerspective
						// here.
						if (p < 0.0f) {
							p = defaultPerspective;
						}

						InputProcessor.SwipeEvent r = controller.startTween(p);
						if (r != null) {
							RendererHolder payload = controller.tweenSwipe(r);
							if (payload != null) {
								perspective = r.value;
								if (perspective > 1.01f || perspective < -1.01f) {
									AppUtils.warn("LansatorDisplayControl", "Illegal perspective " + perspective + " set by fakeswipe in DC " + hashCode() + " with ID " + lansatorAdapter.lansator.id);
								}
								renderer.setImageBundle(payload);
								renderer.requestFrame();
							}
						}
					}
				}
			}
		}

		public void onStart() {

		}

		public void onFrame(long time, float ts) {

		}

	};



	/**
	 * Set scroll tween speed used to control how fast we catch up when seeking.
	 *
	 * @param speed Tween speed
	 */
	public synchronized void setTweenSpeed(float speed) {
	    if(controller != null) {
			controller.swipeScale = speed;
		}
	}

	/**
	 * Set perspective percentage value to construct and enforce each scroll event as.
	 *
	 * @param percentage Value that determines the speed and animation of perspective change.
	 */
	public synchronized void setSwipeRate(float percentage) {
		if(controller != null) {
			controller.tiltThreshold = percentage;
		}
	}

	/**
	 * Starts input controller and renderer.
	 */
	public synchronized void start() {

		// Start input analysis
		if(!isRunning()) {

			// Order is reset input, restart the renderer, load the profile, seek, then mark
			// RUNNING. Calling start while RUNNING does nothing.
			if(controller != null) {
				controller.resetState();
				controller.startCompressor();
			}

			// Restart
			if(renderer != null) {
				renderer.start();
			}

			if(lansatorAdapter != null) {
				// Needs a lansator in the adapter whenever an adapter is set.
				frameStats.loadProfile(lansatorAdapter.lansator.id);
			}

			// Seek to the current perspective
			seekPerspective(perspective == -1.0f ? defaultPerspective : perspective);
			state = DisplayState.RUNNING;
		}
	}

	/**
	 * Not synchronized itself; setAutoOrientation and setOrientation call it under the lock, and
	 * setAdapter is synchronized.
	 */
	public void updateOrientation() {
		if(lansatorAdapter != null) {
			InputProcessor controller;

			if (autoOrientation) {
				if (lansatorAdapter.lansator == null) {
					throw new IllegalStateException("No Lansator stored in adapter");
				}
				rotation = lansatorAdapter.magic.computeGravityOrientation(orientation);

				if(renderer != null) {
					renderer.animate(rotation, lansatorAdapter.isPortrait());
				}

				controller = this.controller;
				if(controller == null) {
					return;
				}

			}
			else {

				if (lansatorAdapter != null && !lansatorAdapter.isPortrait()) {
					// For a landscape lansator, orientation 0 or 2 gives 90 degrees for the front
					// camera and 270 otherwise. Orientation 1 or 3 gives 180 or 0, and any other
					// value gives 0.
					switch (orientation) {
						case 0:
						case 2:
							if (lansatorAdapter.lansator == null) {
								throw new IllegalStateException("No Lansator stored in adapter");
							}
							if(lansatorAdapter.magic.isFromFrontCamera()) {
								rotation = 90.f;
							} else {
								rotation = 270.f;
							}
							break;

						case 1:
						case 3:
							if (lansatorAdapter.lansator == null) {
								throw new IllegalStateException("No Lansator stored in adapter");
							}
							if(lansatorAdapter.magic.isFromFrontCamera()) {
								rotation = 180.f;
							} else {
								rotation = 0.f;
							}
							break;

						default:
							rotation = 0.f;
							break;
					}
				} else {
					// A portrait lansator ignores the camera side: 0 or 2 gives 270, everything else
					// 0.
					rotation = (orientation == 0 || orientation == 2)
							? 270.f
							: 0.f;
				}

				if(renderer != null) {
					renderer.animate(rotation, lansatorAdapter.isPortrait());
				}

				controller = this.controller;
				if(controller == null) {
					return;
				}
			}

			controller.gravityMatrix.reset();
			// The gravity matrix sits 90 degrees past the rotation, so 270 gives 360 and 0 gives
			// 90.
			controller.gravityMatrix.setRotate(rotation + 90);
		}
	}

	/**
	 * Reset current subject and position in Lansator display.
	 */
	public synchronized void reset() {

		// Detach controller
		if(controller != null) {
			// Detach before clearing the adapter. The renderer must be non-null, as it is used
			// unchecked.
			controller.detach();
		}

		lansatorAdapter = null;

		// Set
		renderer.setImageBundle(null);
		renderer.requestRender();
	}

	/**
	 * Enables or disables orientation from gravity.
	 */
	public void setAutoOrientation(boolean autoOrientation) {
		this.autoOrientation = autoOrientation;

		synchronized (this) {
			if (controller != null) {
				controller.autoOrientation = autoOrientation;
			}

			updateOrientation();
		}
	}

	/**
	 * Switches the display mode, regenerating the swipe and motion policies and the renderer delegate.
	 */
	public void setDisplayMode(RenderFactory mode) {
		// Modes are compared by class, so a new instance of the same class changes nothing.
		if (displayMode.getClass() == mode.getClass()) {
			return;
		}

		if (renderer == null) {
			throw new IllegalStateException("Cannot set tweening mode without rendering frontend");
		}

		// Rendering stays off while policies and delegate are swapped. Afterwards the view seeks
		// back to the current perspective, where -1 resolves to the adapter's progress.
		renderer.setRenderEnabled(false);

		synchronized (this) {
			if (controller == null) {
				controller = new InputProcessor(renderer, mode.generateSwipePolicy(), mode.generateMotionPolicy());
			} else {
				controller.setTweeners(mode.generateSwipePolicy(), mode.generateMotionPolicy());
			}
		}

		renderer.setDelegate(mode.generateDelegate());
		displayMode = mode;
		renderer.setRenderEnabled(true);
		seekPerspective(perspective);
	}

	/**
	 * Updates the canvas to correspond to the specified orientation.
	 *
	 * @param orientation Orientation value
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;

		synchronized (this) {
			if (controller != null) {
				controller.rotation = orientation;
			}

			updateOrientation();
		}
	}

	/**
	 * Sets the data adapter used for information about the subject for display control.
	 */
	public synchronized void setAdapter(LansatorDataAdapter instance, float perspective) {
		// Don't reset the input model, i.e. position, if the specified lansator is the same as the subject being used
		boolean resume = this.lansatorAdapter != null && instance != null && instance.lansator == this.lansatorAdapter.lansator;

		// Set lansator and update the motion engine
		this.lansatorAdapter = instance;

		// Resume compares lansator objects by reference. On resume the current perspective is kept
		// and the profile is not reloaded.
		float target = resume ? this.perspective : perspective;
		if(this.lansatorAdapter != null && !resume) {
			frameStats.loadProfile(instance.lansator.id);
		}

		this.defaultPerspective = perspective == -1.0f && instance != null ? instance.getProgress() : perspective;

		// Set orientation first before model is generated
		if(instance != null) {
			updateOrientation();
		}

		// Reset input
		controller.attach(instance, target);

		// Dispatch info
		if(lansatorAdapter != null) {
			renderer.resize(lansatorAdapter.getWidth(), lansatorAdapter.getHeight());
			renderer.setFilters(lansatorAdapter.lansator.getColorFilters());

			// Seeks only after the renderer has the lansator size and filters.
			seekPerspective(target);

			if(callback != null) {
				FyuseData lansator = instance.lansator;
				// For list fyuses the callback must be a LansatorBaseView.Refresher, or the cast
				// throws.
				if(lansator != null && lansator.isList()) {
					((LansatorBaseView.Refresher)callback).sendMessage();
				}
			}
		}

		try {
			// A new session is fetched when none exists, the current one already has events, or it
			// belongs to another lansator id. Failures are only logged.
			if( cache == null
					|| cache.hasEvents()
					|| this.lansatorAdapter == null
					|| !cache.sessionId.equals(this.lansatorAdapter.lansator.id)
			) {
				loadCache();
			}
		} catch ( Exception e ){
			AppUtils.error("LansatorDisplayControl", e.getMessage());
		}
	}

	/**
	 * Keeps the adapter and perspective, so a later start seeks back to where the view was.
	 */
	public void pause() {
		frameStats.release();

		synchronized(this) {
			gestureDetector.stop();
			sensorController.removeListener(sensorListener);
			controller.stopCompressor();
			state = DisplayState.PAUSED;
		}

		renderer.pause();
	}

	/**
	 * Stops the Lansator display, and resets the current perspective to -1.
	 */
	public synchronized void stop() {
		// reset clears the adapter and image bundle first. Perspective -1 then marks that no
		// perspective is set.
		reset();

		// Stop
		frameStats.release();
		gestureDetector.stop();
		sensorController.removeListener(sensorListener);
		controller.stopCompressor();
		renderer.pause();

		perspective = -1.0f;
		state = DisplayState.STOPPED;
	}

	/**
	 * Immediately snap to the passed perspective.
	 *
	 * @param value Perspective, or -1 for the adapter's default
	 */
	public final void seekPerspective(float value) {
		synchronized(this) {
			if(controller != null) {
				if(lansatorAdapter != null) {
					// Indicate a reset by specifying -1.f
					if (value == -1.0f) {
						value = lansatorAdapter.getProgress();
					}

					// A null tween means nothing is queued.
					InputProcessor.SwipeEvent r = controller.startTween(value);
					if(r != null) {
						// Scroll until end
						controller.queueSwipe(r);
					}
				}
			}
		}
	}

	public void setOverlay(RenderCallback overlay) {
		if(renderer != null) {
			// A RenderQueue compositor is installed when renderer.isReady() returns false, before the
			// overlay is handed on.
			if(!renderer.isReady()) {
				renderer.setOverlayCompositor(new RenderQueue());
			}

			renderer.setTransform(overlay);
		}
	}

	/**
	 * Scrub to the passed perspective and reset the input model to it.
	 */
	public void scrub(float value) {
		// seekPerspective re-enters this monitor, which Java allows for the same thread.
		synchronized(this) {
			if(controller != null) {
				if(lansatorAdapter != null) {
					seekPerspective(value);
					controller.resetLansatorModel(value);
				}
			}
		}
	}

	public float perspectiveAt(float value) {
		synchronized(this) {
			if(controller != null) {
				return controller.normalizeFrame(value);
			}
		}

		// Returns 0 when no controller exists.
		return 0.f;
	}

	public final synchronized void loadCache(){

		try {
			// The loading flag keeps a second lookup from starting while one is pending. The
			// session arrives asynchronously, so isSessionReady stays false until the background
			// task has set cache.
			if (lansatorAdapter != null && !loading) {
				loading = true;
				final String lansatorId = lansatorAdapter.lansator.id;

				AppExecutors.diskIO().execute(new Runnable() {
					@Override
					public void run() {
						GestureAnalytics analytics = GestureAnalytics.InstanceHolder.INSTANCE;
						// The key is the lansator id, "@" and a hash in hex; id "x1" with hash 31
						// gives "x1@1f".
						String key = lansatorId + "@" + Integer.toHexString(LansatorDisplayControl.this.hashCode());
						// cache ends up null when analytics are disabled or have no sessions.
						cache = analytics.pendingSessions != null && analytics.isTrackingEnabled() ? analytics.pendingSessions.get(key) : null;
						loading = false;
					}
				});
			}
		} catch (NullPointerException e){
			AppUtils.logException("LansatorDisplayControl", e.getMessage(), e);
		}
	}

	/**
	 * True only when a session is loaded and still holds no events. As a side effect it starts a
	 * lookup when there is no session or the current one is used up.
	 */
	public final boolean isSessionReady(){
		if(cache == null || cache.hasEvents()){
			loadCache();
		}
		return cache != null && !cache.hasEvents();
	}



	public synchronized boolean isRunning() {
		return state == DisplayState.RUNNING;
	}

}
