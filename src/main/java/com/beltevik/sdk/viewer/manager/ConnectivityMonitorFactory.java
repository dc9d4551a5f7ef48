package com.beltevik.sdk.viewer.manager;

import android.content.Context;

import app.telemetry.connectivity.ConnectivityMonitor;

/**
 * A factory class used to construct ConnectivityMonitors.
 */
public interface ConnectivityMonitorFactory {
  /**
   * Constructs a connectivity monitor that will call the given listener when the network
   * connectivity state changes.
   *
   * @param context  The context to initialize the connectivity monitor with.
   * @param listener The listener that will be called when network connectivity changes.
   * @return A new ConnectivityMonitor.
   */
  ConnectivityMonitor build(Context context, ConnectivityMonitor.ConnectivityListener listener);
}
