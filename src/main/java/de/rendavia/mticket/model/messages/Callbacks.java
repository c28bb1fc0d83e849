/*
 * Groups two callback interfaces: a filter that decides whether to accept a ValueListener, and a
 * listener that receives an int value.
 */
package de.rendavia.mticket.model.messages;

public final class Callbacks {

    public abstract interface CredentialsFilter {
        public abstract boolean accept(ValueListener listener);
    }

    public abstract interface ValueListener {
        public abstract void onValue(int value);
    }

}
