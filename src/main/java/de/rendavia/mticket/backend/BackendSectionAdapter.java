package de.rendavia.mticket.backend;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

/**
 * Extends the functionality of the ArrayAdapter by a SectionIndexer that uses the first
 * 3 letters of each backend label as its section.
 * 
 */
public final class BackendSectionAdapter extends ArrayAdapter<CharSequence> implements SectionIndexer {

    /**
     * Held separately from the adapter's item list so getSections can build one section per label.
     */
    private CharSequence[] labels;

    /**
     * Creates a new BackendSectionAdapter.
     * 
     * @param context of the application
     * @param resource id of a layout resource containing a top-level textview.
     * @param textViewResourceId textview id for each element
     * @param objects labels that should be shown in the list
     */
    BackendSectionAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
        labels = objects;
    }

    /**
     * Builds one section per label in list order, so section i belongs to item i; a label shorter
     * than three characters makes subSequence throw.
     */
    @Override
    public Object[] getSections() {
        CharSequence[] sectionList = this.labels;
        String[] sections = new String[sectionList.length];

        int i = 0;
        for (CharSequence s : sectionList) {
            sections[i++] = String.valueOf(s.subSequence(0, 3));
        }

        return sections;
    }

    /**
     * Sections map one to one onto items, so a section index is already the item position.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndex;

    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

}
