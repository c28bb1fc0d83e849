/*
 * Checks that building the torch-listener peer registers it with TypeManager, and that the scanner
 * view, given the peer as its listener, calls the peer's unbound native forward when the torch
 * turns on.
 */
package mono.com.journeyapps.barcodescanner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorchListenerPeerTest {

    @Test
    public void theScannerViewForwardsTorchEventsToTheManagedSide() {
        DecoratedBarcodeView_TorchListenerImplementor peer = new DecoratedBarcodeView_TorchListenerImplementor();
        // The newest entry in TypeManager.activations is this peer, so the constructor registered
        // it.
        assertSame(peer, TypeManager.activations.get(TypeManager.activations.size() - 1).peer);

        DecoratedBarcodeView view = new DecoratedBarcodeView(RuntimeEnvironment.getApplication());
        // The peer becomes the view's torch listener, so turning the torch on calls into it.
        view.setTorchListener(peer);
        // no Mono runtime runs here, so the native forward is reached and stays unbound
        assertThrows(UnsatisfiedLinkError.class, view::setTorchOn);
    }
}
