/*
 * Wraps a list of Message items; nothing here sets it, so the getter returns null until the list
 * is filled elsewhere.
 */
package de.rendavia.mticket.model.messages;

import java.util.List;

public class Messages {

    private List<Message> items;

    public final List<Message> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "Messages{" +
                "items=" + items +
                '}';
    }

}
