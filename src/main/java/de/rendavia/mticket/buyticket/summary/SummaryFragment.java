/*
 * Runs the cart summary screen. It turns the layout blocks of the server's price response into
 * form views, lets the user choose a payment method, asks the server to recalculate when product
 * or voucher fields change, and starts the purchase. The cart context holds three things: the
 * request body (CartState), the last response (BuyResult) and the selected payment.
 * rebuildSummaryList builds the views and a new field handler from that response.
 * updateCartFromServer sends the request, stores the reply, rebuilds, refills the payment fields
 * and redraws the navigation button. Form input survives view recreation through savedFormData,
 * which is written in onStop and onSaveInstanceState and refilled in onCreateView once the field
 * handler exists.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.callback.Callbacks;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParser;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseInlineMessageFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentExtrasBuilder;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.consent.RequiredConsents;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.imagecache.DrawableCache;
import de.rendavia.mticket.library.SdkAvailability;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.Cart;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.confirm.ConfirmationRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.tracking.TrackingProduct;
import de.rendavia.mticket.util.HapticFeedbackHandler;
import de.rendavia.mticket.util.HttpErrorHandler;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.TokenValidityChecker;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.mticket.view.CartListUtils;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.rendavia.mticket.view.container.CustomerConsentView;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers for two kinds of events. Resource-file events are added in onAttach and removed in
 * onDetach. Drawable-cache events are added in onStart and removed in onStop. HTTP errors arrive
 * through onResponse, and every field change arrives through onFieldChanged.
 */
public class SummaryFragment extends BaseInlineMessageFragment implements Callbacks.ResponseListener, FileCallback, DrawableCache.DrawableCacheListener, LayoutFieldView.FieldListener
{
    private static final String LOG_TAG = "SummaryFragment";

    /**
     * Prefixing the key with the class name keeps it distinct from other entries in the same
     * saved-state Bundle.
     */
    private static final String JSON_FIELDS_KEY = SummaryFragment.class.getName() + ".jsonFields";

    /**
     * Used after each rebuild to detect a field named "Pan" inside the payment_method block; the
     * result goes into hasPaymentFields.
     */
    private static final FieldIdentifier PAYMENT_METHOD_FIELD_FILTER = new FieldIdentifier(null, "payment_method", "Pan");

    /**
     * Form data remembered in onStop and onSaveInstanceState, refilled into the fields when the
     * view is created again.
     */
    private JsonObject savedFormData;

    /**
     * Holds validation errors from onCartItemsReceived until applyPendingCartItems shows them.
     * onStop sets it back to null.
     */
    private ArrayList<ValidationError> pendingCartItems;

    /**
     * Set at the end of every successful rebuild. It is true only when the handler finds a field
     * matching PAYMENT_METHOD_FIELD_FILTER.
     */
    private boolean hasPaymentFields;

    /**
     * Replaced by each rebuild that finds a price response, and null before the first one. Every
     * method that touches fields checks it for null first.
     */
    FieldHandler fieldHandler;
    /**
     * Holds the latest price request. resetTask only clears progress and screen-on state while the
     * task is still this field's value, so an older task that finishes late cannot hide a newer
     * one's progress.
     */
    private AsyncHttpRequest<BuyResult> buyRequest;

    private HttpErrorHandler errorHandler;
    private View buyButton;
    /**
     * Keeps onFieldChanged quiet while views are built and filled, so programmatic filling does
     * not trigger a server recalculation. It stays true when a rebuild returns early without a
     * price response.
     */
    private boolean summaryInitializing = true;
    private ViewGroup navigationButtonContainer;
    ScrollView mainScrollView;
    private CustomerConsentView customerConsentView;
    /**
     * Block views of the current rebuild, in display order. They are handed to the
     * SimpleFieldHandler and cleared at the start of every rebuild.
     */
    private ArrayList<LayoutBlockView> productViews = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created once per instance. It needs the context, the fragment manager and the cart
        // context provider to handle not-found responses in onResponse.
        errorHandler = new HttpErrorHandler(getContext(), getEosFragmentManager(), getCartContextProvider());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
        RelativeLayout summary = (RelativeLayout) inflater.inflate(R.layout.fragment_summary, container, false);
        mainScrollView = summary.findViewById(R.id.main_scroll_view);
        navigationButtonContainer = summary.findViewById(R.id.navigation_button_container);
        mProgressbarHorizontal = summary.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = summary.findViewById(R.id.progressbar_text);
        customerConsentView = summary.findViewById(R.id.customer_consent_view);

        // Restores the saved form data only when no in-memory copy exists. An instance that
        // survived onStop keeps the copy taken there instead of the older Bundle one.
        if (savedInstanceState != null) {
            if (savedFormData == null && savedInstanceState.containsKey(JSON_FIELDS_KEY)) {
                String json = savedInstanceState.getString(JSON_FIELDS_KEY);
                // The cast holds because onSaveInstanceState always serializes a JsonObject under
                // this key.
                savedFormData = (JsonObject) new JsonParser().parse(json);
            }
        }
        // Guest-checkout prefill runs when the backend allows it and the user ticked the prefill
        // checkbox. The stored customer fields then replace savedFormData completely, nested under
        // the "customer" key, so any restored form data is discarded.
        if (BackendManager.getActiveBackend().hasGuestCheckout() && BackendManager.getActiveBackend().hasPrefillCustomerDataGuestCheckout() &&
            SharedPrefStore.loadBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false))
        {
            String unregisteredCustomerFieldsAsJson = SharedPrefStore.loadString(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, "");
            if (!unregisteredCustomerFieldsAsJson.equals("")) {
                try {
                    JsonObject toLoad = new JsonObject();
                    JsonElement unregisteredCustomerJsonElement = new JsonParser().parse(unregisteredCustomerFieldsAsJson);
                    JsonObject unregisteredCustomerAsJsonObject = unregisteredCustomerJsonElement.getAsJsonObject();
                    toLoad.add("customer", unregisteredCustomerAsJsonObject);
                    savedFormData = toLoad;
                }
                catch (JsonSyntaxException | IllegalStateException ex) {
                    LogCat.e(LOG_TAG, "onAttach: read CartContext from Prefs failed after update. Exception: " + ex.toString());
                }
            }
        }

        // The data is taken before rebuilding because rebuildSummaryList creates the field handler
        // that fillFields needs.
        final JsonObject filledFormData = this.savedFormData;
        rebuildSummaryList();
        if (filledFormData != null && fieldHandler != null && filledFormData != null)
        {
            fieldHandler.fillFields(filledFormData);
        }

        // Filling the payment afterwards lets the currently selected payment overwrite any
        // payment_choice value in the saved data.
        fillPaymentFields(getCartContextProvider().getCartContext().getPayment());
        // Re-shows the cart and summary errors of the last response on the freshly built views.
        applyPriceResponse(getCartContextProvider().getCartContext().getCartPriceResponse());
        return summary;
    }

    @Override
    public void onStart() {
        super.onStart();
        DrawableCache.getInstance().addListener(this); // removed in onStop
        // Shows errors that arrived through onCartItemsReceived while the fragment was stopped.
        applyPendingCartItems();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Activity results passed to deferActivityResult while the fragment was not resumed are
        // handed back now.
        replayDeferredActivityResults();

        CartState cartPriceRequestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        // Returns how many unavailable products were dropped from the request body. When that
        // count is above zero, a non-cancelable dialog informs the user and reloads the cart once
        // they confirm.
        int removedProductsCount = cartPriceRequestBody.removeUnavailableProducts();

        if (removedProductsCount > 0) {
            new AlertDialog.Builder(getContext())
            .setTitle(R.string.dialog_cart_product_was_removed_title)
            .setMessage(getContext().getResources().getString(R.string.dialog_cart_product_was_removed))
            .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    refreshCart();
                }
            }).setCancelable(false).show();
        }
        // The cast assumes the fragment's context is an Activity.
        TrackerRegistry.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_summary));
    }

    /**
     * Reloads the cart from the server.
     */
    public final void refreshCart() {
        // Public entry point for a recalculation. It also runs from the product-removed dialog in
        // onResume.
        updateCartFromServer();
    }

    @Override
    public void onAttach(Context context) {
        // The listener is registered before super.onAttach and removed again in onDetach.
        TickeosLibraryFacade.addResourceListener((FileCallback) this);
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clears the keep-screen-on flag that updateCartFromServer sets, in case the fragment
        // detaches while a request is still running.
        WindowFlags.allowScreenOff(getLifecycleActivity());
        TickeosLibraryFacade.removeResourceListener((FileCallback) this);

    }

    @Override
    public void onStop()
    {
        // Errors not yet shown are discarded. The form is captured so onCreateView can refill it
        // if this instance later creates a new view.
        pendingCartItems = null;
        this.savedFormData = collectFormData(true);
        DrawableCache.getInstance().removeListener(this);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        this.savedFormData = collectFormData(true);
        // A JsonObject cannot go into a Bundle directly, so it is stored as a JSON string and
        // parsed again in onCreateView.
        outState.putString(JSON_FIELDS_KEY, GsonHolder.getGson().toJson(savedFormData));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results arriving before onResume are queued and replayed in onResume, when views and the
        // field handler exist.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request code 30 only logs when no field handler exists, and 32 is swallowed. Neither
        // code reaches the base class.
        switch (requestCode) {
            case 30:
                if (fieldHandler == null) {
                    LogCat.e(LOG_TAG, "onActivityResult: cardio: fieldhandler == null");
                }
                break;

            case 32:
                break;

            case 28:
            case 29:
                // On success the full buy data (cart, transaction key and total price) is attached
                // to the result intent under EXTRA_EXTRAS before the base class handles it.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = new Bundle();
                    BuyRequestBody fullData = buildBuyData(true);
                    putBuyData(fullData, extras);
                    data.putExtra(BaseFragment.EXTRA_EXTRAS, extras);
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 31 && permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getLifecycleActivity();
            }
        }
        // Every permission result is passed on to the base class, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean checkAuthChanged() {
        // A change the base class detects wins and is reported right away.
        if (super.checkAuthChanged()) {
            return true;
        }

        // Compares the session's auth type with the one stored on the last successful price
        // response. On a mismatch the payment choice is cleared and the cart is priced again,
        // because the new request carries the current auth type. The method still returns false,
        // so callers carry on.
        if (SessionManager.getAuthType(getContext()) != getCartContextProvider().getCartContext().getAuthType()) {
            selectPayment(null);
            updateCartFromServer();
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The card.io menu is inflated here, but onPrepareOptionsMenu keeps its item hidden.
        inflater.inflate(R.menu.summary, menu);
        inflater.inflate(R.menu.cardio, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Add and clear appear only on multi-product backends. Add additionally needs one of the
        // targets that onOptionsItemSelected can open: an external product list, a dashboard or a
        // hidden product list.
        boolean multiProduct = BackendManager.getActiveBackend().hasMultipleCartProducts();

        // Add products whilst in cart summary.
        final Intent directList = TickeosLibraryFacade.getProductListIntent();
        menu.findItem(R.id.action_cart_add).setVisible(
                multiProduct &&
                (directList != null || BackendManager.getActiveBackend().hasDashboard()
                || BackendManager.getActiveBackend().isProductListHidden()));

        // Remove all products from the cart.
        menu.findItem(R.id.action_cart_clear).setVisible(multiProduct);

        final MenuItem cardio = menu.findItem(R.id.action_cardio);
        if (cardio != null) {
            SdkAvailability.isClassAvailable("io.card.payment.CardIOActivity");
            // the card.io menu item is always hidden
            cardio.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Removes focus from a field being edited before the menu action changes the cart or the
        // screen.
        View view = getLifecycleActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        int id = item.getItemId();
        final Backend backend = BackendManager.getActiveBackend();

        if (id == R.id.action_cart_add) {
            TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_summary_button_card_add));
            final Intent directList = TickeosLibraryFacade.getProductListIntent();
            final CartState cartPriceRequestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
            // The product with the largest lastUpdatedInCart decides the navigation target. For
            // example, A ("timetable", 100) and B ("direct", 250) give "direct". An empty cart, or
            // timestamps no greater than 0, keeps the default "direct".
            long lastUpdate = 0L;
            String bookingMode = "direct";
            // the origin of the most recently updated product decides where to go
            for (CartProduct product : cartPriceRequestBody.getCart().getProducts()) {
                if (product.getLastUpdatedInCart() > lastUpdate) {
                    lastUpdate = product.getLastUpdatedInCart();
                    bookingMode = product.getOrigin();
                }
            }
            switch (bookingMode) {
                // Timetable bookings return to the external product list when there is one;
                // otherwise the activity finishes and the summary is left.
                case "timetable":
                    if (directList != null) {
                        launchExternalIntent(directList);
                    }
                    else {
                        getLifecycleActivity().finish();
                    }
                    return true;

                default:
                    // Targets are tried in order: external list, dashboard, product list. If the
                    // target fragment already is that screen, the back stack is popped instead of
                    // stacking a second copy. The event counts as handled even when no branch
                    // applies.
                    if (directList != null) {
                        launchExternalIntent(directList);
                    }
                    else if (backend.hasDashboard()) {
                        if (getTargetFragment() instanceof DashboardFragment) {
                            getEosFragmentManager().popBackStack();
                        }
                        else {
                            startFragment(new DashboardFragment(), "DashboardFragment");
                        }
                    }
                    else if (backend.isProductListHidden()) {
                        if (getTargetFragment() instanceof ProductListFragment) {
                            getEosFragmentManager().popBackStack();
                        }
                        else {
                            // Backends with favourites get the pager variant of the list. Both
                            // variants receive origin "direct".
                            if (BackendManager.getActiveBackend().hasProductFavourites()) {
                                BaseFragment pagerFragment = new ProductListPagerFragment();
                                pagerFragment.initArguments().putString("origin", "direct");
                                getEosFragmentManager().addFragment(pagerFragment, "ProductListPagerFragment");
                            } else {
                                BaseFragment productListFragment = new ProductListFragment();
                                productListFragment.initArguments().putString("origin", "direct");
                                getEosFragmentManager().addFragment(productListFragment, "ProductListFragment");
                            }
                        }
                    }
                    return true;
            }
        }
        else if (id == R.id.action_cart_clear) {
            TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_summary_button_card_clear));
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            builder.setTitle(R.string.dialog_cart_clear_title).setMessage(R.string.dialog_cart_clear)
            .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // On confirmation, each request product first gets its server price and
                    // currency, so the removal tracking reports priced products. Then both
                    // transaction keys, all products and all vouchers are cleared, and the server
                    // is asked to recalculate.
                    CartState currentCartState = getCartContextProvider().getCartContext().getCartPriceRequestBody();
                    BuyResult priceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
                    for (CartProduct p : currentCartState.getCart().getProducts()) {
                        // Products that are not found in the response keep the price they already
                        // had.
                        CartProduct foundproduct = priceResponse.getCart().findProduct(p.getGuid());
                        if (foundproduct != null) {
                            p.setPrice(foundproduct.getPrice());
                            p.setCurrency(foundproduct.getCurrency());
                        }
                        if (getContext() != null) {
                            TrackerRegistry.getTracker().trackCartEvent(getString(R.string.tickeos_tracking_remove_product_from_cart), TrackingProduct.getTrackingProduct(p, getContext()));
                        }
                    }
                    currentCartState.setTransactionKey(null);
                    priceResponse.clearTransactionKey();
                    currentCartState.getCart().getProducts().clear();
                    currentCartState.getCart().clearVouchers();
                    priceResponse.getCart().clearVouchers();
                    updateCartFromServer();
                }
            }).setNegativeButton(R.string.dialog_cancel, null);
            builder.create().show();
            return true;
        }
        else if (id == R.id.action_cardio) {
            // The card.io item is consumed without doing anything.
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when a resource file has been saved. Refreshes the payment fields if the resource
     * is the logo of the selected payment method.
     */
    @Override
    public final void onFileSaved(Resource resource, File file) {
        // Only the logo of the selected payment triggers a refill, so a freshly downloaded logo
        // appears without rebuilding the list.
        PaymentMethod payment = getCartContextProvider().getCartContext().getPayment();
        if (payment == null) {
            return;
        }

        if (resource.getIdentifier().equals(payment.getLogoResourceIdentifier())) {
            fillPaymentFields(payment);
        }
    }

    /**
     * Stores the choice in the cart context and shows it in the form. checkAuthChanged passes null
     * to clear the selection.
     */
    public final void selectPayment(PaymentMethod payment) {
        getCartContextProvider().getCartContext().setPayment(payment);
        fillPaymentFields(payment);
    }

    private void fillPaymentFields(PaymentMethod payment){
        if (fieldHandler != null) {
            // Builds {"payment_method": {"payment_choice": <payment as JSON>}}, so fillFields
            // touches only the payment choice field.
            JsonObject jsonfields = new JsonObject();
            JsonObject object = new JsonObject();
            object.add("payment_choice", GsonHolder.getGson().toJsonTree(payment));
            jsonfields.add("payment_method", object);
            fieldHandler.fillFields(jsonfields);
        }
        fillHiddenPaymentFields(payment);
    }

    private void fillHiddenPaymentFields(PaymentMethod payment) {
        if (fieldHandler != null) {
            // PaymentExtrasBuilder fills a key-to-value map. Each key names a field in the
            // payment_method block. Values for fields that are missing are logged and skipped.
            Map<String, String> paymentExtras = new HashMap<>();
            PaymentExtrasBuilder.addPaymentExtras(mActivity, payment, paymentExtras);

            for (Map.Entry<String, String> entry : paymentExtras.entrySet()) {
                LayoutFieldView fieldView = fieldHandler.getField(new FieldIdentifier(null, "payment_method", entry.getKey()));

                if (fieldView != null) {
                    fieldView.getViewType().setValue(entry.getValue());
                }
                else {
                    LogCat.e(LOG_TAG, "fillHiddenPaymentFields  field=" + entry.getKey() + " not found");
                }
            }
        }
    }

    private void rebuildSummaryList() {
        // The flag goes up before views are removed and built, so listener callbacks during the
        // rebuild are ignored. Old views are cleared even when the early return below follows.
        summaryInitializing = true;
        LinearLayout inflaterArea = mainScrollView.findViewById(R.id.tickeos_summary_inflation_area);
        inflaterArea.removeAllViews();
        productViews.clear();

        BuyResult priceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
        // Without a response the area stays empty, the old field handler is kept and
        // summaryInitializing stays true.
        if (priceResponse == null) {
            return;
        }

        // Assemble some layoutforms that we can then show as list of product views
        // ---------------------------------------------------------
        PaymentMethod payment = getCartContextProvider().getCartContext().getPayment();
        List<LayoutForm> formEntries = priceResponse.getCart().getSummary().getLayoutBlocks();

        // insert the payment layout blocks right after the block containing the payment selection
        if (payment != null && payment.hasLayoutBlocks()) {
            List<LayoutForm> merged = new ArrayList<>(formEntries.size() + payment.getLayoutBlocks().size());
            for(LayoutForm form: formEntries) {
                merged.add(form);
                if (form.findFieldByName("payment_choice") != null) {
                    merged.addAll(payment.getVisibleLayoutBlocks());
                }
            }
            formEntries = merged;
        }

        // add a potential processing-fee to the form list
        if (payment != null) {
            // Adds extra lines for the payment's fee, using CartListUtils.
            formEntries = CartListUtils.insertExtraLines(formEntries, payment.getFee());
        }

        // add a potential dataform for the unregistered customer
        if (BackendManager.getActiveBackend().hasGuestCheckout() && BackendManager.getActiveBackend().hasPrefillCustomerDataGuestCheckout() &&
           SessionManager.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS) {
            // Anonymous guests get an extra customer data form block.
            formEntries = CartListUtils.addUnregisteredCustomerField(getContext(), formEntries);
        }

        // ---------------------------------------------------------
        List<FormField> requiredConsents = RequiredConsents.collectRequiredConsents(formEntries);
        boolean hasShownRequiredConsentsInProducts = false;
        for (LayoutForm formEntry : formEntries) {
            if (BackendManager.getActiveBackend().hasShowCustomerConsentInline()) {
                formEntry = removeProductsFromItem(formEntry, requiredConsents);
            }
            LayoutBlockView layoutView = new LayoutBlockView(getLifecycleActivity(), formEntry, this, false);
            // Blocks left without fields produce no view.
            if (layoutView.getFields().size() > 0) {
                productViews.add(layoutView);
                inflaterArea.addView(layoutView);
            }
            if (BackendManager.getActiveBackend().hasShowCustomerConsentInline() && !hasShownRequiredConsentsInProducts) {
                addProductsToItem(formEntry, requiredConsents);
                hasShownRequiredConsentsInProducts = true;
            }
        }
        // A new handler over all current block views, with this fragment as listener, replaces the
        // previous one together with its field views.
        this.fieldHandler = new SimpleFieldHandler(getLifecycleActivity(), productViews, this);
        this.summaryInitializing = false;
        this.hasPaymentFields = fieldHandler.getField(PAYMENT_METHOD_FIELD_FILTER) != null;

        // update existing options menu for new PaymentChoice.
        getLifecycleActivity().invalidateOptionsMenu();
    }

    @Override
    protected void setupNavigation() {
        // Rebuilt from scratch on each call; onSuccess calls this after every price update.
        getNavigationController().reset();

        String title = BackendManager.getActiveBackend().hasMultipleCartProducts() ?
            getString(R.string.headline_cart) :
            getString(R.string.headline_summary);
        getNavigationController().setTitle((CharSequence) title);

        // Label choice, first match wins. A logged-in session (authorization or user/password)
        // without confirmed purchase gets fingerprint labels with the cart total. An authorization
        // session whose tokens are not valid for two weeks also gets fingerprint labels. Otherwise
        // a selected payment gets buy labels, and without one the generic buy text is used.
        final BuyButtonLabels labels = new BuyButtonLabels();
        PaymentMethod payment = getCartContextProvider().getCartContext().getPayment();
        MobileShopAuthType authType = SessionManager.getAuthType(getLifecycleActivity());
        if (((authType == MobileShopAuthType.AUTHORIZATION) ||
             (authType == MobileShopAuthType.USER_PASSWORD)) &&
            !SessionManager.isPurchaseConfirmed(getContext())) {
            // Fingerprint confirmation is needed
            if (getCartContextProvider().getCartContext().getCartPriceResponse() != null && getGlobalCartContext() != null) {
                labels.applyFingerprintLabels(getLifecycleActivity(),
                        getCartContextProvider().getCartContext().getCartPriceResponse().getCart().getTotalPrice(),
                        getGlobalCartContext().hasOnlyCredits());
            }
            else {
                LogCat.e(LOG_TAG, "CartPriceResponse or globalCartContext are null");
            }
        }
        else if ((authType == MobileShopAuthType.AUTHORIZATION)
            && !TokenValidityChecker.hasTokensValidForTwoWeeks(getContext())) {
            if (getCartContextProvider().getCartContext().getCartPriceResponse() != null && getGlobalCartContext() != null) {
                labels.applyFingerprintLabels(getLifecycleActivity(),
                        getCartContextProvider().getCartContext().getCartPriceResponse().getCart().getTotalPrice(),
                        getGlobalCartContext().hasOnlyCredits());
            }
            else {
                LogCat.e(LOG_TAG, "CartPriceResponse or globalCartContext are null");
            }
        }
        else if (payment != null) {
            labels.applyBuyLabels(payment, getLifecycleActivity(), getCartContextProvider(), getGlobalCartContext());
        }
        else {
            labels.setButtonText(getString(R.string.button_buy_without_price));
        }


        PaymentMethod payment1 = getCartContextProvider().getCartContext().getPayment();
        // Removing the old views first keeps repeated calls from stacking buttons.
        navigationButtonContainer.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getContext());

        if (getString(R.string.tickeos_tracking_summary_button_buy).equals(labels.getTrackingLabel()) && payment1 != null &&
            payment1.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {
            getContext();
        }

        // For PayPal, the layout is chosen only when the feature check returns 0. A stored PayPal
        // entry gets a logo button if purchase confirmation is on, otherwise the plain button. A
        // PayPal entry not yet chosen gets a proceed button, logo right for German locale and left
        // otherwise. Other payments get the plain button.
        if (payment1 != null && payment1.getType().equalsIgnoreCase("paypal")) {
            int fingerprintClientState = new FeatureAvailabilityChecker(getContext()).evaluate(payment1.getNeededFeatures());
            if (fingerprintClientState == 0) {
                if (payment1.isStored()) {
                    // The user has already selected the PayPal entry.
                    if (SharedPrefStore.loadBoolean(mActivity, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false)) {
                        // Purchase confirmation is turned on.
                        buyButton = vi.inflate(R.layout.tickeos_button_buy_with_paypal_logo_left, navigationButtonContainer, false);
                        navigationButtonContainer.addView(buyButton);
                    }
                    else {
                        // Purchase confirmation is turned off.
                        buyButton = vi.inflate(R.layout.tickeos_button_navigation, navigationButtonContainer, true).findViewById(R.id.btn_navigation);
                    }
                }
                else {
                    // The user has not yet selected the PayPal entry.
                    if (ResourceUtils.getLocaleString(getContext().getResources()).equals("de")) {
                        buyButton = vi.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_right, navigationButtonContainer, false);
                    }
                    else {
                        buyButton = vi.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_left, navigationButtonContainer, false);
                    }
                    navigationButtonContainer.addView(buyButton);
                }
            }
        }
        else {
            // With attachToRoot true, inflate returns the container, so the button itself is
            // looked up by id.
            buyButton = vi.inflate(R.layout.tickeos_button_navigation, navigationButtonContainer, true).findViewById(R.id.btn_navigation);
        }

        buyButton.setVisibility(View.VISIBLE);

        // Logo layouts that are not a Button keep their own content and only receive the label as
        // content description.
        if (buyButton instanceof Button) {
            final Button button = (Button) buyButton;
            button.setText(labels.getButtonText());
        }
        buyButton.setContentDescription(labels.getButtonText());

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerRegistry.getTracker().trackButtonEvent(labels.getTrackingLabel());

                View view = getLifecycleActivity().getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                if (fieldHandler != null) {
                    // When validate returns false, the purchase data is built with cart,
                    // transaction key and total, and sent. Otherwise the phone vibrates and the
                    // view scrolls to the error field. Without a field handler a click does
                    // nothing.
                    if (!fieldHandler.validate(true)) {
                        BuyRequestBody collectedData = buildBuyData(true);
                        executeBuyRequest(getCartContextProvider(), collectedData);
                    } else {
                        HapticFeedbackHandler.performErrorHaptic(getView());
                        ViewUtils.scrollToErrorField(fieldHandler, mainScrollView);
                    }
                }
            }
        });

        // The freshly inflated button starts enabled, so the purchase conditions are applied again
        // here.
        updateBuyButtonState();

        if (BackendManager.getActiveBackend().hasShowCustomerConsentInline()) {
            BuyResult priceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();

            // The consent view shows the consents of the current response and is hidden when there
            // is none.
            if (priceResponse != null) {
                customerConsentView.setVisibility(View.VISIBLE);
                customerConsentView.showConsents(mActivity, priceResponse);
            }
            else {
                customerConsentView.setVisibility(View.GONE);
            }
        }

    }

    private void updateBuyButtonState()
    {
        CartState cartState = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        BuyResult cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
        PaymentMethod payment = getCartContextProvider().getCartContext().getPayment();
        // Every listed value must be present and error-free. For example, a response whose summary
        // has errors keeps the button disabled even with a payment chosen and products in the
        // cart.
        boolean canPurchase = cartState != null
                && cartPriceResponse != null && !cartPriceResponse.hasErrors()
                && cartPriceResponse.getCart() != null && !cartPriceResponse.getCart().hasErrors()
                && cartPriceResponse.getCart().getSummary() != null && !cartPriceResponse.getCart().getSummary().hasErrors()
                && payment != null
                && cartPriceResponse.getCart().hasProducts()
                ;
        setBuyButtonEnabled(canPurchase);
    }

    /**
     * Edits the block's own field list and returns the same object. List.remove drops one
     * occurrence of each consent.
     */
    private static LayoutForm removeProductsFromItem(@NonNull LayoutForm formEntry, @Nullable List<FormField> requiredConsents) {
        for(FormField field : requiredConsents) {
            formEntry.getFields().remove(field);
        }

        return formEntry;
    }

    /**
     * Appends the consents in collection order to the block's own field list.
     */
    private static void addProductsToItem(@NonNull LayoutForm formEntry, @Nullable List<FormField> requiredConsents) {
        for(FormField field : requiredConsents) {
            formEntry.getFields().add(field);
        }
    }

    /**
     * Reads all entered form data and returns it as a JsonObject. This will loop through all layout
     * blocks (products, payment, summary, etc) and persist all it's inputs into a container.
     *
     * @see #savedFormData
     */
    private JsonObject collectFormData(final boolean mute) {
        // Never returns null. Without a field handler the result is an empty object.
        final JsonObject jsonData = new JsonObject();
        if (fieldHandler != null) {
            fieldHandler.writeFields(jsonData, mute, false);
        }
        return jsonData;
    }

    final BuyRequestBody buildBuyData(boolean makePermanent) {
        // The form JSON is mapped onto BuyRequestBody by Gson, so form keys must match the body's
        // field names.
        BuyRequestBody preparedForBuying = GsonHolder.getGson().fromJson(collectFormData(false), BuyRequestBody.class);
        CartState changesMadeByUser = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        BuyResult latestCartResponse = getCartContextProvider().getCartContext().getCartPriceResponse();

        // With makePermanent, the request cart, the response transaction key and the response
        // total are copied in, which needs a stored price response. updateCartFromServer passes
        // false because it only reads the entered vouchers.
        if (makePermanent) {
            preparedForBuying.applyCart(changesMadeByUser.getCart());
            preparedForBuying.setTransactionKey(latestCartResponse.getTransactionKey());
            preparedForBuying.setTotalPrice(latestCartResponse.getCart().getTotalPrice());
        }

        // Consents are read from the response's layout blocks, where rebuildSummaryList left them
        // in the first block.
        if (BackendManager.getActiveBackend().hasShowCustomerConsentInline() &&
            latestCartResponse != null &&
            latestCartResponse.getCart() != null &&
            latestCartResponse.getCart().getSummary() != null) {
            RequiredConsents.sendRequiredConsents(preparedForBuying, latestCartResponse.getCart().getSummary().getLayoutBlocks());
        }

        return preparedForBuying;
    }

    @Override
    public final void onFieldChanged(LayoutFieldView field) {
        // Changes caused by building or filling the views are ignored.
        if (summaryInitializing) {
            return;
        }

        // Request a recalculation when product or voucher fields change.
        String fieldType = field.getModel().getType();
        String fieldName = field.getModel().getName();
        // Product or voucher fields, or a fixed field named voucher, trigger a recalculation.
        // Changes to any other field stay local until purchase.
        if ("product".equals(fieldType) || "voucher".equals(fieldType)) {
            updateCartFromServer();
        }
        else if ("fixed".equals(fieldType) && "voucher".equals(fieldName)) {
            updateCartFromServer();
        }
    }

    /**
     * Sends the current cart to the server so it can calculate prices, vouchers and payment
     * methods, then rebuilds the summary from the response.
     */
    private void updateCartFromServer() {
        final CartState cartState = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        final BuyResult priceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
        // Reusing the last response's transaction key lets the server continue the same
        // transaction. Without a response the request keeps whatever key it has.
        if (priceResponse != null) {
            cartState.setTransactionKey(priceResponse.getTransactionKey());
        }

        // The screen-on flag and progress bar are undone in onSuccess, or in resetTask when this
        // task is still current.
        WindowFlags.keepScreenOn(getLifecycleActivity());
        updateProgressBar(true, getString(R.string.dialog_cart_udpate));

        // vouchers entered in the form are moved into the cart before the request
        BuyRequestBody buyData = buildBuyData(false);
        if (buyData.hasVouchers()) {
            cartState.getCart().addVouchers(buyData.getVouchers());
        }
        // The request gets 2 for an anonymous session and 1 for any other auth type.
        int authType = SessionManager.getAuthType(getLifecycleActivity()) == MobileShopAuthType.ANONYMOUS ? 2 : 1;

        // Unlike the dialog in onResume, this one only informs the user, because the request below
        // follows anyway.
        int removedProductsCount = cartState.removeUnavailableProducts();

        if (removedProductsCount > 0) {
            new AlertDialog.Builder(getContext())
            .setTitle(R.string.dialog_cart_product_was_removed_title)
            .setMessage(getContext().getResources().getString(R.string.dialog_cart_product_was_removed))
            .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
        }

        final ConfirmationRequest confirmationRequest = ConfirmationRequest.create(getLifecycleActivity(), cartState, authType);
        // Each call replaces buyRequest with a new task. The earlier task is not stopped here, but
        // the identity check in resetTask makes it harmless.
        buyRequest = new AsyncHttpRequest<BuyResult>(this) {
            @Override
            protected void onSuccess(BuyResult priceResponse) {
                // The stored auth type is what checkAuthChanged compares against later.
                getCartContextProvider().getCartContext().setCartPriceResponse(priceResponse, getContext());
                getCartContextProvider().getCartContext().setAuthType(SessionManager.getAuthType(getContext()));

                // automatically select your single payment option
                if (priceResponse.getPaymentMethods().size() == 1) {
                    selectPayment((PaymentMethod) priceResponse.getPaymentMethods().get(0));
                }

                // redisplay the summary list and reapply field error
                rebuildSummaryList();
                fillPaymentFields(getCartContextProvider().getCartContext().getPayment());

                Cart responseCart = priceResponse.getCart();
                if (responseCart != null) {
                    CartState currentCartState = getCartContextProvider().getCartContext().getCartPriceRequestBody();

                    // The server's vouchers replace the request's, so vouchers rejected by the
                    // server disappear.
                    currentCartState.getCart().setVouchers(responseCart.getVouchers());

                    // drop products that are no longer part of the server's cart
                    for (CartProduct p : new ArrayList<>(currentCartState.getCart().getProducts()))
                    {
                        boolean delete = true;

                        for (CartProduct newProduct : responseCart.getProducts())
                        {
                            if (p.getGuid().equals(newProduct.getGuid()))
                                delete = false;
                        }

                        if (delete)
                        {
                            currentCartState.getCart().getProducts().remove(p);
                        }
                    }
                }

                // Errors are shown after the rebuild, so they land on the new views.
                // setupNavigation then recreates the button with labels matching the new payment
                // and total.
                applyPriceResponse(priceResponse);

                updateBuyButtonState();
                updateProgressBar(false, "");
                WindowFlags.allowScreenOff(getLifecycleActivity());
                setupNavigation();
            }

            @Override
            protected void resetTask() {
                // When the base class resets this task, only the current request clears its state.
                // If the session is no longer authenticated, the whole back stack is cleared as
                // well.
                if (buyRequest == this) {
                    buyRequest = null;
                    updateProgressBar(false, "");
                    WindowFlags.allowScreenOff(getLifecycleActivity());
                    if (!SessionManager.isAuthenticated(getContext())) {
                        getEosFragmentManager().clearBackStack();
                    }
                    updateBuyButtonState();
                }
                super.resetTask();
            }
        }.execute(confirmationRequest);
    }

    @Override
    public final void onResponse(HttpResponseStatus response) {
        // Not-found statuses are left to the error handler. Every other status shows an error
        // dialog and sends a tracking event with the resolved message.
        if (errorHandler.handleNotFoundStatus(response)) {
            return;
        }
        ErrorDialog.buildErrorDialog(getLifecycleActivity(), response).show();
        TrackerRegistry.getTracker().trackErrorEvent("global", ErrorDialog.resolveErrorMessage(getLifecycleActivity(), response, null).toString());
    }

    /**
     * Stores errors to be applied by {@link #applyPendingCartItems} once the fragment is started.
     *
     * @param items a list of errors to apply onto the field handler.
     */
    public final void onCartItemsReceived(ArrayList<ValidationError> items)
    {
        // Enables the buy button again so the user can retry after fixing the reported fields.
        setBuyButtonEnabled(true);
        pendingCartItems = items;
    }

    /**
     * Shows the pending errors in the field handler and scrolls to the first error field.
     */
    public final void applyPendingCartItems()
    {
        // The list is not cleared here, so calling this twice shows the same errors again until
        // onStop resets it.
        final ArrayList<ValidationError> items = pendingCartItems;
        if (items != null && fieldHandler != null) {
            // scroll to the first error field problem after recreating the layout views.
            fieldHandler.showErrors(items);
            ViewUtils.scrollToErrorField(fieldHandler, mainScrollView);
        }
    }

    private void setBuyButtonEnabled(boolean enabled)
    {
        if (buyButton != null) {
            buyButton.setEnabled(enabled);
        }
    }

    /**
     * Shows the errors of the cart and its summary in the field handler.
     */
    private void applyPriceResponse(BuyResult priceResponse)
    {
        if (priceResponse == null) {
            return;
        }
        Cart cart = priceResponse.getCart();
        if (cart != null && fieldHandler != null) {
            // Cart errors and summary errors are shown separately. getSummary is expected to be
            // non-null whenever the cart is.
            if (cart.hasErrors()) {
                fieldHandler.showErrors(cart.getErrors());
            }
            if (cart.getSummary().hasErrors()) {
                fieldHandler.showErrors(cart.getSummary().getErrors());
            }
        }
    }

    private boolean launchExternalIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Copy the external intent and add the active backend identifier.
        Intent fake = new Intent(intent);
        fake.putExtra("de.rendavia.mticket.TickeosLibrary.BACKEND", BackendManager.getActiveBackend().getIdentifier());

        try {
            // A missing target activity is logged and reported as false. The callers in
            // onOptionsItemSelected ignore the result.
            startActivity(fake);
        }
        catch (ActivityNotFoundException e) {
            LogCat.stackTrace(LOG_TAG, e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The summary is only shown to authenticated sessions.
        return true;
    }

    @Override
    protected final String getMessageLocation() {
        // Inline messages for this screen use the "inline_cart" location.
        return "inline_cart";
    }

    @Override
    public final void onDrawableLoaded()
    {
        // refill the payment fields so newly loaded drawables are shown
        fillPaymentFields(getCartContextProvider().getCartContext().getPayment());
    }

    @Override
    public final void onFinished(boolean wasCanceled) {
        // nothing to do
    }
}
