package de.rendavia.mticket.sharedprefs;

/**
 * Told when the backend switches the dynamic content endpoints on or off.
 */
public interface DynamicContentListener {
    /**
     * true means the dynamic content endpoints are now switched on.
     */
    void onDynamicContentRequiredChanged(boolean required);
}
