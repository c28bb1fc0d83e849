/*
 * Sends an exception through CrashHandler and checks that it was stored as exactly one log record
 * with the exception text. It then runs the log upload twice against the test shop backend, first
 * answering 503, then 200, and checks the stored records after each.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.rendavia.crash.CrashHandler;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.services.log.LogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A crash saved as a log record, and the log upload: 200 deletes the sent logs, 503 keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class CrashLogUploadJobTest {

    @Test
    public void crashIsLoggedAndUploaded() {
        BackendManager.initialize(ShopHost.app());
        LogMessagePeer peer = new LogMessagePeer(DatabaseProvider.getInstance(ShopHost.app()));
        // Emptying the table first means the count of one comes from this crash alone.
        peer.clear();
        new CrashHandler(ShopHost.app()).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        List<LogRecord> logs = peer.findAll();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getMessage(), logs.get(0).getMessage().startsWith("Exception: java.lang.IllegalStateException: boom"));

        // The upload status lives in the shared test shop, so the finally block restores 200 even
        // when the assertion fails, for the next step and later tests.
        ShopHost.shop().logUploadStatus = 503;
        try {
            LogService.start(ShopHost.app());
            // One second of settling gives the failed upload time to finish before the record is
            // counted.
            ShopHost.settle(1000);
            assertEquals(1, peer.getUnsentMessages().size());
        } finally {
            ShopHost.shop().logUploadStatus = 200;
        }
        LogService.start(ShopHost.app());
        // Polls for up to 10 seconds until the successful upload has removed every record.
        assertTrue(ShopHost.until(() -> peer.findAll().isEmpty(), 10000));
    }
}
