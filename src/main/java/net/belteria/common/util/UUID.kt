/*
 * Gives a random UUID string by delegating to uuidGenerateRandom.
 */
package net.belteria.common.util

class UUID {
    companion object {
        fun random(): String {
            return uuidGenerateRandom()
        }
    }
}
