/*
 * Turns a long press on a row into a drag, which this view follows through its own touch handling
 * until the finger lifts or the gesture is cancelled. During the drag, moving over the actions
 * container reports hover changes to the action listener, and moving over the list reorders items
 * in place and refreshes a DraggableListAdapter. On release over an action view, the listener gets
 * the drop and the row's current position. Otherwise the drag listener hears of the end only when
 * the order changed. The container's earlier visibility is restored when the drag ends.
 */
package de.rendavia.mticket.view.draggablelistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A list whose rows are dragged after a long press: moved within the list to reorder
 * {@link #items}, or dropped on one of the action views of the actions container. The actions
 * container is shown while a row is dragged.
 */
public class DraggableListView<T> extends ListView {

    /**
     * The list shown by the adapter; a drag reorders it in place.
     */
    public List<T> items;

    private ViewGroup actionsContainer;
    private DragActionListener actionListener;
    private DragCallback dragListener;

    /**
     * Position in items of the dragged row, which follows the row as it moves. INVALID_POSITION
     * means no drag is running.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * Set once a move changes the order during the current drag; it decides whether onDragFinished
     * is called.
     */
    private boolean reordered;
    /**
     * The visibility the actions container had before the drag; endDrag puts it back.
     */
    private int containerVisibility;
    /**
     * The action view under the finger, so that hover is reported only on entering or leaving.
     */
    private View hoveredAction;

    public DraggableListView(Context context) {
        super(context);
        init();
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(position);
                // Returning true reports the long press as handled.
                return true;
            }
        });
    }

    /**
     * @param actionsContainer the container whose children are the drop targets
     * @param listener         told about hovering and dropping on those targets
     */
    public void setActionsContainer(ViewGroup actionsContainer, DragActionListener listener) {
        this.actionsContainer = actionsContainer;
        this.actionListener = listener;
    }

    public void setDragListener(DragCallback dragListener) {
        this.dragListener = dragListener;
    }

    private void startDrag(int position) {
        // A position outside items, or no items at all, starts no drag.
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        dragPosition = position;
        reordered = false;
        if (actionsContainer != null) {
            containerVisibility = actionsContainer.getVisibility();
            actionsContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drag the list behaves as usual; during a drag every event is consumed here, so
        // the list does not scroll.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Action views are hit-tested with screen coordinates, matching
                // getGlobalVisibleRect, while rows are found with coordinates local to this list.
                View action = findAction(ev.getRawX(), ev.getRawY());
                setHoveredAction(action);
                if (action == null) {
                    moveTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                View target = findAction(ev.getRawX(), ev.getRawY());
                // The position and the reordered flag are read before endDrag resets the drag
                // state.
                int position = dragPosition;
                boolean moved = reordered;
                setHoveredAction(null);
                endDrag();
                // A drop on an action view wins over a reorder, and onDragFinished is not called
                // then, even if rows moved.
                if (target != null) {
                    if (actionListener != null) {
                        actionListener.onDropped(target, position);
                    }
                } else if (moved && dragListener != null) {
                    dragListener.onDragFinished();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setHoveredAction(null);
                endDrag();
                if (reordered && dragListener != null) {
                    dragListener.onDragFinished();
                }
                return true;
            default:
                return true;
        }
    }

    private void endDrag() {
        dragPosition = INVALID_POSITION;
        if (actionsContainer != null) {
            actionsContainer.setVisibility(containerVisibility);
        }
    }

    /**
     * Moves the dragged row to the given position of {@link #items}.
     */
    private void moveTo(int position) {
        // A point between rows, the dragged row itself or a position past the end leaves the order
        // unchanged.
        if (position == INVALID_POSITION || position == dragPosition || position >= items.size()) {
            return;
        }
        // E.g. dragging row 2 of [a, b, c] onto row 0: removing gives [a, b], inserting gives [c,
        // a, b], and the drag continues from position 0.
        T item = items.remove(dragPosition);
        items.add(position, item);
        dragPosition = position;
        reordered = true;

        ListAdapter adapter = getAdapter();
        // The adapter shows a copy, so it has to take over the new order before it is told to
        // redraw.
        if (adapter instanceof DraggableListAdapter) {
            ((DraggableListAdapter<?>) adapter).refreshItems();
            ((DraggableListAdapter<?>) adapter).notifyDataSetChanged();
        }
    }

    private View findAction(float rawX, float rawY) {
        // A hidden container, as outside a drag, offers no targets.
        if (actionsContainer == null || actionsContainer.getVisibility() != View.VISIBLE) {
            return null;
        }
        Rect rect = new Rect();
        for (int i = 0; i < actionsContainer.getChildCount(); i++) {
            View child = actionsContainer.getChildAt(i);
            // The first visible child whose on-screen bounds contain the point is the target.
            if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(rect)
                    && rect.contains((int) rawX, (int) rawY)) {
                return child;
            }
        }
        return null;
    }

    private void setHoveredAction(View action) {
        if (action == hoveredAction) {
            return;
        }
        // The old view is told it was left before the new one is told it was entered.
        if (actionListener != null) {
            if (hoveredAction != null) {
                actionListener.updateDragHover(hoveredAction, false);
            }
            if (action != null) {
                actionListener.updateDragHover(action, true);
            }
        }
        hoveredAction = action;
    }
}
