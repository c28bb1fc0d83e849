package de.rendavia.mticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;

/**
 * Intent builder to get an call the TicKeos activity
 * <p/>
 * This class is used to setup the entry point of the TicKeos section.
 * The builder gives you the ability to trigger certain TicKeos action.
 * These actions include:
 * - Showing the ticket list
 * - Showing the product list
 * - Showing a product detail
 * - Showing the personal data
 * - Showing the info page
 * - Starting the login process
 * - Opening the season ticket management section
 * - Showing the dashboard overview
 */
public class TickeosIntentBuilder {

    private static final String TAG = "TickeosIntentBuilder";

    /**
     * Null until the first write, so a builder that was never given data produces an Intent
     * without the data extra.
     */
    private Bundle mData = null;
    // Note: this is used to prevent accidental sharing of internal Bundle instances.
    private boolean mSharedData = false;

    /**
     * Default constructor
     */
    public TickeosIntentBuilder() {}

    /**
     * Constructor getting the current data to reuse it
     *
     * @param data {@link Bundle} which has already been created with another TickeosIntentBuilder
     */
    public TickeosIntentBuilder(Bundle data) {
        // A null Bundle keeps the builder empty. A non-null one is adopted as shared, so the first
        // write through this builder copies it and the caller's Bundle stays unchanged.
        if (data != null) {
            mData = data;
            mSharedData = true;
        }
    }

    /**
     * Internal way to get the current {@link Bundle} and to create it if it does not exist yet
     *
     * @return The private {@link Bundle} of this class
     */
    private Bundle getData() {
        // Every write goes through here, so a Bundle handed out by createData() is copied before
        // it is changed. Without the copy, a later call would silently change an Intent or Bundle
        // that was already built.
        if (mData == null) {
            // Create new internal data bundle
            mData = new Bundle();
        } else if (mSharedData) {
            // If current bundle is shared with the creator of this instance, copy it, and make that copy this instance's private bundle
            mData = new Bundle(mData);
            // After copying, the builder owns its Bundle again, so further writes need no copy
            // until createData() is called once more.
            mSharedData = false;
        }
        return mData;
    }

    /**
     * Directly set action with this intent builder
     *
     * @param action {@link TickeosLibrary.LibraryAction} for the chosen {@link TickeosActivity}
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder action(TickeosLibrary.LibraryAction action) {
        // Passing null removes the key instead of storing null, so the activity sees "no action"
        // rather than a null value.
        if (action != null) {
            // Set the action
            getData().putSerializable("de.rendavia.mticket.TickeosLibrary.ACTION", action);
        } else {
            // Remove the action
            getData().remove("de.rendavia.mticket.TickeosLibrary.ACTION");
        }
        return this;
    }

    /**
     * Enters the tab that had last been viewed with its current state
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder justEnterTab() {
        // Remove entry action
        return action(null);
    }

    /**
     * Directly set action of the initial fragment with this intent builder
     *
     * @param action {@link TickeosLibrary.LibraryAction} for the top fragment of the chosen {@link TickeosActivity}
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder rootAction(TickeosLibrary.LibraryAction action) {
        // This key is kept apart from the activity action. It only selects what the top fragment
        // of the tab does when entered.
        if (action != null) {
            // Set the action
            getData().putSerializable("de.rendavia.mticket.TickeosLibrary.TAB_ENTER_ACTION", action);
        } else {
            // Remove the action
            getData().remove("de.rendavia.mticket.TickeosLibrary.TAB_ENTER_ACTION");
        }
        return this;
    }

    /**
     * Enters the ticket list tab
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showTicketList() {
        // Tell the TickeosActivity to show the TicketListFragment
        return action(TickeosLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    /**
     * Enters the product list tab to buy tickets
     * <p/>
     * If a category has been set, jump right into the category, otherwise show the main category
     *
     * @return The same instance on which it has been called
     * @see #showProductCategory(Category)
     */
    public TickeosIntentBuilder showProductList() {
        // Tell the TickeosActivity to show the ProductListFragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    /**
     * Enters the buy tab and jumps directly into a category to buy products from it
     *
     * @param category {@link Category} to fill the category from
     * @return The same instance on which it has been called
     * @see #showProductList()
     * @see #productCategory(Category)
     */
    public TickeosIntentBuilder showProductCategory(Category category) {
        // "Collect" the category for later use and show product list
        return productCategory(category).
                        action(TickeosLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    /**
     * Shows a product detail screen from a given product
     * <p/>
     * Show the detail screen with given product data. This method can be used to enter a product
     * detail screen directly.
     *
     * @param product The product object to insert into the detail screen
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder showProduct(TickeosLibraryProduct product) {
        // Add the product bundle
        product(product);
        // The product extra is written before the action, and the origin is fixed to "timetable"
        // for every public showProduct entry point.
        getData().putString("origin", "timetable");
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Shows a product detail screen from a given WebView product
     * <p/>
     * Show the detail screen with given product data. This method can be used to enter a product
     * detail screen directly.
     *
     * @param product The product object to insert into the detail screen
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder showProductWebView(TickeosLibraryProduct product) {
        // Add the product bundle
        product(product);
        // Same extras and action as showProduct(TickeosLibraryProduct). Only the method name
        // differs.
        getData().putString("origin", "timetable");
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Shows a product detail screen from a given simple product
     * <p/>
     * Show the detail screen with given product data. This method can be used to enter a product
     * detail screen directly.
     *
     * @param product The product object to use for the detail screen
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder showProduct(TickeosLibrarySimpleProduct product) {
        // Add the product bundle
        simpleProduct(product);
        // A simple product is stored under its own key, so a TickeosLibraryProduct set earlier on
        // this builder stays in the Bundle alongside it.
        getData().putString("origin", "timetable");
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Shows a product detail screen for a given external product identifier
     *
     * @param product The external product identifier to use for the detail screen extras
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder showProduct(ExternalProductIdentifier product) {
        // Add the product bundle
        externalProductIdentifier(product);
        // The identifier goes under the RELATION_PRODUCT key, and any product keys set earlier are
        // left in place.
        getData().putString("origin", "timetable");
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Use a product as the convenient detail product screen entry point
     *
     * @param product Product to show the detail screen for
     * @return The same instance on which this method has been called
     * @see #showProduct(TickeosLibraryProduct)
     */
    public TickeosIntentBuilder product(TickeosLibraryProduct product) {
        // Add the product bundle
        getData().putParcelable("de.rendavia.mticket.TickeosLibrary.PRODUCT", product);
        // Only stores the product without choosing a screen. A null product is stored as a null
        // parcelable, not removed.
        return this;
    }

    /**
     * Use a simple product as the convenient detail product screen entry point
     *
     * @param product Product to show the detail screen for
     * @return The same instance on which this method has been called
     * @see #showProduct(TickeosLibrarySimpleProduct)
     */
    public TickeosIntentBuilder simpleProduct(TickeosLibrarySimpleProduct product) {
        // Add the product bundle
        getData().putParcelable("de.rendavia.mticket.TickeosLibrary.SIMPLE_PRODUCT", product);
        return this;
    }

    /**
     * Use an external product identifier as the convenient detail product screen entry point
     *
     * @param product Product to show the detail screen for
     * @return The same instance on which this method has been called
     * @see #showProduct(ExternalProductIdentifier)
     */
    public TickeosIntentBuilder externalProductIdentifier(ExternalProductIdentifier product) {
        // Add the product bundle
        getData().putParcelable("de.rendavia.mticket.TickeosLibrary.RELATION_PRODUCT", product);
        return this;
    }

    /**
     * Jump directly into the ticket list and show a specific tab
     *
     * @param tabId Defines the tab which should be shown in the ticket list screen
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showTicketsTab(TicketListTabId tabId) {
        // tabId must not be null, since ticketListTab calls toInt() on it.
        ticketListTab(tabId);
        // The tab is stored before the action is set. Both end up in the same Bundle, so the order
        // has no effect on the result.
        return action(TickeosLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    /**
     * Set the initial tab in the ticket list screen
     *
     * @param tabId Defines the tab which should be shown in the ticket list screen
     * @return The same instance on which it has been called
     */
    private TickeosIntentBuilder ticketListTab(TicketListTabId tabId) {
        // Add the chosen list bundle
        getData().putInt("de.rendavia.mticket.TickeosLibrary.TICKETLIST_TAB", tabId.toInt());
        return this;
    }

    /**
     * PRIVATE show product function which is only used internally
     *
     * @param ticket {@link AbstractTicket} to enter the product
     * @param origin Origin string for tracking
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder privShowProduct(AbstractTicket ticket,
                                                String origin) {
        // Unlike the public overloads, the caller supplies the origin, and the ticket goes under
        // the fragment's own argument key.
        getData().putParcelable(ProductFragment.ticketActionKey, ticket);
        getData().putString("origin", origin);
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * PRIVATE show product function which is only used internally
     *
     * @param productKey Product identifier
     * @param guid GUID of the product
     * @param origin Origin string for tracking
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder privShowProduct(ProductKey productKey,
                                                String guid,
                                                String origin) {
        // productKey must not be null. It is passed as its display string, not as a parcelable.
        getData().putString("product_identifier", productKey.toDisplayString());
        getData().putString(ProductFragment.guidKey, guid);
        getData().putString("origin", origin);
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * PRIVATE show product function which is only used internally
     *
     * @param widgetId Widget ID of the personal top seller widget
     * @param origin Origin string for tracking
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder privShowWidgetPersonalTopSeller(final long widgetId,
                                                                String origin) {
        // The widget origin goes under the same "origin" key as the other product entry points.
        getData().putLong(ProductFragment.personalTopsellerIdKey, widgetId);
        getData().putString("origin", origin);
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * PRIVATE show product function which is only used internally
     *
     * @param widgetId Widget ID of the favorites widget
     * @param origin Origin string for tracking
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder privShowWidgetFavorite(final long widgetId,
                                                                String origin) {
        // Shares the "origin" key with the top seller variant, so calling both on one builder
        // leaves only the last origin.
        getData().putLong(ProductFragment.favouriteIdKey, widgetId);
        getData().putString("origin", origin);
        // Actually show the product fragment
        return action(TickeosLibrary.LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Shows a product detail screen from a given product of the TICKeos Mobile Shop API
     * <p/>
     * Show the detail screen with given product data. This method should be used to enter a
     * product detail screen directly by a TICKeos Mobile Shop product
     *
     * @param product The product object to insert into the detail screen
     * @return The same instance on which this method has been called
     */
    public TickeosIntentBuilder showProduct(TICKeosMobileShopProductData product) {
        // Converted into a TickeosLibraryProduct so it follows the same path as
        // showProduct(TickeosLibraryProduct). A null argument reaches that constructor and throws
        // IllegalArgumentException.
        return showProduct(new TickeosLibraryProduct(product));
    }

    /**
     * Enters the info section
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showInfo() {
        // Tell the TickeosActivity to show the InfoFragment
        return action(TickeosLibrary.LibraryAction.SHOW_INFO_SCREEN);
    }

    /**
     * Enters the personal data overview screen
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showPersonalData() {
        // Tell the TickeosActivity to show the PersonalDataFragment
        return action(TickeosLibrary.LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
    }

    /**
     * Enters the change login credentials screen
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showChangeLoginCredentials() {
        // Tell the TickeosActivity to show the ChangeLoginCredentialsFragment
        return action(TickeosLibrary.LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
    }

    /**
     * Enters the login screen
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showLogin() {
        // Tell the TickeosActivity to show the LoginFragment
        return action(TickeosLibrary.LibraryAction.SHOW_LOGIN_SCREEN);
    }

    /**
     * Enters the season ticket management screen
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showSeasonTicketManagementFragment() {
        // Tell the TickeosActivity to show the SeasonTicketManagementFragment
        return action(TickeosLibrary.LibraryAction.SHOW_SEASON_TICKET_MANAGEMENT_SCREEN);
    }

    /**
     * Enters the dashboard screen
     *
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder showDashboard() {
        // Tell the TickeosActivity to show the dashboard
        return action(TickeosLibrary.LibraryAction.SHOW_DASHBOARD);
    }

    /**
     * Enters the receipt request screen for a ticket
     *
     * @param ticketHash Hash of the ticket to request the receipt for
     * @return The same instance on which it has been called
     */
    public TickeosIntentBuilder requestReceipt(String ticketHash) {
        // A null hash is stored as null. The action is set in any case.
        getData().putString(ReceiptFragment.ARG_PURCHASE_ID, ticketHash);
        return action(TickeosLibrary.LibraryAction.SHOW_REQUEST_RECEIPT);
    }

    /**
     * Use a category to already define the category for the product list screen entry point
     *
     * @param category {@link Category} to show the contained elements
     * @return The same instance on which this method has been called
     * @see #showProductCategory(Category)
     */
    private TickeosIntentBuilder productCategory(Category category) {
        // Add the category
        getData().putString("de.rendavia.mticket.TickeosLibrary.PRODUCT_CATEGORY", GsonHolder.getGson().toJson(category));
        return this;
    }

    /**
     * Create the data bundle with the current state of the {@link TickeosIntentBuilder}
     * <p/>
     * The bundle is shared, and must be considered read-only
     *
     * @return The private Bundle
     */
    public Bundle createData() {
        // The internal Bundle is returned without copying. That is why it is marked shared, so the
        // next write copies it first.
        Bundle bundle = mData;
        // When nothing has been set yet, null is returned and nothing is shared.
        mSharedData = bundle != null;
        return bundle;
    }

    /**
     * Create the {@link Intent} with the current state of the {@link TickeosIntentBuilder}
     *
     * @param context {@link Context} to create the {@link Intent}
     * @return The {@link Intent} built with creator's settings
     */
    public Intent create(Context context) {
        // Create the main TickeosActivity intent
        Intent intent = new Intent(context, TickeosActivity.class);

        // Add the data bundle if any has been set
        Bundle bundle = createData();
        // Without any data, the Intent carries no DATA extra at all, not an empty Bundle.
        if (bundle != null) {
            intent.putExtra("de.rendavia.mticket.TickeosLibrary.DATA", bundle);
        }

        // Return the intent
        return intent;
    }

    /**
     * Start the new activity with the current state of the {@link TickeosIntentBuilder}
     *
     * @param context {@link Context} to start the activity from
     */
    public void startActivity(Context context) {
        // Building the Intent marks the Bundle as shared, so reusing this builder afterwards will
        // not change the Intent already started.
        Intent intent = create(context);
        context.startActivity(intent);
    }
}
