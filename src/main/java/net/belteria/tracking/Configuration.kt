package net.belteria.tracking

import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

/**
 * @property stopInfoProviderConfiguration configuration for additional informations about the end of a stop/dwell.
 *
 * Stop 'informations' may be for example: The next stop of the train the user entered or the route of a bus, metro or whatever public transport.
 */
data class Configuration(
  val stopInfoProviderConfiguration: StopInfoProviderConfiguration
)
