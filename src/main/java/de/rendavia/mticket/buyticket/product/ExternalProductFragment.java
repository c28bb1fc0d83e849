/*
 * A fragment that resolves an external relation product and then either hands it back to its
 * caller or opens a product screen for it. On creation it reads one source from its arguments: a
 * product key it loads with LoadTicketTask, a relation identifier it sends to the server as a
 * SaleRequest, a ready base product, or a cart ticket whose fields are shown. Loaded content
 * becomes a LayoutBlockManager and a ProductFieldHandler, and saved or favorite values are pushed
 * into those fields while change tracking is suppressed. The continue button validates the fields
 * and posts their values with the relation identifier, and the server's answer arrives in
 * onResult. The fields baseProduct, loadedProduct, favoriteData and productController are shared
 * by the lifecycle callbacks, so onCreate, onCreateView and onViewCreated must run in that order
 * before any field work.
 */
package de.rendavia.mticket.buyticket.product;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.rendavia.gson.Gson;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.load.LoadTicketTask;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ExternalProduct;
import de.rendavia.mticket.model.product.ExternalProductCache;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.model.product.ProductContent;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.ProductLayout;
import de.rendavia.mticket.model.ticket.entry.ExternalProductTicket;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ResultListener;
import de.rendavia.mticket.request.manifest.SaleRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.HapticFeedbackHandler;
import de.rendavia.mticket.util.HttpErrorHandler;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Implements the callbacks for ticket loading, favorite saving, HTTP results and errors, and field
 * changes, and every one of them updates the same shared fields below.
 */
public class ExternalProductFragment extends BaseCartFragment
        implements View.OnClickListener,
        LoadTicketTask.TicketLoadCallback,
        FavoriteSaveListener,
        ErrorListener,
        ResultListener,
        LayoutFieldView.FieldListener {

    public static final String EXTERNAL_IDENTIFIER_KEY = ExternalProductFragment.class.getName() + ".EXTERNAL_IDENTIFIER";
    public static final String FAVORITE_KEY = ExternalProductFragment.class.getName() + ".FAVORITE";
    /**
     * Key under which the loaded product is saved together with its guid; onCreateView reads it
     * back when the fragment is recreated.
     */
    private static final String EXTERNAL_PRODUCT_CACHE_KEY = ExternalProductFragment.class.getName() + ".EXTERNAL_PRODUCT_CACHE";
    private Favorite favoriteProduct;
    /**
     * Values that are pushed into the fields. They come from saved state, from favorite
     * parameters, or from the last favorite save, and initProduct replaces null with an empty
     * CartProduct.
     */
    private CartProduct favoriteData;
    /**
     * Per-instance guid, restored from saved state on recreation so that it still matches the guid
     * stored in the product cache.
     */
    private String externalIdentifier;
    /**
     * Identifier posted by requestRelationProduct; fetchRelationProduct stops without a request
     * while it is null.
     */
    private ExternalProductIdentifier relationProduct;
    private ExternalProduct loadedProduct;
    private BaseProduct baseProduct;
    private HttpErrorHandler errorHandler;
    private Button continueButton;

    private ScrollView parentScrollView;
    private ProductFieldHandler productController;
    private LayoutBlockManager productView;
    private ViewGroup productInflationArea;
    /**
     * Set only by onFieldChanged, and only for user edits made after a controller exists.
     */
    private boolean hasChanges = false;
    private List<ValidationError> pendingItems;
    private String origin;
    private boolean controllerReady = false;
    /**
     * Raised only for the duration of pushDetailsToController, so programmatic fills are not
     * counted as edits.
     */
    private boolean suppressChanges = false;
    private boolean loginAccepted = false;
    /**
     * When this is already set at onCreate, all argument parsing is skipped and the ticket path is
     * used in onViewCreated.
     */
    private ExternalProductTicket ticketItem = null;
    private MobileShopAuthType authType;
    /**
     * Set by onDismissed; the next favorite result then pops this fragment off the back stack.
     */
    private boolean shouldFinish;
    /**
     * Only the Bundle constructor sets this. When true, a resolved product is returned to the
     * caller instead of opening ProductFragment.
     */
    private boolean resultMode;
    private View navigationGroup;
    private View emptyView;
    /**
     * Kept so that starting a new load cancels the previous one, and only the latest result
     * reaches onTicketLoaded.
     */
    private AsyncTask<?, ?, ?> loadTask;

    /**
     * Public no-argument constructor, which the platform needs to re-create the fragment;
     * resultMode stays false here.
     */
    public ExternalProductFragment () {
    }

    ExternalProductFragment (Bundle args) {
        super();
        this.resultMode = true;
        setArguments(args);
    }

    /**
     * Called from the onSuccess of requestRelationProduct. With a base product present, resultMode
     * sends it and origin back through deliverResult and pops this fragment; otherwise a
     * ProductFragment is opened with the same two keys. Any favoriteData is then pushed into the
     * current fields, and the menu is invalidated because favorite visibility depends on
     * baseProduct.
     */
    @Override
    public final void onResult(Object result) {
        ExternalProduct product = (ExternalProduct) result;
        setLoadingState(false, "");
        emptyView.setVisibility(View.GONE);
        loadedProduct = product;
        if ((baseProduct = product.getProduct()) != null) {
            if (resultMode) {
                Intent intent = new Intent();
                intent.putExtra("EXTERNAL_BASE_PRODUCT", baseProduct);
                intent.putExtra("origin", origin);
                deliverResult(Activity.RESULT_OK, intent);
                getEosFragmentManager().popBackStack();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("origin", origin);
                bundle.putParcelable("EXTERNAL_BASE_PRODUCT", baseProduct);
                Fragment fragment = new ProductFragment();
                fragment.setArguments(bundle);
                TickeosActivity activity = mActivity;
                if (activity != null) {
                    activity.getEosFragmentManager().addFragment(fragment, "ProductFragment");
                }
            }
        }
        if (favoriteData != null) {
            pushDetailsToController(favoriteData);
        }
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onError delegates not-found statuses to it.
        errorHandler = new HttpErrorHandler(getContext(), getEosFragmentManager(), getCartContextProvider());

        Bundle args = getArguments();
        // Saved values are restored before the arguments are read, so the check at the favorite
        // step can keep them from being overwritten.
        if(savedInstanceState != null) {
            favoriteData = savedInstanceState.getParcelable(ProductFragment.cartProductStateKey);
            hasChanges = savedInstanceState.getBoolean(ProductFragment.localChangesKey);
        }

        if (ticketItem == null) {
            if (args != null) {
                if(args.containsKey("origin")) {
                    origin = args.getString("origin");
                }

                // Only the first present source is used, in this order: product key, relation
                // identifier, base product, cart ticket.
                if(args.containsKey("product_identifier")) {
                    String productIdentifierJson = args.getString("product_identifier");
                    // The key arrives as a JSON string; loading starts at once and its result
                    // comes back in onTicketLoaded.
                    ProductKey productIdentifier = GsonHolder.getGson().fromJson(productIdentifierJson, ProductKey.class);
                    loadProduct(productIdentifier);
                } else if(args.containsKey("de.rendavia.mticket.TickeosLibrary.RELATION_PRODUCT")) {
                    relationProduct = (ExternalProductIdentifier) args.getParcelable("de.rendavia.mticket.TickeosLibrary.RELATION_PRODUCT");
                    // In result mode the relation product is requested immediately; otherwise the
                    // request waits for the continue button.
                    if (resultMode) {
                        requestRelationProduct(relationProduct, null);
                    }
                } else if (args.getParcelable("EXTERNAL_BASE_PRODUCT") != null) {
                    baseProduct = args.getParcelable("EXTERNAL_BASE_PRODUCT");
                } else if (args.getParcelable(ProductFragment.cartProductKey) != null) {
                    ExternalProductTicket ticket = args.getParcelable(ProductFragment.ticketActionKey);
                    if (savedInstanceState == null) {
                        ticketItem = ticket;
                    }
                    // Cleared so that the guid block below assigns either the saved guid or a
                    // fresh one.
                    externalIdentifier = null;
                } else {
                    LogCat.e("ExternalProductFragment", "ExternalProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
                }

                // JSON fallback for the relation identifier, used only when no parcelable
                // identifier was given.
                if (relationProduct == null && args.containsKey(EXTERNAL_IDENTIFIER_KEY)) {
                    relationProduct = GsonHolder.getGson().fromJson(args.getString(EXTERNAL_IDENTIFIER_KEY), ExternalProductIdentifier.class);
                }

                //por el favorite
                favoriteProduct = args.getParcelable(FAVORITE_KEY);
                // Favorite parameters seed the fields only on first creation, so values restored
                // from state win after recreation.
                if(favoriteProduct != null && savedInstanceState == null) {
                    favoriteData = favoriteProduct.getParameters();
                }

                // On recreation the saved guid is reused so the product cache check in
                // onCreateView can match it; otherwise a random UUID is generated.
                if (externalIdentifier == null) {
                    if (savedInstanceState != null) {
                        externalIdentifier = savedInstanceState.getString(ProductFragment.guidKey);
                    } else {
                        externalIdentifier = UUID.randomUUID().toString();
                    }
                }
            } else {
                LogCat.e("ExternalProductFragment", "ExternalProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
            }
        }

        // get login flow flag once
        loginAccepted = getGlobalCartContext().isLoginAccepted();

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for the favorite
        // actions.
        setHasOptionsMenu(true);
    }

    /**
     * Cancels any running load before starting a new one and does nothing while the fragment is
     * detached. The task gets the application context rather than the activity.
     */
    private void loadProduct(ProductKey productIdentifier) {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (getContext() != null) {
            loadTask = new LoadTicketTask(this, getContext().getApplicationContext(), productIdentifier).execute();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // reuse the cached product if it belongs to this guid and is at most ten minutes old
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTERNAL_PRODUCT_CACHE_KEY)) {
            ExternalProductCache cache = savedInstanceState.getParcelable(EXTERNAL_PRODUCT_CACHE_KEY);
            // The cache is reused only for the same guid and while createdAt plus 10*60*1000 =
            // 600000 ms lies in the future. For example, a cache written 599000 ms ago is reused,
            // and one written 600000 ms ago is not.
            if (cache != null
                    && externalIdentifier.equals(cache.getGuid())
                    && cache.getCreatedAt().getTime() + (10 * 60 * 1000) > System.currentTimeMillis()) {
                loadedProduct = cache.getExternalProduct();
                baseProduct = loadedProduct.getProduct();
            }
        }

        View v = inflater.inflate(R.layout.fragment_product, container, false);
        // In a layout editor preview the view lookups and listeners are skipped.
        if (!v.isInEditMode()) {
            parentScrollView = v.findViewById(R.id.tickeos_product_parent_view);
            productInflationArea = v.findViewById(R.id.tickeos_product_inflation_area);
            navigationGroup = v.findViewById(R.id.grp_navigation);
            continueButton = v.findViewById(R.id.btn_continue);
            v.findViewById(R.id.eos_quickcheckout_container).setVisibility(View.GONE);
            continueButton.setText(R.string.button_proceed_relation_product);
            continueButton.setOnClickListener(this);
            emptyView = v.findViewById(R.id.empty);

            // These assign the base class progress views that updateProgressBar drives.
            mProgressbarHorizontal = v.findViewById(R.id.progressbar_horizontal);
            mProgressbarText = v.findViewById(R.id.progressbar_text);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ticket path reloads the product from the ticket's key and shows the ticket's fields
        // at once; when the base product arrives, onTicketLoaded rebuilds the fields with its
        // blocks added.
        if(ticketItem != null) {
            loadProduct(ticketItem.getCartProductMeta());
            showTicketProduct(ticketItem);
        } else {
            initProduct(savedInstanceState);
        }
    }

    /**
     * Needs baseProduct and shows the empty view without it. The controller is created only once.
     * favoriteData is either created empty or pushed into the fields, so applyOrigin always sees
     * it non-null, and restoreState runs after that fill.
     */
    private void initProduct(Bundle savedInstanceState) {
        if (baseProduct != null) {
            emptyView.setVisibility(View.GONE);
            ensureController();
            if (favoriteData == null) {
                favoriteData = new CartProduct();
            } else {
                pushDetailsToController(favoriteData);
            }
            applyOrigin();
            productController.restoreState(savedInstanceState);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Navigation is hidden when there is no product or it cannot be sold.
        updateNavigationVisibility(baseProduct);
        refreshPendingItems();
        continueButton.setEnabled(true);
    }

    /**
     * Always rebuilds the controller, replacing any existing views. The base product's blocks, if
     * loaded, come before the ticket's own blocks, and the ticket's details are then pushed into
     * the fields.
     */
    private void showTicketProduct(ExternalProductTicket ticket) {
        emptyView.setVisibility(View.GONE);

        List<LayoutForm> items = new ArrayList<>();
        if (baseProduct != null) {
            items.addAll(baseProduct.getLayoutBlocks());
        }
        showTicketWithItems(ticket, items);
        applyTicketProduct(ticket);
        productController.restoreState(null);
        continueButton.setEnabled(true);
    }

    /**
     * Does nothing when a controller exists. It prefers baseProduct's content and falls back to
     * loadedProduct.
     */
    private void ensureController() {
        if (productController == null) {
            if (baseProduct != null) {
                createController(baseProduct);
            } else {
                createController(loadedProduct);
            }
            suppressChanges = false;
        }
    }

    /**
     * Precondition: favoriteData is non-null, which initProduct ensures before it calls this.
     */
    private void applyOrigin() {
        if (origin != null) {
            favoriteData.setOrigin(origin);
            pushDetailsToController(favoriteData);
        }
    }

    /**
     * With null data only the identifier is sent; otherwise the current field values go along as
     * layout blocks. Loading state is switched on here, success goes to onResult, and failures
     * reach onError, which switches it off again.
     */
    private void requestRelationProduct(ExternalProductIdentifier identifier, JsonObject data) {
        ProductLayout productLayout = new ProductLayout(identifier);
        if (data != null) {
            productLayout.setLayoutBlocks(data);
        }
        SaleRequest saleRequest = new SaleRequest(mActivity, productLayout);
        setLoadingState(true, getString(R.string.progress_product_load));
        AsyncHttpRequest request = new AsyncHttpRequest(this, this) {
            @Override
            protected final void onSuccess(Object ob) {
                ExternalProduct product = (ExternalProduct) ob;
                ExternalProductFragment.this.onResult(product);
            }
        };
        request.execute(saleRequest);
    }

    /**
     * Old views are removed first so blocks are not stacked when the controller is rebuilt.
     * controllerReady becomes true and is never reset.
     */
    private void createController(final ProductContent content) {
        productInflationArea.removeAllViews();
        productView = new LayoutBlockManager(this, productInflationArea, false);
        productView.addBlocks(content.getLayoutBlocks());
        productController = new ProductFieldHandler(getLifecycleActivity(), productView.getBlocks(), content, this);
        controllerReady = true;
    }

    /**
     * Wraps the ticket as ProductContent. Each call to getLayoutBlocks builds a fresh list with
     * the base blocks first, and the key and matching name come from the ticket's cart metadata
     * and hash.
     */
    private void showTicketWithItems(final ExternalProductTicket ticket, final List<LayoutForm> items) {
        createController(new ProductContent() {
            @Override
            public List<LayoutForm> getLayoutBlocks() {
                List<LayoutForm> allItems = new ArrayList<>();
                allItems.addAll(items);
                allItems.addAll(ticket.getLayoutBlocks());
                return allItems;
            }

            @Override
            public ProductKey getProductKey() {
                return ticket.getCartProductMeta();
            }

            @Override
            public String getTicketMatchingName() {
                return ticket.getCartProductHash();
            }
        });
    }

    /**
     * Does nothing without a source or without a controller. favoriteData is kept in that case,
     * and initProduct or onResult pushes it again later.
     */
    private void pushDetailsToController(CartProduct source) {
        if (source != null && productController != null) {
            // Fields are filled while suppressChanges is true, so onFieldChanged does not
            // mark these programmatic values as user edits in hasChanges. The flag is cleared
            // afterwards, so the order of these three steps matters.
            suppressChanges = true;
            // The CartProduct is serialized with the shared Gson into a tree, and the cast expects
            // a JSON object.
            JsonObject data = (JsonObject) GsonHolder.getGson().toJsonTree(source);
            productController.fillFields(data);
            suppressChanges = false;
        }
    }

    private void applyTicketProduct(ExternalProductTicket ticketItem) {
        pushDetailsToController(ticketItem.getDetails());
    }

    private void updateNavigationVisibility(BaseProduct product) {
        if (product == null || product.isUnsaleable()) {
            navigationGroup.setVisibility(View.GONE);
        } else {
            navigationGroup.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fields are initialized and permissions requested only when a controller exists. Deferred
     * activity results are replayed after this, so they reach initialized fields. authType is read
     * from the global cart context only while it is null.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (productController != null) {
            productController.initializeFields();
            requestRequiredPermissionsNow();
        }

        replayDeferredActivityResults();

        if (authType == null) {
            authType = getGlobalCartContext().getAuthType();
        }

        if (favoriteData != null && baseProduct != null) {
            favoriteData.populateCategories(getContext(), baseProduct);
        }
    }

    /**
     * destroyFields pairs with initializeFields in onResume. authType is refreshed from the
     * session, so onResume keeps this value.
     */
    @Override
    public void onPause() {
        if (productController != null) {
            productController.destroyFields();
        }
        authType = SessionManager.getAuthType(getContext());

        super.onPause();
    }

    /**
     * The product cache is written only when a product was loaded, together with the guid that
     * onCreateView compares against.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ProductFragment.cartProductStateKey, favoriteData);
        outState.putBoolean(ProductFragment.localChangesKey, hasChanges);
        outState.putString(ProductFragment.guidKey, externalIdentifier);
        if (loadedProduct != null) {
            outState.putParcelable(EXTERNAL_PRODUCT_CACHE_KEY, new ExternalProductCache(externalIdentifier, loadedProduct));
        }
        if (productController != null) {
            productController.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending errors are tied to the view; refreshPendingItems returns early once they are
        // null.
        pendingItems = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // release controller resources
        if (productController != null) {
            productController.hideFields();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the fragment is not resumed are stored and replayed from
        // onResume.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // With RESULT_OK, request code 31 stores the login flag globally. Request code 30
            // stores a non-empty username in the session and then re-runs validation.
            if (requestCode == 31) {
                loginAccepted = true;
                getGlobalCartContext().setLoginAccepted(loginAccepted);
            } else if (requestCode == 30) {
                // get the username and set it to the session
                if (data != null && data.getExtras() != null) {
                    String customerUsername = data.getExtras().getString("customerUsername");
                    if (customerUsername != null && customerUsername.length() > 0) {
                        SessionManager.setUsername(getLifecycleActivity(), customerUsername);
                    }
                }
                preValidateProduct();
            }
        }

        // Every result, including non-OK ones, is still forwarded to the field handler.
        if (productController != null) {
            productController.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier identifier, int requestCode, int resultCode, Intent data) {
        if (productController != null) {
            productController.handleActivityResult(identifier, requestCode, resultCode, data);
        }
        super.onFieldActivityResult(identifier, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Favorite actions need backend support and a saleable base product. Save is offered only
        // when the fragment was opened from an existing favorite.
        boolean showAddFavorite = BackendManager.getActiveBackend().hasProductFavourites()
                && baseProduct != null && !baseProduct.isUnsaleable();

        MenuItem favoriteSave = menu.findItem(R.id.action_favorite_save);
        if (favoriteSave != null) {
            favoriteSave.setVisible(showAddFavorite && favoriteProduct != null);
        }

        MenuItem favoriteAdd = menu.findItem(R.id.action_favorite_add);
        if (favoriteAdd != null) {
            favoriteAdd.setVisible(showAddFavorite);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save reads the form data and the field values into a CartProduct, stamps the guid, the
        // anonymous flag and the origin, and keeps it as favoriteData. The confirmation dialog is
        // shown right after the task starts, not when it finishes, and false is returned only when
        // there is no activity.
        if (item.getItemId() == R.id.action_favorite_save) {
            // Nothing is loaded yet, so there are no field values to save.
            if (productController == null) {
                return true;
            }
            //Fav guardado.
            AsyncTask<Object, Void, Void> task = new FavoriteDialogs.FavoriteProductSaveTask(new WeakReference<>(getContext()));
            Object formData = productController.toFormData(true);
            JsonObject productData = new JsonObject();
            productController.writeFields(productData, false, true);
            CartProduct parameters = GsonHolder.getGson().fromJson(productData, CartProduct.class);
            parameters.setGuid(externalIdentifier);
            parameters.setPurchaseableAnonymous(baseProduct.isAnonymous());
            if (origin != null) {
                parameters.setOrigin(origin);
            }
            favoriteData = parameters;
            task.execute(favoriteProduct, formData, parameters);
            if(getLifecycleActivity()!=null) {
                FavoriteDialogs.favoriteSavedDialog(getContext(), favoriteProduct.getFavoriteName()).show();
                return true;
            }
            return false;
        }
        else if (item.getItemId() == R.id.action_favorite_add) {
            // Form data is null when no controller exists yet. The outcome of the dialog comes
            // back through onResult(Integer).
            FavoriteDialogs.createFavoriteDialog(this, getLifecycleActivity(),
                    baseProduct.getTicketName(), ticketItem,
                    baseProduct.getProductKey(), productController != null ? productController.toFormData(true) : null).show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (getLifecycleActivity() != null) {
            View currentFocus = getLifecycleActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }

        if (v.getId() == R.id.btn_continue) {
            // This branch is taken only when nothing is loaded and there is neither a favorite nor
            // a ticket. In that case the current fields are posted with the relation identifier
            // without validation; in every other case validation runs first.
            if (favoriteData == null && (loadedProduct == null || loadedProduct.getProduct() == null) && ticketItem == null) {
                JsonObject out = new JsonObject();
                productController.writeFields(out, false, false);
                requestRelationProduct(relationProduct, out);
            } else {
                preValidateProduct();
            }
        }
    }

    @Override
    public final void onFieldChanged(LayoutFieldView source) {

        // Counts only user edits made after a controller has been built.
        if (!suppressChanges && controllerReady) {
            hasChanges = true;
        }
    }

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);

        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    /**
     * Logs and clears loading when there is no controller, or when there is neither a saleable
     * product nor a ticket. When validate reports invalid fields, the view gets error haptics and
     * scrolls to the first error; otherwise the relation product is fetched.
     */
    private void preValidateProduct() {
        if (productController == null || ((this.baseProduct == null || this.baseProduct.isUnsaleable()) && this.ticketItem == null)) {
            LogCat.e("ExternalProductFragment", "preValidateProduct: not initialized == true");
            setLoadingState(false, "");
            return;
        }

        boolean hasInvalidFields = productController.validate(true);
        if (hasInvalidFields) {
            HapticFeedbackHandler.performErrorHaptic(getView());
            ViewUtils.scrollToErrorField(productController, parentScrollView);
        } else {
            fetchRelationProduct();
        }
    }

    /**
     * Without a relation identifier the loading state is cleared and nothing is sent; otherwise
     * the current field values are posted.
     */
    private void fetchRelationProduct() {
        if (relationProduct == null) {
            setLoadingState(false, "");
            return;
        }
        JsonObject out = new JsonObject();
        productController.writeFields(out, false, false);
        requestRelationProduct(relationProduct, out);
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_product);
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> customerData) {
        Gson gson = GsonHolder.getGson();
        JsonObject base = gson.toJsonTree(customerData).getAsJsonObject();
        if (productController != null) {
            productController.fillCustomerFields(base);
        }
    }

    /**
     * Null checks allow this to be called before the view or the controller exists. While loading,
     * the continue button, the navigation and the block editing are all disabled.
     */
    public final void setLoading(boolean isLoading) {
        if (continueButton != null) {
            continueButton.setEnabled(!isLoading);
        }

        if (getNavigationController() != null) {
            getNavigationController().setEnabled(!isLoading);
        }

        if (productView != null) {
            productView.setBlocksEditable(!isLoading);
        }
    }

    /**
     * Shows stored validation errors on the fields once a controller exists.
     */
    private void refreshPendingItems() {
        if (pendingItems == null) {
            return;
        }

        if (productController != null) {
            productController.showErrors(pendingItems);
        }
    }

    @Override
    public void onError(HttpResponseStatus status) {
        if (!errorHandler.handleNotFoundStatus(status)) {
            super.onError(status);
        }
        setLoading(false);
        setLoadingState(false, "");
    }

    private void setLoadingState(boolean isLoading, String loadingMessage) {
        setLoading(isLoading);
        updateProgressBar(isLoading, loadingMessage);
    }

    @Override
    public final void onTicketLoaded(BaseProduct result) {
        this.baseProduct = result;

        if (ticketItem != null) {
            showTicketProduct(ticketItem);
        } else {
            initProduct(null);
        }

        if (getLifecycleActivity() != null) {
            getLifecycleActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public final void onResult(Integer ob) {
        if (ob == FavoriteDialogs.FavoriteNameSaveTask.SAVED) {
            if(getLifecycleActivity()!=null) {
                FavoriteDialogs.favoriteSavedDialog(getLifecycleActivity(), baseProduct.getTicketName()).show();
            }
            if (shouldFinish) {
                getEosFragmentManager().popBackStack();
            }
        } else if (ob == FavoriteDialogs.FavoriteNameSaveTask.FAILED) {
            if(getLifecycleActivity()!=null) {
                FavoriteDialogs.favoriteNameErrorDialog(getLifecycleActivity()).show();
            }
            if (shouldFinish) {
                getEosFragmentManager().popBackStack();
            }
        } else {
            FavoriteDialogs.favoriteNameExistsDialog(this, getLifecycleActivity(), baseProduct.getTicketName(), ticketItem, baseProduct.getProductKey(), productController.toFormData(true)).show();
        }
    }

    @Override
    public final void onDismissed() {
        shouldFinish = true;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Takes effect only when called before onCreate, which then skips argument parsing. The
     * relation identifier is taken from the ticket's params.
     */
    public final void setTicketProduct(ExternalProductTicket ticket) {
        this.ticketItem = ticket;
        this.relationProduct = ticket.getParams();
    }
}
