/*
 * Supplies the ticket list pager with its tabs: a list fixed in the constructor maps each page
 * position to a tab id, and getItem and getPageTitle switch on that id. VALID and EXPIRED pages
 * get a TicketListFragment, CREDIT a CreditListFragment. setPrimaryItem records the view of the
 * page shown, which getCurrentView returns.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ListUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TicketListPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<TicketListTabId> tabs = new ArrayList<>();
    private final Context context;
    private View currentView;

    /**
     * Insertion order sets the positions: with credit VALID=0, CREDIT=1, EXPIRED=2; without it
     * EXPIRED moves to 1.
     */
    public TicketListPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        // create tabs
        tabs.add(TicketListTabId.VALID);
        if (BackendManager.getActiveBackend().hasCredit()) {
            tabs.add(TicketListTabId.CREDIT);
        }
        tabs.add(TicketListTabId.EXPIRED);
    }

    @Override
    public Fragment getItem(int position) {
        TicketListTabId tab = tabs.get(position);
        switch (tab) {
            case VALID:
            case EXPIRED:
                return new TicketListFragment(tab);
            case CREDIT:
                return new CreditListFragment(tab);
            default:
                throw unknownTabError(tab);
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final TicketListTabId tab = tabs.get(position);
        switch (tab) {
            case VALID:
                return getTabTitle(R.string.tab_name_current);
            case EXPIRED:
                return getTabTitle(R.string.tab_name_expired);
            case CREDIT:
                return getTabTitle(R.string.tab_name_credit);
            default:
                throw unknownTabError(tab);
        }
    }

    private String getTabTitle(int titleResId) {
        // Titles are upper-cased with German locale rules, whatever the device locale.
        return context.getString(titleResId).toUpperCase(Locale.GERMANY);
    }

    public int getTabPosition(TicketListTabId tab) {
        // Returns -1 for a tab not in this pager, such as CREDIT when the backend has no credit.
        return tabs.indexOf(tab);
    }

    public TicketListTabId getTab(int position) {
        return tabs.get(position);
    }

    /**
     * Builds a detailed exception naming the bad tab, this pager's tabs, the handled ones and all
     * enum values, each with identity hash, name and int value.
     */
    private IllegalStateException unknownTabError(TicketListTabId tab) {
        final List<TicketListTabId> knownTabs = ListUtils.listOf(TicketListTabId.VALID, TicketListTabId.CREDIT, TicketListTabId.EXPIRED);
        return new IllegalStateException(
                "tab=" + describeTab(tab) +
                        " tabs=" + describeTabs(tabs) +
                        " known=" + describeTabs(knownTabs) +
                        " enumValues=" + describeTabs(Arrays.asList(TicketListTabId.values())));
    }

    private static String describeTabs(List<TicketListTabId> tabs) {
        StringBuilder sb = new StringBuilder("[");
        for (TicketListTabId tab : tabs) {
            // The builder holds only "[" before the first entry, so the separator is added from
            // the second entry on.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(describeTab(tab));
        }
        return sb.append("]").toString();
    }

    private static String describeTab(TicketListTabId tab) {
        if (tab == null) {
            return "null";
        }
        return "Tab@" + System.identityHashCode(tab) + "{" + tab.toString() + "(" + tab.toInt() + ")}";
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Stays null until the first page becomes primary, and is null while that fragment has no
        // view.
        currentView = ((Fragment) object).getView();
    }

    public View getCurrentView() {
        return currentView;
    }

}
