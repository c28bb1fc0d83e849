package de.rendavia.mticket.buyticket.product;

import android.app.Activity;

/**
 * Registered by the integrating app to handle products whose next action names an external
 * service; receivers are asked in turn until one handles the product.
 */
public interface ExternalProductReceiver {

    /**
     * @return true if the product was handled.
     */
    boolean onProductSelected(Activity activity, String filterString, String extraData);
}
