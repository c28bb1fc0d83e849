package de.rendavia.mticket.peer.backendkey

import android.content.Context
import androidx.annotation.VisibleForTesting
import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.common.GsonHolder
import de.rendavia.mticket.common.ServerTime
import de.rendavia.mticket.database.DatabaseProvider
import de.rendavia.mticket.database.SqlitePeer
import de.rendavia.mticket.model.product.BaseProduct
import de.rendavia.mticket.model.product.ProductKey
import de.rendavia.mticket.model.product.TopSellerFavorite
import de.rendavia.mticket.model.product.category.CategoryTrees
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.peer.product.PersonalTopSellerDao
import de.rendavia.mticket.peer.product.ProductTable
import de.rendavia.mticket.request.manifest.ManifestData
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefStore
import java.math.BigDecimal
import java.util.HashMap
import kotlin.jvm.JvmStatic

object ProductListSynchronizer {

    /**
     * Rebuilds the user's personal top seller list from the stored tickets whose products are
     * still for sale and contained in the category tree.
     *
     * @param context the app's context
     */
    @JvmStatic
    fun refreshProductList(context: Context) {
        val ticketMetaTable = TicketMetaTable(DatabaseProvider.getInstance(context))
        val ticketList = ticketMetaTable.allByPurchaseDate
        val topSellerDao = PersonalTopSellerDao(DatabaseProvider.getInstance(context))
        val productDao = ProductTable(DatabaseProvider.getInstance(context))

        // If no category tree is stored, "{}" is parsed, and the product list is whatever Gson
        // leaves for a missing field.
        val productList = GsonHolder.getGson().fromJson(
            SharedPrefStore.loadString(
                context,
                MobileShopPrefKey.CATEGORIES_TREE,
                "{}"
            ), ManifestData::class.java
        ).products

        // filter out all tickets without a "nextaction"
        val noNextActionFilter = { ticket: BaseTicketMeta ->
            ticket.topSellerNextAction == null
        }
        // Later steps dereference topSellerNextAction without a null check, so this filter has to
        // run first.
        ticketList.removeAll(noNextActionFilter)

        val activeProductKeys: MutableList<ProductKey> = ArrayList(ticketList.size)
        for (ticket in ticketList) {
            activeProductKeys.add(ticket.productIdentifier)
        }

        val correspondingProductList = productDao.findByIdentifiers(activeProductKeys)

        // now remove all those products that are no longer for sale
        val currentTime = ServerTime.getServerTimeMillis()
        // A product is kept only if it is non-null, saleable, present in the category tree and
        // inside its sale window. Both ends of the window are inclusive, and a missing bound
        // counts as open.
        val noValidExpiryDateFilter = { previousProduct: BaseProduct? ->
            !(previousProduct != null
                    && !previousProduct.isUnsaleable
                    && CategoryTrees.containsProduct(productList, previousProduct.productKey)
                    && (previousProduct.saleDateFrom == null
                    || previousProduct.saleDateFrom!!.time <= currentTime)
                    && (previousProduct.saleDateTo == null
                    || previousProduct.saleDateTo!!.time >= currentTime))
        }
        correspondingProductList.removeAll(noValidExpiryDateFilter)

        // also remove all those tickets that are orphaned without their product having a list entry
        val orphanedTicketsFilter = { ticket: BaseTicketMeta ->
            val activeKeys: MutableList<ProductKey?> = ArrayList(
                correspondingProductList.size
            )
            for (product in correspondingProductList) {
                activeKeys.add(product?.productKey)
            }
            !activeKeys.contains(ticket.productIdentifier)
        }
        // Only tickets whose product passed the sale checks remain for ranking.
        ticketList.removeAll(orphanedTicketsFilter)

        val storedTopSellerList = rankProducts(ticketList, BackendManager.getActiveBackend().key)
        // The old list is cleared before saving the new one, so the stored list holds only this
        // run's entries.
        topSellerDao.clear()
        topSellerDao.saveAll(storedTopSellerList)
        // Listeners are told only after the new entries are saved.
        PersonalTopSellerDao.sendChangeBroadcast(context)
    }

    @JvmStatic
    @VisibleForTesting
    private fun rankProducts(
        ticketList: List<BaseTicketMeta>,
        backendKey: String
    ): MutableList<TopSellerFavorite> {
        /*
         * This map is used to weight tickets. Whenever a new entry is added, we check if we
         * already have a previous entry for the product id in the map, or not. According to this,
         * we add up the two weight values.
         */
        val weightedProductList: MutableMap<String?, TopSellerFavorite?> = HashMap()
        val weight = BigDecimal("1")
        // Ranking starts at position 2, so the first ticket weighs 1/2, the second 1/3 and so on.
        // Tickets are read in purchase-date order.
        var position = 2

        // iterate over all tickets and add products according to their occurrence with each step
        for (ticket in ticketList) {
            val productId = ticket.topSellerNextAction.title
            val decimalPosition = BigDecimal(position)
            val insertTopSeller = TopSellerFavorite(ticket, backendKey, productId)
            var weightSum: BigDecimal?
            if (weightedProductList.containsKey(productId)) {
                // entry already exists: get the old one and add up the weight values
                val oldValue = weightedProductList[productId]
                val oldWeight = oldValue?.personalTopSellerWeight
                weightSum = if (oldValue != null && oldWeight != null) {
                    // The weights accumulate per product. For example, tickets at positions 2 and
                    // 4 sum to 0.5 + 0.25 = 0.75, rounded to 10 decimal places.
                    oldWeight.add(weight.divide(decimalPosition, 10, BigDecimal.ROUND_HALF_UP))
                } else {
                    // A stored entry without a weight makes the new weight null as well.
                    null
                }
                insertTopSeller.personalTopSellerWeight = weightSum
                // remove old item
                weightedProductList.remove(productId)
            } else {
                insertTopSeller.personalTopSellerWeight =
                    weight.divide(decimalPosition, 10, BigDecimal.ROUND_HALF_UP)
            }
            ++position
            // The newest ticket for a product replaces the stored entry and carries the summed
            // weight.
            weightedProductList[productId] = insertTopSeller  // note: also add up -> overwrite!
        }
        val storedTopSellerList: MutableList<TopSellerFavorite> =
            ArrayList(weightedProductList.size)
        // HashMap iteration order is unspecified, so the returned list is not sorted by weight.
        for ((_, value) in weightedProductList) {
            storedTopSellerList.add(value!!)
        }
        return storedTopSellerList
    }
}
