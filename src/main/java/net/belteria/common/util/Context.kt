package net.belteria.common.util

import net.belteria.common.io.ResourcesManager

/** The platform context the libraries run in: the Android context and the app's resources. */
class Context(val ctx: android.content.Context) {
    /**
     * Made once per Context from the Android context it wraps.
     */
    val resourcesManager = ResourcesManager(ctx)
}
