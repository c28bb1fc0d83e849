/*
 * Final class with no fields or methods, so an instance carries no state.
 */
package de.rendavia.mticket.util2;

public final class EmptyHolder {
}
