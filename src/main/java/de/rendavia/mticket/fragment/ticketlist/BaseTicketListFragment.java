package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.common.ServerTime;
import de.tickeos.mobile.android.R;

import java.util.Calendar;

/**
 * Base class for dynamic tab containers.
 * <p>
 * These tab containers have two views to show one when there are tickets and the other listing when there are
 * none. It also includes a footer TextView to show some helper information to the user. This fragment
 * sets up all these extra description views. It also provides the configurable argument {@link
 * #PAGE_ARG} to specify the tab id this fragment represents.
 * <p>
 * The tab id is of the type {@link TicketListTabId}. The configured page argument can be retrieved by
 * calling {@link #getTabId()}.
 */

public abstract class BaseTicketListFragment extends Fragment {

    /**
     * Configurable argument for this fragment specifying the tab represented by this fragment. The type to
     * which to cast this argument to back again into an enum entry is an integer.
     */
    private static final String PAGE_ARG = TicketListFragment.class.getName() + ".PAGE";

    /**
     * the {@link RecyclerView} listing all tickets or credits
     */
    private RecyclerView recyclerView;

    /**
     * The footer holding the `last updated-at` field.
     */
    private TextView footerView;

    /**
     * The empty view which is shown if no entries exist.
     */
    private TextView emptyView;

    /**
     * As the {@link #footerView} may not exist at the time when {@link #updateFooter()} is called,
     * the {@link #footerView}
     * visibility has to be updated after the view has been created by the `onCreateView(...)`
     * method.
     */
    private int footerVisibility = View.VISIBLE;

    /**
     * Represents the tabId of this tab.
     */
    private TicketListTabId tabId;

    /**
     * Creates a ticket list fragment without arguments; the valid tab is used.
     */
    public BaseTicketListFragment() {
    }

    /**
     * Crates a ticket list fragment with the specified tab entry.
     * @param tabId a valid tab id entry
     */
    public BaseTicketListFragment(final TicketListTabId tabId) {
        // A null tab id falls back to VALID, so the argument is always present.
        super();
        final Bundle args = new Bundle();
        if (tabId != null) {
            args.putInt(PAGE_ARG, tabId.toInt());
        } else {
            args.putInt(PAGE_ARG, TicketListTabId.VALID.toInt());
        }
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabId = TicketListTabId.VALID;
        if (getArguments() != null) {
            // An argument that maps to no tab id fails fast rather than showing a wrong tab.
            final int tabInt = getArguments().getInt(PAGE_ARG, tabId.toInt());
            tabId = TicketListTabId.fromInt(tabInt);
            if (tabId == null) {
                throw new IllegalArgumentException("tabInt == " + tabInt);
            }
        }

        // Requires a TicketListPagerFragment parent; any other or no parent fails here.
        final TicketListPagerFragment tlpFragment = (TicketListPagerFragment) getParentFragment();
        tlpFragment.addRefreshListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_ticketlist, container, false);
        recyclerView = v.findViewById(R.id.tickeos_ticketlist_listview);
        footerView = v.findViewById(R.id.tickeos_listview_footer);
        // Applies the visibility stored while no footer view existed.
        footerView.setVisibility(footerVisibility);

        emptyView = v.findViewById(R.id.tickeos_ticketlist_empty);
        emptyView.setText(getEmptyText());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateFooter();
    }

    @Override
    public void onDestroyView() {
        // Nulling the footer makes updateFooter a no-op until the view is recreated.
        footerView = null;
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Remove listener for pull to refresh
        final TicketListPagerFragment tlpFragment = (TicketListPagerFragment) getParentFragment();
        tlpFragment.removeRefreshListener(this);

        super.onDestroy();
    }

    /**
     * @return the tab id of this fragment
     */
    public final TicketListTabId getTabId() {
        return tabId;
    }

    /**
     * @return a recycler view instance which lists all data (tickets, credits)
     */
    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * @return a text view widget which is visible if no data items are available
     */
    public final TextView getEmptyView() {
        return emptyView;
    }

    /**
     * Sets the text of the footer label, showing the `last updated at` and the tickets sync time.
     */
    protected final void updateFooter() {
        if (footerView != null) {
            footerView.setText(buildFooterText());
        }
    }

    private String buildFooterText() {
        // Shift the stored sync time by the offset between wall-clock time and uptime
        long updatedAtMillis;
        // The stored sync time is shifted by the difference between wall-clock time and uptime,
        // e.g. a stored 1000 with 5000000 current millis and 2000 uptime gives 5000000 - 2000 +
        // 1000 = 4999000.
        updatedAtMillis = ServerTime.lastTicketSync(getLifecycleActivity().getApplicationContext());
        if (updatedAtMillis > 0) {
            updatedAtMillis += System.currentTimeMillis() - SystemClock.uptimeMillis();
        }

        // Get formatted date
        String dateStr;
        // Non-positive values are shown as never updated.
        if (updatedAtMillis > 0) {
            final Calendar updatedAt = Calendar.getInstance();
            updatedAt.setTimeInMillis(updatedAtMillis);


            // Formats as day.month.year followed by hours:minutes in 24-hour form, e.g. 05.03.2021
            // 14:07.
            dateStr = getLifecycleActivity().getString(R.string.last_updated_at) + " " + String.format("%td.%tm.%tY %tR", updatedAt, updatedAt, updatedAt, updatedAt);
        } else {
            dateStr = getLifecycleActivity().getString(R.string.never_updated);
        }
        return dateStr;
    }

    /**
     * The activity this fragment is attached to, or null when detached (as BaseFragment's).
     */
    public final FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    protected abstract CharSequence getEmptyText();

    public abstract long getDefaultTimestamp();

    /**
     * Calls a reload of the list view adapter with the entries managed by this instance.
     */
    public abstract void reload();
}
