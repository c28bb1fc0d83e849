/*
 * Empty final class with no fields, constructors or methods.
 */
package de.rendavia.mticket.placeholder;

public final class Placeholder {
}
