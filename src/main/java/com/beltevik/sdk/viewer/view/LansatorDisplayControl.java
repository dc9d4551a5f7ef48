/*
 * Drives playback of one Lansator content item. The constructor builds a renderer and a
 * TweeningController from a TweeningPolicy, and the controller reports back through the Callback
 * methods onSwipe and onMotion. These turn input into a RenderFrame, update playback stats and the
 * interaction recorder, and request a render. setLansator installs a ContentAdapter, applies
 * rotation, frame size and render source, and snaps to a start perspective, while resume, pause
 * and stop move the state between RUNNING, PAUSED and STOPPED. Touch, tilt and frame events are
 * recorded only while a recorder looked up from CacheManager exists and is not finished.
 */
package com.beltevik.sdk.viewer.view;

import android.content.Context;

import b.w.N;

import com.beltevik.sdk.viewer.LansatorView;
import com.beltevik.sdk.viewer.PlaybackStats;
import com.beltevik.sdk.viewer.internal.cache.CacheManager;

import lib.capture.sdk.common.rendering.Renderer;
import lib.capture.sdk.common.rendering.RendererFactory;
import lib.capture.sdk.frames.RenderFrame;
import lib.capture.sdk.viewer.FrameTicker;
import lib.capture.sdk.viewer.TickListener;
import lib.capture.sdk.viewer.content.model.ContentModel;
import lib.capture.sdk.viewer.content.recording.FrameEvent;
import lib.capture.sdk.viewer.content.recording.InteractionRecorder;
import lib.capture.sdk.viewer.content.recording.TiltEvent;
import lib.capture.sdk.viewer.content.recording.TouchEvent;
import lib.capture.sdk.viewer.display.ContentReadyNotifier;
import lib.capture.sdk.viewer.display.DisplayFrameListener;
import lib.capture.sdk.viewer.display.DisplayTickListener;
import lib.capture.sdk.viewer.display.DisplayViewListener;
import lib.capture.sdk.viewer.display.ViewerListener;
import lib.capture.sdk.viewer.display.policy.TweeningPolicy;
import lib.capture.sdk.viewer.display.tweening.ContentAdapter;
import lib.capture.sdk.viewer.display.tweening.TweeningController;

/**
 * A state machine implementation for handling the Lansator playback.
 * It can automatically tween with rotations, motion etc.
 */
public class LansatorDisplayControl<RENDERCLASS extends Renderer> implements TweeningController.Callback {
  public FrameTicker ticker;
  public RENDERCLASS renderer;
  public TweeningController controller;
  public TickListener frameCallback;
  public LansatorView view;
  /**
   * -1 means no perspective has been chosen yet: resume then starts from defaultPerspective,
   * snapTo reads it as the adapter's start perspective, and stop resets it to -1.
   */
  public float perspective = -1f;
  /**
   * Set by setLansator from its p argument, or from the adapter's start perspective when p is -1.
   */
  public float defaultPerspective = 0f;
  /**
   * setPolicy compares the class of this policy with the new one to decide whether anything
   * changes.
   */
  public TweeningPolicy policyFactory = null;
  public float speed = 1.0f;
  public boolean swipeEnabled = true;
  public boolean motionEnabled = true;
  public PlaybackStats stats = null;
  public State state = State.CREATED;
  /**
   * Selects the rotation in updateRotation: modes 0 and 2 share one set of angles, 1 and 3
   * another, and any other value gives 0 degrees when autoRotate is off.
   */
  public int mode = 0;
  public float rotation = 0f;
  public boolean autoPlay = true;
  public boolean tweening = true;
  public boolean autoRotate = true;
  /**
   * Looked up lazily by refreshRecorder and may be null or finished, so users check
   * isRecorderActive first.
   */
  public InteractionRecorder recorder;

  public Renderer.FrameListener frameListener = new DisplayFrameListener(this);
  public LansatorView.PlaybackListener viewListener;
  public ContentAdapter adapter;
  public Listener listener;

  /**
   * The renderer is created first because the controller wraps it. Setting the controller's
   * listener to this object routes its results into this class's Callback methods.
   */
  public LansatorDisplayControl(final Context context, RendererFactory<RENDERCLASS> viewFactory, TweeningPolicy policy, Listener listener) {
    renderer = viewFactory.create(policy.generateDelegate(), frameListener);
    policyFactory = policy;
    controller = new TweeningController(renderer, policy.generateSwipePolicy(), policy.generateMotionPolicy());
    controller.listener = this;
    ticker = FrameTicker.getInstance();
    frameCallback = new DisplayTickListener(this);

    view = new LansatorView(context);
    view.autoPlay = autoPlay;
    viewListener = new DisplayViewListener(this);
    this.listener = listener;
    // A non-null listener must be a ViewerListener, because it is cast before attach() is called.
    if (this.listener != null) {
      ((ViewerListener) this.listener).attach();
    }
    stats = new PlaybackStats();
  }

  /**
   * Records a tilt event with the recorder's current frame and the milliseconds since the recorder
   * started. Any NullPointerException is caught and logged, so recording never throws to the
   * caller.
   */
  public final void dispatchMotion(float x, float y, float z) {
    try {
      if (isRecorderActive()) {
        InteractionRecorder activeRecorder = recorder;
        int frame = (int) activeRecorder.currentFrame;
        if (!activeRecorder.isFinished()) {
          try {
            activeRecorder.record(new TiltEvent(frame, (int) (System.currentTimeMillis() - activeRecorder.startTime), x, y, z));
          } catch (NullPointerException exception) {
            exception.printStackTrace();
          }
        }
      }
    } catch (NullPointerException exception) {
      N.b("LansatorDisplayControl", exception.getMessage());
    }
  }

  public final void dispatchTouch(float x, float y) {
    try {
      // A touch at exactly (0, 0) is dropped, as is any touch while no recorder is active.
      if (!isRecorderActive() || (x == 0 && y == 0)) {
        return;
      }

      float mViewNormalizedX = x;
      float mViewNormalizedY = y;
      InteractionRecorder activeRecorder = recorder;
      int frame = (int) activeRecorder.currentFrame;
      if (!activeRecorder.isFinished()) {
        try {
          activeRecorder.record(new TouchEvent(frame, (int) (System.currentTimeMillis() - activeRecorder.startTime), mViewNormalizedX, mViewNormalizedY));
        } catch (NullPointerException exception) {
          exception.printStackTrace();
        }
      }
    } catch (NullPointerException exception) {
      N.b("LansatorDisplayControl", exception.getMessage());
    }
  }

  public static void forwardTouch(LansatorDisplayControl control, float x, float y) {
    control.dispatchTouch(x, y);
  }

  protected enum State {
    CREATED, RUNNING, PAUSED, STOPPED
  }

  /**
   * With autoRotate on, the angle comes from the content's gravity orientation for the current
   * mode. Otherwise it is fixed per mode: in portrait, modes 0 and 2 give 270 (back camera) or 90
   * (front), and modes 1 and 3 give 0 (back) or 180 (front); in landscape, modes 0 and 2 give 270
   * and all others give 0.
   */
  public void updateRotation() {
    if (adapter != null) {
      final float rotation;
      if (autoRotate) {
        if (adapter.content == null) {
          throw new IllegalStateException("No Lansator stored in adapter");
        }
        this.rotation = adapter.metadata.computeGravityOrientation(mode);
        if (renderer != null) {
          renderer.setRotation(this.rotation, adapter.isLandscape());
        }
        // Without a controller the renderer is still rotated, but the controller's matrix is left
        // unchanged.
        if (controller == null) {
          return;
        }
        rotation = this.rotation;
      } else {
        if (!adapter.isLandscape()) {
          switch (mode) {
            case 0:
            case 2:
              if (adapter.content == null) {
                throw new IllegalStateException("No Lansator stored in adapter");
              }
              if (!adapter.metadata.isFromFrontCamera()) {
                rotation = 270.0f;
              } else {
                rotation = 90.0f;
              }
              break;
            case 1:
            case 3:
              if (adapter.content == null) {
                throw new IllegalStateException("No Lansator stored in adapter");
              }
              if (adapter.metadata.isFromFrontCamera()) {
                rotation = 180.0f;
              } else {
                rotation = 0f;
              }
              break;
            default:
              rotation = 0f;
              break;
          }
        } else {
          switch (mode) {
            case 0:
            case 2:
              rotation = 270.0f;
              break;
            default:
              rotation = 0f;
              break;
          }
        }
        this.rotation = rotation;
        if (renderer != null) {
          renderer.setRotation(rotation, adapter.isLandscape());
        }
        if (controller == null) {
          return;
        }
      }
      // The controller's matrix is turned a further 90 degrees, so a rotation of 270 becomes 360.
      controller.rotationMatrix.reset();
      controller.rotationMatrix.setRotate(rotation + 90.0f);
    }
  }

  public final void refreshRecorder() {
    try {
      if (adapter != null) {
        CacheManager cache = CacheManager.getInstance();
        // The key joins the content id, "@" and this control's hash in hex, tying the recorder
        // entry to both the content and this instance.
        String key = adapter.content.id + "@" + Integer.toHexString(hashCode());
        // Gives null when the cache has no recorder map or is disabled.
        recorder = cache.recorders != null && cache.isEnabled() ? cache.recorders.get(key) : null;
      }
    } catch (NullPointerException exception) {
      N.c("LansatorDisplayControl", exception.getMessage());
    }
  }

  public final boolean isRecorderActive() {
    // A missing or finished recorder triggers a fresh lookup before the answer, so a recorder
    // registered later is picked up on the next call.
    if (recorder == null || recorder.isFinished()) {
      refreshRecorder();
    }

    return recorder != null && !recorder.isFinished();
  }

  public synchronized boolean isRunning() {
    return state == State.RUNNING;
  }

  public synchronized void setPerspective(float perspective) {
    if (controller != null) {
      controller.perspective = perspective;
    }
  }

  public synchronized void setZoom(float zoom) {
    if (controller != null) {
      controller.zoom = zoom;
    }
  }

  /**
   * Only a policy of a different class is applied; a new instance of the same class is ignored.
   * The renderer is deactivated while the policies and delegate are swapped, then snapped back to
   * the current perspective, or to the adapter's start perspective when that is -1.
   */
  public void setPolicy(TweeningPolicy newPolicy) {
    if (policyFactory.getClass() == newPolicy.getClass()) {
      return;
    }
    if (renderer == null) {
      throw new IllegalStateException("Cannot set tweening mode without rendering frontend");
    }
    renderer.setActive(false);
    synchronized (this) {
      if (controller == null) {
        controller = new TweeningController(renderer, newPolicy.generateSwipePolicy(), newPolicy.generateMotionPolicy());
      } else {
        controller.setPolicies(newPolicy.generateSwipePolicy(), newPolicy.generateMotionPolicy());
      }
    }
    renderer.setDelegate(newPolicy.generateDelegate());
    policyFactory = newPolicy;
    renderer.setActive(true);
    snapTo(perspective);
  }

  public void setAutoRotate(boolean rotate) {
    this.autoRotate = rotate;
    synchronized (this) {
      if (controller != null) {
        controller.autoRotate = rotate;
      }
      updateRotation();
    }
  }

  /**
   * The new mode goes both to the controller and to updateRotation, so the rotation is
   * re-evaluated at once.
   */
  public void setPlaybackMode(int mode) {
    this.mode = mode;
    synchronized (this) {
      if (controller != null) {
        controller.playbackMode = mode;
      }
      updateRotation();
    }
  }

  /**
   * Acts only when not already RUNNING: it resets and restarts the controller, resumes the
   * renderer, restarts stats for the current content, and snaps to the stored perspective, or to
   * defaultPerspective when the stored one is -1.
   */
  public synchronized void resume() {
    if (!isRunning()) {
      if (controller != null) {
        controller.reset();
        controller.start();
      }
      if (renderer != null) {
        renderer.onResume();
      }
      if (adapter != null) {
        stats.start(adapter.content.id);
      }
      float startPerspective = this.perspective != -1f ? this.perspective : defaultPerspective;
      snapTo(startPerspective);
      state = State.RUNNING;
    }
  }

  /**
   * Stats are stopped before the lock is taken and renderer.onPause runs after it is released.
   * Controller and renderer must be non-null here.
   */
  public void pause() {
    stats.stop();
    synchronized (this) {
      view.stopPlayback();
      ticker.remove(frameCallback);
      controller.stop();
      state = State.PAUSED;
    }
    renderer.onPause();
  }

  /**
   * release() runs first, so the adapter is already null and the renderer cleared before playback
   * stops. Resetting perspective to -1 makes the next resume use defaultPerspective.
   */
  public synchronized void stop() {
    release();
    stats.stop();
    view.stopPlayback();
    ticker.remove(frameCallback);
    controller.stop();
    renderer.onPause();
    perspective = -1;
    state = State.STOPPED;
  }

  public void seekTo(float p) {
    synchronized (this) {
      if (controller != null && adapter != null) {
        snapTo(p);
        controller.seek(p);
      }
    }
  }

  /**
   * Drops the adapter and clears the renderer's frame. The renderer must be non-null, because it
   * is used without a check.
   */
  public synchronized void release() {
    if (controller != null) {
      controller.release();
    }
    adapter = null;
    renderer.setFrame((RenderFrame) null);
    renderer.clear();
  }

  /**
   * A value of -1 stands for the adapter's start perspective. The jump is posted to the controller
   * as a swipe, and nothing happens when createSwipeTo returns null.
   */
  public final void snapTo(float p) {
    synchronized (this) {
      if (controller != null && adapter != null) {
        if (p == -1f) {
          p = adapter.getStartPerspective();
        }
        TweeningController.SwipeInput centerEvent = controller.createSwipeTo(p);
        if (centerEvent != null) {
          controller.postSwipe(centerEvent);
        }
      }
    }
  }

  /**
   * A null frame from the controller leaves all state unchanged. Perspectives beyond ±1.01 are
   * logged but still kept.
   */
  public synchronized void onSwipe(TweeningController.SwipeInput data) {
    final RenderFrame workingObject = controller.applySwipe(data);
    if (workingObject != null) {
      perspective = data.perspective;
      if (perspective > 1.01f || perspective < -1.01f) {
        N.g("LansatorDisplayControl", "Illegal perspective " + perspective + " set by swipe in DC" + hashCode());
      }
      if (adapter != null) {
        // Stats receive the shown frame index and the processed frame count, or 0 when the adapter
        // has no content.
        stats.update((int) workingObject.cursor.current(), adapter.content == null ? 0 : adapter.metadata.getNumProcessedFrames());
      }
      renderer.setFrame(workingObject);
      int mActiveFrame = (int) workingObject.cursor.current();
      // Keeps the recorder's frame in step with the frame just set on the renderer.
      if (isRecorderActive()) {
        recorder.currentFrame = mActiveFrame;
      }
      renderer.requestRender();
    }
  }

  /**
   * Unlike onSwipe, each motion-driven frame is also recorded as a FrameEvent, and stats get a
   * total of 1 when there is no adapter.
   */
  public synchronized void onMotion(TweeningController.MotionInput data) {
    final RenderFrame workingObject = controller.handleMotion(data);
    if (workingObject != null) {
      perspective = data.perspective;
      if (perspective > 1.01f || perspective < -1.01f) {
        N.g("LansatorDisplayControl", "Illegal perspective " + perspective + " set by motion in DC" + hashCode());
      }
      if (adapter != null) {
        stats.update((int) workingObject.cursor.current(), adapter.content == null ? 0 : adapter.metadata.getNumProcessedFrames());
      } else {
        stats.update((int) workingObject.cursor.current(), 1);
      }
      int mActiveFrame = (int) workingObject.cursor.current();
      if (isRecorderActive()) {
        recorder.currentFrame = mActiveFrame;
      }
      renderer.setFrame(workingObject);
      renderer.requestRender();
      try {
        if (isRecorderActive()) {
          InteractionRecorder activeRecorder = recorder;
          int frame = (int) activeRecorder.currentFrame;
          if (!activeRecorder.isFinished()) {
            try {
              activeRecorder.record(new FrameEvent(frame, (int) (System.currentTimeMillis() - activeRecorder.startTime)));
            } catch (NullPointerException exception) {
              exception.printStackTrace();
            }
          }
        }
      } catch (NullPointerException exception) {
        N.b("LansatorDisplayControl", exception.getMessage());
      }
    }
  }

  public synchronized void setLansator(ContentAdapter lansator, float p) {
    // Same lansator means the same content reference; then the current perspective is kept and stats
    // are not restarted.
    final boolean sameLansator = lansator != null && this.adapter != null && lansator.content == adapter.content;
    this.adapter = lansator;
    float startPerspective = p;
    if (sameLansator) {
      startPerspective = this.perspective;
    }
    if (adapter != null && !sameLansator) {
      stats.start(lansator.content.id);
    }
    // setLansator(a, -1) stores a.getStartPerspective(), while with a null adapter a p of -1 stays
    // -1.
    defaultPerspective = p == -1.0f && adapter != null ? adapter.getStartPerspective() : p;
    if (lansator != null) {
      updateRotation();
    }
    // The controller receives the adapter even when it is null, whereas the renderer steps below
    // run only for a non-null adapter. The controller must exist at this point.
    controller.setAdapter(lansator, startPerspective);
    if (adapter != null) {
      renderer.setFrameSize(adapter.getFrameWidth(), adapter.getFrameHeight());
      renderer.setSource(adapter.content.getRenderSource());
      snapTo(startPerspective);
      if (listener != null) {
        ContentModel.Entry content = lansator.content;
        // Content that is already ready triggers the ready notification at once, posted to the
        // listener's handler.
        if (content != null && content.isReady()) {
          ViewerListener viewerListener = (ViewerListener) listener;
          viewerListener.handler.post(new ContentReadyNotifier(viewerListener));
        }
      }
    }
    try {
      // The recorder is looked up again when it is missing or finished, when there is no adapter,
      // or when its session id differs from the new content id. With no adapter the lookup does
      // nothing, so the old recorder stays.
      if (recorder == null ||
              recorder.isFinished() ||
              adapter == null ||
              !recorder.sessionId.equals(adapter.content.id)
              ) {
        refreshRecorder();
      }
    } catch (Exception e) {
      N.b("LansatorDisplayControl", e.getMessage());
    }
  }

  /**
   * Maps a perspective to a frame position through the controller, and gives 0 when there is no
   * controller.
   */
  public float getFrameAt(float p) {
    synchronized (this) {
      return controller != null ? controller.getFrameAt(p) : 0;
    }
  }

  /**
   * Marker type: the constructor and setLansator cast any non-null listener to ViewerListener.
   */
  public interface Listener {
  }
}
