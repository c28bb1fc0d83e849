package de.rendavia.mticket.common;

/**
 * Told when the in-app messages have been fetched again.
 */
public interface InlineMessageCallbacks {
    void onMessagesUpdated(long liveMessagesFetchedTime);
}
