/*
 * Builds the dashboard screen from several asynchronous loads and library event callbacks, and
 * rebuilds its panels whenever new data arrives. Creating the fragment starts a ticket sync and a
 * manifest sync. onStart registers the library listeners and runs an existence check; its boolean
 * result decides between a fresh ticket sync and a ticket download, and schedules a timed refresh
 * for the next ticket expiry. Product data is chained: a finished product sync loads categories,
 * showCategories fills the product panel and loads the category tree, the tree starts the credits
 * load, and the credits start the load of their matching products. The cached ticket list, the
 * credits, the product list and the two sync flags are shared by all callbacks, and updateProgress
 * derives the progress display from those flags.
 */
package de.rendavia.mticket.fragment.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseInlineMessageFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.load.BooleanCallback;
import de.rendavia.mticket.buyticket.load.CreditsCallback;
import de.rendavia.mticket.buyticket.load.EntriesCallback;
import de.rendavia.mticket.buyticket.load.ExistsCheckTask;
import de.rendavia.mticket.buyticket.load.ListCallback;
import de.rendavia.mticket.buyticket.load.LoadCreditsTask;
import de.rendavia.mticket.buyticket.load.LoadDataTask;
import de.rendavia.mticket.buyticket.load.LoadRecentTicketsTask;
import de.rendavia.mticket.buyticket.load.LoadTicketListTask;
import de.rendavia.mticket.buyticket.load.LoadTicketMetaTask;
import de.rendavia.mticket.buyticket.load.LoadUnexpiredTicketsTask;
import de.rendavia.mticket.buyticket.load.TicketListCallback;
import de.rendavia.mticket.buyticket.load.TicketMetaCallback;
import de.rendavia.mticket.buyticket.load.UnexpiredTicketsCallback;
import de.rendavia.mticket.buyticket.product.CreditProductLauncher;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductClickHandler;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.CategoryLoadTask;
import de.rendavia.mticket.buyticket.productlist.FavoriteListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListView;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.ticketlist.TicketRowBinder;
import de.rendavia.mticket.fragment.ticketlist.TicketRowHolder;
import de.rendavia.mticket.fragment.ticketlist.TicketRowListener;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.model.product.category.CategoryGroup;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.CategoryTreeCallback;
import de.rendavia.mticket.model.product.category.CategoryTreeLoader;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketDateUtils;
import de.rendavia.mticket.model.ticket.entry.ExternalProductTicket;
import de.rendavia.mticket.model.ticket.entry.TickeosProductTicket;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.shortcut.ShortcutUpdater;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.ticket.DownloadCallback;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.buttons.ThemeButton;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dashboard showing the user's valid tickets, credits, personal top sellers and the products
 * available for purchase. Provides pull to refresh.
 */
public class DashboardFragment extends BaseInlineMessageFragment implements OnRefreshListener,
      TickeosLibraryLoginEventListener, TickeosLibraryProductSyncEventListener, TickeosLibraryTicketDownloadEventListener,
      TickeosLibraryTicketSyncEventListener2, BooleanCallback, CreditsCallback, TicketListCallback,
      EntriesCallback, TicketMetaCallback, ListCallback, ProductListView, UnexpiredTicketsCallback,
      TicketRowListener, CategoryTreeCallback, DownloadCallback {

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
          Locale.GERMANY);

    /**
     * Holds one row per cached ticket and is rebuilt from scratch by updateViews.
     */
    private FrameLayout ticketListPanel;
    /**
     * Shown in place of the ticket panel while the cached ticket list is empty.
     */
    private FrameLayout ticketListBackground;

    private FrameLayout creditsPanel;
    private FrameLayout topSellerPanel;
    private FrameLayout allProductsPanel;
    private FrameLayout webviewProductsPanel;
    private FrameLayout favouritesPanel;
    /**
     * Holds the single row that opens the expired-tickets tab of the ticket list.
     */
    private FrameLayout oldProductsPanel;
    /**
     * Made visible when a product sync finishes, and hidden again once populateProductList runs
     * for an attached fragment.
     */
    private View emptyProductList;

    private Button journeyPlannerButton;
    private Button voucherButton;

    /**
     * Stays hidden until the unexpired-ticket count is known, and is shown only when that count is
     * above one.
     */
    private ThemeButton showTicketListButton;
    private CardView linkPanel;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Ticket metadata behind the ticket panel. onTicketsLoaded replaces its contents in place, the
     * download callbacks change flags on its entries, and scheduleTicketRefresh reads its end
     * dates.
     */
    private List<BaseTicketMeta> tickets = new ArrayList<>();
    /**
     * Credits from the last non-empty credits load. onEntriesLoaded iterates this list, not the
     * loaded products, so each credit gets exactly one row.
     */
    private List<NamedItem> credits;

    /**
     * Category items from the last category tree load. It stays null until the first load and is
     * used to decide whether a credit's product can be bought.
     */
    private List<CategoryItem> productList;

    /**
     * Each task handle is kept so that starting a new task of the same kind first cancels the
     * previous one, which keeps stale results from overwriting newer ones.
     */
    private AsyncTask<?, ?, ?> refreshTask;

    private AsyncTask<?, ?, ?> creditsLoadTask;
    private AsyncTask<?, ?, ?> creditsTask;
    private AsyncTask<?, ?, ?> ticketsLoadTask;

    private AsyncTask<?, ?, ?> productListTask;

    private AsyncTask<?, ?, ?> startupTask;

    private AsyncTask<?, ?, ?> downloadTask;
    /**
     * Checked through isRunning so that a second optional-data load is never started while one is
     * still running.
     */
    private LoadDataTask pendingLoadTask;
    /**
     * Together with manifestSyncing this drives updateProgress; the progress bar shows while
     * either flag is true.
     */
    private boolean ticketSyncing = false;
    private boolean manifestSyncing = false;

    /**
     * Only one timer is pending at a time; scheduleTicketRefresh cancels the old timer before it
     * creates a new one.
     */
    private Timer refreshTimer;

    private AlertDialog alertDialog;
    /**
     * When true, onResume starts a user-initiated pull-to-refresh ticket sync. A finished ticket
     * sync clears it.
     */
    private boolean pendingResync;

    /**
     * Stores the last existence-check result. When true, syncTickets runs even if the user is not
     * fully authenticated.
     */
    private boolean forceSync;
    /**
     * While true, a failed ticket sync shows a blocking dialog and onBooleanResult forces a sync.
     * It is cleared by a finished sync or by confirming that dialog.
     */
    private boolean syncAfterBuyPending;

    /**
     * Starts with an empty credits list so that onEntriesLoaded can test isEmpty before any
     * credits have loaded.
     */
    public DashboardFragment() {
        this.credits = new ArrayList<>();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Both syncs start here, before any view exists, so updateProgress must cope with
        // refreshLayout still being null.
        super.onCreate(savedInstanceState);

        // syncTickets returns the current running state, which is stored so later progress updates
        // reflect it.
        ticketSyncing = syncTickets(true, false);
        manifestSyncing = startManifestSync();

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every panel and hides the optional ones; each panel becomes visible only once its
        // data or backend flag calls for it.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        ticketListPanel = (FrameLayout) v.findViewById(R.id.ticket_list_panel);
        ticketListBackground = (FrameLayout) v.findViewById(R.id.ticket_list_panel_bg);
        showTicketListButton = (ThemeButton) v.findViewById(R.id.tickeos_show_ticketlist);
        showTicketListButton.setVisibility(View.GONE);
        creditsPanel = (FrameLayout) v.findViewById(R.id.credits_panel);
        creditsPanel.setVisibility(View.GONE);
        topSellerPanel = (FrameLayout) v.findViewById(R.id.personal_top_seller_panel);
        topSellerPanel.setVisibility(View.GONE);
        allProductsPanel = (FrameLayout) v.findViewById(R.id.all_products_panel);
        allProductsPanel.setVisibility(View.GONE);
        emptyProductList = v.findViewById(R.id.empty_product_list);
        emptyProductList.setVisibility(View.GONE);
        webviewProductsPanel = (FrameLayout) v.findViewById(R.id.webview_products_panel);
        webviewProductsPanel.setVisibility(View.GONE);
        favouritesPanel = (FrameLayout) v.findViewById(R.id.favourites_panel);
        favouritesPanel.setVisibility(View.GONE);
        oldProductsPanel = (FrameLayout) v.findViewById(R.id.old_products_panel);
        voucherButton = (Button) v.findViewById(R.id.tickeos_dashboard_voucher_button);
        voucherButton.setVisibility(View.GONE);
        journeyPlannerButton = (Button) v.findViewById(R.id.tickeos_dashboard_journey_planner_button);
        journeyPlannerButton.setVisibility(View.GONE);

        // Assigns this layout's progress views to the inherited progress fields used by
        // updateProgressBar.
        mProgressbarHorizontal = (RelativeLayout) v.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) v.findViewById(R.id.progressbar_text);

        linkPanel = (CardView) v.findViewById(R.id.dashboard_link_panel);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.dashboard_pull_to_refresh_layout);
        // A pull gesture calls onRefresh, which restarts both syncs.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));

        // The link panel is made visible and clickable only when the active backend provides a
        // dashboard link.
        if (BackendManager.getActiveBackend().hasDashboardLink()) {
            linkPanel.setVisibility(View.VISIBLE);

            linkPanel.setOnClickListener(view -> openDashboardLink(view));
        }

        // Resolves the primary color attribute from the current theme; with resolveRefs true,
        // typedValue.data holds the final color value, which then replaces the scheme color set
        // above.
        if (getContext() != null) {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.tickeos_primary_color, typedValue, true);
            int color = typedValue.data;

            refreshLayout.setColorSchemeColors(color);
        }
        return v;
    }

    private void openDashboardLink(View view) {
        // Hands the configured link string to any activity that can view it through an ACTION_VIEW
        // intent.
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.tickeos_dashboard_link)));
        startActivity(intent);
    }

    // ------------------------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------------------------

    private void refreshTicketData() {
        // A previous recent-ticket load is cancelled so that only the latest result reaches
        // onTicketsLoaded.
        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
        }
        // Skipped while the fragment is detached. The task gets the application context rather
        // than the activity.
        if (this.getContext() != null) {
            this.refreshTask = new LoadRecentTicketsTask(this, this.getContext().getApplicationContext()).execute();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Fill views
    // ------------------------------------------------------------------------------------------

    /**
     * Fills the ticket panels from the loaded ticket data.
     */
    private void updateViews() {
        // Returns while detached, because every step below inflates views or reads string
        // resources.
        if (this.getContext() == null) {
            return;
        }

        String headline;
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());

        // valid tickets panel
        if (this.tickets.isEmpty()) {
            // hide panel if no tickets present:
            this.ticketListPanel.setVisibility(View.GONE);
            // With no tickets, the background replaces the list panel and no rows are built.
            ticketListBackground.setVisibility(View.VISIBLE);

        } else {
            ticketListBackground.setVisibility(View.GONE);
            this.ticketListPanel.setVisibility(View.VISIBLE);
            // Clearing the panel first lets inflateLayoutBlock add a fresh block on every rebuild,
            // so repeated calls never duplicate rows.
            this.ticketListPanel.removeAllViews();

            headline = this.getString(R.string.tickeos_dashboard_headline_valid_tickets);
            // Passing false selects the backend's ticket block layout instead of the inner block
            // layout.
            ViewGroup inflationArea = this.inflateLayoutBlock(this.ticketListPanel, headline, false);
            // Each inflated block and row gets a generated id so that ids stay unique when the
            // same layout is inflated several times.
            inflationArea.setId(View.generateViewId());

            // One row per cached ticket, bound with the dashboard tracking label and with this
            // fragment as the row listener for opening receipts and products.
            for (final BaseTicketMeta ticketMeta : this.tickets) {
                LogCat.v("DashboardFragment", "updateTicketViews ticketMeta=" + ticketMeta);

                final View v = inflater.inflate(R.layout.fragment_ticketlist_row, inflationArea, false);
                v.setId(View.generateViewId());
                inflationArea.addView(v);
                TicketRowHolder ticketRow = TicketRowBinder.createRowHolder(v, this);
                TicketRowBinder.bindTicketRow(this.getContext(), ticketRow, ticketMeta, this
                            .getString(R.string.tickeos_tracking_dashboard_listitem_ticket), this);
            }
        }

        // load the unexpired tickets to decide on showing the ticket list button
        if ((this.ticketsLoadTask != null)) {
            // The unexpired-ticket load runs on every rebuild; its result reaches
            // onUnexpiredTicketsLoaded, which decides the visibility of the show-list button.
            this.ticketsLoadTask.cancel(true);
        }
        if (this.getContext() != null) {
            this.ticketsLoadTask = new LoadUnexpiredTicketsTask(this, this.getContext().getApplicationContext())
                  .execute();
        }

        // outdated tickets
        this.oldProductsPanel.removeAllViews();
        // A null headline leaves the block's headline area unchanged.
        headline = null;
        ViewGroup inflationArea = this.inflateLayoutBlock(this.oldProductsPanel, headline, true);
        inflationArea.setId(View.generateViewId());

        // product row:
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button,
              inflationArea, false);
        // Only one row is ever added here, because the panel was cleared just above.
        v.setId(View.generateViewId());
        inflationArea.addView(v);

        TextView nameTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
        nameTextView.setText(this.getString(R.string.tickoes_dashboard_show_expired_tickets));

        // setup click listener
        v.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tracks the click and then opens the ticket list on its expired tab.
                TrackerRegistry.getTracker().trackButtonEvent((DashboardFragment.this
                      .getString(R.string.tickeos_tracking_dashboard_button_expired)));
                TickeosLibrary.showTicketListScreen(DashboardFragment.this.getLifecycleActivity(),
                      TicketListTabId.EXPIRED);
            }
        });

        // do not load promotions while a ticket sync is running
        boolean startup = this.getLifecycleActivity() != null && TicketSyncService.isRunning(this.getLifecycleActivity
              ().getApplicationContext());
        // If no activity is attached, startup is false and promotions still load; otherwise they
        // are skipped while a ticket sync is running.
        if (!startup) {
            // start promotions task
            this.loadPromotions();
        }
    }

    /**
     * Starts loading the optional data if enabled by the backend and not already running.
     */
    private void loadOptionalData() {
        // The backend switch disables optional data completely, including the loads started by
        // logout and by finished downloads.
        if (!BackendManager.getActiveBackend().isDataLoadingEnabled()) {
            return;
        }
        // A new load starts only when no earlier one exists or the earlier one has stopped, so
        // overlapping calls from several callbacks share one run.
        if ((this.pendingLoadTask == null) || !this.pendingLoadTask.isRunning()) {
            if (this.getContext() != null) {
                this.pendingLoadTask = new LoadDataTask(this, this.getContext());
                this.pendingLoadTask.execute();
            }
        }
    }

    /**
     * Populates the products panel with the given categories and products.
     *
     * @param categoryItems categories and products to show
     */
    private void populateProductList(List<CategoryItem> categoryItems) {
        // Returns while detached, because getString and inflation need the activity.
        if (getLifecycleActivity() == null) {
            return;
        }

        // With web-based products enabled, the native list is never built and the empty-list view
        // is simply hidden.
        if (BackendManager.getActiveBackend().isWebviewProductsEnabled()) {
            // do not show native products
            if (this.emptyProductList != null) {
                emptyProductList.setVisibility(View.GONE);
            }
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        // The panel is shown even for an empty list; a failed product sync passes an empty list
        // and gets a block containing only the headline.
        this.allProductsPanel.setVisibility(View.VISIBLE);
        emptyProductList.setVisibility(View.GONE);

        // Clearing first lets inflateLayoutBlock add a fresh block with the headline.
        this.allProductsPanel.removeAllViews();
        String headline = getString(R.string.tickeos_dashboard_headline_all_products);
        ViewGroup inflationArea = this.inflateLayoutBlock(this.allProductsPanel, headline, true);
        inflationArea.setId(View.generateViewId());

        LinearLayout v = null;
        TextView nameTextView = null;
        TextView descriptionTextView = null;
        TextView priceTextView = null;
        // Category groups become rows that open a product list, product nodes become product rows,
        // and items of any other type are skipped.
        for (final CategoryItem item : categoryItems) {

            // category entry
            if (item instanceof CategoryGroup) {
                // Captured as final so that the click listener below can serialize it later.
                final Category category = ((CategoryGroup) item).getCategory();
                // create category item:
                v = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button,
                      inflationArea, false);
                v.setId(View.generateViewId());
                inflationArea.addView(v);

                // update layout content:
                nameTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
                // The description view keeps the layout's default visibility unless the category
                // has a non-empty description.
                descriptionTextView = (TextView) v.findViewById(R.id.tickeos_category_discription_text);
                if (category.getDescription() != null && !category.getDescription().equals("")) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(category.getDescription());
                }
                nameTextView.setText(category.getName());

                // setup click listener
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackerRegistry.getTracker().trackListItemEvent(DashboardFragment.this
                              .getString(R.string.tickeos_tracking_dashboard_listitem_category), null);

                        Bundle data = new Bundle();
                        // The category travels as a JSON string in the launch bundle, next to the
                        // action that asks for the product list screen.
                        data.putSerializable("de.rendavia.mticket.TickeosLibrary.ACTION",
                              TickeosLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
                        data.putString("de.rendavia.mticket.TickeosLibrary.PRODUCT_CATEGORY",
                              GsonHolder.getGson().toJson(category));

                        TickeosLibraryFacade.handleLaunchBundle((TickeosActivity) DashboardFragment.this
                              .getLifecycleActivity(), data, false);
                    }
                });
            } else if (item instanceof ProductNode) {
                // product entry
                final ProductNode node = (ProductNode) item;
                // Captured as a final node so that the click listener hands the whole node to the
                // click handler.
                final BaseProduct product = node.getBaseProduct();
                // create product item:
                v = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_row, inflationArea, false);
                v.setId(View.generateViewId());
                inflationArea.addView(v);

                // update layout contents:
                nameTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
                descriptionTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_description);
                priceTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_price);
                nameTextView.setText(product.getTicketName());
                // An HTML description takes precedence over the plain one; with neither present,
                // the description view is hidden.
                if ((product.getTicketDescriptionHtml() != null) && !product.getTicketDescriptionHtml().isEmpty()) {
                    Spanned description = Html.fromHtml(product.getTicketDescriptionHtml());
                    descriptionTextView.setText(description);
                } else if (product.getTicketDescription() != null && !product.getTicketDescription().isEmpty()) {
                    descriptionTextView.setText(product.getTicketDescription());
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                // A starting price needs the backend switch, a price and a currency; the formatted
                // amount is inserted into the starting-price string, otherwise the price view is
                // emptied and hidden.
                if (BackendManager.getActiveBackend().hasProductListStartingPrice() && product.getStartingPrice() != null &&
                      product.getCurrency() != null) {
                    String price = CurrencyFormat.formatCurrency(product.getStartingPrice(), product.getCurrency());
                    priceTextView.setText(getContext().getString(R.string.tickeos_product_price_starting, price));
                } else {
                    priceTextView.setText("");
                    priceTextView.setVisibility(View.GONE);
                }

                // setup click listener
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click can arrive after detaching, so a null activity makes it do
                        // nothing.
                        TickeosActivity activity = ((TickeosActivity) getLifecycleActivity());
                        if (activity != null) {
                            ProductClickHandler.handleProductClick(node, activity, getString(R.string
                                  .tickeos_tracking_dashboard_listitem_product));
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts loading the category tree asynchronously.
     */
    private void loadPromotions() {
        // Starts the tree load; the result arrives at onCategoryTreeLoaded, which then starts the
        // credits load.
        new CategoryTreeLoader(DashboardFragment.this, this.getContext()).execute();
    }

    //--------------------------------------------------------------------------------------------
    // CategoryTreeCallback
    //--------------------------------------------------------------------------------------------

    /**
     * Stores the loaded category items and starts loading the credits of a fully authenticated user.
     *
     * @param categories loaded category items
     */
    @Override
    public final void onCategoryTreeLoaded(List<CategoryItem> categories) {
        // The tree is stored before the detach check, so later credit decisions use it even if
        // this call returns early.
        this.productList = categories;
        if (this.getLifecycleActivity() == null) {
            return;
        }

        // if category tree feature is disabled do nothing
        if (!BackendManager.getActiveBackend().isCategoryTreeEnabled()) {
            // With the category tree switched off, credits are never loaded and the credits panel
            // keeps its current state.
            return;
        }

        // Only a fully authenticated user gets credits, loaded through onCreditsLoaded; everyone
        // else has the panel hidden.
        if (SessionManager.isFullyAuthenticated(getContext())) {
            // get credits for this user

            if (this.creditsTask != null) {
                // A pending credits load is cancelled so that only the newest list reaches
                // onCreditsLoaded.
                this.creditsTask.cancel(true);
            }
            if (this.getContext() != null) {
                this.creditsTask = new LoadCreditsTask(this, this.getContext().getApplicationContext()).execute();
            }
        } else {
            this.creditsPanel.setVisibility(View.GONE);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Dashboard layout inflation
    //--------------------------------------------------------------------------------------------

    /**
     * Shared method for all dashboard widgets to inflate and add a headline optional to a given
     * widget container. A dynamic layout is used from a set of pre-defined layouts and the
     * selection is based on the configured backend.
     *
     * @param widgetContainer caller provided area to add the inflated headline and content container area in
     * @param headline        headline to show in the box, may be null
     * @return inflated content area container view (with headline attached if given)
     */
    private ViewGroup inflateLayoutBlock(ViewGroup widgetContainer, CharSequence headline, boolean innerLayoutBlock) {
        // Resolves a backend-specific block layout by name and either reuses a matching block in
        // the container or inflates and appends a new one, returning its inflation area.
        int containerId;
        String layoutName;

        // Inner blocks use the backend's general layout name, while the ticket panel uses its
        // ticket layout name.
        if (innerLayoutBlock) {
            layoutName = BackendManager.getActiveBackend().getLayoutName();
        } else {
            layoutName = BackendManager.getActiveBackend().getTicketLayoutName();
        }

        // check if layoutname is present
        containerId = ResourceUtils.getResourceId(getResources(), layoutName, "layout");
        // A zero resource id is treated as not found, and the default block layout is used
        // instead.
        if (containerId == 0) {
            // use default container
            containerId = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default", "layout");
        }
        // Reuses a block only if a child carries the layout's resource id as its view id; the
        // callers clear their containers first, so a block is normally inflated afresh.
        ViewGroup layoutBlock = widgetContainer.findViewById(containerId);
        if (layoutBlock == null) {
            // create layoutblock layout:
            layoutBlock = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(containerId, null, false);

            // insert layoutblock in widgetcontainer.
            widgetContainer.addView(layoutBlock);
        }

        // get inflationarea from layoutblock
        ViewGroup inflationArea = layoutBlock.findViewById(R.id.tickeos_layoutblock_inflation_area);

        // get headline block:
        ViewGroup headLineBlock = layoutBlock.findViewById(R.id.tickeos_layoutblock_headLine);
        // The headline is set only when given; callers pass null to leave the headline area alone.
        if (headline != null) {
            this.setHeadline(headLineBlock, headline);
        }
        return inflationArea;
    }

    /**
     * Adds a optional headline text view to the header section of a {LayoutBlock} attached to a
     * inflation widget container groups.
     *
     * @param container    created container matching a predefined {LayoutBlock} style layout
     * @param headlineText headline text for the panel
     */
    private void setHeadline(ViewGroup container, CharSequence headlineText) {
        // Finds or inflates the headline view inside the block's headline area and sets its text.
        int headlineLayoutResourceId;

        // The headline always derives from the general layout name, also for the ticket block.
        String layoutNam = BackendManager.getActiveBackend().getLayoutName();
        // The headline layout name is the layout name plus "_headline"; for a layout named "foo"
        // the lookup is "foo_headline", and the default headline layout is used if that name is
        // missing.
        headlineLayoutResourceId = ResourceUtils.getResourceId(getResources(), layoutNam + "_headline", "layout");

        if (headlineLayoutResourceId == 0) {
            // use default
            headlineLayoutResourceId = ResourceUtils
                  .getResourceId(getResources(), "tickeos_layoutblock_default_headline", "layout");

        }

        // looks if headline-TextView already there
        TextView tView = (AppCompatTextView) container.findViewById(headlineLayoutResourceId);
        // if not: create new headline-TextView
        if (tView == null) {
            // The inflated headline is inserted at index 0 so that it precedes any other children
            // of the headline area.
            tView = (AppCompatTextView) LayoutInflater.from(this.getContext()).inflate(headlineLayoutResourceId, null,
                  false);
            container.addView(tView, 0);
        }

        // set headline text
        tView.setText(headlineText);
    }

    //------------------------------------------------------------------------------------------
    // TickeosLibraryListener
    //------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // Sync flags, listeners and the existence check are refreshed on every start, because
        // syncs may have finished while the fragment was stopped.
        super.onStart();

        // read the current sync states
        this.ticketSyncing = TicketSyncService.isRunning(this.getContext());
        // The flags are read from the services instead of being kept from earlier callbacks, which
        // were not received while the listeners were removed.
        this.manifestSyncing = ManifestSyncService.isRunning(this.getContext());

        // start listening to login/logout
        TickeosLibrary.addLoginEventListener(this);
        // The casts pick the listener overloads; all four registrations are undone in onStop, so
        // library callbacks arrive only between start and stop.
        TickeosLibraryFacade.addTicketSyncListener((TickeosLibraryTicketSyncEventListener2) this);
        TickeosLibraryFacade.addTicketDownloadListener((TickeosLibraryTicketDownloadEventListener) this);
        TickeosLibraryFacade.addProductSyncListener((TickeosLibraryProductSyncEventListener) this);

        // The existence check reports through onBooleanResult, which decides between syncing and
        // downloading tickets and schedules the next refresh.
        if (this.startupTask != null) {
            this.startupTask.cancel(true);
        }
        if (this.getContext() != null) {
            this.startupTask = new ExistsCheckTask(this, this.getContext().getApplicationContext()).execute();
        }

        // Applies the sync flags read above to the progress display.
        updateProgress("");
    }

    @Override
    public void onStop() {
        // stop listening to login/logout
        TickeosLibrary.removeLoginEventListener(this);
        // Removes every listener added in onStart, in the same order, before the superclass stops.
        TickeosLibraryFacade.removeTicketSyncListener((TickeosLibraryTicketSyncEventListener2) this);
        TickeosLibraryFacade.removeTicketDownloadListener((TickeosLibraryTicketDownloadEventListener) this);
        TickeosLibraryFacade.removeProductSyncListener((TickeosLibraryProductSyncEventListener) this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The voucher label is set on every resume; the button itself stays hidden unless the
        // backend offers product vouchers.
        voucherButton.setText(this.getContext().getString(R.string.button_product_voucher_button));

        // A requested resync runs as a user-initiated pull-to-refresh sync.
        if (this.pendingResync) { // resync has been requested
            this.syncTickets(true, true);
        }

        // refresh ticket data and views
        this.refreshTicketData();
        // The views are rebuilt at once from the cached tickets, and rebuilt again when the
        // refreshed list arrives in onTicketsLoaded.
        this.updateViews();

        // Without vouchers the button keeps the GONE state set in onCreateView.
        if (BackendManager.getActiveBackend().hasProductVoucher()) {
            voucherButton.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    BaseFragment f = new ProductVoucherFragment();
                    // The voucher screen is opened with the origin "direct" in its arguments.
                    f.initArguments().putString("origin", "direct");
                    mActivity.getEosFragmentManager().showFragmentAndBackStack(f, "ProductVoucherFragment");
                }
            });
        }

        // The journey planner button appears only when the backend enables it and the facade
        // provides an intent; the click fetches the intent again rather than using this one.
        final Intent intent = TickeosLibraryFacade.getJourneyPlannerIntent();
        if (BackendManager.getActiveBackend().hasJumpToJourneyPlannerOnDashboard() && intent != null) {

            journeyPlannerButton.setVisibility(View.VISIBLE);
            journeyPlannerButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TickeosLibraryFacade.startExternalActivity((TickeosActivity) getLifecycleActivity(), TickeosLibraryFacade.getJourneyPlannerIntent());
                }
            });
        }

        // The favourites row is rebuilt on every resume; the panel is cleared first so rows are
        // not duplicated.
        if (BackendManager.getActiveBackend().hasProductFavourites()) {
            // product row:
            this.favouritesPanel.setVisibility(View.VISIBLE);
            this.favouritesPanel.removeAllViews();
            final LayoutInflater inflater = LayoutInflater.from(this.getContext());
            String headline = null;
            ViewGroup inflationArea = this.inflateLayoutBlock(this.favouritesPanel, headline, true);
            inflationArea.setId(View.generateViewId());

            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button,
                  inflationArea, false);
            v.setId(View.generateViewId());
            inflationArea.addView(v);

            TextView nameTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
            nameTextView.setText(this.getString(R.string.tickoes_dashboard_favourites));

            // setup click listener
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackerRegistry.getTracker().trackButtonEvent((DashboardFragment.this
                          .getString(R.string.tickeos_tracking_dashboard_button_favourites)));

                    Fragment fragment = new FavoriteListFragment();
                    DashboardFragment.this.mActivity.getEosFragmentManager().showFragmentAndBackStack(fragment, "FavoriteListFragment");
                }
            });
        }
        // The web product row opens an in-app browser on the backend's purchase URL; like
        // favourites, it is rebuilt on each resume.
        if (BackendManager.getActiveBackend().isWebviewProductsEnabled()) {
            // product row:
            this.webviewProductsPanel.setVisibility(View.VISIBLE);
            this.webviewProductsPanel.removeAllViews();
            final LayoutInflater inflater = LayoutInflater.from(this.getContext());
            String headline = null;
            ViewGroup inflationArea = this.inflateLayoutBlock(this.webviewProductsPanel, headline, true);
            inflationArea.setId(View.generateViewId());

            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button,
                  inflationArea, false);
            v.setId(View.generateViewId());
            inflationArea.addView(v);

            TextView nameTextView = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
            nameTextView.setText(this.getString(R.string.tickoes_dashboard_products_webview));
            final View divider = v.findViewById(R.id.tickeos_divider);
            // The divider of this single row is hidden.
            divider.setVisibility(View.GONE);

            // setup click listener
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The purchase URL is fetched at click time, so it reflects the backend that
                    // is active then.
                    String purchaseUrl = BackendManager.getActiveBackend().getPurchaseUrl(DashboardFragment.this
                          .getContext());
                    String title = getString(R.string.headline_product);
                    Fragment purchaseFragment = new BrowserPurchaseFragment(purchaseUrl, title);
                    // This fragment is registered as target with request code 7777 so that the
                    // browser fragment can deliver its result back here.
                    purchaseFragment.setTargetFragment(DashboardFragment.this, 7777);
                    DashboardFragment.this.mActivity.getEosFragmentManager().showFragmentAndBackStack(purchaseFragment, "BrowserPurchaseFragment");
                }
            });
        }

        // The context is cast to Activity for page tracking, so this line needs the fragment to be
        // attached to an Activity.
        TrackerRegistry.getTracker().trackPageEvent(((Activity) this.getContext()), this.getString(R.string
              .tickeos_tracking_view_dashboard));
    }

    @Override
    public void onDestroy() {

        // A dialog still showing is dismissed before the fragment is destroyed.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        // A pending category load is cancelled so it cannot call back into a destroyed fragment.
        if (this.productListTask != null) {
            this.productListTask.cancel(true);
        }

        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------
    // UI Events
    //------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The dashboard menu is inflated before the superclass adds its own items.
        inflater.inflate(R.menu.dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void scheduleTicketRefresh() {
        // Cancelling the previous timer keeps at most one refresh pending.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = new Timer();

        // refresh ticket status at next possible expire event

        // go 1 day into the future
        Calendar c = ServerTime.getServerCalendar();
        // One day ahead of server time is the fallback refresh moment when no ticket ends sooner.
        c.add(Calendar.DAY_OF_MONTH, 1);
        final Date tomorrow = new Date(c.getTimeInMillis());

        // Picks the earliest ticket end date, bounded by the fallback; with server time 10:00, one
        // ticket ending at 14:00 and tomorrow at 10:00, the refresh lands at 14:00.
        Date nextRefresh = TicketDateUtils.getEarliestEndDate(getContext(), this.tickets, tomorrow);
        // Compares against server time, the same clock used to derive the fallback.
        Date now = ServerTime.getServerDate();

        // schedule only if the next refresh is in the future
        if (nextRefresh.after(now)) {
            // schedule timed refresh
            this.refreshTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The timer runs on its own thread, so a detached fragment skips the refresh
                    // and the view work is posted to the UI thread.
                    if (getLifecycleActivity() == null) {
                        return;
                    }
                    getLifecycleActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // refresh ticket view
                            DashboardFragment.this.refreshTicketData();
                            // Rescheduling after each refresh chains the timer from one expiry to
                            // the next.
                            DashboardFragment.this.updateViews();
                            // schedule next refresh
                            scheduleTicketRefresh();
                        }
                    });
                }
            }, nextRefresh);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Backend handling
    // ------------------------------------------------------------------------------------------

    /**
     * Starts a ticket sync through the library facade if a sync is forced or the user is fully
     * authenticated, and updates the progress bar.
     *
     * @param isUserInitiated true if due to a user interaction
     * @param isPullToRefresh true if started by pull to refresh
     * @return true if a ticket sync is running
     */
    private boolean syncTickets(boolean isUserInitiated, boolean isPullToRefresh) {

        // Runs only when the existence check forced a sync or the user is fully authenticated;
        // otherwise it returns the previous flag unchanged.
        if (this.forceSync || SessionManager.isFullyAuthenticated(this.getContext())) {
            // The facade result becomes the new syncing flag; false is passed as its third
            // argument.
            this.ticketSyncing = TickeosLibraryFacade.syncTickets(this.getLifecycleActivity(), isUserInitiated, false,
                  isPullToRefresh);
            this.updateProgress("");
        }
        // Returned so that onCreate can store it; the other callers ignore it.
        return this.ticketSyncing;
    }

    /**
     * Requests the download of all tickets unless a ticket sync is running whose result is used.
     *
     * @return result of the download request, false if no download was requested
     */
    private boolean checkTicketSyncStatus() {
        // Downloads all tickets when no ticket sync is running or the running sync's result is
        // ignored; with a sync running whose result counts, it returns false and requests nothing.
        if ((this.getLifecycleActivity() != null) &&
              ((!TicketSyncService.isRunning(this.getLifecycleActivity())) ||
                    (TicketSyncService.isResultIgnored()))) {
            // Returns the facade's result, so false can mean either that nothing was requested or
            // that the facade declined.
            return (TickeosLibraryFacade.downloadAllTickets(this.getLifecycleActivity()));
        } else {
            return false;
        }
    }

    private boolean startManifestSync() {
        // Starts the manifest sync with false and true as its two flags, stores whether it is
        // running and updates progress to match.
        this.manifestSyncing = TickeosLibraryFacade.syncManifest(this.getLifecycleActivity(), false, true);
        this.updateProgress("");
        return manifestSyncing;
    }

    @Override
    protected void setupNavigation() {
        // Sets the dashboard title and hides navigation and the toolbar shadow, so the dashboard
        // shows no back navigation.
        this.getNavigationController().setTitleRes(R.string.headline_dashboard);
        this.getNavigationController().reset();
        this.getNavigationController().hideNavigation();
        this.getNavigationController().hideToolbarShadow();
    }

    @Override
    public void onTicketSyncFinished(boolean fullSync) {
        // A finished sync ends both the after-buy wait and any pending resync request.
        this.syncAfterBuyPending = false;
        this.pendingResync = false;

        // Only a full sync rebuilds the ticket views; a partial one leaves them for later
        // callbacks.
        if (fullSync) {
            this.updateViews();
        }
        this.ticketSyncing = false;
        this.updateProgress("");

        // After the sync, a ticket download is requested if no other sync is running.
        this.checkTicketSyncStatus();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus responseStatus) {

        // A null status is only logged; processing goes on as for any other failure.
        if (responseStatus == null) {
            LogCat.w("DashboardFragment", "onTicketSyncFailed status is null");
        }
        // Only a sync pending after a purchase shows this dialog; the flag stays set until the
        // user confirms, so further failures meanwhile show it again.
        if (this.syncAfterBuyPending) {
            String message;
            String title = this.getLifecycleActivity().getString(R.string.error_network_unreachable_title);
            message = this.getLifecycleActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);

            // The dialog uses the activity, so this branch expects the fragment to be attached.
            AlertDialog.Builder b = new AlertDialog.Builder(this.getLifecycleActivity());
            b.setTitle(title);
            b.setMessage(message);
            b.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming clears the after-buy flag before dismissing.
                    DashboardFragment.this.syncAfterBuyPending = false;
                    dialog.dismiss();
                }
            });
            // Non-cancelable, so the user must press the button, which is what clears the flag.
            b.setCancelable(false);

            AlertDialog d = b.create();
            d.show();
            TrackerRegistry.getTracker().trackErrorEvent("global",
                  this.getString(R.string.error_network_sync_after_buy_tiemout_failed));
        }
        // Rebuilds the views with the cached tickets so that any loading state set by earlier
        // callbacks is shown.
        this.updateViews();

        // A failed sync always ends the syncing state, whatever its status.
        this.ticketSyncing = false;
        this.updateProgress("");

    }

    /**
     * Nothing reacts to the start of a metadata download.
     */
    @Override
    public void onTicketMetaDownloadStarted(int ticketCount) {
    }

    /**
     * A failed metadata download changes nothing here; onTicketSyncFailed and
     * onTicketDownloadFailed report the failure states.
     */
    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus responseStatus, List<String> failures) {
    }

    /**
     * Rebuilds from the cached ticket list; the failure list is not used.
     */
    @Override
    public void onTicketMetaDownloadFinished(List<String> failures) {
        // update tickets
        this.updateViews();
    }

    /**
     * A stopped download reloads the recent tickets and also rebuilds the views at once from the
     * current cache.
     */
    @Override
    public void onTicketMetaDownloadStopped() {
        this.refreshTicketData();
        this.updateViews();
    }

    @Override
    public void onTicketDownloadStarted(String ticketId) {
        // Marks only the first ticket whose purchase id matches; if none matches, nothing changes
        // and the views are not rebuilt.
        for (final BaseTicketMeta ticketMeta : this.tickets) {
            // find out which ticket is loading
            if (ticketMeta.getPurchaseId().equals(ticketId)) {
                // set it's status:
                ticketMeta.setTemplate(false);
                // Marks the ticket as loading and no longer a template, and clears any earlier
                // download error.
                ticketMeta.setLoading(true);
                ticketMeta.setDownloadError(false);

                // Returns right after the rebuild, so later tickets with the same id stay
                // unchanged.
                this.updateViews();
                return;
            }
        }
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {

        // A null purchase id skips the metadata load but still refreshes the shortcuts.
        if (purchaseId != null) {
            // Cancelling a previous metadata load means only the latest finished download is
            // merged by onTicketMetaLoaded.
            if (this.downloadTask != null) {
                this.downloadTask.cancel(true);
            }
            if (this.getContext() != null) {
                // Loads the stored metadata of the downloaded purchase; onTicketMetaLoaded merges
                // it into the cached ticket.
                this.downloadTask = new LoadTicketMetaTask(this, this
                      .getContext().getApplicationContext(), purchaseId).execute();
            }
        }
        // Shortcuts are refreshed after every finished download.
        ShortcutUpdater.refreshTickets(getContext());
    }

    @Override
    public void onTicketDownloadFailed(String ticketId, int failureReason) {
        // Only the first matching ticket is marked as failed; the break stops the search there.
        for (final BaseTicketMeta ticketMeta : this.tickets) {
            // find out which ticket is loading
            if (ticketMeta.getPurchaseId().equals(ticketId)) {
                // set it's status:
                ticketMeta.setTemplate(false);
                // The flags marking a failed download: not loading, not a template, with an error.
                ticketMeta.setLoading(false);
                ticketMeta.setDownloadError(true);

                this.updateViews();
                break;
            }
        }

        // Any failed download ends the syncing state, even if no cached ticket matched.
        this.ticketSyncing = false;
        this.updateProgress("");

    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // All downloads done ends the syncing state and removes any dialog that is still showing.
        this.ticketSyncing = false;
        this.updateProgress("");

        // Only a dialog that is showing is dismissed.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }

        // schedule the next ticket refresh
        this.scheduleTicketRefresh();

        // reload optional data
        this.loadOptionalData();
    }

    /**
     * A failed product sync clears the products panel and ends the manifest syncing state.
     */
    @Override
    public void onProductSyncFailed(int failureReason) {
        // show empty product list view
        if (this.emptyProductList != null) {
            this.emptyProductList.setVisibility(View.VISIBLE);
        }

        // clear product list view
        this.populateProductList(new ArrayList<>());

        // The manifest flag is cleared after the list has been rebuilt, and updateProgress then
        // turns off the spinner if no ticket sync is running.
        this.manifestSyncing = false;
        this.updateProgress("");
    }

    @Override
    public void onProductSyncFinished() {

        // The empty view shows until showCategories populates the list, which hides it again.
        if (this.emptyProductList != null) {
            this.emptyProductList.setVisibility(View.VISIBLE);
        }

        // Loads the synced categories; its results arrive at showLoading and showCategories.
        this.startProductListLoad();

        // Cleared here, but showLoading may set it again while the category load runs.
        this.manifestSyncing = false;
        this.updateProgress("");
    }

    @Override
    protected final String getMessageLocation() {
        // Key under which this screen's inline messages are looked up.
        return "inline_dashboard";
    }

    //--------------------------------------------------------------------------------------------
    // Data change handling
    //--------------------------------------------------------------------------------------------

    @Override
    public final void onMessagesUpdated(long voucherId) {
        // The superclass handles the message update first; the ticket refresh follows only if the
        // fragment is resumed.
        super.onMessagesUpdated(voucherId);
        // update should only be done in resumed state
        if (this.isResumed()) {
            // A fragment that is not resumed skips this, because onResume refreshes tickets and
            // views anyway.
            this.refreshTicketData();
            this.updateViews();
        }
    }

    //--------------------------------------------------------------------------------------------
    // ticket and product list asynchronous load task management
    //--------------------------------------------------------------------------------------------

    private void startProductListLoad() {
        // A running category load is cancelled so that only the newest result is shown.
        if (this.productListTask != null) {
            this.productListTask.cancel(true);
        }

        // execute new category load task
        if (this.getContext() != null) {
            // Uses the application context; a detached fragment starts no load.
            this.productListTask = new CategoryLoadTask(this, this.getContext().getApplicationContext()).execute();
        }
    }

    /**
     * Shows the loaded categories and continues the chain into optional data, the category tree
     * and the credits.
     */
    @Override
    public final void showCategories(List<CategoryItem> categoryItems) {
        // Optional data is requested first; it is not started again if a load is still running.
        this.loadOptionalData();
        this.populateProductList(categoryItems);
        // The tree load ends in onCategoryTreeLoaded, which refreshes the credits for the new
        // product list.
        this.loadPromotions();
        // Showing the categories ends the manifest loading state set by showLoading.
        this.manifestSyncing = false;
        this.updateProgress("");
        // Product shortcuts are refreshed to match the newly shown list.
        ShortcutUpdater.refreshProducts(getContext());
    }

    @Override
    public final void showLoading() {
        // Treats the category load like a manifest sync, so the progress bar and spinner show
        // until showCategories clears the flag.
        this.manifestSyncing = true;
        this.updateProgress("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The category load is cancelled with the view, since its result would fill panels of a
        // destroyed layout.
        if (this.productListTask != null) {
            this.productListTask.cancel(true);
        }
    }

    @Override
    public void onRefresh() {
        // Not user-initiated but marked as pull-to-refresh; both syncs restart and drive the
        // spinner through their flags.
        this.syncTickets(false, true);
        this.startManifestSync();
    }

    private void updateProgress(String message) {
        // The bar shows while either sync runs, but the swipe spinner is only turned on for a
        // manifest sync; with only a ticket sync running, the bar shows and the spinner keeps its
        // state.
        if (this.manifestSyncing || this.ticketSyncing) {
            this.updateProgressBar(true, message);
            // The null check covers onCreate, where this runs before the view exists.
            if (this.refreshLayout != null && this.manifestSyncing) {
                this.refreshLayout.setRefreshing(true);
            }
        } else {
            // With no sync running, the bar and the spinner are both turned off.
            this.updateProgressBar(false, message);
            if (this.refreshLayout != null) {
                this.refreshLayout.setRefreshing(false);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Fragment LifeCycle Events
    // ----------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loads categories from local data at once unless a manifest sync is running; in that case
        // onProductSyncFinished starts the load.
        super.onViewCreated(view, savedInstanceState);

        // The running state is read from the service itself, not from the manifestSyncing flag.
        if (!ManifestSyncService.isRunning(getContext())) {
            this.startProductListLoad();
        }
        this.updateProgress("");

    }

    @Override
    public void onUserLoggedIn() {
        // A login reloads the recent tickets only while attached.
        if (this.getLifecycleActivity() != null) {
            this.refreshTicketData();
        }
    }

    @Override
    public void onUserLoggedOut() {
        // A logout reloads the tickets while attached and always requests optional data, which the
        // backend switch may still block.
        if (this.getLifecycleActivity() != null) {
            this.refreshTicketData();
        }
        // Runs even while detached, although loadOptionalData itself needs a context to start a
        // task.
        this.loadOptionalData();
    }

    //--------------------------------------------------------------------------------------------
    // Credits and top seller callbacks
    //--------------------------------------------------------------------------------------------

    /**
     * Stores the loaded credits and starts loading the products matching their identifiers.
     * Hides the credits panel if there are no credits.
     *
     * @param loadedCredits credits list for this user
     */
    @Override
    public void onCreditsLoaded(@NonNull List<NamedItem> loadedCredits) {
        // For an empty list the panel is hidden and the stored credits stay as they were.
        if (!loadedCredits.isEmpty()) {
            // collect the identifiers of the credits
            List<ProductKey> productKeys = new ArrayList<>();
            // Credits without an identifier are skipped; for three credits with one missing
            // identifier, two keys are loaded.
            for (NamedItem credit : loadedCredits) {
                if (credit.getIdentifier() != null) {
                    productKeys.add(credit.getIdentifier());
                }
            }

            // load the products matching the credits
            if (this.creditsLoadTask != null) {
                // A pending product load for earlier credits is cancelled.
                this.creditsLoadTask.cancel(true);
            }
            if (this.getContext() != null) {
                // Loads the products for the collected keys; the result reaches onEntriesLoaded.
                this.creditsLoadTask = new LoadTicketListTask(this, this
                      .getContext().getApplicationContext(), productKeys).execute();
            }

            // Stored so that onEntriesLoaded can pair these credits with the loaded products.
            this.credits = loadedCredits;

        } else {
            // hide panel if no credits present:
            this.creditsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Populates the credits panel from the loaded credits and their matching products.
     */
    @Override
    public final void onEntriesLoaded(List<BaseProduct> loadedProducts) {
        // Returns only when both lists are empty; with credits but no products, each credit still
        // gets a row with the hint that it cannot be bought.
        if (loadedProducts.isEmpty() && this.credits.isEmpty()) {
            // do not display credits if nothing is loaded
            return;
        }

        // The panel is cleared so the rebuilt block holds only the current credits.
        this.creditsPanel.removeAllViews();
        String headline = this.getString(R.string.tickeos_option_customer_credit);
        // The credits block is inflated without a generated id, unlike the other panels.
        ViewGroup inflationArea = this.inflateLayoutBlock(this.creditsPanel, headline, true);

        LinearLayout v;
        TextView name, price, description;
        BaseProduct associatedProduct;

        // Exactly one row per stored credit, whatever the number of loaded products.
        for (int i = 0; i < this.credits.size(); i++) {

            // associatedProduct is reset for each credit, so a match never carries over to the
            // next row.
            NamedItem currentCredit = this.credits.get(i);
            associatedProduct = null;

            // search the product matching the credit's identifier
            for (BaseProduct matchingProduct : loadedProducts) {
                // A linear search over all loaded products; when several keys match, the later one
                // wins.
                if (matchingProduct.getProductKey().equals(currentCredit.getIdentifier())) {
                    // the last matching product will be used
                    associatedProduct = matchingProduct;
                }
            }

            // inflate
            v = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.fragment_productlist_row,
                  inflationArea, false);
            // A generated id keeps the ids of repeated rows unique.
            v.setId(View.generateViewId());
            inflationArea.addView(v);

            // populate view with content
            name = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
            price = (TextView) v.findViewById(R.id.tickeos_product_list_entry_price);
            description = (TextView) v.findViewById(R.id.tickeos_product_list_entry_description);
            name.setText(currentCredit.getName());
            // The price view shows the credit's own credit text rather than a product price.
            price.setText(currentCredit.getCredit());

            // The credit's description is the default; the hint below replaces it.
            CharSequence descriptionText = currentCredit.getDescription();

            // Credits without an identifier get no hint and no click listener, only their
            // description.
            if (currentCredit.getIdentifier() != null) {
                // add infotext why the credit is not purchasable
                if (associatedProduct == null || !CategoryTrees.containsProduct(this.productList, associatedProduct
                      .getProductKey())) {

                    // The timetable hint is used when the matching product can be bought through
                    // the timetable; the generic hint covers a missing match or any other product
                    // missing from the tree.
                    CharSequence infoText = associatedProduct != null && associatedProduct.isPurchasableViaTimetable
                          () ? this.getContext().getText(R.string.tickeos_credit_notpurchasable_timetable_hint) : this
                          .getContext().getText(R.string.tickeos_credit_notpurchasable_hint);
                    // The "(i) " prefix reserves three characters that the icon span replaces,
                    // followed by a space before the hint.
                    Spannable spannable = new SpannableString("(i) " + infoText);

                    // The icon is drawn as a square whose side is the badge text size.
                    Drawable drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.tickeos_ic_badge_info);
                    int size = this.getContext().getResources().getDimensionPixelSize(R.dimen.tickeos_text_badge_size);
                    // An ImageSpan needs bounds on its drawable to measure it.
                    drawable.setBounds(0, 0, size, size);
                    ImageSpan imageSpan = new ImageSpan(drawable);
                    // Covers indices 0 to 3, exactly the "(i)" characters;
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end outside the icon.
                    spannable.setSpan(imageSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    descriptionText = spannable;
                }
                // setup click listener
                final BaseProduct relatedProduct = associatedProduct;
                // The listener uses a final copy of the match, because associatedProduct is
                // reassigned for each credit.
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // relatedProduct may be null when no product matched the credit's
                        // identifier. In that case the click does nothing.
                        if (relatedProduct == null) {
                            // A credit without a matching product does nothing on click, but still
                            // shows the hint.
                            return;
                        }
                        // Whether the product is in the current tree is checked at click time, so
                        // a tree loaded later is taken into account.
                        CreditProductLauncher.openCreditProduct(CategoryTrees.containsProduct(DashboardFragment
                              .this.productList, relatedProduct.getProductKey()), relatedProduct, (TickeosActivity)
                              DashboardFragment.this.getLifecycleActivity());
                    }
                });
            }

            // add infotext or optional product description
            if (GraphicChecker.isPrintable(descriptionText)) {
                // A printable description or hint is shown; otherwise the view is emptied and
                // hidden.
                description.setText(descriptionText);
                description.setVisibility(View.VISIBLE);
            } else {
                // Emptied as well as hidden, so the row shows no stale text.
                description.setText("");
                description.setVisibility(View.GONE);
            }
        }
        // Shown after all rows are built, even when only credits without products were loaded.
        this.creditsPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Populates the personal top seller panel, or hides it if there are no top sellers.
     *
     * @param topSellers personal top sellers of the user
     */
    @Override
    public final void onDataLoaded(List<TopSellerFavorite> topSellers) {
        // With no top sellers the panel is hidden; otherwise it is rebuilt from scratch with a
        // headline.
        if (!topSellers.isEmpty()) {

            // The panel is cleared so rows from an earlier load are not kept.
            this.topSellerPanel.setVisibility(View.VISIBLE);
            this.topSellerPanel.removeAllViews();
            String headline = this.getString(R.string.tickeos_headline_personal_topseller);
            // Built as an inner block with a headline, like the other product panels.
            ViewGroup infationArea = this.inflateLayoutBlock(this.topSellerPanel, headline, true);
            infationArea.setId(View.generateViewId());

            // inflate a row for each top seller
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // Each top seller becomes one product row without a price.
            LinearLayout v;
            TextView name, description, price;
            for (final TopSellerFavorite entry : topSellers) {
                // inflate into linear layout table row element
                v = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_row, infationArea, false);
                // A generated id keeps the ids of repeated rows unique.
                v.setId(View.generateViewId());
                infationArea.addView(v);

                // get views and set values individually
                name = (TextView) v.findViewById(R.id.tickeos_product_list_entry_name);
                description = (TextView) v.findViewById(R.id.tickeos_product_list_entry_description);
                price = (TextView) v.findViewById(R.id.tickeos_product_list_entry_price);
                // A top seller shows its own name rather than a product's ticket name.
                name.setText(entry.getPersonalTopSellerName());
                // The description is hidden when missing or empty.
                if (entry.getPersonalTopSellerTicketDescription() != null && !entry
                      .getPersonalTopSellerTicketDescription().isEmpty()) {
                    description.setText(entry.getPersonalTopSellerTicketDescription());
                } else {
                    description.setVisibility(View.GONE);
                }
                // Top seller rows never show a price.
                price.setVisibility(View.GONE);
                // The click is always tracked, then routed by the ticket action's identifier.
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Every click is tracked, including those whose identifier matches neither
                        // branch below.
                        TrackerRegistry.getTracker().trackListItemEvent(DashboardFragment.this.getString(R.string
                              .tickeos_tracking_dashboard_listitem_personal_topseller), null);

                        // "PRODUCT_TICKEOS_PERSONAL_TOPSELLER" opens the native product screen and
                        // "PRODUCT_EXTERNAL_PERSONAL_TOPSELLER" the external one; any other
                        // identifier only records the tracking event.
                        if (entry.getTicketAction().getIdentifier().equals("PRODUCT_TICKEOS_PERSONAL_TOPSELLER")) {
                            // set origin:
                            entry.getTicketAction().logOrigin("personal_topseller");
                            // create fragment:
                            ProductFragment f = new ProductFragment();
                            // The action is cast to the product ticket type that its identifier
                            // indicates.
                            f.setTicketAction((TickeosProductTicket) entry.getTicketAction());
                            // Opens the product on the back stack like any other product row.
                            DashboardFragment.this.openProduct(f);
                        } else if (entry.getTicketAction().getIdentifier().equals("PRODUCT_EXTERNAL_PERSONAL_TOPSELLER")) {
                            // The origin is logged before the external product screen opens.
                            entry.getTicketAction().logOrigin("personal_topseller");
                            ExternalProductFragment f = new ExternalProductFragment();
                            f.setTicketProduct((ExternalProductTicket) entry.getTicketAction());
                            // Opens the external product on the back stack.
                            DashboardFragment.this.openExternalProduct(f);
                        }
                    }
                });
            }
        } else {
            // hide panel if no top sellers present:
            this.topSellerPanel.setVisibility(View.GONE);
        }
    }

    //--------------------------------------------------------------------------------------------
    // ticketlistfragment ticket load
    //--------------------------------------------------------------------------------------------

    @Override
    public final void onBooleanResult(boolean nonCachedSync) {

        // Stored so that syncTickets can run without full authentication when the check asks for a
        // non-cached sync.
        this.forceSync = nonCachedSync;
        // Needs either a non-cached sync request or an authenticated user; otherwise no sync,
        // download or refresh is scheduled.
        if (nonCachedSync || SessionManager.isAuthenticated(this.getContext())) {
            // A ticket sync already running counts as startup, so no second sync is started.
            boolean startup = TicketSyncService.isRunning(this.getLifecycleActivity().getApplicationContext());
            // A new sync starts after a purchase or when server time says one is due, provided
            // none is running.
            if ((this.syncAfterBuyPending || ServerTime.needsTicketSync(this.getLifecycleActivity()
                  .getApplicationContext())) && !startup) {
                // Started as user-initiated pull-to-refresh, as for a requested resync.
                this.syncTickets(true, true);
            } else {
                // Otherwise only a ticket download is requested, and only if no sync result is
                // pending.
                this.checkTicketSyncStatus();
            }

            // The navigation is refreshed after the decision, whether a sync or a download was
            // chosen.
            this.getNavigationController().refresh();
            // The refresh timer is rescheduled from the cached tickets present at this point.
            this.scheduleTicketRefresh();
        }
    }

    @Override
    public final void onTicketsLoaded(List<BaseTicketMeta> tickets) {
        // The list is replaced in place, so code holding this list keeps seeing current data; the
        // refresh timer is not rescheduled here.
        this.tickets.clear();
        this.tickets.addAll(tickets);
        this.updateViews();
    }

    @Override
    public void onUnexpiredTicketsLoaded(List<BaseTicketMeta> tickets) {
        // only display ticketlist button when having more than one ticket
        if (tickets.size() <= 1) {
            // Zero or one unexpired ticket hides the button.
            this.showTicketListButton.setVisibility(View.GONE);
        } else {
            // The click listener is set again on each load and replaces the previous one.
            this.showTicketListButton.setVisibility(View.VISIBLE);
            this.showTicketListButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackerRegistry.getTracker().trackButtonEvent((DashboardFragment.this
                          .getString(R.string.tickeos_tracking_dashboard_button_valid)));
                    // Opens the ticket list on the valid tab.
                    TickeosLibrary.showTicketListScreen(DashboardFragment.this.getLifecycleActivity(),
                          TicketListTabId.VALID);
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------------
    // ticket meta-data callback API response handling
    //--------------------------------------------------------------------------------------------

    /**
     * Applies a loaded ticket's meta-data to the matching ticket and rebuilds the ticket views.
     */
    @Override
    public final void onTicketMetaLoaded(BaseTicketMeta loadedTicket) {
        // Merges the loaded metadata into the first cached ticket with the same purchase id;
        // without a match only the rebuild and shortcut refresh run.
        String loadedId = loadedTicket.getPurchaseId();

        for (final BaseTicketMeta ticketMeta : this.tickets) {

            // find out matching ticket based on purchase id
            if (ticketMeta.getPurchaseId().equals(loadedId)) {
                // set it's status:
                if (loadedTicket.getParameters() != null) {
                    // Parameters and actions are copied only when present, so a partial result
                    // keeps the cached values.
                    ticketMeta.setParameters(loadedTicket.getParameters());
                }
                if (loadedTicket.getTicketActions() != null) {
                    ticketMeta.setTicketActions(loadedTicket.getTicketActions());
                }
                // Marks the ticket as a template, no longer loading, with no error.
                ticketMeta.setTemplate(true);
                ticketMeta.setLoading(false);
                ticketMeta.setDownloadError(false);
                // A notification for the updated ticket is shown only when the backend enables
                // ticket notifications.
                if (BackendManager.getActiveBackend().hasTicketNotifications()) {
                    TicketNotifier.getInstance(this.getLifecycleActivity()).show(ticketMeta);
                }
                break;
            }
        }
        // The views and shortcuts are refreshed even when no cached ticket matched.
        this.updateViews();
        ShortcutUpdater.refreshTickets(getContext());
    }

    //------------------------------------------------------------------------------------------
    // TicketRow events
    //------------------------------------------------------------------------------------------

    @Override
    public final void openReceipt(ReceiptFragment fragment) {
        // Receipts open through the base fragment's startFragment, while products use the
        // back-stack manager.
        this.startFragment(fragment, "ReceiptFragment");
    }

    @Override
    public final void openProduct(ProductFragment fragment) {
        // Shows the product screen on the back stack under the tag "ProductFragment".
        this.getEosFragmentManager().showFragmentAndBackStack(fragment, "ProductFragment");
    }

    @Override
    public final void openExternalProduct(ExternalProductFragment fragment) {
        // Shows the external product screen on the back stack under the tag
        // "ExternalProductFragment".
        this.getEosFragmentManager().showFragmentAndBackStack(fragment, "ExternalProductFragment");
    }

    //------------------------------------------------------------------------------------------
    // DownloadCallback
    //------------------------------------------------------------------------------------------

    @Override
    public final void onStarted() {
        // Posts to the UI thread and does nothing while detached.
        if (this.getLifecycleActivity() != null) {
            this.getLifecycleActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again inside the runnable, since the fragment may detach before it
                    // runs.
                    if (DashboardFragment.this.getContext() != null) {
                        DashboardFragment.this.updateProgressBar(true, DashboardFragment.this.getContext()
                              .getString(R.string.tickeos_dialog_transfer_ticket_running_message));
                    }
                }
            });
        }
    }

    @Override
    public final void onResult(final String message, final String errorKey) {
        if (this.getLifecycleActivity() != null) {
            this.getLifecycleActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The progress bar is hidden before any result is shown.
                    DashboardFragment.this.updateProgressBar(false, "");
                    if (DashboardFragment.this.getContext() != null) {
                        // An error key takes precedence and shows the error dialog; a plain
                        // message shows a result dialog; with neither, only the progress bar is
                        // hidden.
                        if (errorKey != null) {
                            ErrorDialog.buildMessageDialog(DashboardFragment.this.getContext(), errorKey).show();
                            TrackerRegistry.getTracker().trackErrorEvent("global", errorKey);
                        } else if (message != null) {
                            // A simple dialog with the transfer result title and one button that
                            // dismisses it.
                            new AlertDialog.Builder(DashboardFragment.this.getContext())
                                  .setTitle(R.string.tickeos_dialog_transfer_ticket_result_title)
                                  .setMessage(message)
                                  .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }
                                  }).create().show();
                        }
                    }

                }
            });
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Returns false, so the dashboard does not itself require a logged-in user.
        return false;
    }

}
