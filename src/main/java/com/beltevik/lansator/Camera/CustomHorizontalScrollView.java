/*
 * A horizontal scroll view whose finger drags never move it; after each gesture it snaps to one
 * end, and it passes touches on to the camera activity's touch listener. Every touch reaches the
 * superclass with its X values set to zero. Each intercepted event restarts a timer that samples
 * scrollX every 100 ms and, once the value stops changing, smooth-scrolls to the start or to the
 * end. diff is refreshed on dispatch and on every scroll, and it drives both the snap choice and
 * which touches are let through.
 */
package com.beltevik.lansator.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Used to check if we are at the end of a horizontal scroll view 
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
	 /**
	  * scrollX sampled at the last timer tick; two equal samples in a row mean the scrolling has
	  * stopped.
	  */
	 int initialPosition;
	 // delay in ms between scroll stop checks
	 int newCheck = 100;
	 /**
	  * Child width minus view width minus scrollX, and -1 until first computed. For example, a
	  * view 1000 wide with a child 2000 wide at scrollX 0 gives 1000, which equals the view width.
	  */
	 int diff = -1;
	 /**
	  * Static, so all instances share it; only the two-argument constructor sets it, and
	  * onTouchEvent calls its listener.
	  */
	 private static CameraActivity c;
	 /**
	  * The setter stores its argument as given, so passing true turns scrolling off.
	  */
	 private boolean disableScrolling = true; 
	 Runnable scrollerTask;
	 public void setDisableScrolling(boolean enable){
		 disableScrolling= enable;
	 }
	public CustomHorizontalScrollView(Context c) {
		super(c);
        
	}
	
	public CustomHorizontalScrollView(Context c, AttributeSet a) {
		super(c, a);
		// In the layout editor the context is not a CameraActivity, so the cast is skipped there.
		if(!isInEditMode()){
		 CustomHorizontalScrollView.c = (CameraActivity) c;
		}
	}
	public CustomHorizontalScrollView(Context mainActivity, AttributeSet attrs,
			int defStyle) {
		super(mainActivity, attrs, defStyle);
	}
	 private void initStopCheckTask(){
		 scrollerTask = new Runnable() {

             public void run() {

                 int newPosition = getScrollX();
                 // Snap example with a view 1000 wide and a child 2000 wide: stopping at 300 gives
                 // diff 700 > 300, so it goes to 0; stopping at 600 gives diff 400, so it goes to
                 // the end, child right minus view width, which is 1000.
                 if(initialPosition - newPosition == 0){//has stopped
                     setSmoothScrollingEnabled(true);
                     if(diff > newPosition)
                       smoothScrollTo(0, 0);
                     else{
                     View child = getChildAt(getChildCount() - 1);
                     smoothScrollTo(child.getRight()-getWidth(),0);
                     }

                 } else {

                     initialPosition = getScrollX();
                     postDelayed(scrollerTask, newCheck);
                 }
             }
         };
	 }
	/**
	 * Returns a newly obtained event that the caller must recycle; every pointer keeps its data
	 * except X, which is set to 0.
	 */
	private MotionEvent stripXAxis(MotionEvent event) {
	  int count = event.getPointerCount();
	  MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
	  MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
	 
	  for(int i=0; i<count; i++) {
	   coords[i] = new MotionEvent.PointerCoords();
	   props[i] = new MotionEvent.PointerProperties();
	   event.getPointerCoords(i, coords[i]);
	   event.getPointerProperties(i, props[i]);
	   coords[i].setAxisValue(MotionEvent.AXIS_X, 0);
	  }
	  return MotionEvent.obtain(
	    event.getDownTime(),
	    event.getEventTime(),
	    event.getAction(),
	    event.getPointerCount(),
	    props,
	    coords,
	    event.getMetaState(),
	    event.getButtonState(),
	    event.getXPrecision(),
	    event.getYPrecision(),
	    event.getDeviceId(),
	    event.getEdgeFlags(),
	    event.getSource(),
	    event.getFlags());
	 }
	@Override 
	  public boolean dispatchTouchEvent(MotionEvent event) {
		View view = (View) getChildAt(getChildCount() - 1);
		diff = (view.getRight() - (getWidth() + getScrollX()))-view.getLeft();
	    // When diff equals the view width, only touches in the right-hand 150 px strip and the
	    // middle third of the height get through. For example, with height 900, Y from 300 to 600
	    // passes.
	    if (diff == getWidth() && (event.getX() <getWidth()-150 || event.getY() >(getHeight()/3)*2 ||
	                                                         event.getY() <getHeight()/3)) {
	      return false; 
	    } else { 						
	    	
	    	if(!disableScrolling)
	      return super.dispatchTouchEvent(event); 
	    }
	    	// Returns false without calling the superclass, so neither the children nor this
	    	// view's onTouchEvent receive the event.
	    	return false;
	  }
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Cancels any pending check so that only one timer chain runs, then starts a new one from
        // the current position.
        removeCallbacks(scrollerTask);
        startScrollerTask();
  
        return super.onInterceptTouchEvent(ev);
    }
	@Override
	   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	      super.onScrollChanged(l, t, oldl, oldt);
	      View view = (View) getChildAt(getChildCount() - 1);
	       diff = (view.getRight() - (getWidth() + getScrollX()))-view.getLeft();	      
	       
	   }

	 @Override
	 public boolean onTouchEvent(MotionEvent ev) {
		 // Forward the touch to the camera activity when scrolling is off or when at the start
		 if(disableScrolling || diff == getWidth() && ev.getX() < diff - 100)
			 c.mTouchListener.onTouch(this, ev);
		    // Because X is always 0, the superclass sees no horizontal finger motion. The copy is
		    // recycled after use because obtain allocated it.
		    MotionEvent stripped = stripXAxis(ev);
		    boolean handled = super.onTouchEvent(stripped);
		    stripped.recycle();
		    return handled;
	  }
	
	 public void startScrollerTask(){
		 
		    initialPosition = getScrollX();
		    if(scrollerTask == null)
		    	initStopCheckTask();
		    postDelayed(scrollerTask, newCheck);
	 }

	 @Override
	 protected void onDetachedFromWindow() {
		 super.onDetachedFromWindow();
		 // Clears the static reference only when it is this view's own activity and that activity
		 // is going away, so a newer activity's reference is kept.
		 if (c == getContext() && (c.isFinishing() || c.isChangingConfigurations()))
			 c = null;
	 }
	
}
