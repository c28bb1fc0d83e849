/*
 * Robolectric tests of TicketHeaderFactory.createHeader. A TicketTemplate is parsed with
 * GsonHolder from inline JSON, and a BaseTicketMeta is built around the current time. The returned
 * ViewGroup is then checked for its background colour, its rows and its column views. Each test
 * first initialises the server clock offset. Views whose text or children depend on the main
 * looper are attached to an activity, and the looper is idled before they are read.
 */
package de.rendavia.mticket.ticket.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.view.animation.FixedEndCountdownView;
import de.rendavia.mticket.view.animation.GyroscopeView;
import de.rendavia.mticket.view.animation.TextHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The header of an "eos2.0" ticket as the ticket screen builds it: the layout of the ticket's
 * status, its rows and typed columns, and the warn status taking over right after the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketHeaderFactoryTest {
    private static final long HOUR = 3600_000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The warn_time is given in seconds. global has one row 40 high with a text column and a
     * countdown column, valid has only a green background, and warn has a red background and an
     * empty row list.
     */
    private static TicketTemplate template(int warnSeconds) {
        return GsonHolder.getGson().fromJson("{\"content\":{\"images\":{},\"header\":{\"type\":\"eos2.0\",\"warn_time\":" + warnSeconds + ","
                + "\"global\":{\"background\":{\"type\":\"color\",\"color\":\"#123456\"},\"rows\":[{\"height\":40,\"columns\":["
                + "{\"type\":\"text\",\"text\":\"Tageskarte\",\"width\":50,\"color\":\"#ffffff\",\"size\":14,\"alignment\":\"center\"},"
                + "{\"type\":\"countdown_security_method\",\"width\":50,\"color\":\"#ffffff\",\"size\":14,\"alignment\":\"right\","
                + "\"schemata\":{\"86400\":\"noch %HH%:%mm%\"},\"schemata_default\":\"abgelaufen\"}]}]},"
                + "\"valid\":{\"background\":{\"type\":\"color\",\"color\":\"#00ff00\"}},"
                + "\"warn\":{\"background\":{\"type\":\"color\",\"color\":\"#ff0000\"},\"rows\":[]}}}}", TicketTemplate.class);
    }

    private static BaseTicketMeta meta() {
        long now = System.currentTimeMillis();
        // Epoch millis relative to now: bought 2 h ago and valid from 1 h ago until 2 h ahead, so
        // now falls inside the validity window.
        BaseTicketMeta meta = GsonHolder.getGson().fromJson("{\"purchase_id\":\"P1\",\"purchase_datetime\":" + (now - 2 * HOUR)
                + ",\"validity_begin\":" + (now - HOUR) + ",\"validity_end\":" + (now + 2 * HOUR) + "}", BaseTicketMeta.class);
        meta.setTemplate(true);
        return meta;
    }

    @Test
    public void validTicketShowsTheValidLayoutWithTheGlobalRows() {
        ServerTime.initServerTimeOffset(context);
        ViewGroup header = TicketHeaderFactory.createHeader(context, meta(), template(60));

        // 0xff00ff00 is valid's #00ff00 as an opaque ARGB int; a warn time of 60 s is long past,
        // since the purchase was 7200 s ago.
        assertEquals(0xff00ff00, ((ColorDrawable) header.getBackground()).getColor());
        // One child per row: valid has no rows of its own, so global's single row is used.
        assertEquals(1, header.getChildCount());
        ViewGroup row = (ViewGroup) header.getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertEquals("Tageskarte", ((TextHeaderView) row.getChildAt(0)).getText().toString());
        FixedEndCountdownView countdown = (FixedEndCountdownView) row.getChildAt(1);

        // shown, the countdown runs to the end of the valid status: the validity end in 2 h
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(header);
        // Idling the main looper lets the countdown set its first text.
        shadowOf(Looper.getMainLooper()).idle();
        String text = countdown.getText().toString();
        // About 7200 s remain, which is under the 86400 key, so "noch %HH%:%mm%" gives "noch
        // 02:00", or "noch 01:59" once a moment has passed; both are accepted.
        assertTrue(text, text.equals("noch 01:59") || text.equals("noch 02:00"));
    }

    @Test
    public void withinTheWarnTimeAfterPurchaseTheWarnLayoutIsShown() {
        ServerTime.initServerTimeOffset(context);
        // purchased 2 h ago, warn time 3 h: the warn layout with its own empty row list
        ViewGroup header = TicketHeaderFactory.createHeader(context, meta(), template(3 * 3600));

        // 0xffff0000 is warn's own #ff0000 as an ARGB int.
        assertEquals(0xffff0000, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(0, header.getChildCount());
    }

    @Test
    public void aGyroscopeImageShownInAWindowHoldsOneImage() {
        ServerTime.initServerTimeOffset(context);
        // A base64 image stored under the key "train", which the gyroscope column names as its
        // key.
        String pixel = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
        TicketTemplate template = GsonHolder.getGson().fromJson("{\"content\":{\"images\":{\"train\":\"" + pixel + "\"},"
                + "\"header\":{\"type\":\"eos2.0\",\"warn_time\":60,\"global\":{\"background\":{\"type\":\"color\",\"color\":\"#123456\"}},"
                + "\"valid\":{\"rows\":[{\"height\":40,\"columns\":[{\"type\":\"gyroscope_image\",\"width\":100,\"key\":\"train\"}]}]}}}}",
                TicketTemplate.class);
        ViewGroup header = TicketHeaderFactory.createHeader(context, meta(), template);
        // The first column of the first row in the valid layout.
        GyroscopeView gyroscope = (GyroscopeView) ((ViewGroup) header.getChildAt(0)).getChildAt(0);

        // shown in a window that becomes visible, the view sets itself up once more: still one image
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(header);
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gyroscope.getChildCount());
        // Dispatching GONE at the end hides the view again after the check.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
    }
}
