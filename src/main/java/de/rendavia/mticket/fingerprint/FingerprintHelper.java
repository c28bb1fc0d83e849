package de.rendavia.mticket.fingerprint;

/**
 * Marks the fingerprint step of a purchase confirmation: the confirmation screen holds one while
 * the step is active (created on resume when the user, the permission, the backend and the
 * tokens allow a fingerprint confirmation) and drops it when the screen is destroyed.
 */
public final class FingerprintHelper {
}
