/*
 * Settings for the stop provider: whether GPS may snap to beacon stops.
 */
package net.belteria.tracking.stopInfo

data class StopInfoProviderConfiguration(val allowGpsSnapOnStopsWithBeacon: Boolean)
