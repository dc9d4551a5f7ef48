/*
 * Horizontal scroll view that fires a one-shot callback when scrolling lands on a chosen x offset.
 * setTargetL arms the target, setCallback registers the listener, and onScrollChanged compares
 * each new left offset against the target.
 */
package com.beltevik.lansator.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

public class CameraHorizontalScrollView extends HorizontalScrollView
{
  CustomViewCallback callback = null;
  public interface CustomViewCallback {
    void onLayout();
  }
  public CameraHorizontalScrollView(Context context) {
    super(context);
  }

  public CameraHorizontalScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CameraHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  /**
   * -1 means no target is armed.
   */
  int targetL = -1;

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    Log.i("Scrolling", "X from ["+oldl+"] to ["+l+"]");
    super.onScrollChanged(l, t, oldl, oldt);
    // Only an exact match fires: a target of 300 reached through 295 then 305 never fires.
    // Resetting to -1 before the callback keeps it one-shot.
    if(l == targetL){
      targetL = -1;
      callback.onLayout();
    }
  }
  public void setCallback(CustomViewCallback callback){
    this.callback = callback;
  }
  public void setTargetL(int targetL){
    this.targetL = targetL;
  }
}
