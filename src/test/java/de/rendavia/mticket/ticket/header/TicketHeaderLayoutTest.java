/*
 * Plain JUnit tests of template parsing, run without Robolectric. A Gson built with the element
 * and header deserializers reads one inline template, and TicketHeaderLayoutMerger combines the
 * global header layout with each status layout. The first test checks the warn time, the css
 * sections and what the merged valid and warn layouts take from global. The second checks the
 * typed columns of global's single row.
 */
package de.rendavia.mticket.ticket.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.mticket.adapters.TicketElementDeserializer;
import de.rendavia.mticket.adapters.TicketHeaderDeserializer;
import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.CountdownSecurityMethod;
import de.rendavia.mticket.model.ticket.LinearAnimation;
import de.rendavia.mticket.model.ticket.TableLayout;
import de.rendavia.mticket.model.ticket.TicketContent2;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnimatedImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;
import de.rendavia.mticket.model.ticket.TicketTemplate;

import org.junit.Test;

/**
 * A ticket template's "eos2.0" header as the ticket screen reads it: typed columns in rows, and a
 * status layout that takes what it lacks from the global one.
 */
public class TicketHeaderLayoutTest {

    /**
     * Both deserializers are registered so that columns become typed TicketElement subclasses and
     * the header becomes a TicketHeaderWithReturn, as the casts below require.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(TicketElement.class, new TicketElementDeserializer())
            .registerTypeAdapter(TicketContent2.class, new TicketHeaderDeserializer())
            .create();

    /**
     * css has only a global section. global has one row with a countdown column and an animated
     * image column; valid has only a background, warn only an empty row list, and there is no
     * invalid layout.
     */
    private static final String TEMPLATE = "{\"purchase_id\":\"P1\",\"content\":{\"type\":\"eos\",\"pages\":[\"<p>{css}</p>\"],"
            + "\"css\":{\"global\":\"body{}\"},\"countdown\":{\"seconds\":60},\"header\":{\"type\":\"eos2.0\",\"warn_time\":300,"
            + "\"global\":{\"background\":{\"type\":\"color\",\"color\":\"#123456\"},\"rows\":[{\"height\":40,\"columns\":["
            + "{\"type\":\"countdown_security_method\",\"width\":60,\"margin_left\":4,\"size\":14,\"alignment\":\"center\","
            + "\"schemata\":{\"3600\":\"%mm%:%ss%\"},\"schemata_default\":\"over\",\"border_color\":\"#ff0000\",\"border_width\":2},"
            + "{\"type\":\"animated_image\",\"width\":40,\"key\":\"logo\",\"animation\":{\"type\":\"linear\",\"direction\":\"horizontal\",\"mode\":\"repeat\",\"speed\":50}}]}]},"
            + "\"valid\":{\"background\":{\"type\":\"color\",\"color\":\"#00ff00\"}},"
            + "\"warn\":{\"rows\":[]}}}}";

    @Test
    public void statusLayoutInheritsOnlyWhatItLacks() {
        TicketTemplate template = gson.fromJson(TEMPLATE, TicketTemplate.class);
        TicketHeaderWithReturn header = (TicketHeaderWithReturn) template.getContent().getHeader();
        assertEquals(300, header.getWarnTime());
        assertEquals("body{}", template.getContent().getSection("global"));
        // A css section that is absent reads as an empty string, not as null.
        assertEquals("", template.getContent().getSection("valid"));

        // valid has its own background and no rows: the rows come from global
        TicketHeaderLayout valid = TicketHeaderLayoutMerger.mergeHeaderLayouts(header.getGlobal(), header.getValid());
        assertEquals("#00ff00", ((ColorElement) valid.getBackground()).getColor());
        // assertSame: the merged layout holds global's list object itself, not an equal copy.
        assertSame(header.getGlobal().getRows(), valid.getRows());

        // warn has an empty row list of its own, which is kept
        TicketHeaderLayout warn = TicketHeaderLayoutMerger.mergeHeaderLayouts(header.getGlobal(), header.getWarn());
        // warn sets no background of its own, so #123456 comes from global.
        assertEquals("#123456", ((ColorElement) warn.getBackground()).getColor());
        // An empty list counts as present, so global's row does not replace it.
        assertTrue(warn.getRows().isEmpty());

        // a status without a layout of its own is not merged
        assertNull(header.getInvalid());
    }

    @Test
    public void columnsAreTypedWithWidthsAndStyles() {
        TicketHeaderWithReturn header = (TicketHeaderWithReturn) gson.fromJson(TEMPLATE, TicketTemplate.class).getContent().getHeader();
        TableLayout row = header.getGlobal().getRows().get(0);
        assertEquals(40, row.getHeight());
        assertEquals(2, row.getColumns().size());

        CountdownSecurityMethod countdown = (CountdownSecurityMethod) row.getColumns().get(0);
        // The countdown column is also a TicketHeaderContentText.
        assertTrue(countdown instanceof TicketHeaderContentText);
        assertEquals(60, countdown.getWidth());
        assertEquals(4, countdown.getMarginLeft());
        // Schema keys are seconds written as strings, here 3600.
        assertEquals("%mm%:%ss%", countdown.getSchemata().get("3600"));
        assertEquals("over", countdown.getSchemataDefault());
        assertEquals("#ff0000", countdown.getBorderColor());
        assertEquals(2, countdown.getBorderWidth());

        TicketHeaderContentAnimatedImage image = (TicketHeaderContentAnimatedImage) row.getColumns().get(1);
        // The animation is typed by its own type field, which is "linear" here.
        LinearAnimation animation = (LinearAnimation) image.getAnimation();
        assertEquals("horizontal", animation.getDirection());
        assertEquals("repeat", animation.getMode());
        assertEquals(50, animation.getSpeed());
    }
}
