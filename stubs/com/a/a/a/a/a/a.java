/*
 * Stand-in for an obfuscated class of a third-party library that can't be had (its real name is
 * unknown). Its only user, de.rendavia.callback.ServiceClient, extends it and adds nothing, and no
 * code calls a member of it, so it holds none.
 */
package com.a.a.a.a.a;

public class a {
}
