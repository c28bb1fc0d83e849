/*
 * Checks how LogMessagePeer sorts stored log records into unsent, retryable and failed ones as
 * their retry count changes. Saving a record with the same code and date as a stored one replaces
 * it rather than adding a row, as the count of 2 after the second save shows.
 */
package de.rendavia.mticket.peer;

import static org.junit.Assert.*;

import android.content.Context;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LogMessagePeerTest {
    private static LogRecord log(String code, String date) {
        LogRecord r = new LogRecord();
        r.setMessageCode(code);
        r.setMessage("m " + code);
        r.setDate(date);
        return r;
    }

    @Test
    public void unsentRetryableAndFailedRecords() {
        Context context = RuntimeEnvironment.getApplication();
        BackendManager.initialize(context);
        LogMessagePeer peer = new LogMessagePeer(DatabaseProvider.getInstance(context));
        // Emptied first, so the counts below see only this test's records.
        peer.clear();
        peer.saveAll(Arrays.asList(log("a", "2020-01-01 00:00:00"), log("b", "2020-01-01 00:00:01")));
        assertEquals(2, peer.getUnsentMessages().size());

        // the backend echoes record b back; it failed once and may be retried now
        LogRecord b = log("b", "2020-01-01 00:00:01");
        // One failed attempt with a timestamp just in the past makes b retryable now and takes it
        // off the unsent list, leaving a as the only unsent record.
        b.setRetryCount(1);
        b.setTimestamp(System.currentTimeMillis() - 1);
        peer.saveAll(Arrays.asList(b));
        assertEquals(2, peer.findAll().size());
        assertEquals("a", peer.getUnsentMessages().get(0).getMessageCode());
        assertEquals("b", peer.getRetryableMessages().get(0).getMessageCode());

        // With three retries b no longer counts as retryable, and deleteFailedMessages removes it
        // as the single failed row.
        b.setRetryCount(3);
        peer.saveAll(Arrays.asList(b));
        assertTrue(peer.getRetryableMessages().isEmpty());
        assertEquals(1, peer.deleteFailedMessages());
        // A newly built record with a's code and date is enough to delete the stored row, so the
        // stored object itself is not needed.
        assertEquals(1, peer.deleteAll(Arrays.asList(log("a", "2020-01-01 00:00:00"))));
        assertTrue(peer.findAll().isEmpty());
    }
}
