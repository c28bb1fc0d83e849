/*
 * Interface through which a FieldEvent is handed to a listener for field actions.
 */
package de.rendavia.mticket.view;

public interface FieldEventListener {

    void onFieldEvent(FieldEvent event);
}
