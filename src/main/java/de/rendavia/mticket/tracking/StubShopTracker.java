/*
 * Implements every ShopTracker event method as a no-op and exposes one shared instance, which
 * TrackerRegistry uses in place of a missing or null tracker.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;

public final class StubShopTracker extends ShopTracker {

    /**
     * The only instance; the private constructor keeps other code from creating more.
     */
    public static final StubShopTracker INSTANCE = new StubShopTracker();

    private StubShopTracker() {
        super("StubShopTracker");
    }

    @Override
    public final void trackButtonEvent(String eventName) {
    }

    @Override
    public final void trackButtonEvent(String eventName, String label) {
    }

    @Override
    public final void trackListItemEvent(String eventName, String label) {
    }

    @Override
    public final void trackPageEvent(Activity activity, String category) {
    }

    @Override
    public final void trackErrorEvent(String eventName, String errorMessage) {
    }

    @Override
    public final void trackCartEvent(String eventName, TrackingProduct product) {
    }

    @Override
    public final void trackSaleEvent(String eventName, TrackingCart cart) {
    }
}
