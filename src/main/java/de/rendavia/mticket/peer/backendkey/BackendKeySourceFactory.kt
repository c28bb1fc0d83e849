package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.backend.BackendManager

/**
 * Provides the correct [BackendKeySource] implementation depending on whether the active backend
 * keeps unregistered tickets on backend change.
 */
object BackendKeySourceFactory {
    @JvmStatic
    fun create(): BackendKeySource = if(BackendManager.getActiveBackend().hasKeepUnregisteredTicketsOnBackendChange()) {
        VuIdentifierBackendKeySource()
    }
    else {
        KeyBackendKeySource()
    }
}
