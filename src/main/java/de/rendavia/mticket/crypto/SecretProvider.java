/*
 * Contract for classes that return derived secret bytes through getSecret.
 */
package de.rendavia.mticket.crypto;

public interface SecretProvider {
    byte[] getSecret();
}
