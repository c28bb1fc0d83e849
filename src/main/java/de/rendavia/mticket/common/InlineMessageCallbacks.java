package de.rendavia.mticket.common;

/**
 * Told when the in-app messages have been fetched again, and registered with {@link ServerTime}:
 * a shifted server time changes which messages are live, so it counts as an update too.
 */
public interface InlineMessageCallbacks extends ServerTimeListener {
    void onMessagesUpdated(long liveMessagesFetchedTime);

    /**
     * A shift in server time reaches onMessagesUpdated, so implementers need only that method.
     */
    @Override
    default void onServerTimeChanged(long serverTimeOffset) {
        onMessagesUpdated(serverTimeOffset);
    }
}
