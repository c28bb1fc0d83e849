package de.rendavia.mticket.view.draggablelistview;

import android.view.View;

/**
 * Listener of the action views a list row can be dragged onto (such as delete or rename).
 */
public interface DragActionListener {

    /**
     * Called when a dragged row enters (hovered true) or leaves (false) an action view.
     */
    void updateDragHover(View view, boolean hovered);

    /**
     * Called when a row is dropped on an action view.
     *
     * @param actionView      the action view the row was dropped on
     * @param dividerPosition the position of the dropped row in the list
     */
    void onDropped(View actionView, int dividerPosition);
}
