package de.rendavia.mticket.view.draggablelistview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a {@link DraggableListView}: shows a copy of the given list, made again by
 * {@link #refreshItems()} after the list changed.
 */
public abstract class DraggableListAdapter<T> extends BaseAdapter {

    private final Context context;
    /**
     * Kept by reference; the list shown is a copy, so changes to source appear only after
     * refreshItems.
     */
    private final List<T> source;
    private final List<T> shown = new ArrayList<>();

    public DraggableListAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.source = items;
        refreshItems();
    }

    /**
     * Takes over the current content and order of the list given to the constructor.
     */
    public void refreshItems() {
        shown.clear();
        // A null source gives an empty list.
        if (source != null) {
            shown.addAll(source);
        }
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        // A position out of range gives null instead of throwing.
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids follow the rows' places and change when rows are
        // reordered.
        return position;
    }
}
