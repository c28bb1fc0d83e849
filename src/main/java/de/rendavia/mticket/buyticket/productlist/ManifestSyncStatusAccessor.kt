/*
 * Exposes one readiness flag that ManifestSyncWatchdog polls on a timer.
 */
package de.rendavia.mticket.buyticket.productlist

interface ManifestSyncStatusAccessor {
    /**
     * While true, polling goes on for up to 50 polls; false stops it and reports no timeout.
     */
    val isStatusReady: Boolean
}
