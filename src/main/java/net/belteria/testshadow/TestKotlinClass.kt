/*
 * Holds a single name as an immutable value with generated equality.
 */
package net.belteria.testshadow

data class TestKotlinClass(val name: String)
