/*
 * Receives the credit items LoadCreditsTask reads, an empty list instead of null.
 */
package de.rendavia.mticket.buyticket.load;

import de.rendavia.mticket.model.item.NamedItem;

import java.util.List;

public interface CreditsCallback {
    void onCreditsLoaded(List<NamedItem> credits);
}
