/*
 * Holds layout blocks from a response; the getter runs the list through ListUtils.nullToEmpty
 * rather than returning the raw field.
 */
package de.rendavia.mticket.model.auth;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.List;

public class LayoutResponse {

    @SuppressWarnings("unused")
    private List<LayoutForm> layout_blocks;

    public final List<LayoutForm> getLayoutBlocks() {
        return ListUtils.nullToEmpty(layout_blocks);
    }
}
