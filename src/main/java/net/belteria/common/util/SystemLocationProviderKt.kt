@file:JvmName("SystemLocationProviderKt")

package net.belteria.common.util

/** Holds references to the fire-once helpers while they are waiting for a location */
internal val runningJobs = mutableSetOf<Any>()
