/*
 * A final class that adds no members, so all its behavior comes from its superclass.
 */
package de.rendavia.callback;

public final class ServiceClient extends com.a.a.a.a.a.a {}
