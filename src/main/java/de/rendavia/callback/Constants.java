/*
 * Holds a nested Keys class that cannot be instantiated and declares no members.
 */
package de.rendavia.callback;

public final class Constants {

    public static final class Keys {
        private Keys() {
        }


    }
}
