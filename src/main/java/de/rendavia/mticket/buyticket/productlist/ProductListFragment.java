/*
 * Screen that lists products as a category tree and lets the user drill into categories and back
 * out again. It runs in one of two modes. With no manifest, the items come from a CategoryLoadTask
 * that calls back into showCategories, and sync events or a swipe refresh trigger a reload. With a
 * manifest, the items are built once from its products and tickets, and refresh and back handling
 * are switched off. Navigation state is shared by categoryStack, currentCategory and the pending
 * flags: onCategorySelected pushes, onBackPressed pops, and showProducts filters the stored full
 * list by currentCategory each time. onCreateView must run first, because it creates the adapter
 * that setNavigatingBack uses; onStart and onStop register the sync listener and cancel or restart
 * the load.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseInlineMessageFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductClickHandler;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.shortcut.ShortcutUpdater;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.model.product.category.domain.ResourceIdentifier;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.buttons.ThemeButton;
import de.tickeos.mobile.android.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class ProductListFragment extends BaseInlineMessageFragment implements SwipeRefreshLayout.OnRefreshListener, TickeosActivity.OnBackPressedListener, TickeosLibraryProductSyncEventListener, CategorySelectListener, ProductClickListener, ProductListView {
    /**
     * container for all products.
     */
    FrameLayout productsPanel;
    ImageView categoryImage;
    AppCompatTextView headlineView;
    /**
     * Non-null means manifest mode: products are built from this data, back presses are not
     * consumed, refresh does nothing, and another title is shown.
     */
    private ManifestData productRequest = null;
    /**
     * Argument keys that let a recreated fragment rebuild the manifest: the products as JSON and
     * the tickets as a parcelable list.
     */
    private static final String ARG_MANIFEST_PRODUCTS = "manifest_products";
    private static final String ARG_MANIFEST_TICKETS = "manifest_tickets";

    /**
     * swipe container to sync products.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * list of all products.
     */
    private RecyclerView productRecyclerView;

    /**
     * last updated text.
     */
    private TextView footerText;

    private ProductListAdapter adapter;
    /**
     * Full, unfiltered item list; showProducts filters it by currentCategory on every call rather
     * than replacing it.
     */
    private List<CategoryItem> products;
    /**
     * Cancelled in onStop while unfinished, and started again in onStart when it was cancelled.
     */
    private AsyncTask<?, ?, ?> productLoadTask;
    /**
     * The head holds the most recently entered category; the stack lives on the instance, so it
     * survives a recreated view.
     */
    private Deque<Category> categoryStack = new ArrayDeque<>();
    /**
     * Set by showCategoryImage and used by showProducts as the filter; null means the unfiltered
     * root.
     */
    private Category currentCategory = null;
    /**
     * Picks the slide direction of the category animation and of the adapter: from the left when
     * going back, from the right otherwise.
     */
    private boolean navigatingBack = false;
    /**
     * When true, backing out of the last category returns to the unfiltered root once, instead of
     * leaving the back press unhandled.
     */
    private boolean rootResetPending = false;
    /**
     * Set when the screen opened without a preselected category, so the first category chosen from
     * the root can later be undone by back.
     */
    private boolean initialCategoryPending = false;

    public ProductListFragment() {
    }

    public ProductListFragment(@NonNull ManifestData productManifest) {
        productRequest = productManifest;
        // Kept in the arguments as well, so a fragment that the system recreates through the
        // no-argument constructor shows the same manifest.
        initArguments().putString(ARG_MANIFEST_PRODUCTS, productManifest.toJson());
        initArguments().putParcelableArrayList(ARG_MANIFEST_TICKETS, new ArrayList<>(productManifest.getTickets()));
    }

    @Override
    protected final String getMessageLocation() {
        return "inline_dashboard";
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public final void onCategorySelected(Category category, boolean showAllProducts) {
        // Needs the adapter, so this callback is only valid after onCreateView.
        setNavigatingBack(false);
        // A category chosen from the initially unfiltered root arms a one-time return to that root
        // in onBackPressed.
        if (initialCategoryPending) {
            rootResetPending = true;
        }
        // Showing all products stops this fragment from taking back presses, and the stack is left
        // as it is.
        if (showAllProducts) {
            mActivity.unsetLocalOnBackPressedListener(this);
        } else {
            // The image step comes first because it sets currentCategory, which showProducts then
            // filters by.
            showCategoryImage(category);
            categoryStack.push(category);
            showProducts(products);
        }
    }

    /**
     * Builds a category title which can also be joined from multiple categories.
     * e.g Berlin - Leipzig - Nürnberg
     */
    private CharSequence buildTitle() {
        // With an empty stack, the title falls back to the current category's name, or empty text
        // at the root.
        if (categoryStack.isEmpty()) {
            return this.currentCategory == null ? "" : this.currentCategory.getName();
        } else {
            // ArrayDeque iterates from the head, the newest entry, and each name is inserted at
            // the front, so the oldest comes first. Pushing Berlin and then Leipzig iterates
            // Leipzig, Berlin and builds "Leipzig", then " - Leipzig", then "Berlin - Leipzig".
            StringBuilder title = new StringBuilder();
            boolean addDelimiter = false;
            for (Category category : categoryStack) {
                if (addDelimiter) {
                    title.insert(0, " - ");
                }
                addDelimiter = true;
                title.insert(0, category.getName());
            }
            return title.toString();
        }
    }

    /**
     * Shows the category image, or hides the image view if the category has none.
     *
     * @param category category object
     */
    private void showCategoryImage(@NonNull Category category) {
        // currentCategory is updated even when the image view is missing, since the filtering
        // depends on it.
        this.currentCategory = category;
        ResourceIdentifier indicator = category.getResourceIdentifier();
        if (this.categoryImage != null) {
            // An image category only gets its drawable here; the view is made visible later in
            // animateCategoryChange.
            if (indicator != null && indicator.isImage()) {
                Drawable d = TickeosLibraryFacade.loadDrawable(getContext(), indicator.getPath());
                this.categoryImage.setImageDrawable(d);
            } else {
                this.categoryImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Animate category change.
     */
    private void animateCategoryChange() {
        // Only categories with an image resource animate, and only once every view exists; the
        // others change with no animation and no headline update here.
        if (currentCategory != null) {
            ResourceIdentifier indicator = currentCategory.getResourceIdentifier();
            if (indicator == null || !indicator.isImage() || categoryImage == null || headlineView == null || productsPanel == null) {
                return;
            }
            categoryImage.setVisibility(View.VISIBLE);

            headlineView.setText(buildTitle());
            // One Animation instance drives both the image and the product panel, so they slide
            // together.
            Animation anim = navigatingBack
                    ? AnimationUtils.loadAnimation(getContext(), R.anim.list_element_slide_in_left)
                    : AnimationUtils.loadAnimation(getContext(), R.anim.list_element_slide_in_right);
            categoryImage.startAnimation(anim);
            productsPanel.startAnimation(anim);
        }
    }

    @Override
    public boolean onBackPressed() {
        // In manifest mode there is no category navigation, so the press is always left unhandled.
        if (productRequest != null) {
            return false;
        }
        setNavigatingBack(true);
        // The category being left is popped; an empty stack is left as it is.
        if (!categoryStack.isEmpty()) {
            categoryStack.pop();
        }
        // With the stack now empty, a pending root reset clears the filter and shows every item
        // once. Otherwise false is returned and currentCategory keeps its value.
        if (categoryStack.isEmpty()) {
            if (rootResetPending) {
                rootResetPending = false;
                currentCategory = null;
                showProducts(products);
                return true;
            }
            return false;
        }
        // The previous category becomes current again: for a stack of Leipzig over Berlin, popping
        // Leipzig re-filters the list by Berlin.
        showCategoryImage(categoryStack.peek());
        showProducts(products);
        return true;
    }

    private void setNavigatingBack(boolean navigatingBack) {
        adapter.setAnimateFromLeft(navigatingBack);
        this.navigatingBack = navigatingBack;
    }

    @Override
    public final void showCategories(@NonNull List<CategoryItem> products) {
        // The complete list is kept so later navigation can re-filter it without loading again.
        this.products = products;
        showProducts(products);
        ShortcutUpdater.refreshProducts(getContext());
    }

    @Override
    public final void showLoading() {
        showProgressMessage(R.string.progress_productlist_load);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the system recreates the fragment through the empty constructor, the manifest is
        // rebuilt from the arguments: products from the JSON, tickets from the parcelable list.
        if (productRequest == null && getArguments() != null && getArguments().containsKey(ARG_MANIFEST_PRODUCTS)) {
            ManifestData manifestProducts = GsonHolder.getGson().fromJson(getArguments().getString(ARG_MANIFEST_PRODUCTS), ManifestData.class);
            productRequest = new ManifestData(getArguments().<BaseProduct>getParcelableArrayList(ARG_MANIFEST_TICKETS), manifestProducts.getProducts());
        }
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_productlist, container, false);
        // The progress views are the fields of the base class that updateProgressBar works on.
        mProgressbarHorizontal = v.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = v.findViewById(R.id.progressbar_text);
        swipeRefreshLayout = v.findViewById(R.id.tickeos_swipe_to_refresh_productlist_layout);
        footerText = v.findViewById(R.id.tickeos_listview_footer);
        categoryImage = v.findViewById(R.id.category_image_resource_view);

        ThemeButton mVoucherButton = v.findViewById(R.id.tickeos_product_voucher_button);

        boolean selectedCategoryOnStack = false;
        // init
        final Bundle args = getArguments();
        // Starting from currentCategory makes a recreated view show the category the user last had
        // open.
        Category selectedCategory = currentCategory;
        if (args != null) {
            // A preselected category comes as JSON under this key. It is only pushed while the
            // stack is empty, so a recreated view does not push it twice.
            String json = args.getString("de.rendavia.mticket.TickeosLibrary.PRODUCT_CATEGORY", "");
            if (json != null && categoryStack.isEmpty()) {
                selectedCategory = GsonHolder.getGson().fromJson(json, Category.class);
                if (selectedCategory != null) {
                    categoryStack.push(selectedCategory);
                }
                // The flag is set whenever the argument was read, even when parsing gave no
                // category and nothing was pushed.
                selectedCategoryOnStack = true;
            }
        }

        // The voucher button shows only when the backend supports vouchers and does not hide the
        // button.
        if (BackendManager.getActiveBackend().hasProductVoucher() && !BackendManager.getActiveBackend().isVoucherButtonHidden()) {
            mVoucherButton.setVisibility(View.VISIBLE);
            mVoucherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment fragment = new ProductVoucherFragment();
                    fragment.initArguments().putString("origin", "direct");
                    mActivity.getEosFragmentManager().showFragment(fragment, "ProductVoucherFragment");
                }
            });
        } else {
            mVoucherButton.setVisibility(View.GONE);
        }

        // The RecyclerView is made in code and later placed into the inflation area of the
        // backend's layout block.
        productRecyclerView = new RecyclerView(getContext());
        productRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        productsPanel = v.findViewById(R.id.all_products_panel);
        final CharSequence title = buildTitle();
        // The block layout is looked up by the backend's file name; a result of 0 means no such
        // resource, so the default block is used.
        int blockId = ResourceUtils.getResourceId(getResources(), BackendManager.getActiveBackend().getLayoutBlockFile(), "layout");
        if (blockId == 0) {
            blockId = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default", "layout");
        }
        // An existing block in the panel is reused, so it is not added a second time; otherwise it
        // is inflated and attached.
        ViewGroup layoutBlock = productsPanel.findViewById(blockId);
        if (layoutBlock == null) {
            layoutBlock = (ViewGroup) LayoutInflater.from(getContext()).inflate(blockId, null, false);
            productsPanel.addView(layoutBlock);
        }
        ViewGroup inflationArea = layoutBlock.findViewById(R.id.tickeos_layoutblock_inflation_area);
        ViewGroup headLine = layoutBlock.findViewById(R.id.tickeos_layoutblock_headLine);

        // The headline layout is named after the block file with "_headline" appended, and falls
        // back to the default headline in the same way.
        final String headlineId = BackendManager.getActiveBackend().getLayoutBlockFile() + "_headline";
        int headLineBlockId = ResourceUtils.getResourceId(getResources(), headlineId, "layout");
        if (headLineBlockId == 0) {
            headLineBlockId = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default_headline", "layout");
        }
        headlineView = headLine.findViewById(headLineBlockId);
        if (headlineView == null) {
            headlineView = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(headLineBlockId, null, false);
            headLine.addView(headlineView, 0);
        }
        // The headline stays hidden until showProducts has items to display.
        headlineView.setVisibility(View.GONE);
        // Text is only set when the title has at least one visible character, so an empty root
        // title leaves the view untouched.
        if (title != null && TextUtils.isGraphic(title)) {
            headlineView.setText(title);
        }

        inflationArea.addView(productRecyclerView);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));

        adapter = new ProductListAdapter(this, this);
        // The list slides in from the left unless a preselected category argument was read.
        setNavigatingBack(!selectedCategoryOnStack);

        productRecyclerView.setAdapter(adapter);
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // From here on, back presses reach onBackPressed until showAllProducts unregisters it.
        mActivity.setLocalOnBackPressedListener(this);
        if (productRequest == null) {
            // The true flag means that if a manifest sync is already running, the load waits for
            // it instead of reading a store that is still being updated.
            loadProducts(true);
        } else {
            final String jsonManifest = productRequest.toJson();
            // Serialising and parsing back gives a separate ManifestData. Its products get the
            // tickets attached and are then filtered by server time, so that items outside their
            // valid time are dropped.
            ManifestData manifestData = GsonHolder.getGson().fromJson(jsonManifest, ManifestData.class);
            List<CategoryItem> categoryItems = CategoryTrees.attachBaseProducts(manifestData.getProducts(), productRequest.getTickets());
            categoryItems = CategoryTrees.filterByTimestamp(categoryItems, ServerTime.getServerTimeMillis());
            showProducts(products = categoryItems);
        }
        if (selectedCategory != null) {
            showCategoryImage(selectedCategory);
            animateCategoryChange();
        } else {
            // Without a preselected category, the first category chosen later arms the root reset
            // in onCategorySelected.
            initialCategoryPending = true;
        }
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The listener is added here and removed in onStop, so sync callbacks only arrive while
        // the fragment is started.
        TickeosLibraryFacade.addProductSyncListener(this);
        updateSyncStatus(getLifecycleActivity() != null ? ManifestSyncService.isRunning(getLifecycleActivity()) : false);
        // A load that onStop cancelled is started again, without waiting on a running sync.
        if (this.productLoadTask != null && this.productLoadTask.isCancelled() && productRequest == null) {
            loadProducts(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an unfinished load is cancelled; its being cancelled is what onStart checks to
        // restart it.
        if (this.productLoadTask != null && this.productLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.productLoadTask.cancel(true);
        }
        TickeosLibraryFacade.removeProductSyncListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackerRegistry.getTracker().trackPageEvent(getLifecycleActivity(), getString(R.string.tickeos_tracking_view_product_list));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.productlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void setupNavigation() {
        // The title depends on the mode: ticket list normally, adding a season ticket in manifest
        // mode.
        getNavigationController().reset();
        if (productRequest == null) {
            getNavigationController().setTitle(R.string.headline_tickets);
        } else {
            getNavigationController().setTitle(R.string.headline_season_ticket_management_add);
        }
        getNavigationController().apply();
    }

    private void showProducts(@NonNull List<CategoryItem> products) {
        // Filters to the children of the current category; the result may be null as well as
        // empty.
        if (currentCategory != null) {
            products = CategoryTrees.getCategoryItems(products, currentCategory.getIdentifier());
        }
        // An empty list while a sync runs shows a sync progress message instead of an empty
        // screen.
        if (products != null && products.isEmpty() && mActivity != null && ManifestSyncService.isRunning(mActivity)) {
            showProgressMessage(R.string.progress_productlist_sync);
        } else if (products != null && !products.isEmpty()) {
            showProductList();
            animateCategoryChange();
            if (adapter != null) adapter.setItems(products);
            if (productsPanel != null) {
                productsPanel.setVisibility(View.VISIBLE);
            }
            if (headlineView != null && !products.isEmpty()) {
                headlineView.setVisibility(View.VISIBLE);
                headlineView.setText(buildTitle());
            }
        } else {
            // A null list, or an empty one with no sync running, just leaves the progress state
            // and keeps whatever the adapter holds.
            showProductList();
        }
    }

    private void updateSyncStatus(boolean syncing) {
        // Skipped while the fragment is not visible, which keeps footerText from being touched
        // before the view exists.
        if (isVisible()) {
            updateProgressBar(syncing, "");
            footerText.setText(getLastUpdatedText());
        }
    }

    @Override
    public void onProductSyncFinished() {
        updateSyncStatus(false);
        // After a finished sync, the store is reloaded without waiting, since the sync is already
        // over.
        if (productRequest == null) loadProducts(false);
    }

    @Override
    public void onProductSyncFailed(final int syncCode) {
        updateSyncStatus(false);
        // A failed sync only leaves the progress state; the items shown are kept.
        showProductList();
    }

    private void loadProducts(boolean isStartedState) {
        // When a sync is running, a watchdog polls the sync service through the accessor. Its
        // callback reloads only if the watch did not time out.
        if (isStartedState && getLifecycleActivity() != null && ManifestSyncService.isRunning(getLifecycleActivity())) {
            final ManifestSyncWatchdog syncStatusPoller = new ManifestSyncWatchdog();
            syncStatusPoller.startWatching(new ManifestSyncStatusAccessor() {
                @Override
                public boolean isStatusReady() {
                    return getLifecycleActivity() != null ? ManifestSyncService.isRunning(getLifecycleActivity()) : false;
                }
            }, timedOut -> onSyncCheckFinished(!timedOut));
        } else {
            // Any earlier load is cancelled first, so only the newest CategoryLoadTask delivers to
            // showCategories.
            if (this.productLoadTask != null) this.productLoadTask.cancel(true);
            if (getContext() != null) {
                // The application context is passed so the task does not hold the activity.
                this.productLoadTask = new CategoryLoadTask(this, getContext().getApplicationContext()).execute();
            }
        }
    }

    private void onSyncCheckFinished(boolean finishedSync) {
        if (finishedSync) {
            loadProducts(false);
        }
    }

    private void showProgressMessage(@StringRes final int message) {
        if (getLifecycleActivity() == null) return;
        // The UI work is posted to the main thread, and the context is checked again when it runs,
        // because the fragment may have detached in the meantime.
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    updateProgressBar(true, getString(message));
                    if (productRecyclerView != null) productRecyclerView.setVisibility(View.GONE);
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
                }
            }
        });
    }

    private void showProductList() {
        updateProgressBar(false, "");
        if (productRecyclerView != null) productRecyclerView.setVisibility(View.VISIBLE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    private String getLastUpdatedText() {
        Calendar calendar = Calendar.getInstance();
        if (getLifecycleActivity() != null) {
            // The stored sync value is an uptime reading; a negative one means no sync was
            // recorded. Otherwise it is shifted onto wall-clock time by adding (now minus uptime).
            long timestamp = ServerTime.lastManifestSync(getLifecycleActivity().getApplicationContext());
            if (timestamp < 0) return getResources().getString(R.string.never_updated);
            timestamp += System.currentTimeMillis() - SystemClock.uptimeMillis();

            calendar.setTimeInMillis(timestamp);
            // The format gives day, month and four-digit year, then 24-hour hours and minutes, all
            // taken from the same calendar.
            return getResources().getString(R.string.last_updated_at) + String.format(Locale.getDefault(), " %td.%tm.%tY %tR", calendar, calendar, calendar, calendar);
        } else return getResources().getString(R.string.never_updated);
    }

    @Override
    public void onRefresh() {
        // Only the normal mode syncs; in manifest mode the spinner is stopped at once and nothing
        // reloads.
        if (productRequest == null) {
            boolean showSnackbar = TickeosLibraryFacade.syncManifest(getLifecycleActivity(), false, true);
            // The items are cleared only when the sync call returns true. The reload then comes
            // from onProductSyncFinished.
            if (showSnackbar) {
                adapter.clearItems();
                updateSyncStatus(true);
            }
        } else {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        // The fade below runs after any sync call, whether or not it returned true.
        setNavigatingBack(false);
        // A 200 ms fade out; the views are hidden at its start and come back only through
        // showProducts and animateCategoryChange after the next reload.
        Animation anim = new AlphaAnimation(1, 0);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                headlineView.setVisibility(View.GONE);
                categoryImage.setVisibility(View.GONE);
                productsPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                categoryImage.clearAnimation();
                productsPanel.clearAnimation();
                headlineView.clearAnimation();
            }
        });
        categoryImage.startAnimation(anim);
        productsPanel.startAnimation(anim);
        headlineView.startAnimation(anim);
    }

    @Override
    public final void onProductSelected(ProductNode productNode) {
        // Without an attached activity the click is dropped.
        TickeosActivity activity = (TickeosActivity) getLifecycleActivity();
        if (activity != null) {
            ProductClickHandler.handleProductClick(productNode, activity, getString(R.string.tickeos_tracking_product_list_listitem_product));
        }
    }
}
