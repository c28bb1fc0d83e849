/*
 * Parses a small product manifest through the library's shared Gson and checks that tickets, their
 * identifiers, sale dates and the category tree come out as the expected types. BackendManager is
 * initialized first, with the backend list that ShadowBackendLoader supplies.
 */
package de.rendavia.mticket.backend;

import static org.junit.Assert.*;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.product.IntIdentifier;
import de.rendavia.mticket.model.product.StringIdentifier;
import de.rendavia.mticket.model.product.category.CategoryGroup;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.request.manifest.ManifestData;

import de.rendavia.mticket.ShadowJobWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class GsonHolderJobTest {
    @Test
    public void productManifestIsRead() {
        BackendManager.initialize(RuntimeEnvironment.getApplication());
        // The category holds three items: two products and a banner. The assertion below expects
        // only two items, so parsing must drop the banner entry.
        String json = "{\"products\":[{\"identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":7},\"ticket_name\":\"Day\","
                + "\"sale_date_from\":\"2020-01-01 00:00:00\",\"layout_blocks\":[]}],"
                + "\"categories\":[{\"type\":\"category\",\"category_identifier\":{\"id\":\"c1\",\"type\":\"x\"},\"category_name\":\"City\","
                + "\"items\":[{\"type\":\"product\",\"product_identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":7}},"
                + "{\"type\":\"product\",\"product_identifier\":{\"type\":\"external\",\"id\":\"e1\"}},{\"type\":\"banner\"}]}]}";
        ManifestData data = GsonHolder.getGson().fromJson(json, ManifestData.class);
        assertEquals("Day", data.getTickets().get(0).getTicketName());
        // An identifier with a numeric id parses to IntIdentifier. The same shape with a string id
        // ("e1") is expected further down to parse as StringIdentifier.
        assertEquals(7, ((IntIdentifier) data.getTickets().get(0).getProductKey()).getId());
        assertNotNull(data.getTickets().get(0).getSaleDateFrom());
        // getProducts holds the tree built from "categories", while getTickets holds the
        // "products" entries.
        CategoryGroup group = (CategoryGroup) data.getProducts().get(0);
        assertEquals("City", group.getCategory().getName());
        assertEquals(2, group.getItems().size());
        // Index 1 is the product whose identifier has the string id.
        assertTrue(((ProductNode) group.getItems().get(1)).getProductIdentifier() instanceof StringIdentifier);
    }
}
