package de.rendavia.mticket.model.ticket.entry

import android.os.Parcelable
import de.rendavia.mticket.model.cart.CartProduct

abstract class AbstractTicket : Parcelable {
    /**
     * Returns the ticket title.
     *
     * @return String
     */
    abstract val title: String

    /**
     * Returns the ticket identifier.
     *
     * @return String
     */
    abstract val identifier: String

    /**
     * Returns the product details, if any.
     *
     * @return CartProduct
     */
    abstract val details: CartProduct?

    /**
     * Informs if the ticket is active
     *
     * @return Boolean true if ticket is active
     */
    abstract fun isActive(): Boolean

    /**
     * Informs if the ticket is cancelled
     *
     * @return Boolean true if ticket is cancelled
     */
    abstract fun isCancelled(): Boolean

    /**
     * Informs if the ticket can be transferred
     *
     * @return Boolean true if transfer is possible
     */
    abstract fun isTransferable(): Boolean

    /**
     * Informs if the ticket can be refunded
     *
     * @return Boolean true if ticket is refundable
     */
    abstract fun isRefundable(): Boolean

    /**
     * Passes the origin of the current ticket to its product details, if present.
     *
     * @param origin the origin of the ticket
     */
    fun logOrigin(origin: String) {
        // Does nothing when the ticket has no product details.
        details?.setOrigin(origin)
    }

    /**
     * Equality ignores title and refundability. Since hashCode is not overridden here, equal
     * tickets may still hash differently in hash-based collections.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractTicket) return false
        // The smart cast already makes other an AbstractTicket, so ticket is only an alias.
        val ticket = other
        if (identifier != ticket.identifier) return false
        // Product details are compared with their own equals, and two null details count as equal.
        if (details != ticket.details) return false
        if (isActive() != ticket.isActive()) return false
        if (isCancelled() != ticket.isCancelled()) return false
        return isTransferable() == ticket.isTransferable()
    }
}
