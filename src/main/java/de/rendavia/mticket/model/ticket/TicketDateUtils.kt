package de.rendavia.mticket.model.ticket

import android.content.Context
import java.util.Date

object TicketDateUtils {

    /**
     * Determines the earliest end date from the states of the given [List] of [BaseTicketMeta].
     *
     * Tickets whose state has no end date are left out.
     *
     * @param ticketList List of [BaseTicketMeta] entries, null entries are skipped
     * @param fallback date returned if no ticket ends before it
     * @return earliest end date
     */
    @JvmStatic
    fun getEarliestEndDate(context: Context, ticketList: List<BaseTicketMeta?>, fallback: Date): Date {
        // The fallback caps the result, so an end date later than the fallback is never returned.
        var earliestEndDate = fallback
        for (ticket in ticketList) {
            if (ticket != null) {
                // The ticket state is looked up with 0 as the second argument.
                val status = ticket.getTicketState(context, 0)
                // before() is strict, so an end equal to the current earliest one does not replace
                // it.
                if (status.hasEnd() && status.end.before(earliestEndDate)) {
                    earliestEndDate = status.end
                }
            }
        }
        return earliestEndDate
    }
}
