/*
 * Declares the shared logger and a helper that counts matches as split pieces minus one, so "/a/b"
 * gives 2.
 */
@file:JvmName("ResourcesManagerKt")

package net.belteria.common.io

import net.belteria.common.logger.Logging

internal val logger = Logging.logger("ResourcesManager")

fun String.countSubstring(sub: String) : Int {
    return this.split(sub).size-1
}
