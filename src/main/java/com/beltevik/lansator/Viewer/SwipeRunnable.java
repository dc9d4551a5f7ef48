package com.beltevik.lansator.Viewer;

class SwipeRunnable implements Runnable {
    final GestureManager manager;
    SwipeRunnable(GestureManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Runs on a pool thread. Delivery is skipped once the manager has been stopped.
        GestureListener listener = manager.currentListener;
        if (listener != null)
        listener.onSwipe(manager.swipeX, manager.swipeY, manager.gestureState);
    }
}
