/*
 * Checks the three custom Gson deserializers against the JSON the backend sends and against shapes
 * they do not recognise. Each test parses JSON literals through one Gson instance and asserts the
 * resulting class, which fields come back null, and how parsed header frames combine. Unknown
 * versions, element types and shapes must give null instead of throwing. Storage answers must
 * normalise to a list, or to null for an error answer.
 */
package de.rendavia.mticket.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.model.ticket.TicketContent2;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInherit;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;
import de.rendavia.mticket.ticket.header.TicketHeaderMerger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The adapters as GsonHolder registers them, on the JSON shapes the backend sends and on shapes
 * they do not know.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketAndStorageDeserializerTest {

    /**
     * Each adapter is bound to a base type, so any fromJson call for TicketElement, TicketContent2
     * or StorageResponse goes through it.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(TicketElement.class, new TicketElementDeserializer())
            .registerTypeAdapter(TicketContent2.class, new TicketHeaderDeserializer())
            .registerTypeAdapter(StorageResponse.class, new StorageResponseDeserializer())
            .create();

    @Test
    public void headerFramesAreTypedAndInheritedFieldsComeFromGlobal() {
        // The global frame fills left and top. The valid frame marks left as inherited, replaces
        // top with text, and adds right with a type that no adapter maps.
        String json = "{\"global\":{\"left\":{\"type\":\"text\"},\"top\":{\"type\":\"image\"}},"
                + "\"valid\":{\"left\":{\"type\":\"inherit\"},\"top\":{\"type\":\"text\"},\"right\":{\"type\":\"hologram\"}}}";
        TicketContent2 content = gson.fromJson(json, TicketContent2.class);
        assertTrue(content instanceof TicketHeader);
        TicketHeader header = (TicketHeader) content;
        // Parsing keeps "inherit" as its own marker class; the merge below resolves it.
        assertTrue(header.getValid().getLeft() instanceof TicketHeaderContentInherit);
        assertNull("unknown element type", header.getValid().getRight());

        // The merge takes global as the base and valid as the overlay. Valid's inherited left
        // becomes global's own left object, so assertSame holds, while valid's text top wins over
        // global's image.
        TicketFrame merged = TicketHeaderMerger.merge(header.getGlobal(), header.getValid());
        assertSame(header.getGlobal().getLeft(), merged.getLeft());
        assertTrue(merged.getTop() instanceof TicketHeaderContentText);
        // The merge leaves the parsed global frame as it was, with its top still the image.
        assertTrue(header.getGlobal().getTop() instanceof TicketHeaderContentImage);
    }

    @Test
    public void headerFormatIsChosenByType() {
        // Of these inputs only "eos2.0" maps to a header class. An unknown version, a JSON array,
        // and an element whose type is an object instead of a string all yield null.
        assertTrue(gson.fromJson("{\"type\":\"eos2.0\",\"global\":{}}", TicketContent2.class) instanceof TicketHeaderWithReturn);
        assertNull(gson.fromJson("{\"type\":\"eos3.0\"}", TicketContent2.class));
        assertNull(gson.fromJson("[]", TicketContent2.class));
        assertNull(gson.fromJson("{\"type\":{\"name\":\"text\"}}", TicketElement.class));
    }

    @Test
    public void storageResponsesInAllThreeShapes() {
        // In the list shape, storages sit under "storages"; updated_at comes back as the same
        // string it was sent as.
        StorageResponse list = gson.fromJson("{\"storages\":[{\"name\":\"abc\",\"values\":[{\"key\":\"k1x\",\"value\":\"v\",\"updated_at\":\"2020-01-02 03:04:05\"}]}]}", StorageResponse.class);
        assertEquals("abc", list.getStorage().get(0).getName());
        assertEquals("2020-01-02 03:04:05", list.getStorage().get(0).getStorageItems().get(0).getUpdatedAt());

        // A single storage object, without the "storages" wrapper, is returned as a one-element
        // list.
        StorageResponse single = gson.fromJson("{\"name\":\"xyz\",\"values\":[]}", StorageResponse.class);
        assertEquals("xyz", single.getStorage().get(0).getName());

        // An error answer carries no storages at all, so the list is null, not empty.
        StorageResponse errors = gson.fromJson("{\"errors\":[{\"errorUid\":\"u\",\"errorCode\":\"E1\"}]}", StorageResponse.class);
        assertNull(errors.getStorage());
    }
}
