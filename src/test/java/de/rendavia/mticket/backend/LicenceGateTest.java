package de.rendavia.mticket.backend;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without a test's own backend list the library refuses: no licence file ships. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    /**
     * Without ShadowBackendLoader, initialize throws and leaves no active backend, so
     * getActiveBackend then throws IllegalStateException.
     */
    @Test
    public void noBackendWithoutTheLicenceFile() {
        assertThrows(RuntimeException.class, () -> BackendManager.initialize(RuntimeEnvironment.getApplication()));
        assertThrows(IllegalStateException.class, BackendManager::getActiveBackend);
    }
}
