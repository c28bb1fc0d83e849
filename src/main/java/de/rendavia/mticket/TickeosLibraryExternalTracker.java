/*
 * Base for externally supplied trackers built on ShopTracker: the constructor passes the fixed
 * string "external.custom" to the superclass, and each shown tracking callback is overridden with
 * an empty body. A subclass therefore replaces only the events it handles, and every other event
 * is dropped silently.
 */
package de.rendavia.mticket;

import android.app.Activity;

import de.rendavia.mticket.tracking.ShopTracker;
import de.rendavia.mticket.tracking.TrackingCart;
import de.rendavia.mticket.tracking.TrackingProduct;

/**
 * Base class for custom external trackers
 * <p/>
 * All tracking callbacks do nothing by default, subclasses override the ones they need.
 *
 * @see ShopTracker
 */
public abstract class TickeosLibraryExternalTracker extends ShopTracker {

    /**
     * Every instance passes the same string, whatever the subclass.
     */
    public TickeosLibraryExternalTracker() {
        super("external.custom");
    }

    @Override
    public void trackErrorEvent(final String name,
                                final String action) {
    }

    @Override
    public void trackButtonEvent(String actionDescription, String eventCategory) {
    }

    @Override
    public void trackButtonEvent(String eventName) {
    }

    @Override
    public void trackSaleEvent(String eventName, TrackingCart trackingCart) {
    }

    @Override
    public void trackPageEvent(Activity activity, String name) {
    }

    @Override
    public void trackListItemEvent(String eventName, String itemName) {
    }

    @Override
    public void trackCartEvent(String eventName, TrackingProduct trackingProduct) {
    }

}
