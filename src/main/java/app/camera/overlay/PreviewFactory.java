/*
 * Supplies a view for a parent and, as a Function1, also takes each CameraRecordingEvent and
 * returns Unit.
 */
package app.camera.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.sdk.camerax.events.CameraRecordingEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface PreviewFactory extends Function1<CameraRecordingEvent, Unit> {
  View createView(LayoutInflater inflater, ViewGroup parent, boolean attachToParent);
}
