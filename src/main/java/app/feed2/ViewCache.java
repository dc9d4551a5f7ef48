/*
 * Holds a stack of prepared views and a flag that lets ViewPreInflater fill it; the single shared
 * instance is created on the first getInstance call.
 */
package app.feed2;

import android.view.View;

import java.util.Stack;

public class ViewCache {

    public static ViewCache instance = null;

    public Stack<View> views;
    public boolean preloadEnabled = false;

    public static ViewCache getInstance() {
        if ( instance == null ) {
            instance = new ViewCache();
        }
        return instance;
    }

}
