package de.rendavia.mticket;

import de.rendavia.mticket.model.messages.ProtocolPort;

import java.util.List;

/**
 * Interface to callback if the messagelist load finished.
 */
public interface MessageListCallback {

    /**
     * Callback method, which is invoked if the message list is loaded completely.
     *
     * @param messages The list of loaded messages.
     */
    void onLoaded(List<ProtocolPort> messages);

}
