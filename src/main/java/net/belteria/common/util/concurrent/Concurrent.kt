/*
 * Exposes the Default and Main coroutine dispatchers as values, plus a blocking bridge into
 * suspend code.
 */
package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

val DefaultDispatcher: CoroutineDispatcher = Dispatchers.Default
val MainDispatcher: CoroutineDispatcher = Dispatchers.Main


/**
 * Blocks the calling thread until the suspend block finishes, then returns its result.
 */
fun <T> runBlocking(function: suspend CoroutineScope.() -> T): T {
    return kotlinx.coroutines.runBlocking { function.invoke(this) }
}
