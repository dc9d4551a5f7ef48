/*
 * Registers for the platform connectivity broadcast between onStart and onStop. On each broadcast
 * it compares a freshly queried state with the last one stored in isConnected, and the listener
 * hears only real changes. The registered flag makes repeated onStart or onStop calls do nothing.
 */
package app.telemetry.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.render.lifecycle.LifecycleCallbacks;

/**
 * Watches the network while its lifecycle is started and tells its listener when the device goes
 * on or off line.
 */
public class ConnectivityMonitor extends BroadcastReceiver implements LifecycleCallbacks {

  /** Told when the connectivity of the device changes. */
  public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
  }

  public final Context context;
  public final ConnectivityListener listener;
  public boolean isConnected;
  public boolean registered;

  public ConnectivityMonitor(Context context, ConnectivityListener listener) {
    // The application context is kept so that registering and unregistering always go through the
    // same context, whatever context was passed in.
    this.context = context.getApplicationContext();
    this.listener = listener;
  }

  public boolean isConnected() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    // No connectivity manager or no active network counts as offline.
    return info != null && info.isConnected();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean wasConnected = isConnected;
    isConnected = isConnected();
    if (wasConnected != isConnected) {
      listener.onConnectivityChanged(isConnected);
    }
  }

  @Override
  public void onStart() {
    if (!registered) {
      // A baseline is taken before registering, so a first broadcast that repeats the current
      // state is not reported as a change.
      isConnected = isConnected();
      context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      registered = true;
    }
  }

  @Override
  public void onStop() {
    if (registered) {
      context.unregisterReceiver(this);
      registered = false;
    }
  }

  @Override
  public void onRelease() {
  }
}
