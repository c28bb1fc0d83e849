/*
 * Location permission entry point whose companion functions forward their arguments unchanged to
 * matching Impl functions, so callers need no instance.
 */
package net.belteria.common.util

class Permissions {
  enum class LocationPermission {
    DENIED,
    WHEN_IN_USE,
    ALWAYS
  }

  companion object {
    suspend fun requestLocationPermission(
      context: Context,
      permission: LocationPermission
    ): Boolean =
      requestLocationPermissionImpl(
        context,
        permission
      )

    fun hasLocationPermission(context: Context, permission: LocationPermission): Boolean =
        hasLocationPermissionImpl(context, permission)

    fun isLocationServiceEnabled(context: Context): Boolean = isLocationServiceEnabledImpl(context)
  }
}
