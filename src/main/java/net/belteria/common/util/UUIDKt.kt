/*
 * Returns a new random version-4 UUID in its standard hyphenated text form.
 */
@file:JvmName("UUIDKt")

package net.belteria.common.util

fun uuidGenerateRandom(): String = java.util.UUID.randomUUID().toString()
