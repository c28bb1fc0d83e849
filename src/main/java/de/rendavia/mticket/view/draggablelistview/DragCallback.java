package de.rendavia.mticket.view.draggablelistview;

/**
 * Callback for required to inform the
 * view that the drag is finished.
 */
public interface DragCallback {

    /**
     * Called once the drag has ended, so the view can finish its own drag handling.
     */
    void onDragFinished();
}
