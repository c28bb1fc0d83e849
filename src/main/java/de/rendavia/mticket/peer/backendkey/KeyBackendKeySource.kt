package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.backend.BackendManager
import de.rendavia.mticket.backend.structure.Backend

/**
 * Returns the [Backend.getKey] key associated with the current backend.
 */
class KeyBackendKeySource : BackendKeySource {
    /**
     * Read on every access, so it follows the backend that is active at that moment.
     */
    override val backendKey: String
        get() = BackendManager.getActiveBackend().key
}
