package com.beltevik.lansator.Camera;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

public class OrientationManager extends OrientationEventListener {
    private static final String TAG = OrientationManager.class.getName();

    private int previousOrientation = -1;
    private int previousAngle;
    // Held weakly, so the shared instance doesn't keep a destroyed activity or its listener alive.
    private WeakReference<Activity> activity;
    private WeakReference<OrientationChangeListener> callback;

    private Context mContext;
    /**
     * One shared instance. The application context from the first getInstance call is kept, and
     * later ones are ignored.
     */
    private static OrientationManager instance;

    private OrientationManager(Context context) {
        super(context);
        mContext = context;
    }
    
    public static OrientationManager getInstance(Context context){
    	if(instance == null)
    		instance = new OrientationManager(context.getApplicationContext());
    	return instance;
    }
    public  int getOrientation(){
    	return previousOrientation;
    }
    @Override
    public void onOrientationChanged(int orientation) {
        int iOrientation;

        // Exact 45 and 135 go to the range above them. The unknown reading -1 maps to 0 but is skipped
        // below.
        if (orientation < 45 || orientation > 315) {
            iOrientation = 0;
        }
        else if (orientation >= 45 && orientation < 135) {
            iOrientation = 1;
        }
        else if (orientation >= 135 && orientation < 225) {
            iOrientation = 2;
        }
       
        else {
            iOrientation = 3;
        }

        if (orientation != -1) {
            // The first valid reading only records the index, and no callback fires.
            if (previousOrientation == -1) {
                previousOrientation = iOrientation;
            }
            if (previousOrientation != iOrientation) {
            	
                previousOrientation = iOrientation;
                // A listener must be set before the first change, or this call fails on null; once
                // its activity is gone, nothing is called. The index is passed as both orientation
                // and compensation.
                OrientationChangeListener listener = callback.get();
                if (listener != null) {
                    listener.onOrientationChanged(iOrientation, iOrientation, orientation);
                }
            }
        }
   
    }
    
    /**
     * Setting -1 makes the next reading be adopted without a callback.
     */
    public void setOrientation(int orientation){
    	this.previousOrientation = orientation;
    }

    // Every using view has to set the listener at the beginning.
    public void setOrientationChangedListener(
            OrientationChangeListener listener, Activity activity) {
        this.activity = new WeakReference<>(activity);
        this.callback = new WeakReference<>(listener);
    }

    public interface OrientationChangeListener {

        /**
         * Called when the orientation changes. The orientation values can be 0,
         * 1, 2 or 3.
         * 
         * @param orientation - orientation index.
         * @param orientationCompensation - orientation index.
         * @param degree - raw orientation angle in degrees.
         */
        void onOrientationChanged(int orientation,
                int orientationCompensation, int degree);
    }
}
