/*
 * Shows the stored passengers and returns the one the user taps to the calling fragment. An
 * options item and the adapter's user click open the editor, and a context menu offers edit or
 * delete. The editor is opened with request code 24, and when it saves the passenger whose id
 * matches the preselected one, that passenger is forwarded to the caller. The adapter reloads on
 * each resume and cancels loading on pause, and a data-set observer keeps the progress bar in step
 * with its loading state.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.passenger.Passenger;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

public class TicketUserListFragment extends BaseFragment implements AdapterView.OnItemClickListener, UserListAdapter.OnUserClickListener {

    // Locals
    private static final String ticketUserIdKey = TicketUserListFragment.class.getName() + ".TICKETUSER_ID";
    public static final String ticketUserExtraKey = TicketUserListFragment.class.getName() + ".TICKETUSER";
    private UserListAdapter adapter;

    // Constructors
    public TicketUserListFragment() {}

    /**
     * The preselected passenger id is kept in the arguments, so it survives recreation through the
     * empty constructor.
     */
    public TicketUserListFragment(long userId) {
        Bundle args = new Bundle();
        args.putLong(ticketUserIdKey, userId);
        setArguments(args);
    }

    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tickeos_fragment_ticketuserlist, container, false);

        ListView list = (ListView) view.findViewById(R.id.listview_ticket_user);
        this.mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        this.mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // The adapter is created once per fragment instance and reused when the view is rebuilt.
        if (adapter == null) {
            adapter = new UserListAdapter(getLifecycleActivity(), new ArrayList<>());
        }
        // When the arguments have no id, Bundle.getLong returns 0.
        adapter.setSelectedUserId(getArguments().getLong(ticketUserIdKey));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        registerForContextMenu(list);

        // Each data change sets the progress bar from the adapter's loading flag, so the bar hides
        // once loading finishes.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateProgressBar(adapter.isLoading(), "");
            }
        });
        adapter.setOnUserClickListener(this);

        getNavigationController().reset();
        getNavigationController().setTitle(R.string.tickeos_title_ticketuser);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes changes saved in the editor appear when the user
        // returns. The bar is shown until the observer reports the load has finished.
        adapter.reloadUsers();
        updateProgressBar(true, "");
    }

    @Override
    public void onPause() {
        // Loading is cancelled on pause, so no load is still running while the fragment is off
        // screen.
        adapter.cancelLoading();
        updateProgressBar(false, "");
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tickeos_fragment_ticketuserlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_ticketuser) {
            openEditor(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Pass selected ticketuser back to caller
        Intent result = new Intent();
        result.putExtra(ticketUserExtraKey, adapter.getUser(position));
        deliverResult(Activity.RESULT_OK, result);

        // Leave the list
        getEosFragmentManager().popBackStack();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (view.getId() == R.id.listview_ticket_user) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The edit and delete menu is shown only when the pressed position maps to a
            // passenger.
            Passenger ticketUser = adapter.getUser(adapterMenuInfo.position);

            if (ticketUser != null) {
                getLifecycleActivity().getMenuInflater().inflate(R.menu.tickeos_fragment_ticketuser_context, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Passenger ticketUser;
        if (item.getItemId() == R.id.tickeos_action_edit) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ticketUser = adapter.getUser(menuInfo.position);

            if (ticketUser != null) {
                openEditor(ticketUser);
            }
            // The item counts as handled even when no passenger was found at that position.
            return true;
        } else if (item.getItemId() == R.id.tickeos_action_delete) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ticketUser = adapter.getUser(menuInfo.position);

            if (ticketUser != null) {
                adapter.removeUser(ticketUser);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 24 is the request code that openEditor gives the editor. For example, with a preselected
        // id of 7, saving passenger 7 forwards it to the caller, while saving passenger 8 only
        // updates the list.
        if (requestCode == 24 && resultCode == Activity.RESULT_OK) {
            Passenger ticketUser = data.getParcelableExtra(TicketUserEditFragment.ticketUserArgKey);

            // The default here is -1 rather than getLong's 0, which a passenger id is compared
            // against.
            if (ticketUser != null && ticketUser.getId() == getArguments().getLong(ticketUserIdKey, -1)) {
                // If signaling that the now selected ticketuser is updated
                // -> forward new ticketuser to caller of this dialog
                Intent result = new Intent();
                result.putExtra(ticketUserExtraKey, ticketUser);
                deliverResult(Activity.RESULT_OK, result);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null passenger opens an empty editor for a new entry, with delete hidden. This fragment
     * becomes the editor's target so it receives the editor's result.
     */
    private void openEditor(Passenger ticketUser) {
        TicketUserEditFragment editFragment = new TicketUserEditFragment(ticketUser);
        editFragment.setTargetFragment(this, 24);
        getEosFragmentManager().showFragment(editFragment, getTag() + ".DETAIL");
    }

    @Override
    public final void onUserClick(Passenger user) {
        openEditor(user);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
