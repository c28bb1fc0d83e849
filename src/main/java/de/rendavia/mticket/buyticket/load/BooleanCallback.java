/*
 * Receives a single true or false result, as ExistsCheckTask delivers it.
 */
package de.rendavia.mticket.buyticket.load;

public interface BooleanCallback {
    void onBooleanResult(boolean result);
}
