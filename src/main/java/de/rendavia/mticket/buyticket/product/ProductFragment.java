package de.rendavia.mticket.buyticket.product;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.ProductMatcher;
import de.rendavia.mticket.ProductResolver;
import de.rendavia.mticket.TickeosLibraryBaseProduct;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryProduct;
import de.rendavia.mticket.TickeosLibrarySimpleProduct;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.Beacon2;
import de.rendavia.mticket.beacon.BeaconInspector;
import de.rendavia.mticket.beacon.TicketInspectionListener;
import de.rendavia.mticket.buyticket.load.CreditsCallback;
import de.rendavia.mticket.buyticket.load.LoadCreditsTask;
import de.rendavia.mticket.buyticket.load.LoadTicketTask;
import de.rendavia.mticket.buyticket.payment.PaymentActions;
import de.rendavia.mticket.buyticket.payment.PaymentExtrasBuilder;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentOptionUtils;
import de.rendavia.mticket.buyticket.payment.PaymentSelector;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPreferences;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.consent.RequiredConsents;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.ParcelableCartContext;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.purchase.PurchaseLoginFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.customer.AuthenticatedLayout;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.productresult.ProductWithErrors;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.ProductContent;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.ticket.entry.TickeosProductTicket;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.confirm.ConfirmationRequest;
import de.rendavia.mticket.request.product.OrderRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.tracking.TrackingProduct;
import de.rendavia.mticket.util.CartFlowHelper;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.buttons.ProceedButton;
import de.rendavia.mticket.view.container.CustomerConsentView;
import de.rendavia.mticket.view.container.QuickCheckOutContainer;
import de.rendavia.mticket.view.dateslider.DateSliderCallback;
import de.rendavia.mticket.view.dateslider.DateSliderController;
import de.rendavia.mticket.view.field.DefaultFieldView;
import de.rendavia.mticket.view.field.TicketUserField;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Besides showing the form, the fragment is the callback target for its own async work:
 * ProductLoadTask reports to onProductLoaded, ProductDetailLoadTask to onDetailLoaded,
 * LoadTicketTask to onTicketLoaded and LoadCreditsTask to onCreditsLoaded. Field views report
 * edits through onFieldChanged, the quick-checkout container reports a chosen payment through
 * onPaymentSelected, and the beacon, login and file listeners only update flags or the checkout
 * icon.
 */
public class ProductFragment extends BaseCartFragment
        implements View.OnClickListener, TicketInspectionListener,
        FileCallback, CreditsCallback,
        LoadTicketTask.TicketLoadCallback, ProductLoadTask.ProductLoadCallback, FavoriteSaveListener,
        ProductDetailLoadTask.ProductDetailCallback,
        QuickCheckOutContainer.PaymentListener, LayoutFieldView.FieldListener,
        TickeosLibraryLoginEventListener {

    /**
     * Keys are prefixed with the class name so they cannot clash with keys of other fragments in
     * the same bundle. onCreate reads favouriteIdKey and personalTopsellerIdKey as longs and
     * treats -1 as absent, so an id of -1 can never be passed through them.
     */
    public static final String favouriteIdKey = ProductFragment.class.getName() + ".FAVOURITE_ID";
    public static final String personalTopsellerIdKey = ProductFragment.class.getName() + ".PERSONAL_TOPSELLER_ID";
    public static final String guidKey = ProductFragment.class.getName() + ".GUID";
    public static final String cartProductKey = ProductFragment.class.getName() + ".CART_PRODUCT";
    public static final String ticketActionKey = ProductFragment.class.getName() + ".TICKET_ACTION";
    private static final String favouriteKey = ProductFragment.class.getName() + ".FAVOURITE";
    /**
     * Saved-state key for the parcelable cart product; onSaveInstanceState writes it and onCreate
     * restores it before the arguments are read, so a recreated screen keeps the user's values.
     */
    static final String cartProductStateKey = ProductFragment.class.getName() + ".CART_PRODUCT";
    private static final String quickBuyTypeKey = ProductFragment.class.getName() + ".QUICKBUY_TYPE";
    private static final String quickBuyContextKey = ProductFragment.class.getName() + ".QUICKBUY_CONTEXT";
    /**
     * Saved-state key for localChanges; after recreation it stops onCreateView from replacing the
     * user's edited product with the copy held in the global cart.
     */
    static final String localChangesKey = ProductFragment.class.getName() + ".LOCAL_CHANGES";

    private ScrollView parentScrollView;
    private ProceedButton proceedButton;
    private Button buyUnregisteredButton;
    private QuickCheckOutContainer quickCheckOut;
    private CustomerConsentView consentView;
    private TextView navigationPriceView;
    private TextView quickBuyFeeText;
    private ProgressBar progressBar;
    /**
     * Product as last built from the fields or loaded from a favourite, cart or library argument.
     * buildCartProduct overwrites this field every time it runs, including from favourite and menu
     * actions.
     */
    private CartProduct cartProduct;
    private Favorite favourite;
    /**
     * Set only when the screen is opened with one of the two library product arguments;
     * checkCartProductPrice returns at once while it is null, so price and currency warnings only
     * appear for such products.
     */
    private TickeosLibraryBaseProduct libraryProduct;

    private LayoutBlockManager fieldGroup;
    private ProductFieldHandler fieldHandler;
    /**
     * Validation errors waiting to be shown; kept here so setupProduct can apply them once fields
     * exist, and cleared in onDestroyView so a new view does not show stale errors.
     */
    private List<ValidationError> pendingFields;

    /**
     * Running price request, or null. Each new request cancels the old one, and resetTask only
     * clears this field when it still points to itself, so a cancelled older request cannot hide
     * the progress bar of a newer one.
     */
    AsyncHttpRequest<BuyResult> cartPriceCall;

    private CartFlowHelper cartFlowHelper;
    /**
     * Cart context used for quick checkout; created lazily by getCartContextProvider and kept in
     * saved state. handleCartPriceResponse stores its copied global context here for buy types 1
     * and 2.
     */
    private ParcelableCartContext cartContextHolder;
    private FeatureAvailabilityChecker priceFormatHelper;

    /**
     * Identifies this product inside the shared cart; every lookup in request and response carts
     * uses it, so it must stay stable for the life of the screen and is therefore saved and
     * restored.
     */
    private String guid;
    private String origin;
    /**
     * 0: price is up to date, 1: price has to be refreshed, 2: the last price request failed
     */
    int refreshState = 0;
    /**
     * Private copy of the global cart request made by saveCartPriceRequest, with this product
     * added. A successful regular purchase response sets it back to null.
     */
    private CartState cartPriceRequest;
    private MobileShopAuthType authType;
    /**
     * Last server result for this screen; used for the shown price, field errors, payment preview
     * and, while refreshState is 0, reused by proceedWithBuy instead of asking again.
     */
    private BuyResult cartPriceResponse;
    private boolean viewCreated = false;
    private ViewGroup inflationArea;
    private ViewGroup navigationGroup;
    private View emptyView;
    private boolean showValidityHint = true;
    private BeaconInspector locationMonitor;
    /**
     * True until the first price result arrives. onCartPriceAvailable calls checkCartProductPrice
     * before clearing it and nothing sets it back, so the price and currency warnings appear at
     * most once per fragment instance.
     */
    private boolean priceCheckPending = true;
    /**
     * Set after submitCart's order request succeeds and cleared by every new price result;
     * proceedWithBuy uses it so a product with subproducts is submitted once before each purchase
     * attempt.
     */
    private boolean validated = false;
    private boolean hasCartPrice = false;
    /**
     * Set only by real user edits after the fields exist; while true, onCreateView keeps this
     * screen's product instead of the global cart's copy.
     */
    private boolean localChanges = false;
    private BaseProduct baseProduct;
    /**
     * Reset in onCreateView so setupFields inflates the fields again into each new view hierarchy.
     */
    private boolean fieldsCreated = false;
    /**
     * Set by markStandalone before the view is built; the screen is then hidden and used only to
     * show the favourite dialog, and favourite results pop the back stack.
     */
    private boolean standalone;
    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * fragment; only refreshRunnable is posted to it.
     */
    private Handler handler = new Handler();
    private PaymentMethod selectedPayment;

    private AsyncTask<?, ?, ?> priceTask;

    /**
     * Posted by postRefresh with a short delay; the run only calls preValidateProduct, which
     * itself decides whether a request is needed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            preValidateProduct();
        }
    };
    /**
     * Toggled by the beacon inspection callbacks; startBuy refuses to start a purchase while it is
     * true.
     */
    private boolean ticketInspectionActive = false;
    /**
     * True while code fills fields itself, so onFieldChanged ignores those changes and does not
     * schedule a refresh or set localChanges.
     */
    private boolean updatingFields = false;
    /**
     * When false, applyCartPrice does not add this product to the request cart. It becomes false
     * when a result carries account errors or updateQuickCheckout resolves state 1, and true again
     * after customer data returns or a regular purchase succeeds.
     */
    private boolean validateCart = true;
    /**
     * Set through setTicketAction; when present, onViewCreated loads the product from
     * ticketProduct instead of setting it up, and preValidateProduct skips its visibility and
     * state checks.
     */
    private TickeosProductTicket ticketAction = null;
    private ProductKey ticketProduct = null;
    /**
     * Set by onActivityResult so the next onViewCreated sets up the product even when a ticket
     * action is present, then cleared there.
     */
    private boolean returningFromActivity = false;
    /**
     * 0: regular purchase, 1: quick checkout of a logged in customer, 2: quick checkout as anonymous customer,
     * 3: purchase without registration
     */
    private int buyType;
    /**
     * Handles of running async tasks; each one is cancelled before it is replaced and all of them
     * are cancelled in onStop, so no callback arrives after the screen stops.
     */
    private AsyncTask<?, ?, ?> ticketLoadTask;
    private AsyncTask<?, ?, ?> topsellerTask;
    private AsyncTask<?, ?, ?> productTask;

    /**
     * constructor.
     */
    public ProductFragment() {
    }

    /**
     * constructor.
     *
     * @param product the product to display
     * @param guid    guid of the cart product
     */
    public ProductFragment(ProductKey product, String guid) {
        // Delegates to the empty constructor so the fragment can still be recreated by the system
        // without arguments.
        this();
        // onCreate parses this string back with Gson into a ProductKey, so the display string must
        // be the key's JSON form.
        initArguments().putString("product_identifier", product.toDisplayString());
        initArguments().putString(guidKey, guid);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        cartFlowHelper = new CartFlowHelper(getLifecycleActivity(), getEosFragmentManager(), getCartContextProvider());

        Bundle args = getArguments();

        // Saved state is read before the arguments; the argument branches only assign cartProduct
        // when savedInstance is null, so restored user values win over the initial ones.
        if (savedInstance != null) {
            buyType = savedInstance.getInt(quickBuyTypeKey, 0);
            cartContextHolder = savedInstance.getParcelable(quickBuyContextKey);
            cartProduct = savedInstance.getParcelable(cartProductStateKey);
            localChanges = savedInstance.getBoolean(localChangesKey);
        }

        // When setTicketAction ran before onCreate, the arguments are ignored completely;
        // onViewCreated later loads the product through ticketProduct.
        if (ticketAction == null) {
            if (args != null) {
                if (args.containsKey("origin")) {
                    origin = args.getString("origin");
                }

                // Product-key branch: the cart product argument is used only on first creation,
                // and the guid argument may be null, in which case restoreGuid below fills it.
                if (args.containsKey("product_identifier")) {
                    String identifier = args.getString("product_identifier");
                    ProductKey key = GsonHolder.getGson().fromJson(identifier, ProductKey.class);
                    if (savedInstance == null) {
                        String cartProductIdentifier = args.getString(cartProductKey);
                        if (cartProductIdentifier != null) {
                            cartProduct = GsonHolder.getGson().fromJson(cartProductIdentifier, CartProduct.class);
                        }
                    }
                    loadProductDetails(key);

                    guid = args.getString(guidKey);
                } else if (args.containsKey(favouriteKey)) {
                    // Favourite branch: an incomplete favourite also has its details loaded, and
                    // its stored parameters seed the form only on first creation.
                    favourite = args.getParcelable(favouriteKey);
                    if (favourite != null && !favourite.isComplete()) {
                        loadProductDetails(favourite.getProductKey());
                    }

                    if (savedInstance == null && favourite != null) {
                        cartProduct = favourite.getParameters();
                    }
                } else if (args.getLong(favouriteIdKey, -1L) != -1L) {

                    // Loads the favourite by id in the background with the application context, so
                    // the task does not keep the activity alive; the result comes back through
                    // onProductLoaded.
                    long favoriteId = args.getLong(favouriteIdKey, -1L);
                    if (ticketLoadTask != null) {
                        ticketLoadTask.cancel(true);
                    }
                    if (getContext() != null) {
                        ticketLoadTask = new ProductLoadTask(this, getContext().getApplicationContext(), favoriteId)
                                .execute();
                    }

                } else if (args.getLong(personalTopsellerIdKey, -1L) != -1L) {

                    // Loads the personal top seller by id the same way; the result comes back
                    // through onDetailLoaded.
                    long topsellerId = args.getLong(personalTopsellerIdKey, -1L);
                    if (topsellerTask != null) {
                        topsellerTask.cancel(true);
                    }
                    if (getContext() != null) {
                        topsellerTask = new ProductDetailLoadTask(this, getContext().getApplicationContext(), topsellerId)
                                .execute();
                    }

                } else if (args.getParcelable(cartProductKey) != null) {
                    // Cart-product branch: with a ticket action the product is loaded from the
                    // action's own key and the cart product argument is not used; the action is
                    // only taken over on first creation.
                    TickeosProductTicket ticketActionTmp = args.getParcelable(ticketActionKey);    // can be null
                    if (ticketActionTmp != null) {
                        loadProductDetails(ticketActionTmp.getDetails().getProductKey());
                    } else {
                        cartProduct = args.getParcelable(cartProductKey);
                    }

                    if (savedInstance == null) {
                        ticketAction = ticketActionTmp;
                    }
                    // A null guid here makes restoreGuid take the saved guid or create a new one,
                    // so an entry opened this way never reuses the guid of the cart product
                    // argument.
                    guid = null;
                } else if (args.getParcelable("de.rendavia.mticket.TickeosLibrary.PRODUCT") != null) {
                    TickeosLibraryProduct product = args.getParcelable("de.rendavia.mticket.TickeosLibrary.PRODUCT");
                    libraryProduct = product;
                    if (product != null) {
                        // The library product is matched against local products synchronously, so
                        // baseProduct is known without an async load. Without a match only an
                        // error is logged, baseProduct stays null and setupFields shows the empty
                        // view.
                        ProductResolver resolver = new ProductResolver(mActivity, product);
                        if (resolver.isMatched()) {
                            baseProduct = resolver.getMatchedProduct();

                            if (savedInstance == null) {
                                cartProduct = product.getCartProduct(baseProduct.getProductKey(),
                                        resolver.getMatchJsonMap());
                            }
                            showValidityHint = true;
                        } else {
                            LogCat.e("ProductFragment", "TickeosLibraryProduct \"" + product.getProductIdentifier()
                                    + "\" is not a local product");
                        }
                    } else {
                        LogCat.e("ProductFragment", "TickeosLibraryProduct is null");
                    }
                } else if (args.getParcelable("de.rendavia.mticket.TickeosLibrary.SIMPLE_PRODUCT") != null) {
                    TickeosLibrarySimpleProduct simpleProduct =
                            args.getParcelable("de.rendavia.mticket.TickeosLibrary.SIMPLE_PRODUCT");
                    libraryProduct = simpleProduct;
                    if (simpleProduct != null) {
                        // Same flow for the simple library product, except the subproducts are
                        // taken from the matched ticket's cart product.
                        ProductMatcher matcher = new ProductMatcher(mActivity, simpleProduct.getIdentifier());
                        if (matcher.isMatched()) {
                            baseProduct = matcher.getProduct();
                            if (savedInstance == null) {
                                cartProduct = simpleProduct.getCartProduct(matcher.getProduct().getProductKey(),
                                        matcher.getTicket().getCartProduct().getSubproducts());
                            }
                            showValidityHint = true;
                        } else {
                            LogCat.e("ProductFragment", "TickeosLibrarySimpleProduct \""
                                    + simpleProduct.getIdentifier()
                                    + "\" is not a local product");
                        }
                    } else {
                        LogCat.e("ProductFragment", "TickeosLibrarySimpleProduct is null");
                    }
                } else if (args.getParcelable("EXTERNAL_BASE_PRODUCT") != null) {
                    baseProduct = args.getParcelable("EXTERNAL_BASE_PRODUCT");
                } else if (args.containsKey("de.rendavia.mticket.TickeosLibrary.RELATION_PRODUCT")) {
                    // The external fragment reports its product back under request code 10413,
                    // which onActivityResult handles by inflating fields for the returned product.
                    final Fragment externalProductFragment = new ExternalProductFragment(args);
                    externalProductFragment.setTargetFragment(this, 10413);
                    getEosFragmentManager().showFragmentAndBackStack(externalProductFragment, "ExternalProductFragment");
                } else {
                    LogCat.e("ProductFragment",
                            "ProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
                }

                // Runs after every argument branch. Example: a favourite opened for the first time
                // has no guid argument and no saved state, so it gets a new random UUID.
                restoreGuid(savedInstance);

            } else {
                LogCat.e("ProductFragment",
                        "ProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
            }
        }

        setHasOptionsMenu(true);

        // Beacon inspection starts only on Lollipop or later, when the active backend supports
        // location and coarse location is granted; onDestroy stops it again.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && BackendManager.getActiveBackend().isLocationSupported()
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationMonitor = BeaconInspector.getInstance();
            locationMonitor.startInspection(getLifecycleActivity(), this);
        }

        // Passed to the payment option filter in getPaymentOptions.
        priceFormatHelper = new FeatureAvailabilityChecker(getContext());
    }

    @Override
    public final void onProductLoaded(Favorite fav) {
        favourite = fav;
        if (fav != null) {
            cartProduct = fav.getParameters();

            loadProductDetails(favourite.getProductKey());
            setupFields(null);
        }
    }

    @Override
    public final void onDetailLoaded(TopSellerFavorite topSeller) {
        if (topSeller != null) {
            cartProduct = topSeller.getTicketAction().getDetails();
            loadProductDetails(topSeller.getProductKey());
        }
    }

    /**
     * Keeps an existing guid; otherwise takes the saved one, and only on first creation makes a
     * new random one, so the same screen always keeps the same cart entry.
     */
    private void restoreGuid(Bundle savedInstance) {
        if (guid == null) {
            if (savedInstance != null) {
                guid = savedInstance.getString(guidKey);
            } else {
                guid = UUID.randomUUID().toString();
            }
        }
    }

    /**
     * Any earlier product task is cancelled first so only one result reaches onTicketLoaded;
     * without a context no task is started at all.
     */
    private void loadProductDetails(ProductKey product) {
        if (!product.isValid()) {
            if (productTask != null) {
                productTask.cancel(true);
            }
            if (getContext() != null) {
                productTask = new LoadTicketTask(this, getContext().getApplicationContext(), product)
                        .execute();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        fieldsCreated = false;

        View view;

        view = inflater.inflate(R.layout.fragment_product, container, false);

        // views are not looked up in design mode
        if (!view.isInEditMode()) {
            // A standalone screen only hosts the favourite dialog, so its content stays invisible.
            if (standalone) {
                view.setVisibility(View.INVISIBLE);
            }

            parentScrollView = view.findViewById(R.id.tickeos_product_parent_view);
            inflationArea = view.findViewById(R.id.tickeos_product_inflation_area);

            navigationGroup = view.findViewById(R.id.grp_navigation);
            quickCheckOut = view.findViewById(R.id.eos_quickcheckout_container);
            quickCheckOut.setListener(this);

            proceedButton = view.findViewById(R.id.btn_continue);
            proceedButton.setOnClickListener(this);

            buyUnregisteredButton = view.findViewById(R.id.btn_buy_unregistered);
            buyUnregisteredButton.setOnClickListener(this);

            emptyView = view.findViewById(R.id.empty);

            mProgressbarText = view.findViewById(R.id.tickeos_progressbar_big_text);
            quickBuyFeeText = view.findViewById(R.id.quickbuy_fee_text);
            consentView = view.findViewById(R.id.customer_consent_view);
        }

        // hasCartPrice is true only when the global cart request contains a product with this
        // guid. Example: the product is already in the cart and the user has made no edits, so the
        // form is filled from the cart's entry and its last price result.
        hasCartPrice = false;

        CartState requestBody = getGlobalCartContext().getCartPriceRequestBody();

        if (requestBody != null) {
            CartProduct product = requestBody.getCart().getProduct(guid);
            hasCartPrice = product != null;

            if (!localChanges && hasCartPrice) {
                this.cartProduct = product;
                cartPriceResponse = getGlobalCartContext().getCartPriceResponse();
            }
        }

        // The payment preview is chosen again by updatePayment after the next price result.
        if (selectedPayment != null) {
            selectedPayment = null;
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a ticket action and no activity result pending, setup waits until onTicketLoaded,
        // which then sets the product up and requests a price right away.
        if (ticketAction == null || returningFromActivity) {
            setupProduct(savedInstanceState);
        } else {
            restoreGuid(savedInstanceState);
            loadProductDetails(ticketProduct);
        }

        if (returningFromActivity) {
            returningFromActivity = false;
        }
    }

    /**
     * setupFields must run first so fieldHandler exists for the quick-checkout update and the
     * pending errors. Proceed is enabled only when this guid is already priced in the global cart.
     * In standalone mode the favourite dialog opens at once with the current form data, or the
     * details are loaded first. updateConsent is given null, so the consent view stays hidden
     * until a price result arrives.
     */
    private void setupProduct(Bundle savedInstanceState) {
        setupFields(savedInstanceState);
        validateCart = updateQuickCheckout(baseProduct, getGlobalCartContext(), hasCartPrice, validateCart, quickCheckOut);

        applyPendingFields();
        setProceedEnabled(hasCartPrice);

        viewCreated = true;
        if (standalone) {
            if (baseProduct == null) {
                loadProductDetails(cartProduct.getProductKey());
            } else {
                FavoriteDialogs.createFavoriteDialog(this, getLifecycleActivity(),
                        baseProduct.getTicketName(), buildFavouriteAction(), baseProduct.getProductKey(),
                        fieldHandler.toFormData(true)).show();
            }
        }
        updateConsent((BuyResult) null);
        updateFeeText();
    }

    /**
     * Fields are inflated once per view. While a cart price exists, updatingFields is raised
     * during inflation so field callbacks do not schedule a refresh. Saved state restores the
     * field values; otherwise fillFields copies them from cartProduct. Afterwards a changed
     * favourite is written back and the last known price is shown.
     */
    private void setupFields(Bundle savedInstanceState) {
        if (baseProduct != null) {
            setEmptyVisibility(View.GONE);
            checkValidityHint();

            if (!fieldsCreated) {
                if (hasCartPrice) {
                    updatingFields = true;
                }

                if (baseProduct != null) {
                    inflateFieldsFor(baseProduct);
                }

                updatingFields = false;
            }
            if (savedInstanceState != null) {
                fieldHandler.restoreState(savedInstanceState);
            } else {
                fillFields();
            }

            saveAsFavourite();

            initPrice();
        } else {
            setEmptyVisibility(View.VISIBLE);
        }
    }

    /**
     * A new LayoutBlockManager and ProductFieldHandler replace the old ones on every call, so
     * earlier field references are dropped. The price view and progress bar live inside the
     * inflated blocks, which is why setPriceVisible does nothing before this runs.
     */
    private void inflateFieldsFor(ProductContent product) {
        if (inflationArea != null) {
            inflationArea.removeAllViews();
        }

        fieldGroup = new LayoutBlockManager(this, inflationArea, false);
        fieldGroup.addBlocks(product.getLayoutBlocks());

        fieldHandler = new ProductFieldHandler(getLifecycleActivity(), fieldGroup.getBlocks(), product, this);
        if (inflationArea != null) {
            navigationPriceView = inflationArea.findViewById(R.id.tickeos_navigation_price);
            progressBar = inflationArea.findViewById(R.id.progress_bar);
        }
        fieldsCreated = true;
    }

    /**
     * cartProduct is created and given the origin even when there is no handler yet, so later code
     * can rely on it being non-null.
     */
    private void fillFields() {
        if (cartProduct == null) {
            cartProduct = new CartProduct();
        }

        // populate origin from the arguments
        if (origin != null) {
            cartProduct.setOrigin(origin);
        }

        if (fieldHandler == null) {
            return;
        }

        updatingFields = true;
        // Fields are filled from the product's JSON tree and then from the ticket action's
        // details, so values in the ticket action win where both set the same key.
        JsonObject cartProductJson = (JsonObject) GsonHolder.getGson().toJsonTree(cartProduct);
        fieldHandler.fillFields(cartProductJson);

        if (ticketAction != null) {
            JsonObject productTicketJson = (JsonObject) GsonHolder.getGson()
                    .toJsonTree(ticketAction.getDetails());
            fieldHandler.fillFields(productTicketJson);
        }

        updatingFields = false;

        // Looks for a matching user for the personalization field; any failure here, including a
        // field of another type, is logged and does not stop the setup.
        if (BackendManager.getActiveBackend().isPersonalizationAvailable()) {
            LayoutFieldView item = (LayoutFieldView) fieldHandler.getFields().get("personalization_switch");
            if (item != null) {
                try {
                    TicketUserField field = (TicketUserField) item.getViewType();
                    field.findMatchingUser();
                } catch (Exception e) {
                    LogCat.e("ProductFragment", "fillFields: " + e.toString());
                }
            }
        }
    }

    /**
     * Returns the possibly changed validateCart for the caller to store. With a stored price
     * result the next step comes from ProductStateResolver, and state 1 turns validateCart off;
     * otherwise step 5 is used while validateCart is true, else 1. Example: no cart price and
     * validateCart true gives updateForStep(5, ...). Quick checkout is hidden here; updatePayment
     * shows it again after a price result.
     */
    private boolean updateQuickCheckout(BaseProduct baseProduct, CartContext cartContext,
            boolean hasCartPrice, boolean validateCart, ViewGroup quickCheckOut) {
        if (baseProduct != null && !baseProduct.isUnsaleable()) {
            setNavigationVisibility(View.VISIBLE);

            int nextStep;

            if (hasCartPrice && cartContext.getCartPriceResponse() != null) {
                nextStep = ProductStateResolver.resolveProductState(
                        cartContext.getCartPriceResponse(),
                        super.getCartContextProvider(),
                        needsLogin(0));
                if (nextStep == 1) {
                    validateCart = false;
                }
            } else {
                nextStep = validateCart ? 5 : 1;
            }

            proceedButton.updateForStep(nextStep, null, null, hasCartPrice, null);
            showProceedButton();
            quickCheckOut.setVisibility(View.GONE);
        } else {
            setNavigationVisibility(View.GONE);
        }
        return validateCart;
    }

    /**
     * read price from old local cart or from CartContext
     */
    private void initPrice() {
        LogCat.v("ProductFragment", "initPrice");

        BigDecimal price = null;
        String currency = "";

        BuyResult buyResult = null;

        if (getGlobalCartContext().getCartPriceResponse() != null) {
            buyResult = getGlobalCartContext().getCartPriceResponse();
        } else if (cartPriceResponse != null
                && (getGlobalCartContext().getCartPriceRequestBody() == null
                        || cartPriceResponse.getTransactionKey().equals(getGlobalCartContext().getCartPriceRequestBody().getTransactionKey()))) {
            buyResult = cartPriceResponse;
        }

        if (buyResult != null) {
            CartProduct tempProduct = buyResult.getCart().getProduct(guid);
            if (tempProduct != null) {
                price = tempProduct.getPrice();
                currency = tempProduct.getCurrency();
            }
        }

        updatePriceText(price, currency);
    }

    /**
     * Fields are started again and permissions they asked for are requested now that the screen is
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // init fields
        if (fieldHandler != null) {
            fieldHandler.initializeFields();
            requestRequiredPermissionsNow();
        }

        // Results that arrived while the screen was not resumed were deferred in onActivityResult
        // and are handled here.
        replayDeferredActivityResults();

        if (quickCheckOut != null) {
            quickCheckOut.resetSwipe();
        }

        // onPause stored the session's auth type; when it differs now, the user logged in or out
        // elsewhere and the price must be requested again. Example: paused as NONE, resumed as
        // AUTHORIZATION gives refreshState 1.
        if (authType == null) {
            authType = getGlobalCartContext().getAuthType();
        }

        if (authType != null && authType != SessionManager.getAuthType(getContext())) {
            refreshState = 1;
        }

        // This screen's result is reused only while its transaction key still matches the global
        // request; otherwise a newer cart state exists and the price is marked stale.
        if (cartPriceResponse != null && cartPriceResponse.getTransactionKey() != null) {
            if (getGlobalCartContext().getCartPriceRequestBody() == null
                    || cartPriceResponse.getTransactionKey()
                            .equals(getGlobalCartContext().getCartPriceRequestBody().getTransactionKey())) {
                onCartPriceAvailable(cartPriceResponse);
            } else {
                refreshState = 1;
            }
        }

        // A refresh is scheduled when the price is stale, failed, or no usable result with a
        // transaction key exists.
        if (refreshState != 0 || cartPriceResponse == null
                || cartPriceResponse.getTransactionKey() == null) {
            scheduleRefresh();
        }

        TrackerRegistry.getTracker().trackPageEvent(getLifecycleActivity(),
                getString(R.string.tickeos_tracking_view_product));
        // Categories are filled in before tracking so the tracked product carries them.
        if (cartProduct != null && baseProduct != null) {
            cartProduct.populateCategories(getContext(), baseProduct);

            if (getContext() != null) {
                TrackerRegistry.getTracker().trackCartEvent(
                        getString(R.string.tickeos_tracking_view_product_cart),
                        TrackingProduct.getTrackingProduct(cartProduct, getContext()));
            }
        }
    }

    @Override
    public void onPause() {
        // Fields are paused and the current auth type stored so onResume can detect a login change
        // that happened meanwhile.
        if (fieldHandler != null) {
            fieldHandler.pauseFields();
        }

        authType = SessionManager.getAuthType(getContext());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // When the base class asks for it, the last result is serialized to shared preferences;
        // the branch for request code 27 in onActivityResult reads it back. Complex map key
        // serialization is needed because the result contains maps with non-string keys.
        if (mSaveTempCartPriceResponse && cartPriceResponse != null) {
            GsonBuilder gsonBuilder = new GsonBuilder().enableComplexMapKeySerialization();
            String JSONbackup = gsonBuilder.create().toJson(cartPriceResponse);
            SharedPrefStore.saveString(getContext(), MobileShopPrefKey.TEMP_BUY_RESPONSE, JSONbackup);
        }

        outState.putParcelable(cartProductStateKey, cartProduct);
        outState.putBoolean(localChangesKey, localChanges);
        outState.putString(guidKey, guid);
        outState.putInt(quickBuyTypeKey, buyType);
        outState.putParcelable(quickBuyContextKey, cartContextHolder);
        if (fieldHandler != null) {
            fieldHandler.saveState(outState);
        }
    }

    @Override
    public void onStop() {

        // The pending refresh and all background tasks are stopped so none of their callbacks
        // touch the screen after it stops; the price call itself is cancelled in onDestroyView.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }

        if (priceTask != null) {
            priceTask.cancel(true);
        }

        if (ticketLoadTask != null) {
            ticketLoadTask.cancel(true);
        }

        if (productTask != null) {
            productTask.cancel(true);
        }

        if (topsellerTask != null) {
            topsellerTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // A price call cancelled here marks the price stale, so the next view requests it again.
        if (cartPriceCall != null) {
            cartPriceCall.cancel();
            refreshState = 1;
        }

        pendingFields = null;

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        // Login events only mark the price stale; the listener is registered in onAttach and
        // removed in onDetach so a detached fragment gets no events.
        TickeosLibraryFacade.addLoginListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        TickeosLibraryFacade.removeLoginListener(this);
    }

    @Override
    public void onDestroy() {
        // Inspection and fields are stopped only here, so they keep running while the screen is
        // merely stopped on the back stack.
        if (locationMonitor != null) {
            locationMonitor.stopInspection(getContext(), this);
        }

        if (fieldHandler != null) {
            fieldHandler.destroyFields();
        }

        super.onDestroy();
    }

    /**
     * method to receive result from activities.
     *
     * @param requestCode the request code
     * @param resultCode  request result
     * @param data        the data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marked before the deferral so a deferred result also makes the next onViewCreated set
        // the product up.
        returningFromActivity = true;
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }
        // After a login the returned request and result are handled as if this screen had
        // requested them, using the buy type stored by proceedWithBuy; account errors stop the
        // product from being added again.
        if (requestCode == 31) { // login

            if (resultCode == Activity.RESULT_OK) {
                getGlobalCartContext().setLoginAccepted(true);
                CartState requestBody = data.getParcelableExtra(PurchaseLoginFragment.REQUEST_BODY_EXTRA);
                BuyResult response = data.getParcelableExtra(PurchaseLoginFragment.CART_PRICE_RESPONSE_EXTRA);
                if (response.hasAccountErrors()) {
                    validateCart = false;
                }
                handleCartPriceResponse(buyType, requestBody, response);
            }

        } else if (requestCode == 30) { // customer data

            // After customer data is saved, an optional new user name is stored, the old result is
            // dropped and the purchase restarts with the same buy type, so a fresh price is
            // requested.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    String newUsername = data.getExtras().getString("customerUsername");
                    if (newUsername != null && newUsername.length() > 0) {
                        SessionManager.setUsername(getLifecycleActivity(), newUsername);
                    }
                }
                this.cartPriceResponse = null;
                validateCart = true;
                startBuy(this.buyType);
            }

        } else if (requestCode == 29) { // payment

            // For a quick checkout, the buy data is built from the quick-checkout context and
            // added to the result intent before it is passed on to super; the product is then set
            // up again.
            if (resultCode == Activity.RESULT_OK && cartContextHolder != null) {
                Bundle extras = new Bundle();
                CartContext context = this.getCartContextProvider().getCart();
                BuyRequestBody buyData = this.buildBuyData(context);

                putBuyData(buyData, extras);
                data.putExtra(BaseFragment.EXTRA_EXTRAS, extras);
            }

            setupProduct(null);
        } else if (requestCode == 27) {
            // Restores the result saved in onSaveInstanceState. A successful parse sets
            // refreshState to 0, so onResume reuses it instead of asking the server; malformed
            // JSON is only logged.
            if (SharedPrefStore.hasValue(getContext(), MobileShopPrefKey.TEMP_BUY_RESPONSE)) {
                String backupJSON = SharedPrefStore.loadString(getContext(), MobileShopPrefKey.TEMP_BUY_RESPONSE,
                        null);
                try {
                    cartPriceResponse = GsonHolder.getGson().fromJson(backupJSON, BuyResult.class);
                    if (cartPriceResponse.hasAccountErrors()) {
                        validateCart = false;
                    }
                    refreshState = 0;
                } catch (JsonSyntaxException e) {
                    LogCat.e("ProductFragment", "onActivityResult: read TEMP_BUY_RESPONSE from Prefs failed after update. Exception: "
                            + e.toString());
                }
            }
        } else if (requestCode == 10413) { // external product
            // The returned product's fields are inflated here, so setupProduct below finds
            // fieldsCreated true and does not inflate them again.
            if (data != null && data.hasExtra("EXTERNAL_BASE_PRODUCT")) {
                baseProduct = data.getParcelableExtra("EXTERNAL_BASE_PRODUCT");
                inflateFieldsFor(baseProduct);
                scheduleRefresh();
            }
            setupProduct(null);
        }

        // Every result is also passed to the field handler, so fields that started their own
        // activities receive their data.
        if (fieldHandler != null) {
            fieldHandler.onActivityResult(requestCode, resultCode, data);
        } else {
            LogCat.e("ProductFragment", "onActivityResult: field handler is not initialized");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier identifier, int requestCode, int resultCode, Intent data) {
        if (fieldHandler != null) {
            fieldHandler.handleActivityResult(identifier, requestCode, resultCode, data);
        }
        super.onFieldActivityResult(identifier, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);

        // Field states are refreshed each time the menu is created so fields that depend on menu
        // state stay in sync.
        if (fieldGroup != null) {
            for (LayoutBlockView view : fieldGroup.getBlocks()) {
                view.refreshFieldStates();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Adding a favourite needs backend support and a saleable, not identified, storable
        // product. Saving needs the same and, in addition, a screen opened from an existing
        // favourite.
        boolean favouritesEnabled = BackendManager.getActiveBackend().hasProductFavourites();
        boolean showMenu =
                favouritesEnabled
                        && baseProduct != null
                        && !baseProduct.isUnsaleable()
                        && !baseProduct.isIdentified()
                        && baseProduct.isStorableAsFavorite();

        MenuItem menuItem = menu.findItem(R.id.action_favorite_save);
        if (menuItem != null) {
            menuItem.setVisible(showMenu && favourite != null);
        }

        menuItem = menu.findItem(R.id.action_favorite_add);
        if (menuItem != null) {
            menuItem.setVisible(showMenu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Focus is cleared first so a field commits its pending edit before the form data is read.
        View view = getLifecycleActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        int menuItemId = item.getItemId();
        if (menuItemId == R.id.action_favorite_save) {
            // save favourite
            new FavoriteDialogs.FavoriteProductSaveTask(new WeakReference<>(getContext()))
                    .execute(favourite, fieldHandler.toFormData(true),
                            buildCartProduct(true));
            if (getLifecycleActivity() != null) {
                FavoriteDialogs.favoriteSavedDialog(getLifecycleActivity(), favourite.getFavoriteName()).show();
                return true;
            }
            return false;
        } else if (menuItemId == R.id.action_favorite_add) {
            // add new favourite
            FavoriteDialogs.createFavoriteDialog(this, getLifecycleActivity(),
                    baseProduct.getTicketName(), buildFavouriteAction(), baseProduct.getProductKey(),
                    fieldHandler.toFormData(true)).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Clearing focus makes the focused field commit its text before the purchase reads the
        // form.
        if (getLifecycleActivity() != null) {
            View currentFocus = getLifecycleActivity().getCurrentFocus();

            if (currentFocus != null) {
                currentFocus.clearFocus(); // clear focus here hides the keyboard and save the unsaved change
            }
        }

        int id = v.getId();
        if (id == R.id.btn_continue) {
            TrackerRegistry.getTracker().trackButtonEvent(proceedButton.getTrackingLabel());

            // The proceed button always starts a regular purchase, type 0.
            if (cartProduct != null) {
                startBuy(0);
            }
        } else if (id == R.id.btn_buy_unregistered) {
            TrackerRegistry.getInstance()
                    .trackButtonEvent(getString(R.string.tickeos_tracking_product_button_unregistered));

            updateProgressBar(true, null);

            // A purchase without registration, type 3, starts with the local request cart emptied;
            // resolveBuyStep then switches the session to anonymous.
            if (cartPriceRequest != null) {
                cartPriceRequest.getCart().clear();
            }

            startBuy(3);
        }
    }

    /**
     * Clearing the local cart and accepting the login make needsLogin return false for an
     * anonymous session. Example: anonymous session with the cart cleared and login accepted gives
     * no login screen. refreshState 1 forces proceedWithBuy to request a new price instead of
     * reusing the old result.
     */
    private void logoutAndReset() {
        buyType = 0;
        SessionManager.setAnonymous(getLifecycleActivity());
        cartPriceRequest.getCart().clear();
        getGlobalCartContext().setLoginAccepted(true);
        refreshState = 1;
    }

    @Override
    public final void onFieldChanged(LayoutFieldView field) {
        if (!updatingFields) {
            if (fieldsCreated) {
                localChanges = true;
            }
            scheduleRefresh();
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
     * Always marks the price stale; before the view exists nothing is posted, and onResume
     * schedules the refresh later because refreshState is not 0.
     */
    private void scheduleRefresh() {
        refreshState = 1;

        if (viewCreated) {
            postRefresh();
        }
    }

    /**
     * Only when opened from a favourite and the handler reports changed fields is the favourite
     * silently updated with the current form and product.
     */
    private void saveAsFavourite() {
        if (favourite != null && fieldHandler.isModified()) {
            new FavoriteDialogs.FavoriteProductSaveTask(new WeakReference<>(getContext()))
                    .execute(favourite, fieldHandler.toFormData(true),
                            buildCartProduct(true));
        }
    }

    /**
     * Runs only for origin "timetable" and a product with a validation date. A date slider
     * controller is built only to read the interval and the day ranges in the past and future. The
     * hint dialog appears when the stored preference or the backend's forced flag allows it, the
     * product has a hint, and the interval is the first literal, or the second literal with both
     * ranges at 0.
     */
    private void checkValidityHint() {
        if ("timetable".equals(origin)) {
            if (baseProduct != null && baseProduct.getValidationDate() != null) {
                DateSliderController validitySelector = DateSliderController.create(
                        baseProduct.getValidationDate(), true);
                validitySelector.setDateListener(new DateSliderCallback(getLifecycleActivity()));
                validitySelector.rebuildRanges();

                // The preference is read again on every call, so only the dialog's own button
                // turns the hint off for later screens.
                showValidityHint = SharedPrefStore.loadBoolean(
                        getLifecycleActivity().getApplicationContext(),
                        MobileShopPrefKey.SHOW_VALIDITY_HINT, true);

                if (BackendManager.getActiveBackend().isValidityHintForced()) {
                    showValidityHint = true;
                }

                String mode = validitySelector.getInterval();
                int rangeLimitTo = validitySelector.getDaysInFuture();
                int rangeStart = validitySelector.getDaysInPast();

                if (mode != null && showValidityHint && baseProduct.hasInstantlyValidityHint()) {
                    if (mode.equals("Sofort")
                            || (mode.equals("Tag") && rangeLimitTo == 0 && rangeStart == 0)) {
                        showValidityHint();
                        TrackerRegistry.getTracker().trackErrorEvent(
                                "global",
                                baseProduct.getInstantlyValidityHint());
                        showValidityHint = false;
                    }
                }
            }
        }
    }

    private void showValidityHint() {
        // The dismiss-for-good button is offered only when the backend does not force the hint;
        // pressing it stores false in preferences so later checks skip the dialog.
        AlertDialog.Builder builder = ErrorDialog.createErrorBuilder(this.mActivity);
        builder.setTitle(R.string.validity_hint_title);
        builder.setMessage(baseProduct.getInstantlyValidityHint());

        if (!BackendManager.getActiveBackend().isValidityHintForced()) {
            builder.setNegativeButton(R.string.validity_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getLifecycleActivity() != null) {
                                SharedPrefStore.saveBoolean(getLifecycleActivity().getApplicationContext(),
                                        MobileShopPrefKey.SHOW_VALIDITY_HINT, Boolean.FALSE);
                            }
                        }
                    });
        }
        builder.show();
    }

    /**
     * The request body is copied through a Parcel, so later edits to cartPriceRequest do not
     * change the global cart context's body. The parcel is recycled after the copy. Without cart
     * sync this product's guid is then removed from the copy, so only the fresh product is
     * added back by the callers.
     */
    private void saveCartPriceRequest() {
        CartState cartState = getGlobalCartContext().getCartPriceRequestBody();

        Parcel parcel = Parcel.obtain();
        cartPriceRequest = ParcelUtils.copyParcelable(parcel,
                cartState, CartState.class.getClassLoader());

        parcel.recycle();

        if (!BackendManager.getActiveBackend().isCartSyncEnabled()) {
            // This call changes only the copy, so the global cart's body keeps the product.
            cartPriceRequest.getCart().removeProduct(guid);
        }
    }

    /**
     * validates products before Buy-Process; is cancelable.
     */
    private void preValidateProduct() {

        // With a ticket action these checks are skipped so a price can be requested right after
        // the product loads. Otherwise nothing is sent when the screen is hidden, the price is
        // current, or the product cannot be sold.
        if (ticketAction == null) {
            if (!isVisible() || refreshState == 0 || fieldHandler == null) {
                return;
            }

            if (baseProduct == null || baseProduct.isUnsaleable()) {
                return;
            }
        }

        if (cartPriceCall != null) {
            // cancel running validation
            cartPriceCall.cancel();
        }

        // validate returns true when a field has errors; here it does not show them, unlike the
        // call in startBuy. buildCartProduct also replaces this.cartProduct with the new product.
        boolean invalid = fieldHandler.validate(false);
        CartProduct cartProduct = buildCartProduct(false);
        final int step;

        if (cartProduct == null) {
            LogCat.e("ProductFragment", "preValidateProduct: message= cardProd == null");
            return;
        }

        // prepare cart
        saveCartPriceRequest();
        // The product is added to a fresh copy of the global request, with categories, update time
        // and default parameters filled in first.
        cartProduct.populateCategories(getContext(), baseProduct);
        cartProduct.updateLastUpdatedInCart();
        cartProduct.setParamsIfEmpty(baseProduct.getParams());
        cartPriceRequest.getCart().addProduct(cartProduct);

        // Set to 0 before the request, so any edit during the request sets it back to 1 and
        // schedules another one; a failure sets it to 2.
        refreshState = 0;

        // Price and buttons stay hidden or disabled until resetTask of this call shows the price
        // again and onCartPriceAvailable enables the buttons.
        updateProgressBar(true, null);
        setPriceVisible(false);
        setProceedEnabled(false);
        setCheckoutEnabled(false);

        // anonymous purchase is possible while the customer is not logged in
        boolean anonymousPurchase = false;
        // Anonymous pricing requires valid fields, guest checkout, an anonymous product, a server
        // anonymous type other than "none", and a session that is NONE or ANONYMOUS. Step is 2 for
        // that case, -1 for a product without required authentication whose fields are invalid,
        // else 0. Example: a logged-in user with valid fields gives step 0.
        if (!invalid
                && BackendManager.getActiveBackend().hasGuestCheckout()
                && baseProduct.isAnonymous()
                && !"none".equals(ServerTime.getAnonymousType(getLifecycleActivity()))) {
            MobileShopAuthType type = SessionManager.getAuthType(getLifecycleActivity());
            anonymousPurchase = type == MobileShopAuthType.NONE || type == MobileShopAuthType.ANONYMOUS;
        }

        if (anonymousPurchase) {
            step = 2;
        } else if (!baseProduct.isNeedsAuthentication() && invalid) {
            step = -1;
        } else {
            step = 0;
        }

        ConfirmationRequest confirmation = ConfirmationRequest.create(mActivity, cartPriceRequest, step);
        // Unlike requestCartPrice, a success here only updates the price and never continues the
        // purchase.
        cartPriceCall = new AsyncHttpRequest<BuyResult>(this) {
            @Override
            protected void onSuccess(BuyResult product) {
                onCartPriceAvailable(product);
            }

            @Override
            protected void resetTask() {
                if (cartPriceCall == this) {
                    cartPriceCall = null;
                    updateProgressBar(false, null);
                    setPriceVisible(true);
                }
                super.resetTask();
            }

            @Override
            protected void onRequestError(BaseHttpResponse result) {
                refreshState = 2;
                super.onRequestError(result);
            }
        }.execute(confirmation);
    }

    private void startBuy(int type) {
        // Each early exit resets the swipe so quick checkout returns to its start position when no
        // purchase starts.
        if (fieldHandler == null || baseProduct == null || baseProduct.isUnsaleable()) {
            if (quickCheckOut != null) {
                quickCheckOut.resetSwipe();
            }
            return;
        }

        if (ticketInspectionActive) {
            InfoDialog.createInfoBuilder(mActivity)
                    .setMessage(R.string.dialog_ticket_inspection_in_progress_buy)
                    .setTitle(R.string.dialog_ticket_inspection_in_progress_title)
                    .create()
                    .show();
            if (quickCheckOut != null) {
                quickCheckOut.resetSwipe();
            }
            return;
        }

        // Errors are shown at the fields and the view scrolls to the first one.
        if (fieldHandler.validate(true)) {
            ViewUtils.hideSoftKeyboard(getLifecycleActivity());
            ViewUtils.scrollToErrorField(fieldHandler, parentScrollView);
            updateProgressBar(false, null);
            return;
        }

        // A current result with errors blocks the purchase and shows them. Without a result the
        // product is priced now. With a result, a similar purchase that is not yet confirmed asks
        // first. Example: the server flagged a similar purchase and the activity exists, so the
        // dialog appears instead of buying.
        if (refreshState == 0 && !collectErrors(cartPriceResponse, guid).isEmpty()) {
            // abort
            ViewUtils.hideSoftKeyboard(getLifecycleActivity());
            setPendingFields(collectErrors(cartPriceResponse, guid));
            ViewUtils.scrollToErrorField(fieldHandler, parentScrollView);
        } else if (cartPriceResponse == null) {
            CartProduct cartProduct = buildCartProduct(false);
            applyCartPrice(cartProduct, type);
        } else {
            CartProduct p = cartPriceResponse.getCart().getProduct(guid);
            if (p == null || !p.isSimilarPurchase() || p.isSimilarPurchaseConfirmed() || getLifecycleActivity() == null) {
                // apply valid price
                CartProduct cartProduct = buildCartProduct(false);
                applyCartPrice(cartProduct, type);
            } else {
                // ask for similar purchase
                showSimilarPurchaseDialog(type);
            }
        }
    }

    /**
     * The neutral button confirms on the stored result and marks the newly built product as
     * similar and confirmed, so the same check passes on the next request. The positive button
     * opens the ticket list, and the negative button leaves the form unchanged.
     */
    private void showSimilarPurchaseDialog(final int buyTypeFinal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        builder.setTitle(R.string.dialog_similar_purchase_title);
        builder.setMessage(R.string.dialog_similar_purchase_confirmation);
        builder.setNeutralButton(getLifecycleActivity().getString(R.string.dialog_similar_purchase_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CartProduct product = cartPriceResponse.getCart().getProduct(guid);
                        if (product != null) {
                            product.markSimilarPurchaseConfirmed();
                            // apply valid price
                            CartProduct cartProduct = buildCartProduct(false);
                            if (cartProduct != null) {
                                cartProduct.markSimilarPurchase();
                                cartProduct.markSimilarPurchaseConfirmed();
                                applyCartPrice(cartProduct, buyTypeFinal);
                            }
                        }
                    }
                });
        builder.setPositiveButton(getLifecycleActivity().getString(R.string.dialog_similar_purchase_show_existing),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // show existing tickets
                        Intent intent = TickeosLibraryFacade.getRegisteredIntent(
                                "de.rendavia.mticket.TickeosLibrary.TICKETLIST."
                                + BackendManager.getActiveBackend().getId());
                        // When no registered ticket list activity can be started, the screen pops
                        // back if it was opened from the ticket list, and otherwise adds the
                        // ticket pager on its valid tab.
                        if (!startIntent(intent)) {
                            if (getTargetFragment() instanceof TicketListFragment) {
                                getEosFragmentManager().popBackStack();
                            } else {
                                // add ticket list as a new fragment showing the valid tickets tab
                                FragmentNavigator fm = getEosFragmentManager();
                                Bundle bundle = new Bundle();
                                bundle.putInt("de.rendavia.mticket.TickeosLibrary.TICKETLIST_TAB",
                                        TicketListTabId.VALID.toInt());
                                fm.addFragment(new TicketListPagerFragment(), bundle, "TicketListPagerFragment");
                            }
                        }
                    }
                });
        builder.setNegativeButton(getLifecycleActivity().getString(R.string.dialog_similar_purchase_change_product),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // just dismiss
                    }
                });
        builder.create().show();
    }

    private void applyCartPrice(CartProduct cartProduct, int buyTypeFinal) {
        if (cartProduct == null) {
            LogCat.w("ProductFragment", "validateProduct: cartProd == null");
            return;
        }

        // Currency and starting price from the base product are provisional values on the request
        // entry; the server result decides the shown price.
        cartProduct.populateCategories(getContext(), baseProduct);
        cartProduct.setCurrency(baseProduct.getCurrency());
        cartProduct.setPrice(baseProduct.getStartingPrice());
        cartProduct.setParamsIfEmpty(baseProduct.getParams());

        saveCartPriceRequest();

        if (getContext() != null) {
            TrackerRegistry.getTracker().trackCartEvent(
                    getString(R.string.tickeos_tracking_add_product_to_cart),
                    TrackingProduct.getTrackingProduct(cartProduct, getContext()));
        }

        // When validateCart is false the request copy is sent without adding this product again.
        if (validateCart) {
            cartPriceRequest.getCart().addProduct(cartProduct);
        }

        cartProduct.updateLastUpdatedInCart();

        proceedWithBuy(buyTypeFinal);
    }

    /**
     * Without a result, or a result without a cart, this falls back to a price refresh instead of
     * submitting.
     */
    private void submitCart(final int buyType) {
        setProceedEnabled(false);
        setCheckoutEnabled(true);

        if (cartPriceResponse == null || cartPriceResponse.getCart() == null) {
            preValidateProduct();
            return;
        }
        OrderRequest orderRequest = new OrderRequest(
                getLifecycleActivity(),
                cartPriceRequest.getCart().getProduct(guid)
        );
        // On success the server's parameters are copied into both the result and the request entry
        // for this guid, validated is set, and applyCartPrice runs again with the stored product,
        // so proceedWithBuy now passes the subproduct check. resetTask enables both buttons again
        // whether or not the order succeeded.
        new AsyncHttpRequest<ProductWithErrors>(this) {
            @Override
            protected void onSuccess(final ProductWithErrors order) {
                cartPriceResponse.getCart().getProduct(guid).setParams(order.getProduct().getParams());
                cartPriceRequest.getCart().getProduct(guid).setParams(order.getProduct().getParams());
                validated = true;
                applyCartPrice(ProductFragment.this.cartProduct, buyType);
            }

            @Override
            protected void resetTask() {
                setProceedEnabled(true);
                setCheckoutEnabled(true);
                super.resetTask();
            }
        }.execute(orderRequest);
    }

    private void proceedWithBuy(int buyType) {
        // A product that allows subproducts is submitted once per price result before buying;
        // onCartPriceAvailable clears validated again.
        if (fieldHandler.isSubproductsAllowed() && !validated) {
            submitCart(buyType);
            return;
        }

        // Stored so the login and customer-data results can continue with the same buy type.
        this.buyType = buyType;
        // Must run before needsLogin: for type 3 it switches to anonymous, empties the cart and
        // accepts the login, which is what makes needsLogin return false.
        int nextState = resolveBuyStep(buyType);
        boolean loginNeeded = needsLogin(buyType);

        // Login opens with the prepared request and reports back under request code 31. Otherwise
        // a current result with no call running is reused; else a new price is requested. Example:
        // buy type 3 gives step 2, and because refreshState is 1 a new request with step 2 is
        // sent.
        if (loginNeeded) {
            Fragment login = new PurchaseLoginFragment(cartPriceRequest);
            login.setTargetFragment(this, 31);
            getEosFragmentManager().replaceFragmentAndBackStack(login, "BaseLoginFragment");
        } else if (cartPriceResponse != null && cartPriceCall == null && refreshState == 0) {
            // can reuse validation - no need to wait and update price_response
            handleCartPriceResponse(buyType, cartPriceRequest, cartPriceResponse);
        } else {
            // validate cart (update price)
            requestCartPrice(buyType, cartPriceRequest, nextState);
        }
    }

    private int resolveBuyStep(int buyType) {
        int nextState;

        // Only type 3 has a side effect here; it also selects step 2 instead of 1.
        if (buyType == 3) {
            logoutAndReset();
            nextState = 2;
        } else {
            nextState = 1;
        }
        return nextState;
    }

    private boolean startIntent(Intent intent) {
        if (intent == null)
            return false;
        // The copy leaves the registered intent unchanged while the backend id and refresh flag
        // are added.
        Intent newIntent = new Intent(intent);
        newIntent.putExtra("de.rendavia.mticket.TickeosLibrary.BACKEND", BackendManager.getActiveBackend().getId());
        newIntent.putExtra("refreshTicketList", true);
        try {
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace("ProductFragment", e);
            return false;
        }
        return true;
    }

    /**
     * Type 2 never asks for login, a NONE session always does, and any other auth type except
     * ANONYMOUS never does. An anonymous session needs login when the local request cart has
     * products, or when login was not accepted and the anonymous type is not "active_remember".
     * Example: anonymous, empty cart, login accepted gives false.
     */
    private boolean needsLogin(int buyType) {
        boolean loginNeeded = false;

        if (buyType != 2) {
            MobileShopAuthType type = SessionManager.getAuthType(getLifecycleActivity());
            if (type == MobileShopAuthType.NONE) {
                loginNeeded = true;
            } else if (type == MobileShopAuthType.ANONYMOUS) {
                if (cartPriceRequest != null && cartPriceRequest.getCart().hasProducts()) {
                    loginNeeded = true;
                } else if (!getGlobalCartContext().isLoginAccepted()
                        && !"active_remember".equals(ServerTime.getAnonymousType(getLifecycleActivity()))) {
                    loginNeeded = true;
                }
            }
        }
        return loginNeeded;
    }

    private void requestCartPrice(final int buyType, final CartState requestBody, int step) {
        // Works like preValidateProduct, but a success also continues the purchase with the same
        // buy type and request body.
        if (cartPriceCall != null) {
            cartPriceCall.cancel();
        }
        refreshState = 0;
        updateProgressBar(true, null);
        setPriceVisible(false);
        // Disables both buttons, hides navigation and marks fields loading until resetTask of this
        // call ends it.
        setLoading(true);

        ConfirmationRequest confirmation = ConfirmationRequest.create(getLifecycleActivity(), requestBody, step);
        cartPriceCall = new AsyncHttpRequest<BuyResult>(this) {
            @Override
            protected void onSuccess(BuyResult result) {
                onCartPriceAvailable(result);
                handleCartPriceResponse(buyType, requestBody, result);
            }

            @Override
            protected void resetTask() {
                if (cartPriceCall == this) {
                    cartPriceCall = null;
                    setLoading(false);
                    updateProgressBar(false, null);
                    setPriceVisible(true);
                }
                super.resetTask();
            }

            @Override
            protected void onRequestError(BaseHttpResponse result) {
                refreshState = 2;
                super.onRequestError(result);
            }
        }.execute(confirmation);
    }

    private void handleCartPriceResponse(int quickBuyAfterAuth,
            CartState buyDataRequest,
            BuyResult buyDataResult) {
        CartProvider cartProvider;
        CartContext buyContext;

        // Buy types 1 and 2 work on a copy of the global context stored in cartContextHolder, so
        // quick checkout does not change the visible cart. Type 2 also switches the session to
        // anonymous and the chosen preview payment is set on the copy.
        if (quickBuyAfterAuth != 1 && quickBuyAfterAuth != 2) {
            cartProvider = super.getCartContextProvider();
            buyContext = getGlobalCartContext();
        } else {
            // quick checkout works on a copy of the global cart context
            cartProvider = this.getCartContextProvider();
            buyContext = getGlobalCartContext().copy();

            cartContextHolder.setCart(buyContext);
            if (quickBuyAfterAuth == 2) {
                SessionManager.setAnonymous(this.mActivity);
            }
            buyContext.setPayment(selectedPayment);
        }

        // With errors nothing is stored and the fields show them; the purchase stops here.
        List<ValidationError> errors = collectErrors(buyDataResult, guid);

        if (!errors.isEmpty()) {
            setPendingFields(collectErrors(buyDataResult, guid));
        } else {
            // A successful regular purchase resets this screen's state, so coming back starts from
            // the cart's copy with a new price.
            if (quickBuyAfterAuth == 0) {
                localChanges = false;
                cartPriceResponse = null;
                validateCart = true;
                cartPriceRequest = null;
                authType = null;
            }

            // Result, request and current auth type go into the chosen context before credits are
            // loaded; handleCartValidity runs once they arrive.
            buyContext.setCartPriceResponse(buyDataResult, getContext());
            buyContext.setCartPriceRequestBody(buyDataRequest);
            buyContext.setAuthType(SessionManager.getAuthType(getContext()));
            applyCreditsAndValidate(quickBuyAfterAuth, buyDataResult, cartProvider, buyContext);
        }
    }

    private void handleCartValidity(int quickBuyAfterAuth,
            BuyResult responseState,
            CartProvider cartProvider,
            CartContext cartContext) {
        // The next step is resolved from the result and the login need. Case 4 picks a payment if
        // none is set; quick checkout either copies its context into the global one and shows the
        // summary when required consents exist but consent is off in the backend, or buys
        // directly. Case 2 opens the payment list, case 3 shows the missing payment dialog, and
        // case 1 opens customer data under request code 30.
        int nextStep = ProductStateResolver.resolveProductState(responseState, cartProvider,
                needsLogin(quickBuyAfterAuth));
        switch (nextStep) {
            case 4:
                if (cartContext.getPayment() == null) {
                    cartContext.setPayment(PaymentSelector.selectPayment(responseState.getPaymentMethods()));
                }

                if (quickBuyAfterAuth == 2 || quickBuyAfterAuth == 1) {
                    CartContext buyContextProvider = cartProvider.getCart();

                    if (RequiredConsents
                            .hasRequiredConsents(buyContextProvider.getCartPriceResponse().getCart()
                                    .getSummary().getLayoutBlocks())
                            && !BackendManager.getActiveBackend().isCustomerConsentEnabled()) {
                        // Maps buy type 1 to AUTHORIZATION and 2 to ANONYMOUS; NONE cannot occur
                        // inside this branch.
                        MobileShopAuthType authType = quickBuyAfterAuth == 1
                                ? MobileShopAuthType.AUTHORIZATION : quickBuyAfterAuth == 2
                                        ? MobileShopAuthType.ANONYMOUS : MobileShopAuthType.NONE;
                        getGlobalCartContext().setAuthType(authType);
                        getGlobalCartContext().setCartPriceRequestBody(buyContextProvider.getCartPriceRequestBody());
                        getGlobalCartContext().setCartPriceResponse(buyContextProvider.getCartPriceResponse(),
                                getContext());
                        getGlobalCartContext().setPayment(buyContextProvider.getPayment());
                        super.showSummaryFragment();
                    } else {
                        BuyRequestBody buyData = this.buildBuyData(buyContextProvider);
                        executeBuyRequest(cartProvider, buyData);
                    }
                } else {
                    showSummaryFragment();
                }
                break;
            case 2:
                startFragment(new PaymentListFragment(false), "PaymentListFragment");
                break;
            case 3:
                int redirectToPaymentTextId = R.string.tickeos_msg_missing_payments;
                // Sessions of type TCONNECT get their own text for the missing payment message.
                if (SessionManager.getAuthType(getContext()) == MobileShopAuthType.TCONNECT) {
                    redirectToPaymentTextId = R.string.tickeos_msg_missing_payments_tconnect;
                }
                ErrorDialog
                        .buildMessageResDialog(this.getContext(), redirectToPaymentTextId)
                        .setTitle(R.string.tickeos_title_missing_payments)
                        .show();
                TrackerRegistry.getTracker().trackErrorEvent(
                        "global",
                        getString(redirectToPaymentTextId));
                break;
            case 1:
                AuthenticatedLayout authenticatedLayout = new AuthenticatedLayout(responseState.getAccountFields());
                ArrayList accountErrors = new ArrayList<>(responseState.getAccountErrors());
                Fragment customerData = new CustomerDataFragment(accountErrors, authenticatedLayout);
                customerData.setTargetFragment(this, 30);
                mActivity.getEosFragmentManager().replaceFragmentAndBackStack(customerData, "CustomerDataFragment");
                break;
            default:
                LogCat.e("ProductFragment", "handleCartValidityInfo: unknown nextStep="
                        .concat(String.valueOf(nextStep)));
        }
    }

    private boolean isPersonalizationEnabled() {
        // Returns true when the field is missing, has no value, parses as true, or equals "-1".
        // Example: "false" gives false, while "-1" and "true" give true.
        FieldIdentifier fieldIdentifier = new FieldIdentifier(
                baseProduct.getProductKey(),
                "fields",
                "personalization_switch");
        LayoutFieldView fieldView = fieldHandler.getField(fieldIdentifier);
        return fieldView == null || fieldView.getViewType().getValue() == null
                || Boolean.valueOf(fieldView.getViewType().getValue())
                || fieldView.getViewType().getValue().equals("-1");
    }

    /**
     * Needs a result and a payment on the context, because the transaction key, total price and
     * payment id are read from them. The cart comes from the request body, and consents come from
     * the summary layout blocks of the result.
     */
    private BuyRequestBody buildBuyData(CartContext cartContext) {
        BuyRequestBody buyData = new BuyRequestBody();
        buyData.applyCart(cartContext.getCartPriceRequestBody().getCart());
        buyData.setTransactionKey(cartContext.getCartPriceResponse().getTransactionKey());
        buyData.setTotalPrice(cartContext.getCartPriceResponse().getCart().getTotalPrice());
        buyData.putPaymentMethod("id", cartContext.getPayment().getId());

        HashMap<String, String> paymentExtras = new HashMap<>(2);
        PaymentExtrasBuilder.addPaymentExtras(this.mActivity, cartContext.getPayment(), paymentExtras);

        buyData.addPaymentMethods(paymentExtras);
        RequiredConsents.sendRequiredConsents(buyData,
                cartContext.getCartPriceResponse().getCart().getSummary().getLayoutBlocks());
        return buyData;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        getNavigationController().reset();

        // A standalone screen keeps the navigation title empty because its content is hidden.
        if (!standalone) {
            getNavigationController().setTitle(R.string.headline_product);
        }
    }

    /**
     * The fields are written into a JSON object and read back with Gson as a product, then guid,
     * anonymous flag and origin are set. forFavourite is passed to writeFields. Without a handler
     * the result is null, and this.cartProduct is set to null too.
     */
    private CartProduct buildCartProduct(boolean forFavourite) {
        CartProduct cartProduct = null;

        if (fieldHandler != null) {
            JsonObject object = new JsonObject();
            fieldHandler.writeFields(object, false, forFavourite);

            cartProduct = GsonHolder.getGson().fromJson(object, CartProduct.class);
            cartProduct.setGuid(guid);
            cartProduct.setPurchaseableAnonymous(baseProduct.isAnonymous());
            if (origin != null) {
                cartProduct.setOrigin(origin);
            }
        }

        this.cartProduct = cartProduct;
        return cartProduct;
    }

    /**
     * Buttons are enabled and validated is cleared so a subproduct order is submitted again. The
     * transaction key is written into both request bodies before the result is stored. For this
     * guid's product the price, warnings, corrections, payment preview and credits are updated.
     */
    private void onCartPriceAvailable(BuyResult buyResult) {
        setProceedEnabled(true);
        setCheckoutEnabled(true);
        validated = false;
        updateCartRequestIds(buyResult);
        cartPriceResponse = buyResult;

        if (buyResult.hasAccountErrors()) {
            validateCart = false;
        }

        CartProduct tmpProduct = cartPriceResponse.getCart().getProduct(guid);
        if (tmpProduct != null) {
            updatePriceText(tmpProduct.getPrice(), tmpProduct.getCurrency());
            checkCartProductPrice(tmpProduct);

            if (fieldHandler != null && tmpProduct.hasCorrections()) {
                fieldHandler.applyCorrections(tmpProduct.getCorrections());
            }
            if (baseProduct != null) {
                updatePayment(cartPriceResponse, baseProduct.isAnonymous());
            }
            loadCredits();
        } else {
            LogCat.w("ProductFragment", "onCartPriceAvailable: cartProd is null for guid:" + guid);
        }

        priceCheckPending = false;
    }

    /**
     * The result arrives in onCreditsLoaded; an earlier credit load is cancelled first so only the
     * latest one updates the button.
     */
    private void loadCredits() {
        if (priceTask != null) {
            priceTask.cancel(true);
        }
        if (getContext() != null) {
            priceTask = new LoadCreditsTask(this, getContext().getApplicationContext())
                    .execute();
        }
    }

    /**
     * Keeps both the local and the global request on the server's transaction key, so onResume and
     * initPrice can match the result to the current cart.
     */
    private void updateCartRequestIds(BuyResult buyResult) {
        if (cartPriceRequest != null) {
            cartPriceRequest.setTransactionKey(buyResult.getTransactionKey());
        }

        if (getGlobalCartContext().getCartPriceRequestBody() != null) {
            getGlobalCartContext().getCartPriceRequestBody().setTransactionKey(buyResult.getTransactionKey());
        }
    }

    /**
     * Runs only for the first result of a library product without product errors. A library price
     * lower than the server's price shows the product's hint, when it has one. Example: library
     * price 2.50 and server price 2.80 show the hint. The currency warning appears only when no
     * price warning was shown and the currencies differ.
     */
    private void checkCartProductPrice(CartProduct cartProduct) {

        if (!priceCheckPending || cartProduct.hasErrors() || libraryProduct == null) {
            return;
        }

        boolean priceWarningDisplayed = false;

        if (libraryProduct.hasPrice() && libraryProduct.getPrice().compareTo(cartProduct.getPrice()) < 0) {
            if (baseProduct != null && baseProduct.hasDivergentPriceHint()) {
                ErrorDialog.createErrorBuilder(getLifecycleActivity())
                        .setTitle(R.string.error_price_dismatch_title)
                        .setMessage(baseProduct.getDivergentPriceHint())
                        .show();
                TrackerRegistry.getTracker().trackErrorEvent(
                        "global",
                        baseProduct.getDivergentPriceHint());
                priceWarningDisplayed = true;
            }
        }

        Currency currency = Currency.getInstance(cartProduct.getCurrency());

        if (!priceWarningDisplayed && libraryProduct.hasCurrency()
                && !libraryProduct.getCurrency().equals(currency)) {
            AlertDialog.Builder priceErrorDialog = ErrorDialog.createErrorBuilder(getLifecycleActivity())
                    .setTitle(R.string.error_currency_dismatch_title);
            priceErrorDialog.setMessage(R.string.error_currency_dismatch).show();
            TrackerRegistry.getTracker().trackErrorEvent(
                    "global",
                    getString(R.string.error_currency_dismatch));
        }
    }

    /**
     * A non-authorized session with anonymous type "active_ask" only shows the unregistered button
     * and leaves quick checkout as it is. Otherwise the preferred payment from the quick-checkout
     * preferences is looked up among the filtered options. No match hides quick checkout; a match
     * becomes selectedPayment, sets buyType and shows the preview.
     */
    private void updatePayment(BuyResult buyResult, boolean anonymousProduct) {
        MobileShopAuthType authType = SessionManager.getAuthType(getContext());
        if (authType != MobileShopAuthType.AUTHORIZATION
                && ServerTime.getAnonymousType(getContext()).equals("active_ask")) {
            updateLoginButton(true, anonymousProduct);
            return;
        }

        List<PaymentMethod> availablePayments = getPaymentOptions(buyResult);
        String preferredPaymentId = new PaymentActions(new QuickCheckoutPreferences(getContext())).getLabel();

        PaymentOptionUtils paymentOptionUtils = new PaymentOptionUtils();
        PaymentMethod paymentToPreview = paymentOptionUtils.findPaymentOption(availablePayments, preferredPaymentId);

        if (paymentToPreview == null) {
            if (SessionManager.getAuthType(getContext()) != MobileShopAuthType.AUTHORIZATION
                    && ServerTime.getAnonymousType(getContext()).equals("active_remember")) {
                updateLoginButton(true, anonymousProduct);
            } else {
                updateLoginButton(false, anonymousProduct);
            }

            hideCheckout();
        } else {
            selectedPayment = paymentToPreview;
            updateLoginButton(false, anonymousProduct);
            setBuyTypeFromAuth();
            showQuickCheckout(buyResult, paymentToPreview);
        }
    }

    private void updateLoginButton(boolean showLogin, boolean anonymousProduct) {
        // Visible only when guest checkout exists, the product is anonymous, login was not yet
        // accepted, and the caller asks for it.
        int loginVisibility =
                BackendManager.getActiveBackend().hasGuestCheckout() && anonymousProduct
                        && !getGlobalCartContext().isLoginAccepted() && showLogin
                        ? View.VISIBLE : View.GONE;

        if (buyUnregisteredButton != null) {
            buyUnregisteredButton.setVisibility(loginVisibility);
        }
    }

    private void showQuickCheckout(BuyResult buyResult, PaymentMethod selectedPayment) {
        // Fee text and consent read selectedPayment, which updatePayment sets just before this
        // call.
        updateFeeText();
        updateConsent(buyResult);
        quickCheckOut.showPaymentOption(buyResult, selectedPayment, guid);
    }

    /**
     * Decides what onPaymentSelected passes to startBuy: 1 for an authorized session, 2 for an
     * anonymous product, else 0.
     */
    private void setBuyTypeFromAuth() {
        if (SessionManager.getAuthType(getContext()) == MobileShopAuthType.AUTHORIZATION) {
            buyType = 1;
            return;
        }
        if (baseProduct.isAnonymous()) {
            buyType = 2;
            return;
        }
        buyType = 0;
    }

    private void updateConsent(BuyResult response) {
        // Shown only with backend consent enabled and a result; the label and personalization flag
        // come from the current payment and fields.
        if (!BackendManager.getActiveBackend().isCustomerConsentEnabled() || response == null) {
            consentView.setVisibility(View.GONE);
        } else {
            consentView.setVisibility(View.VISIBLE);
            consentView.showPaymentConsent(
                    mActivity,
                    response,
                    selectedPayment,
                    paymentLabel(selectedPayment),
                    isPersonalizationEnabled());
        }

    }

    private void updateFeeText() {
        // The fee text is shown only when the selected payment has a quick-checkout fee.
        if (selectedPayment != null && selectedPayment.hasFee() && selectedPayment.getFee().hasQuickCheckout()) {
            quickBuyFeeText.setText(selectedPayment.getFee().getQuickCheckout());
            quickBuyFeeText.setVisibility(View.VISIBLE);
        } else {
            quickBuyFeeText.setVisibility(View.GONE);
        }
    }

    private void setProceedEnabled(boolean isProceedEnable) {
        if (proceedButton != null) {
            proceedButton.setEnabled(isProceedEnable);
        }
    }

    private void setCheckoutEnabled(boolean isCheckoutEnable) {
        if (quickCheckOut != null) {
            quickCheckOut.setEnabled(isCheckoutEnable);
        }
    }

    private void hideCheckout() {
        if (quickCheckOut != null) {
            quickCheckOut.setVisibility(View.GONE);
        }
    }

    private void setEmptyVisibility(int visibility) {
        if (emptyView != null) {
            emptyView.setVisibility(visibility);
        }
    }

    private void setPriceVisible(boolean isPriceVisible) {
        // Swaps progress bar and price; does nothing until inflateFieldsFor has found both views.
        if (navigationPriceView != null && progressBar != null) {
            if (isPriceVisible) {
                progressBar.setVisibility(View.GONE);
                navigationPriceView.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                navigationPriceView.setVisibility(View.GONE);
            }
        }

    }

    private void setNavigationVisibility(int visibility) {
        if (navigationGroup != null) {
            navigationGroup.setVisibility(visibility);
        }
    }

    private void showProceedButton() {
        if (proceedButton != null) {
            proceedButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives "name (hint)" when the payment has a hint text and an empty string otherwise, even
     * though the name exists.
     */
    private static String paymentLabel(PaymentMethod selectedPayment) {
        if (selectedPayment.hasHintText()) {
            return selectedPayment.getName() + " (" + selectedPayment.getHintText() + ")";
        }
        return "";
    }

    private List<PaymentMethod> getPaymentOptions(BuyResult buyResult) {
        PaymentOptionUtils paymentOptionUtils = new PaymentOptionUtils();

        // The anonymous flag is passed only when both the base product and the cart product allow
        // anonymous purchase.
        List<PaymentMethod> payments = paymentOptionUtils.filterPaymentOptions(
                buyResult.getPaymentMethods(),
                buyResult,
                SessionManager.getAuthType(getLifecycleActivity()),
                cartProduct.getGuid(),
                Boolean.valueOf(baseProduct.isAnonymous() && cartProduct.isPurchaseableAnonymous()),
                priceFormatHelper,
                ServerTime.getAnonymousType(getContext()));
        return payments;
    }

    @Override
    public void onCreditsLoaded(List<NamedItem> credits) {
        CartProduct product = cartPriceResponse != null ?
                cartPriceResponse.getCart().getProduct(guid) : null;

        ProductKey productKey = baseProduct != null ? baseProduct.getProductKey() : null;
        int nextState = ProductStateResolver.resolveProductState(cartPriceResponse,
                super.getCartContextProvider(),
                needsLogin(0));
        BigDecimal price = product != null ? product.getPrice() : null;
        proceedButton.updateForStep(nextState, price, productKey, hasCartPrice, credits);

        // fill the credit fields with the credit amount of the cart product
        if (product != null && product.hasCreditAmount()) {
            String nextCredit = product.getCreditAmount();
            for (Iterator iterator = fieldHandler.getFieldsOfType(DefaultFieldView.class).iterator();
                    iterator.hasNext();) {
                DefaultFieldView view = (DefaultFieldView) iterator.next();
                view.setValue(nextCredit);
            }
        }
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> contactData) {
        // The contact map is turned into a JSON object so the field handler can fill customer
        // fields the same way it fills product fields.
        JsonObject contactJson = GsonHolder.getGson().toJsonTree(contactData).getAsJsonObject();

        if (fieldHandler != null) {
            fieldHandler.fillCustomerFields(contactJson);
        }
    }

    /**
     * returns list of errors of cart price response and referenced products.
     *
     * @return error list
     */
    private static List<ValidationError> collectErrors(BuyResult buyResult, String guid) {
        List<ValidationError> errors = new ArrayList<>();

        if (buyResult != null) {
            if (buyResult.hasErrors()) {
                errors.addAll(buyResult.getErrors());
            }

            CartProduct cartProduct = buyResult.getCart().getProduct(guid);
            if (cartProduct != null && cartProduct.hasErrors()) {
                errors.addAll(cartProduct.getErrors());
            }
        }

        return errors;
    }

    /**
     * The price text is set even when the price is null, then with an empty formatted price. The
     * button's content description becomes the continue label followed by " - " and the price
     * text, or the continue label alone when there is no price.
     */
    private void updatePriceText(BigDecimal price, String currency) {
        String formattedPrice = "";

        if (price != null) {
            formattedPrice = CurrencyFormat.formatCurrency(price, currency);
        }

        StringBuilder pricesText = new StringBuilder();
        pricesText.append(getString(R.string.price, formattedPrice));

        setPriceVisible(true);

        if (navigationPriceView != null) {
            navigationPriceView.setText(pricesText);
        }

        if (price == null) {
            pricesText.setLength(0);
            pricesText.append(getString(R.string.button_continue));
        } else {
            pricesText.insert(0, " - ");
            pricesText.insert(0, getString(R.string.button_continue));
        }
        proceedButton.setContentDescription(pricesText);
    }

    /**
     * @param isLoading true=loading active
     */
    public final void setLoading(boolean isLoading) {
        // Buttons are only touched after the view is set up; navigation is hidden and the fields
        // are marked loading while a request runs.
        if (viewCreated) {
            setProceedEnabled(!isLoading);
            setCheckoutEnabled(!isLoading);
        }
        if (getNavigationController() != null) {
            getNavigationController().setVisible(!isLoading);
        }
        if (fieldGroup != null) {
            fieldGroup.setLoading(isLoading);
        }
    }

    /**
     * Shows the given validation errors at the fields.
     *
     * @param fields validation errors
     */
    public final void setPendingFields(List<ValidationError> fields) {
        // Errors end a request, so loading is switched off before they are stored and shown.
        setLoading(false);

        pendingFields = fields;

        applyPendingFields();
    }

    private void applyPendingFields() {
        if (pendingFields != null && fieldHandler != null) {
            fieldHandler.showErrors(pendingFields);
        }
    }

    /**
     * Removing the pending run first debounces edits. Example: three edits within 100 ms lead to a
     * single preValidateProduct.
     */
    private void postRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 100L);
    }

    @Override
    public CartProvider getCartContextProvider() {
        // Returns this screen's own quick-checkout context; code that needs the global provider
        // calls super.getCartContextProvider instead.
        if (this.cartContextHolder == null) {
            this.cartContextHolder = new ParcelableCartContext();
        }
        return this.cartContextHolder;
    }

    @Override
    public void onTicketInspectionInProgress(Beacon2 beacon) {
        ticketInspectionActive = true;
    }

    @Override
    public void onTicketInspectionFinished() {
        ticketInspectionActive = false;
    }

    /**
     * A login or logout makes the price stale; it is refreshed when the screen resumes.
     */
    @Override
    public void onUserLoggedIn() {
        refreshState = 1;
    }

    @Override
    public void onUserLoggedOut() {
        refreshState = 1;
    }

    @Override
    protected void onPreRequest() {
        super.onPreRequest();

        setLoading(true);
    }

    @Override
    protected void onPostRequest() {
        super.onPostRequest();

        setLoading(false);
    }

    /**
     * Updates the quick checkout icon when the logo of the selected payment has been saved.
     */
    @Override
    public final void onFileSaved(Resource resource, File file) {
        if (selectedPayment != null) {
            String logo = selectedPayment.getLogoResourceIdentifierQuickcheckout();
            if (logo != null && logo.equals(resource.getIdentifier())) {
                quickCheckOut.setIcon(TickeosLibraryFacade.loadDrawable(getLifecycleActivity(), logo));
            }
        }
    }

    /**
     * Must be called before onCreateView, which reads the flag to hide the content.
     */
    public final void markStandalone() {
        standalone = true;
    }

    @Override
    public final void onResult(@NonNull Integer result) {
        if (result.intValue() == FavoriteDialogs.FavoriteNameSaveTask.SAVED) {

            if (getLifecycleActivity() != null) {
                FavoriteDialogs.favoriteSavedDialog(getLifecycleActivity(),
                        baseProduct.getTicketName()).show();
            }

            if (standalone) {
                getEosFragmentManager().popBackStack();
            }
        } else if (result.intValue() == FavoriteDialogs.FavoriteNameSaveTask.FAILED) {
            if (getLifecycleActivity() != null) {
                FavoriteDialogs.favoriteNameErrorDialog(getLifecycleActivity()).show();
            }

            if (standalone) {
                getEosFragmentManager().popBackStack();
            }
        } else {
            FavoriteDialogs.favoriteNameExistsDialog(this, getLifecycleActivity(),
                    baseProduct.getTicketName(), buildFavouriteAction(),
                    baseProduct.getProductKey(), fieldHandler.toFormData(true)).show();
        }
    }

    @Override
    public final void onDismissed() {
        if (standalone) {
            getEosFragmentManager().popBackStack();
        }
    }

    private void applyCreditsAndValidate(
            int quickBuyAfterAuth,
            BuyResult buyDataResult,
            CartProvider cartProvider,
            CartContext cartContext) {
        // Credits are loaded first and the purchase continues in the overload below with the same
        // arguments. Cancelling the older task keeps a stale load from continuing a purchase;
        // without a context the purchase does not continue.
        if (priceTask != null) {
            priceTask.cancel(true);
        }
        if (getContext() != null) {
            priceTask = new LoadCreditsTask(
                    credits -> applyCreditsAndValidate(quickBuyAfterAuth, buyDataResult, cartProvider, cartContext, credits),
                    getContext().getApplicationContext())
                    .execute();
        }
    }

    private void applyCreditsAndValidate(
            int quickBuyAfterAuth,
            BuyResult buyDataResult,
            CartProvider cartProvider,
            CartContext cartContext,
            List<NamedItem> credits) {
        // Counts request cart products whose product key equals a credit identifier; the cart
        // holds only credits when the count equals the number of products. Example: two products
        // both matching gives true, one matching gives false. With no credits the flag stays
        // unchanged.
        if (!credits.isEmpty()) {
            List<CartProduct> creditProducts = new ArrayList<>();
            List<CartProduct> totalProducts = getCartPriceRequestBody().getCart().getProducts();

            for (NamedItem credit : credits) {
                for (CartProduct product : totalProducts) {
                    if (product.getProductKey().equals(credit.getIdentifier())) {
                        creditProducts.add(product);
                    }
                }
            }

            boolean hasOnlyCredits = creditProducts.size() == totalProducts.size();
            getGlobalCartContext().setHasOnlyCredits(hasOnlyCredits);
        }

        // Runs whether or not credits were found, so the purchase always continues.
        handleCartValidity(quickBuyAfterAuth, buyDataResult, cartProvider, cartContext);
    }

    @Override
    public final void onTicketLoaded(BaseProduct product) {
        // A result for a fragment that is no longer added is dropped.
        if (!isAdded()) {
            return;
        }

        // An unknown product shows an error dialog whose button pops the back stack.
        if (product == null) {
            ErrorDialog.createErrorBuilder(getContext()).setMessage(R.string.tickeos_product_not_found)
                    .setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getEosFragmentManager().popBackStack();
                        }
                    })
                    .show();
            return;
        }

        baseProduct = product;
        if (getLifecycleActivity() != null) {
            // The menu is rebuilt because the favourite items depend on baseProduct.
            getLifecycleActivity().invalidateOptionsMenu();
        }

        setupProduct(null);

        // A ticket action's product is priced right away instead of waiting for a field edit.
        if (ticketAction != null) {
            preValidateProduct();
        }
    }

    /**
     * Must run before onCreate so the arguments are skipped, and it requires an action with
     * details because the product key is read from them at once.
     */
    public final void setTicketAction(TickeosProductTicket ticketAction) {
        this.ticketAction = ticketAction;
        ticketProduct = ticketAction.getDetails().getProductKey();
    }

    private TickeosProductTicket buildFavouriteAction() {
        // Builds the favourite's product from the current fields; buildCartProduct also replaces
        // this.cartProduct as a side effect.
        TickeosProductTicket action = new TickeosProductTicket();
        action.setAction("PRODUCT_TICKEOS_CREATE_FAVORITE");
        action.setCartProduct(buildCartProduct(true));
        return action;
    }

    @Override
    public final void onPaymentSelected() {
        // Uses the buy type set by setBuyTypeFromAuth when the preview payment was chosen.
        TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_product_button_quick_checkout));
        startBuy(buyType);
    }

    @Override
    public final void onFinished(boolean retryCheckout) {
        // no-op
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
