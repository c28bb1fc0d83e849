/*
 * Runs under Robolectric with no Mono runtime. Each test drives a tracking-library object until
 * its listener peer reaches a native forward. The resulting UnsatisfiedLinkError counts as proof
 * that the event got that far.
 */
package syvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import mono.android.Runtime;
import mono.net.belteria.tracking.TrackingServiceHelperListenerImplementor;
import net.belteria.tracking.ControllerFactory;
import net.belteria.tracking.TrackingServiceHelper;
import net.belteria.tracking.io.TrackingForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tracking library hands its events to the peers, which forward them to the managed side. */
@RunWith(RobolectricTestRunner.class)
public class TrackingPeersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theControllerForwardsItsStartEventToTheListenerPeer() {
        Controller peer = new Controller();
        // Runtime.register stores the managed type name under the Java class, so this checks that
        // the peer has registered itself under that name.
        assertEquals("Tracking.Android.Controller, Tracking.Android", Runtime.managedTypes.get(Controller.class));
        net.belteria.tracking.Controller controller = ControllerFactory.INSTANCE.create(app, peer);
        // no Mono runtime runs here, so the native forward is reached and stays unbound
        assertThrows(UnsatisfiedLinkError.class, controller::start);
    }

    @Test
    public void theServiceHelperForwardsTheServiceBroadcastToTheListenerPeer() {
        // The helper is not kept, so the test relies only on what its constructor sets up for the
        // broadcast that follows.
        new TrackingServiceHelper(Object.class, app, new TrackingServiceHelperListenerImplementor());
        app.sendBroadcast(new Intent(TrackingForegroundService.Companion.getSERVICE_RUNNING_TRACKING_ACTION()).setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so the native forward, and with it the error, is
        // reached only when the looper is idled.
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }
}
