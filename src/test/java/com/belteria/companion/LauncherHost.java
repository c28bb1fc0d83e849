/*
 * start builds the launcher from a launcher intent and then calls settle. settle repeatedly passes
 * every pending started-service intent to deliver, advances the main looper by 20 ms and sleeps 20
 * ms of real time, until the given time has passed. deliver keeps one ServiceController per
 * service class, so later starts reach the same instance that service() returns. texts turns a
 * view tree into lines of visible text.
 */
package com.belteria.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part for the start, in Robolectric: it launches the launcher as the home screen
 * would, hands each service start to its service as the system would, and lets the main looper
 * and background work settle. It touches nothing inside the launcher.
 */
final class LauncherHost {
    /**
     * Keyed by the class name from the intent's component; one controller per service for the
     * host's whole life.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<LauncherActivity> launcher;

    LauncherActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        // Two seconds of real time let work posted during creation, service starts among it, run
        // before the caller reads the screen.
        settle(2000);
        return launcher.get();
    }

    /**
     * Null when no start intent for that service has been delivered yet.
     */
    Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            // Reads until the queue is empty, so starts queued while one is being delivered are
            // handled in the same round.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                deliver(intent);
            }
            // the main looper's clock moves with the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives threads outside the main looper time to progress; the
                // looper itself only runs inside idleFor.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and ends settling early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // The intent must name its component; the class name is both the map key and the class to
        // load.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create runs the service's onCreate once, when the first intent for it arrives.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // Every start, the first included, goes through startCommand; the start id passed is the
        // current number of controllers.
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /**
     * Depth first, in child order. A TextView adds one line only when isShown is true, which needs
     * it and all its ancestors to be visible. Returns out, so calls can pass in a builder and use
     * the result.
     */
    static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
