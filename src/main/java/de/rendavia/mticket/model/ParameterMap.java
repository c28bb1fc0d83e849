/*
 * A HashMap from string names to values of any type.
 */
package de.rendavia.mticket.model;

import java.util.HashMap;

public class ParameterMap extends HashMap<String, Object> {
}
