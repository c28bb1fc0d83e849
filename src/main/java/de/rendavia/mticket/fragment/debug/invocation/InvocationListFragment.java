/*
 * Lists stored invocation records ordered by time, newest first, and opens a detail screen for the
 * row that is tapped. The adapter receives an empty list and fills it from the invocation table
 * itself when it is constructed, so the data is loaded once each time the view is created.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.peer.invocation.InvocationRecord;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

public class InvocationListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tickeos_fragment_list_shadowed, container, false);
        final ListView listView = view.findViewById(R.id.listview);

        // The empty ArrayList becomes the adapter's backing list; the adapter's constructor adds
        // the queried records to it.
        listView.setAdapter(new InvocationRowAdapter(getLifecycleActivity(), R.layout.tickeos_row_invocation, new ArrayList<>()));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    protected void setupNavigation() {
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The adapter's items are InvocationRecord objects, so the cast holds; the record reaches
        // the new InvocationFragment through its argument bundle.
        final InvocationRecord invocation = (InvocationRecord) parent.getAdapter().getItem(position);
        getEosFragmentManager().showFragment(new InvocationFragment(invocation), null);
    }
}
