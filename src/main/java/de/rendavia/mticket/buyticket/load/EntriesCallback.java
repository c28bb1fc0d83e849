/*
 * Receives the products LoadTicketListTask finds for its keys, never null.
 */
package de.rendavia.mticket.buyticket.load;

import de.rendavia.mticket.model.product.BaseProduct;

import java.util.List;

public interface EntriesCallback {
    void onEntriesLoaded(List<BaseProduct> ids);
}
