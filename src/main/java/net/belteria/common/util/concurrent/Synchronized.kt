/*
 * Thin wrappers that run a block while holding a monitor lock.
 */
package net.belteria.common.util.concurrent

inline fun <R> synchronized(lock: Any, block: () -> R): R {
    return kotlin.synchronized(lock, block)
}

/**
 * Locks on the receiver itself and runs the block with it as this.
 */
inline fun <T : Any, R> T.synchronized(block: T.() -> R): R
        = kotlin.synchronized(this) { this.run(block) }
