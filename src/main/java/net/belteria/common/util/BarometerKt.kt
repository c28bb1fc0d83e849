package net.belteria.common.util

import kotlin.math.pow

/** Height in metres above sea level for an air pressure in kPa, by the international barometric formula. */
fun internationalHeightFormula(pressure_kPa: Double): Double =
    44330.0 * (1.0 - (pressure_kPa / 101.325).pow(1.0 / 5.255))
