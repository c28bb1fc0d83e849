/*
 * Defines the events a tracker reports: buttons, list items, pages, errors, cart changes and
 * sales, each implemented by a subclass. The constructor stores a name that stays fixed for the
 * tracker's life.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;

/**
 * A tracker of the shop's events; {@link TrackerRegistry} holds one per backend.
 */
public abstract class ShopTracker {

    private final String name;

    protected ShopTracker(String name) {
        this.name = name;
    }

    public abstract void trackButtonEvent(String eventName);

    public abstract void trackButtonEvent(String eventName, String label);

    public abstract void trackListItemEvent(String eventName, String label);

    /**
     * Unlike the other events, a page event also receives the activity being shown.
     */
    public abstract void trackPageEvent(Activity activity, String category);

    public abstract void trackErrorEvent(String eventName, String errorMessage);

    public abstract void trackCartEvent(String eventName, TrackingProduct product);

    public abstract void trackSaleEvent(String eventName, TrackingCart cart);
}
