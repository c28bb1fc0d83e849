package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.backend.structure.Backend

/**
 * Returns the [Backend.getVuIdentifier] identifier associated with the current backend.
 */
class VuIdentifierBackendKeySource : BackendKeySource {
    /**
     * Read on every access from whichever backend is active at that moment.
     */
    override val backendKey: String
        get() = BackendManager.getActiveBackend().vuIdentifier
}
