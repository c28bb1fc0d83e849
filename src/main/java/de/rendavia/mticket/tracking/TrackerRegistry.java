/*
 * Keeps a map from backend identifier to ShopTracker and forwards each event to the tracker of
 * whichever backend BackendManager reports as active at the time of the call. initialize must run
 * before getInstance or getTracker are used: until then instance is null, and getTracker throws a
 * NullPointerException. registerTracker stores a tracker for a backend. resolveTracker does the
 * lookup and fills in an entry for backends that have none. Both methods that touch the map are
 * synchronized on the registry instance.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class TrackerRegistry {

    private final Context context;
    /**
     * Keyed by backend identifier; read and written only inside the synchronized registerTracker
     * and resolveTracker.
     */
    private final Map<String, ShopTracker> trackers = new ArrayMap<>();

    /**
     * Set once by initialize and never reset.
     */
    private static TrackerRegistry instance;

    public static TrackerRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create only one registry; later calls are
     * ignored and keep the first context.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            context = new WeakReference<>(context).get();
            instance = new TrackerRegistry(context);
        }
    }

    public static ShopTracker getTracker() {
        // The active backend is resolved on each call, so the tracker returned here can differ
        // from a later one after the backend changes.
        return instance.resolveTracker();
    }

    // The events sent through the registry go to the active backend's tracker.

    public final void trackButtonEvent(String eventName) {
        resolveTracker().trackButtonEvent(eventName);
    }

    public final void trackPageEvent(Activity activity, String category) {
        resolveTracker().trackPageEvent(activity, category);
    }

    public final void trackErrorEvent(String eventName, String errorMessage) {
        resolveTracker().trackErrorEvent(eventName, errorMessage);
    }

    public final void trackCartEvent(String eventName, TrackingProduct product) {
        resolveTracker().trackCartEvent(eventName, product);
    }

    public final void trackSaleEvent(String eventName, TrackingCart cart) {
        resolveTracker().trackSaleEvent(eventName, cart);
    }

    private TrackerRegistry(Context context) {
        this.context = context;
    }

    /**
     * A null tracker is stored as the stub so the backend still has an entry. Registering the same
     * backend again replaces the earlier tracker.
     */
    public final synchronized void registerTracker(
            final String backend,
            ShopTracker tracker) {
        if (backend == null) {
            throw new IllegalArgumentException("backend == null");
        }
        if (tracker == null) {
            tracker = StubShopTracker.INSTANCE;
        }
        trackers.put(backend, tracker);
    }

    @NonNull
    private synchronized ShopTracker resolveTracker() {
        // Looked up on every call, so switching the active backend redirects events without
        // registering anything again.
        final Backend backend = BackendManager.getActiveBackend();
        ShopTracker tracker = trackers.get(backend.getIdentifier());
        // On the first miss the stub itself is returned, but a PrefixedTracker wrapping the stub
        // is stored. Later calls for the same backend get the wrapper instead of the bare stub.
        if (tracker == null) {
            tracker = StubShopTracker.INSTANCE;
            trackers.put(backend.getIdentifier(), new PrefixedTracker(tracker));
        }
        return tracker;
    }

    /**
     * Prepends a backend event prefix to the event name, or to the category for page events, then
     * passes the call on unchanged otherwise to its delegate.
     */
    private static final class PrefixedTracker extends ShopTracker {

        private String prefix;
        private ShopTracker delegate;

        PrefixedTracker(ShopTracker delegate) {
            super("external.custom");
            this.delegate = delegate;
            // The prefix is read once, from the backend active when the wrapper is built, and kept
            // for the wrapper's lifetime. For example, a prefix "shopA_" turns event "buy" into
            // "shopA_buy".
            prefix = BackendManager.getActiveBackend().getTrackerEventPrefix();
        }

        @Override
        public final void trackButtonEvent(String eventName) {
            delegate.trackButtonEvent(prefix + eventName);
        }

        @Override
        public final void trackButtonEvent(String eventName, String label) {
            delegate.trackButtonEvent(prefix + eventName, label);
        }

        @Override
        public final void trackListItemEvent(String eventName, String label) {
            delegate.trackListItemEvent(prefix + eventName, label);
        }

        @Override
        public final void trackPageEvent(Activity activity, String category) {
            delegate.trackPageEvent(activity, prefix + category);
        }

        @Override
        public final void trackErrorEvent(String eventName, String errorMessage) {
            delegate.trackErrorEvent(prefix + eventName, errorMessage);
        }

        @Override
        public final void trackCartEvent(String eventName, TrackingProduct product) {
            delegate.trackCartEvent(prefix + eventName, product);
        }

        @Override
        public final void trackSaleEvent(String eventName, TrackingCart trackingCart) {
            delegate.trackSaleEvent(prefix + eventName, trackingCart);
        }
    }
}
