package de.rendavia.mticket.model.product;

import java.util.List;

/**
 * Provides access to interesting parts of {@link BaseProduct} and {@link ExternalProduct} which are required in the contexts they're used in.
 */
public interface ProductContent extends HasProductKey {
    /**
     * Returns the ticket matching name.
     *
     * @return ticket_matching_name
     */
    String getTicketMatchingName();

    /**
     * Return Layoutforms of specific product. For {@link BaseProduct} this always returns the same list.
     *
     * @return layout_blocks
     */
    List<LayoutForm> getLayoutBlocks();
}
