package com.belteria.companion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.rendavia.mticket.TickeosLibrary;

import net.belteria.tracking.Event;
import net.belteria.tracking.TrackingServiceHelper;
import net.belteria.tracking.TrackingServiceHelperListener;

/**
 * The app's start, in place of its C# main activity: it sets the libraries going the way the app
 * does (tracking, and the shop library's default root screen) and shows what arrives from them.
 */
public class LauncherActivity extends Activity implements TrackingServiceHelperListener {
    private TextView status;
    private TrackingServiceHelper tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view exists before tracking starts, since every listener callback appends to it.
        status = new TextView(this);
        status.setText("Tracking: starting\n");
        setContentView(status);
        tracking = new TrackingServiceHelper(LauncherActivity.class, this, this);
        tracking.startService();
        // A refusal by the shop library is caught, so tracking keeps running and the reason is
        // shown.
        try {
            TickeosLibrary.showDefaultRootScreen(this);
        } catch (RuntimeException e) {
            // the shop library refuses to start without a licensed backend
            status.append("Shop: refused without a licensed backend (" + e + ")\n");
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the helper's registration before super.onDestroy, while the activity is still
        // whole.
        tracking.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onNewEvent(Event event) {
        status.append("Tracking event: " + event.getAction() + "\n");
    }

    @Override
    public void onServiceCreated() {
        status.append("Tracking service created\n");
    }

    @Override
    public void onServiceDestroyed() {
        status.append("Tracking service destroyed\n");
    }

    @Override
    public void serviceIsAlreadyTracking() {
        status.append("Tracking: already running\n");
    }

    @Override
    public void onNewTrackingBundleString(String bundle) {
        status.append("Tracking bundle: " + bundle + "\n");
    }
}
