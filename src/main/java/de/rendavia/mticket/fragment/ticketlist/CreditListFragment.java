/*
 * A tab that lists credits the user can buy. Loading is a chain of steps. loadCredits runs only
 * while the fragment is resumed and starts CategoryTreeLoader. onCategoryTreeLoaded replaces
 * ticketRefs, empties credits and products, and starts LoadCreditsTask for an authenticated user.
 * onCreditsLoaded collects the identifiers and starts LoadTicketListTask, and onEntriesLoaded
 * appends the products and refreshes the adapter. The adapter holds these same list instances, so
 * every step changes them in place. Loads are started by resume, reload and login or logout
 * events. Sync events only refresh the footer, and a swipe asks the parent pager to reload.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.buyticket.load.CreditsCallback;
import de.rendavia.mticket.buyticket.load.EntriesCallback;
import de.rendavia.mticket.buyticket.load.LoadCreditsTask;
import de.rendavia.mticket.buyticket.load.LoadTicketListTask;
import de.rendavia.mticket.buyticket.product.CreditProductLauncher;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.CategoryTreeCallback;
import de.rendavia.mticket.model.product.category.CategoryTreeLoader;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public final class CreditListFragment extends BaseTicketListFragment
        implements SwipeRefreshLayout.OnRefreshListener, TickeosLibraryLoginEventListener, TickeosLibraryTicketSyncEventListener2,
        CreditsCallback, EntriesCallback, CreditListAdapter.CreditClickListener, CategoryTreeCallback {

    /**
     * Recycler view adapter for displaying credit list entries.
     */
    private CreditListAdapter adapter;

    /**
     * A pull-to-refresh layout listening on swipe gestures by the user for triggering a reload
     * of the credit list view.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * These lists are never reassigned: the adapter keeps references to these exact instances, so
     * each load clears and refills them.
     */
    private ArrayList<NamedItem> credits = new ArrayList<>();
    private ArrayList<BaseProduct> products = new ArrayList<>();
    private List<CategoryItem> ticketRefs = new ArrayList<>();

    /**
     * The reference to the `LoadCreditsTask` holding on for the background operation.
     * This reference allows to cancel any ongoing task request.
     */
    private AsyncTask<?, ?, ?> productsTask;

    /**
     * The reference to the `LoadTicketListTask` holding on for the background operation.
     * This reference allows to cancel any ongoing task request.
     */
    private AsyncTask<?, ?, ?> priceTask;

    public CreditListFragment() {
        super();
    }

    public CreditListFragment(final TicketListTabId tabId) {
        super(tabId);
    }

    // ---------- LifeCycle Methods ----------

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class inflates the shared ticket-list layout and sets up the footer and empty
        // views first.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Setup credit list view
        final RecyclerView recyclerView = view.findViewById(R.id.tickeos_ticketlist_listview);

        swipeRefresh = view.findViewById(R.id.tickeos_swipe_to_refresh_ticketlist_layout);
        swipeRefresh.setColorSchemeColors(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));
        swipeRefresh.setOnRefreshListener(this);

        // The adapter gets the fragment's own lists and uses this fragment as its click listener.
        adapter = new CreditListAdapter(credits, products, ticketRefs, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload is requested on every resume. loadCredits does nothing unless isResumed()
        // reports true.
        loadCredits();
    }

    @Override
    public void onDestroyView() {
        // Later load callbacks check adapter for null and skip UI updates once the view is gone.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        // The login and sync listeners stay registered from attach to detach, even while the view
        // is destroyed; onDetach removes them in the same pairing.
        TickeosLibraryFacade.addLoginListener(this);
        TickeosLibraryFacade.addTicketSyncListener(this);
    }

    @Override
    public void onDetach() {
        TickeosLibraryFacade.removeLoginListener(this);
        TickeosLibraryFacade.removeTicketSyncListener(this);

        super.onDetach();
    }

    // ---------- Interface Methods ----------

    @Override
    public void onCreditClicked(final BaseProduct creditProduct) {
        // No product is known for this credit entry
        if (creditProduct == null) {
            // A credit whose identifier matched no product binds with a null product, so its tap
            // opens nothing.
            return;
        }

        // The product is looked up again by key, taking the first match. If products was cleared
        // by a reload started after the row was bound, buyableProduct stays null.
        BaseProduct buyableProduct = null;
        for (final BaseProduct product : products) {
            if (product.getProductKey().equals(creditProduct.getProductKey())) {
                buyableProduct = product;
                break;
            }
        }

        // The flag tells the launcher whether the product is in the loaded category refs. The cast
        // requires the host activity to be a TickeosActivity.
        CreditProductLauncher.openCreditProduct(CategoryTrees.containsProduct(ticketRefs, creditProduct.getProductKey()), buyableProduct, (TickeosActivity) getLifecycleActivity());
    }

    @Override
    protected CharSequence getEmptyText() {
        // getText keeps any styling spans in the resources. The two texts are joined with no
        // separator added.
        final CharSequence emptyListText = getText(R.string.ticketlist_empty_credit);
        final CharSequence emptyListIntroduction = getText(R.string.ticketlist_empty_hint_credit);
        final SpannableStringBuilder emptyListBuilder = new SpannableStringBuilder();
        emptyListBuilder.append(emptyListText);
        emptyListBuilder.append(emptyListIntroduction);
        return emptyListBuilder;
    }

    @Override
    public long getDefaultTimestamp() {
        // -1 is returned as this tab's default timestamp.
        return -1;
    }

    // ---------- TicketListener Methods ----------

    @Override
    public void reload() {
        loadCredits();
    }

    @Override
    public void onTicketMetaDownloadStarted(int expectedCount) {
        // not used
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // not used
    }

    @Override
    public void onTicketMetaDownloadFailed(@NonNull final HttpResponseStatus status, final List<String> collectedTicketMeta) {
        // not used
    }

    @Override
    public void onTicketMetaDownloadFinished(final List<String> downloadedTicketIds) {
        // not used
    }

    @Override
    public void onTicketSyncFinished(boolean complete) {
        // A sync result only refreshes the last-updated footer; the credit list itself is not
        // reloaded.
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(@NonNull final HttpResponseStatus status) {
        updateFooter();
    }

    // ---------- Login Methods ----------

    @Override
    public void onUserLoggedIn() {
        // A change of login state restarts the whole load chain.
        loadCredits();
    }

    /**
     * Called after the user has logged out.
     */
    @Override
    public void onUserLoggedOut() {
        // After logout, onCategoryTreeLoaded empties the lists and skips LoadCreditsTask, so the
        // list becomes empty.
        loadCredits();
    }

    // ---------- Load Product / Credits Methods ----------

    private void loadCredits() {
        // Events arriving while the fragment is not resumed are dropped; the next onResume starts
        // a fresh load.
        if (isResumed()) {
            new CategoryTreeLoader(this, getContext()).execute();
        }
    }

    /**
     * Gets called when the category tree is loaded
     */
    @Override
    public void onCategoryTreeLoaded(List<CategoryItem> categoryItems) {
        // ticketRefs is filled in place because the adapter holds this same list.
        ticketRefs.clear();
        ticketRefs.addAll(categoryItems);

        // Later steps only append, so clearing here keeps repeated loads from duplicating entries.
        credits.clear();
        products.clear();

        if (SessionManager.isUserAuthenticated(getContext())) {
            // Any earlier LoadCreditsTask is cancelled before a new one is started.
            if (productsTask != null) {
                productsTask.cancel(true);
            }

            // getContext() is null once the fragment is detached, and then no task is started.
            if (getContext() != null) {
                productsTask = new LoadCreditsTask(this, getContext()).execute();
            }
        }

        // Notifying right away shows the emptied list until the new results arrive. This is
        // skipped when the view has been destroyed.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateFooter();
        }
    }

    /**
     * Called by `LoadCreditsTask` when loading credits has finished.
     *
     * @param credits the loaded credits
     */
    @Override
    public void onCreditsLoaded(final List<NamedItem> credits) {
        // This appends to the list cleared in onCategoryTreeLoaded.
        this.credits.addAll(credits);

        // Only credits with an identifier have products to look up. Example: credits c1(k1),
        // c2(null), c3(k3) give productKeys [k1, k3].
        final List<ProductKey> productKeys = new ArrayList<>();
        for (final NamedItem credit : this.credits) {
            if (credit.getIdentifier() != null) {
                productKeys.add(credit.getIdentifier());
            }
        }

        // A price load still running from an earlier credits result is cancelled.
        if (priceTask != null) {
            priceTask.cancel(true);
        }

        if (getContext() != null) {
            priceTask = new LoadTicketListTask(this, getContext(), productKeys).execute();
        }
    }

    /**
     * Called when the products are loaded by the `LoadTicketListTask` class.
     *
     * @param products the loaded products
     */
    @Override
    public void onEntriesLoaded(final List<BaseProduct> products) {
        // This appends to the products list cleared in onCategoryTreeLoaded; the adapter pairs
        // credits and products on its next bind.
        this.products.addAll(products);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateFooter();
            // The pull-to-refresh spinner is stopped here, inside the adapter check.
            swipeRefresh.setRefreshing(false);
        }
    }

    // ---------- SwipeRefresh Listeners ----------

    @Override
    public void onRefresh() {
        // A swipe doesn't call loadCredits directly: the parent pager reloads. getParentFragment()
        // is null when the fragment isn't nested.
        final TicketListPagerFragment tlpFragment = (TicketListPagerFragment) getParentFragment();
        if (tlpFragment != null) {
            tlpFragment.reloadTickets();
        }
    }
}
