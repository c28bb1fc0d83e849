/*
 * Lists season tickets saved in the customer storage under "season_ticket" and offers an add
 * action that opens the product list. onStart begins two independent loads. One reads the stored
 * entries, which onStorageLoaded turns into SeasonTicket objects. The other, until a manifest has
 * arrived, fetches products from the caching provider and the database. Both loads fill lists
 * shared with SeasonTicketAdapter; these lists are changed in place and announced with
 * notifyDataSetChanged. The add button stays disabled until the manifest arrives, because onClick
 * passes productResponse on to ProductListFragment.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.seasonticket.SeasonTicket;
import de.rendavia.mticket.model.seasonticket.SeasonTicketConfig;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.peer.product.CachingProductProvider;
import de.rendavia.mticket.peer.product.DatabaseProductProvider;
import de.rendavia.mticket.peer.product.ProductProvider;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays Application - season ticket management - page.
 */
public class SeasonTicketManagementFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    SeasonTicketAdapter adapter;
    /**
     * Shared with the adapter and filled from both the manifest tickets and the database products.
     */
    List<BaseProduct> products = new ArrayList<>();
    /**
     * Once set by a successful load, later onStart calls skip the whole product reload.
     */
    ManifestData productResponse;
    private TextView emptyView;
    /**
     * Same list instance the adapter holds; it is cleared and refilled on each storage load rather
     * than replaced.
     */
    private List<SeasonTicket> seasonTickets = new ArrayList<>();
    /**
     * Created once and reused on later starts that still need a manifest.
     */
    private CachingProductProvider seasonTicketLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_season_ticket_management, container, false);
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        recyclerView = view.findViewById(R.id.tickeos_season_ticket_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets these exact list instances, so the fields must be mutated in place for
        // changes to show.
        adapter = new SeasonTicketAdapter(this, seasonTickets, products);
        recyclerView.setAdapter(adapter);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);
        emptyView = view.findViewById(R.id.tickeos_season_ticket_empty);
        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_season_ticket_management);
        getNavigationController().setActionButton(getString(R.string.season_ticket_management_add), this);
        getNavigationController().showActionButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            updateProgressBar(true, getString(R.string.progress_productlist_load));
            // Runs on every start, so entries saved or deleted elsewhere appear on return;
            // onStorageLoaded hides the progress bar shown here.
            TickeosLibrary.getFromCustomerStorage(getContext(), "season_ticket",
                    storage -> onStorageLoaded(storage));
        }
        if (productResponse == null) {
            // Clears the list because an earlier start can have added database products while the
            // manifest failed; without this they would be added twice.
            products.clear();
            updateProgressBar(true, getString(R.string.progress_productlist_load));
            getNavigationController().setActionButtonEnabled(false);
            if (seasonTicketLoader == null) {
                seasonTicketLoader = new CachingProductProvider(getContext());
            }
            // On success the manifest is kept and its tickets appended. On error the add button
            // stays disabled and a dialog explains the status.
            seasonTicketLoader.loadResponse(new ProductProvider.LoadCallback() {
                @Override
                public void onSuccess(Object result) {
                    ManifestData manifest = (ManifestData) result;
                    productResponse = manifest;
                    products.addAll(manifest.getTickets());
                    adapter.notifyDataSetChanged();
                    updateProgressBar(false, "");
                    getNavigationController().setActionButtonEnabled(true);
                }

                @Override
                public void onError(HttpResponseStatus status) {
                    updateProgressBar(false, "");
                    getNavigationController().setActionButtonEnabled(false);
                    ErrorDialog.buildErrorDialog(getContext(), status).create().show();
                }
            });

            // Runs alongside the manifest load; which set lands first in products follows the
            // order in which the two callbacks fire.
            DatabaseProductProvider dbProductProvider = new DatabaseProductProvider(getContext());
            dbProductProvider.loadProducts(new ProductProvider.LoadCallback() {
                @Override
                public void onSuccess(Object result) {
                    List<BaseProduct> dbProducts = (List<BaseProduct>) result;
                    products.addAll(dbProducts);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(HttpResponseStatus status) {
                    // A database failure only shows a dialog and leaves the progress bar and
                    // button state to the manifest callback.
                    ErrorDialog.buildErrorDialog(getContext(), status).create().show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (getLifecycleActivity() != null) {
            final View current = getLifecycleActivity().getCurrentFocus();
            if (current != null) {
                current.clearFocus();
            }
        }

        TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_season_ticket_management_add));
        // Passes the manifest on; the button is only enabled after productResponse has been set.
        BaseFragment fragment = new ProductListFragment(productResponse);
        fragment.initArguments().putString("origin", "direct");
        getEosFragmentManager().showFragment(fragment, "ProductListFragment");
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Shows the season tickets read from the customer storage.
     *
     * @param storage result of obtaining the season tickets for the current user
     */
    private void onStorageLoaded(Storage storage) {
        // Clears before refilling so that repeated starts do not duplicate entries.
        seasonTickets.clear();
        final List<StorageItem> items = storage.getStorageItems();
        for (StorageItem item : items) {
            final SeasonTicket seasonTicket = new SeasonTicket();
            // The storage key becomes the guid, which StorableProductFragment uses to save and
            // delete the same entry.
            seasonTicket.setGuid(item.getKey());
            seasonTicket.setConfig(SeasonTicketConfig.fromJson(item.getValue()));
            seasonTickets.add(seasonTicket);
        }
        // Shows the empty view in place of the list when storage holds no entries.
        if (seasonTickets.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        updateProgressBar(false, "");
    }
}
