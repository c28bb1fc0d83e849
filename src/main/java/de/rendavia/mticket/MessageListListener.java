/*
 * Receives the active messages when MessageListLoader finishes; the list passed is never null.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.messages.Message;

import java.util.List;

public interface MessageListListener {

    void onMessageListLoaded(List<Message> messages);

}
