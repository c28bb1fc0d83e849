package net.belteria.common.util.concurrent

/** Makes an object shareable between threads; on the JVM every object already is, so this returns it. */
fun <T> T.freeze(): T = this
