package de.rendavia.mticket.model.ticket.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The status a ticket shows, from its validity window, warn time and load state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class})
public class TicketStatusTest {
    private static final long HOUR = 3600_000L;
    // Warn time in seconds, added as WARN * 1000L: 600 s is 600 000 ms.
    private static final int WARN = 600;

    private final Context context = RuntimeEnvironment.getApplication();
    private long now;

    @Before
    public void clock() {
        TickeosLibraryFacade.initialize(context);
        // The offset is set first so that now comes from the same clock the status code reads.
        ServerTime.initServerTimeOffset(context);
        now = ServerTime.getServerTimeMillis();
    }

    /** A ticket bought at purchase, valid from begin to end (display end if not null). */
    private static BaseTicketMeta ticket(long purchase, long begin, long end, Long displayEnd, boolean template) {
        // All times are epoch milliseconds, as getTime() returns them; display_valid_end is left
        // out when displayEnd is null.
        BaseTicketMeta meta = GsonHolder.getGson().fromJson("{\"purchase_id\":\"P1\",\"purchase_datetime\":" + purchase
                + ",\"validity_begin\":" + begin + ",\"validity_end\":" + end
                + (displayEnd == null ? "" : ",\"display_valid_end\":" + displayEnd) + "}", BaseTicketMeta.class);
        meta.setTemplate(template);
        return meta;
    }

    private TicketStatus state(BaseTicketMeta meta) {
        return meta.getTicketState(context, WARN);
    }

    private static void assertWindow(TicketStatus status, Class<?> type, long begin, long end) {
        assertEquals(status.toString(), type, status.getClass());
        assertEquals(begin, status.getBegin().getTime());
        assertEquals(end, status.getEnd().getTime());
    }

    @Test
    public void theValidityWindowGivesFutureWarnValidAndExpired() {
        // bought now for a trip from tomorrow: future until the validity begins
        long purchase = now - 1000;
        TicketStatus future = state(ticket(purchase, now + 24 * HOUR, now + 25 * HOUR, null, true));
        // The future window runs from the purchase, not from now, up to the validity begin.
        assertWindow(future, ValidInFutureStatus.class, purchase, now + 24 * HOUR);
        assertEquals("future", future.getStatusKey());
        // bought a minute ago and valid at once: the warn time runs first
        TicketStatus warn = state(ticket(now - 60_000, now - 60_000, now + HOUR, null, true));
        // The warn window runs from the purchase for WARN seconds: now − 60 000 + 600 000 ms ends
        // 9 minutes from now.
        assertWindow(warn, WarnStatus.class, now - 60_000, now - 60_000 + WARN * 1000L);
        assertEquals("warn", warn.getStatusKey());
        // bought two hours ago, valid since one: valid from the later of the validity begin and
        // the warn end, up to the display end where the ticket has one
        assertWindow(state(ticket(now - 2 * HOUR, now - HOUR, now + HOUR, null, true)), ValidStatus.class, now - HOUR, now + HOUR);
        // Here the warn end, now − 2 h + 600 000 ms, comes after the validity begin, so validity
        // starts there; the display end now + 2 h replaces the validity end now + 1 h.
        assertWindow(state(ticket(now - 2 * HOUR, now - 2 * HOUR, now + HOUR, now + 2 * HOUR, true)), ValidStatus.class,
                now - 2 * HOUR + WARN * 1000L, now + 2 * HOUR);
        // past its end: invalid from then on, for good
        TicketStatus expired = state(ticket(now - 3 * HOUR, now - 3 * HOUR, now - HOUR, null, true));
        assertEquals(InvalidStatus.class, expired.getClass());
        assertEquals(now - HOUR, expired.getBegin().getTime());
        // An expired status has no end.
        assertFalse(expired.hasEnd());
        assertEquals("invalid", expired.getStatusKey());
    }

    @Test
    public void aTicketWithoutItsTemplateShowsItsLoadState() {
        BaseTicketMeta loading = ticket(now - 2 * HOUR, now - HOUR, now + HOUR, null, true);
        loading.setLoading(true);
        // Loading outranks a running validity window.
        assertEquals(LoadingStatus.class, state(loading).getClass());
        BaseTicketMeta failed = ticket(now - 2 * HOUR, now - HOUR, now + HOUR, null, false);
        failed.setDownloadError(true);
        assertEquals(LoadErrorStatus.class, state(failed).getClass());
        // Neither loading nor failed, a ticket without its template counts as not yet loaded.
        assertEquals(NotYetLoadedStatus.class, state(ticket(now - 2 * HOUR, now - HOUR, now + HOUR, null, false)).getClass());
        // an expired ticket needs no template to show as expired
        assertTrue(state(ticket(now - 3 * HOUR, now - 3 * HOUR, now - HOUR, null, false)) instanceof InvalidStatus);
    }
}
