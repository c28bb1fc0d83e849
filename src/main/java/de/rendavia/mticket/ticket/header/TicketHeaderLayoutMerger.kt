package de.rendavia.mticket.ticket.header

import de.rendavia.mticket.model.ticket.TicketHeaderLayout

/**
 * Merge two TicketHeaderLayout objects.
 * This is useful for global templates where the base overrides the global.
 */
object TicketHeaderLayoutMerger {
    /**
     * Fills gaps in the base layout from the global one and mutates and returns the base instance.
     * Only null fields are inherited, so a non-null but empty row list in the base is kept.
     */
    @JvmStatic
    fun mergeHeaderLayouts(
        globalHeaderLayout: TicketHeaderLayout,
        baseHeaderLayout: TicketHeaderLayout
    ): TicketHeaderLayout {
        val background = baseHeaderLayout.background
        if (background == null) {
            baseHeaderLayout.background = globalHeaderLayout.background
        }

        val rows = baseHeaderLayout.rows
        if (rows == null) {
            baseHeaderLayout.rows = globalHeaderLayout.rows
        }
        return baseHeaderLayout
    }
}
