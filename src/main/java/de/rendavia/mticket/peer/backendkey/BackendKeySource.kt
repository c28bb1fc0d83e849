package de.rendavia.mticket.peer.backendkey

/**
 * Provides the key identifying the active backend.
 */
interface BackendKeySource {
    /**
     * The value depends on which implementation BackendKeySourceFactory picked.
     */
    val backendKey: String
}
