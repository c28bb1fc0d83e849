package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import de.rendavia.callback.Callbacks;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.debug.invocation.InvocationJsonHelper;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.model.product.category.domain.CategoryIdentifier;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.auth.ClientAuthResponse;
import de.rendavia.mticket.model.auth.ClientRequest;
import de.rendavia.mticket.shortcut.ShortcutUpdater;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.peer.invocation.InvocationRecord;
import de.rendavia.mticket.peer.invocation.ProductInvocationRecord;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.request.auth.RegisterDeviceRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public abstract class TickeosLibrary {

    private static final String EXTRA_BASE = "de.rendavia.mticket.TickeosLibrary";

    /**
     * Data bundle extra
     */
    public static final String EXTRA_DATA = EXTRA_BASE + ".DATA";

    /**
     * Backend configuration to use
     */
    public static final String EXTRA_BACKEND = EXTRA_BASE + ".BACKEND";

    /**
     * A location one can select with the location picker
     */
    public static final String EXTRA_LOCATION = EXTRA_BASE + ".LOCATION";

    public static final String DATA_ACTION = EXTRA_BASE + ".ACTION";
    public static final String DATA_TICKETLIST_TAB  = EXTRA_BASE + ".TICKETLIST_TAB";
    public static final String DATA_PRODUCT = EXTRA_BASE + ".PRODUCT";
    public static final String DATA_SIMLPE_PRODUCT = EXTRA_BASE + ".SIMPLE_PRODUCT";
    public static final String DATA_RELATION_PRODUCT = EXTRA_BASE + ".RELATION_PRODUCT";
    public static final String DATA_PRODUCT_CATEGORY = EXTRA_BASE + ".PRODUCT_CATEGORY";
    public static final String DATA_TAB_INIT_ACTION = EXTRA_BASE + ".TAB_ENTER_ACTION";

    /**
     * Prefix for custom journeyplanner settings
     */
    public static final String SETTING_BASE_JOURNEYPLANNER = EXTRA_BASE + ".JOURNEYPLANNER.";

    /**
     * Prefix for custom locationpicker settings
     */
    public static final String SETTING_BASE_LOCATIONPICKER = EXTRA_BASE + ".LOCATIONPICKER.";

    /**
     * Prefix for custom productlist settings
     */
    public static final String SETTING_BASE_PRODUCTLIST = EXTRA_BASE + ".PRODUCTLIST.";

    /**
     * Prefix for custom ticketlist settings
     */
    public static final String SETTING_BASE_TICKETLIST = EXTRA_BASE + ".TICKETLIST.";


    /**
     * Every screen launcher returns this same code, so onActivityResult cannot tell which screen
     * returned.
     */
    public static final int LIBRARY_REQUEST_CODE = 8425;

    private static final String TAG = "TickeosLibrary";

    /**
     * Static, so one handler serves every activity in the process until replaced. Null until set.
     */
    private static TickeosLibraryNavigationDrawerHandler sNavigationDrawerHandler;
    private static TickeosLibraryTabBarHandler sTabBarHandler;

    private TickeosLibrary() {
        super();
    }

    /**
     * Adds given listener as Login-Listener
     *
     * @param listener Listener to add
     */
    public static boolean addLoginEventListener(TickeosLibraryLoginEventListener listener) {
        return TickeosLibraryFacade.addLoginListener(listener);
    }

    /**
     * Removes given listener from Login-Listeners
     *
     * @param listener Listener to remove
     */
    public static boolean removeLoginEventListener(TickeosLibraryLoginEventListener listener) {
        return TickeosLibraryFacade.removeLoginListener(listener);
    }

    /**
     * Adds the listener to the ProductSyncEvents of this library
     *
     * @param l listener to add
     */
    public static boolean addProductSyncEventListener(TickeosLibraryProductSyncEventListener l) {
        return TickeosLibraryFacade.addProductSyncListener(l);
    }

    /**
     * Removes the listener from the ProductSyncEvents of this library
     *
     * @param l listener to remove
     */
    public static boolean removeProductSyncEventListener(TickeosLibraryProductSyncEventListener l) {
        return TickeosLibraryFacade.removeProductSyncListener(l);
    }

    /**
     * Adds the listener to the PurchaseEvents of this library
     *
     * @param l listener to add
     */
    public static boolean addPurchaseEventListener(TickeosLibraryPurchaseEventListener l) {
        return TickeosLibraryFacade.addPurchaseListener(l);
    }

    /**
     * Removes the listener from the PurchaseEvents of this library
     *
     * @param l listener to remove
     */
    public static boolean removePurchaseEventListener(TickeosLibraryPurchaseEventListener l) {
        return TickeosLibraryFacade.removePurchaseListener(l);
    }

    /**
     * Adds the listener to the TicketDownloadEvents of this library
     *
     * @param l listener to add
     */
    public static boolean addTicketDownloadEventListener(TickeosLibraryTicketDownloadEventListener l) {
        return TickeosLibraryFacade.addTicketDownloadListener(l);
    }

    /**
     * Removes the listener from the TicketDownloadEvents of this library
     *
     * @param l listener to remove
     */
    public static boolean removeTicketDownloadEventListener(TickeosLibraryTicketDownloadEventListener l) {
        return TickeosLibraryFacade.removeTicketDownloadListener(l);
    }

    /**
     * Adds the listener to the TicketSyncEvents of this library
     *
     * @param l listener to add
     */
    public static boolean addTicketSyncEventListener(TickeosLibraryTicketSyncEventListener2 l) {
        return TickeosLibraryFacade.addTicketSyncListener(l);
    }

    /**
     * Removes the listener from the TicketSyncEvents of this library
     *
     * @param l listener to remove
     */
    public static boolean removeTicketSyncEventListener(TickeosLibraryTicketSyncEventListener2 l) {
        return TickeosLibraryFacade.removeTicketSyncListener(l);
    }

    // Products

    /**
     * Syncs the Products for library use.
     *
     * @param context  context
     * @param inSilent true for a silent sync
     * @return result of the sync
     */
    public static boolean syncProducts(Context context, boolean inSilent) {
        // The exception is kept so the finally block can log it in the invocation record before it
        // propagates. The record is written on success and on failure alike.
        RuntimeException rte = null;
        boolean result = false;
        try {
            result = TickeosLibraryFacade.syncManifest(context, inSilent, false);
            return result;
        } catch (RuntimeException exception) {
            rte = exception;
            throw rte;
        } finally {
            JsonObject arguments = InvocationJsonHelper.contextJson(context);
            arguments.addProperty("silent", inSilent);
            arguments.addProperty("completeRefresh", false);
            JsonObject invocationResult = InvocationJsonHelper.successJson(result);
            InvocationRecord invocationRecord = new InvocationRecord(3, "syncProducts", rte, arguments, invocationResult);
            TickeosLibraryFacade.runAsync(context, invocationRecord);
        }
    }


    /**
     * Refreshes product widgets. The invocation record is logged under the name "updateOverviewList" and
     * always reports success=true, even when the call throws.
     */
    public static void updateOverviewList(Context context){
        RuntimeException rte = null;

        try {
            TickeosLibraryFacade.updateProductWidgets(context);
        } catch (RuntimeException exception) {
            rte = exception;
            throw rte;
        } finally {
            JsonObject arguments = InvocationJsonHelper.contextJson(context);
            JsonObject invocationResult = InvocationJsonHelper.successJson(true);
            InvocationRecord invocationRecord = new InvocationRecord(3, "updateOverviewList", rte, arguments, invocationResult);
            TickeosLibraryFacade.runAsync(context, invocationRecord);
        }
    }

    /**
     * Checks if a products sync was already done with this backend
     *
     * @return true if sync was done at least once
     */
    public static boolean hasSyncedProducts() {
        return TickeosLibraryFacade.isProductSyncDone();

    }

    /**
     * Checks if initial products sync needs to be done
     *
     * @param context context
     * @return true if initial sync needs to be done
     */
    public static boolean isFirstProductSync(Context context) {
        return ServerTime.needsManifestSync(context);
    }

    /**
     * Returns last retrieved time of product list in millis from epoch (UTC)
     *
     * @param context context
     * @return last retrieved time of product list
     */
    public static long getLastProductSyncDate(Context context) {
        // Wall-clock time at boot: current epoch millis minus millis since boot. Adding a stored
        // uptime-based sync stamp to it gives an epoch time, e.g. now=1,000,000, uptime=400,000,
        // stored=350,000 gives 950,000. Despite the name, this uses the device clock, not the
        // server's.
        long nowOnServer = System.currentTimeMillis() - SystemClock.uptimeMillis();
        long lastManifestSync = ServerTime.lastManifestSync(context);
        return nowOnServer + lastManifestSync;
    }

    /**
     * Launches activity which shows full products list for selection
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     * @throws IllegalArgumentException when feature is not enabled
     */
    public static int showProductListScreen(final Activity launcher,
                                            boolean topLevelScreen)
            throws IllegalArgumentException {
        RuntimeException rte = null;
        // Stays 0 in the record if anything throws before the activity is started.
        int result = 0;

        try {
            TickeosLibraryFacade.initialize(launcher);
            if (BackendManager.getActiveBackend().isProductListHidden()) {
                throw new IllegalArgumentException("Feature ProductList is missing");
            }
            TickeosIntentBuilder builder = new TickeosIntentBuilder();
            if (topLevelScreen) {
                builder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            }
            Intent intent = builder.showProductList().create(launcher);
            launcher.startActivityForResult(intent, LIBRARY_REQUEST_CODE);
            result = LIBRARY_REQUEST_CODE;
            return LIBRARY_REQUEST_CODE;
        } catch (RuntimeException exception) {
            rte = exception;
            throw rte;
        } finally {
            JsonObject arguments = InvocationJsonHelper.activityJson(launcher);
            arguments.addProperty("standaloneScreen", topLevelScreen);
            JsonObject invocationResult = InvocationJsonHelper.resultJson(result);
            InvocationRecord invocationRecord = new InvocationRecord(2, "showProductListScreen", rte, arguments, invocationResult);
            TickeosLibraryFacade.runAsync(launcher, invocationRecord);
        }

    }

    /**
     * Launches activity which shows a products sub list for the given
     * category identifier
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @param category   category identifier to get category and it's products
     * @return request code used for startActivityForResult
     * @throws IllegalArgumentException when feature is not enabled
     */
    public static int showProductListScreenByCategoryId(final Activity launcher,
                                                        boolean topLevelScreen,
                                                        TICKeosCategoryIdentifier category)
            throws IllegalArgumentException {

        TickeosLibraryFacade.initialize(launcher);
        // Built before the feature check, so a null category throws a NullPointerException even on
        // backends without the feature.
        CategoryIdentifier categoryIdentifier = new CategoryIdentifier(category.getIdentifier(), category.getType());
        if (BackendManager.getActiveBackend().isProductListHidden()) {
            throw new IllegalArgumentException("Feature ProductList is missing");
        }

        // The category tree is cached JSON in shared preferences. If nothing is stored, Gson
        // yields null for a null string, and that triggers the fallback below.
        String jsonString = SharedPrefStore.loadString(launcher, MobileShopPrefKey.CATEGORIES_TREE, null);
        ManifestData result = GsonHolder.getGson().fromJson(jsonString, ManifestData.class);

        // When the full list is shown as a fallback, that call writes its own invocation record.
        // This method writes none.
        if (result == null) { // fallback showing the full product list if maintained category list is null
            return showProductListScreen(launcher, topLevelScreen);
        }

        // A category not found in the cached tree also falls back to the full product list instead
        // of failing.
        Category targetCategory = CategoryTrees.findCategory(result.getProducts(), categoryIdentifier);
        if (targetCategory != null) {
            TickeosIntentBuilder builder = new TickeosIntentBuilder();
            if (topLevelScreen) {
                builder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            }
            Intent intent = builder.showProductCategory(targetCategory).create(launcher);
            launcher.startActivityForResult(intent, LIBRARY_REQUEST_CODE);

            return LIBRARY_REQUEST_CODE;
        } else {
            //fallback showing the full product list if requested category id does not exist in manifest data
            return showProductListScreen(launcher, topLevelScreen);
        }

    }

    /**
     * Gets product category identifiers mapped to category names.
     *
     * @param context context
     * @return Map Product category identifier to product category name
     */
    public static Map<TICKeosCategoryIdentifier, String> getProductCategories(Context context) {
        // Returns an empty map, never null, when no category tree is cached.
        TickeosLibraryFacade.initialize(context);
        HashMap<TICKeosCategoryIdentifier, String> result = new HashMap<>();

        String jsonString = SharedPrefStore.loadString(context, MobileShopPrefKey.CATEGORIES_TREE, null);
        ManifestData data = GsonHolder.getGson().fromJson(jsonString, ManifestData.class);

        if (data == null) {
            return result;
        }

        List<Category> categoryList = CategoryTrees.flattenCategories(data.getProducts());

        for (Category category : categoryList) {
            // The order of the arguments differs from TICKeosCategoryIdentifier (type, then id).
            // Keys that are equal in type and id overwrite earlier names.
            TICKeosCategoryIdentifier identifier = new SimpleCategoryIdentifier(category.getIdentifier().getType(), category.getIdentifier().getId());
            result.put(identifier, category.getName());
        }

        return result;
    }

    /**
     * Gets timezone set in backend
     *
     * @param context context
     * @return timezone
     */
    public static TimeZone getTimezone(Context context) {
        TickeosLibraryFacade.initialize(context);
        return BackendManager.getActiveBackend().getTimeZone();
    }

    /**
     * Checks if the product is resolveable to a valid product stored in library.
     *
     * @param productData Product data to check against library
     * @return false if product is not matched successfully to a library product
     */
    public static boolean purchaseableProduct(Context context, TICKeosMobileShopProductData productData) {
        TickeosLibraryProduct libraryProduct = null;
        RuntimeException rte = null;
        boolean result = false;

        try {

            TickeosLibraryFacade.initialize(context);
            libraryProduct = new TickeosLibraryProduct(productData);

            // With external web-view preconfiguration every product counts as purchasable without
            // matching. Result is then still false in the logged record, because the early return
            // skips the assignment.
            if (BackendManager.getActiveBackend().isWebViewExternalPreconfiguration()) {
                return true;
            }

            result = new ProductResolver(context.getApplicationContext(), libraryProduct).isMatched();
            return result;
        }catch (RuntimeException exception){
            rte = exception;
            throw rte;
        }finally {
            JsonObject arguments = InvocationJsonHelper.contextJson(context);
            // Null when the constructor threw. Only the raw input is logged then.
            if (libraryProduct != null) {
                arguments.add("libraryProduct", InvocationJsonHelper.getGson().toJsonTree(libraryProduct, TickeosLibraryProduct.class));
            }
            arguments.add("productData", InvocationJsonHelper.describeObject(productData));
            InvocationRecord invocationRecord = new ProductInvocationRecord(1, "purchaseableProduct", arguments, new JsonPrimitive(result), rte);
            TickeosLibraryFacade.runAsync(context, invocationRecord);
        }
    }

    /**
     * Checks if the product is resolvable to a valid product stored in library.
     *
     * @param productData Product data to check against library
     * @return false if product is not matched successfully to a library product
     */
    public static boolean purchaseableProduct(Context context, TICKeosMobileShopSimpleProductData productData) {
        String ident = null;
        RuntimeException rte = null;
        boolean result = false;

        try {
            TickeosLibraryFacade.initialize(context);

            // The TMS identifier alone decides the match. Other fields of the simple product are
            // not checked.
            ident = productData.getTMSIdentifier();
            result = new ProductMatcher(context, ident).isMatched();
            return result;

        }catch (RuntimeException exception){
            rte = exception;
            throw rte;
        }finally {
            JsonObject arguments = InvocationJsonHelper.contextJson(context);
            if (ident != null) {
                arguments.add("ident", InvocationJsonHelper.getGson().toJsonTree(ident));
            }
            arguments.add("simpleProductData", InvocationJsonHelper.describeObject(productData));
            InvocationRecord invocationRecord = new ProductInvocationRecord(1, "purchaseableProduct", arguments, new JsonPrimitive(result), rte);
            TickeosLibraryFacade.runAsync(context, invocationRecord);
        }
    }

    /**
     * Launches activity which resolves the given product to a library product
     * and shows its product details.
     *
     * @param launcher   calling activity
     * @param product    Product to resolve and show
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     */
    public static int showProduct(Activity launcher,
                                  TICKeosMobileShopProductData product,
                                  boolean topLevelScreen) {
        TickeosLibraryProduct libraryProduct = null;
        RuntimeException rte = null;
        boolean resolved = false;

        try {
            TickeosLibraryFacade.initialize(launcher);
            libraryProduct = new TickeosLibraryProduct(product);

            // The match result is logged but never blocks the launch. The screen opens even for
            // unresolved products.
            resolved = new ProductResolver(launcher.getApplicationContext(), libraryProduct).isMatched();

            TickeosIntentBuilder builder = new TickeosIntentBuilder();
            if (topLevelScreen) {
                builder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }
            builder.showProduct(libraryProduct);
            Intent intent = builder.create(launcher);
            launcher.startActivityForResult(intent, LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        }catch (RuntimeException exception){
            rte = exception;
            throw exception;
        }finally {
            JsonObject arguments = InvocationJsonHelper.activityJson(launcher);
            if (libraryProduct != null) {
                arguments.add("libraryProduct", InvocationJsonHelper.getGson().toJsonTree(libraryProduct, TickeosLibraryProduct.class));
            }
            arguments.add("productData", InvocationJsonHelper.describeObject(product));
            arguments.add("standaloneScreen", new JsonPrimitive(topLevelScreen));
            JsonObject wrappedResult = InvocationJsonHelper.successJson(resolved);
            // Logs 0 as the result although LIBRARY_REQUEST_CODE is returned.
            wrappedResult.addProperty("result", 0);
            InvocationRecord invocationRecord = new ProductInvocationRecord(2, "showProduct", arguments, wrappedResult, rte);
            TickeosLibraryFacade.runAsync(launcher, invocationRecord);
        }

    }

    /**
     * Launches activity which shows the given simple product.
     *
     * @param launcher   calling activity
     * @param product    Product to show
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     */
    public static int showProduct(Activity launcher,
                                  TICKeosMobileShopSimpleProductData product,
                                  boolean topLevelScreen) {

        TickeosLibrarySimpleProduct libProd = null;
        RuntimeException rte = null;
        try {
            TickeosLibraryFacade.initialize(launcher);
            libProd = new TickeosLibrarySimpleProduct(product);
            TickeosIntentBuilder builder = new TickeosIntentBuilder();
            if (topLevelScreen) {
                builder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }
            Intent intent = builder.showProduct(libProd)
                    .create(launcher);
            launcher.startActivityForResult(intent, LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        } catch (RuntimeException exception) {
            rte = exception;
            throw exception;
        } finally {
            JsonObject arguments = InvocationJsonHelper.activityJson(launcher);
            if (libProd != null) {
                arguments.add("libProd", InvocationJsonHelper.getGson().toJsonTree(libProd, TickeosLibrarySimpleProduct.class));
            }
            arguments.add("simpleProductData", InvocationJsonHelper.describeObject(product));
            arguments.add("standaloneScreen", new JsonPrimitive(topLevelScreen));
            JsonObject wrappedResult = InvocationJsonHelper.successJson(false);
            wrappedResult.addProperty("result", 0);
            InvocationRecord invocationRecord = new ProductInvocationRecord(2, "showProduct", arguments, wrappedResult, rte);
            TickeosLibraryFacade.runAsync(launcher, invocationRecord);
        }

    }

    /**
     * Launches activity which shows the product referenced by the given
     * relation data.
     *
     * @param launcher   calling activity
     * @param product    Product reference to show
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     */
    public static int showProduct(Activity launcher,
                                  TICKeosMobileShopRelationData product,
                                  boolean topLevelScreen){
        ExternalProductIdentifier prodIdent = null;
        RuntimeException rte = null;
        try {
            TickeosLibraryFacade.initialize(launcher);

            String service = product.getTMSService();
            // An empty or null service falls back to the backend's external product service.
            if (service == null || TextUtils.isEmpty(service)) {
                service = BackendManager.getActiveBackend().getExternalProductServiceFallback();
            }

            prodIdent = new ExternalProductIdentifier(product.getTMSReference(), product.getTMSPath(), service);
            TickeosIntentBuilder builder = new TickeosIntentBuilder();
            if (topLevelScreen) {
                builder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }
            Intent intent = builder.showProduct(prodIdent)
                    .create(launcher);
            launcher.startActivityForResult(intent, LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        }catch (RuntimeException exception){
            rte = exception;
            throw exception;
        }finally {
            JsonObject arguments = InvocationJsonHelper.activityJson(launcher);
            if (prodIdent != null) {
                arguments.add("prodIdent", InvocationJsonHelper.getGson().toJsonTree(prodIdent, ExternalProductIdentifier.class));
            }
            arguments.add("relationData", InvocationJsonHelper.describeObject(product));
            arguments.add("standaloneScreen", new JsonPrimitive(topLevelScreen));
            JsonObject wrappedResult = InvocationJsonHelper.successJson(true);
            wrappedResult.addProperty("result", 0);
            InvocationRecord invocationRecord = new ProductInvocationRecord(2, "showProduct", arguments, wrappedResult, rte);
            TickeosLibraryFacade.runAsync(launcher, invocationRecord);
        }

    }

    // Tickets

    /**
     * Syncs the Tickets for library use.
     *
     * @param context  context
     * @param inSilent true for a silent sync
     * @return result of the sync
     */
    public static boolean syncTickets(Context context, boolean inSilent) {
        // The two-argument form always asks for a complete refresh.
        return syncTickets(context, inSilent, true);
    }

    public static boolean syncTickets(Context context, boolean inSilent, boolean completeRefresh) {
        return TickeosLibraryFacade.syncTickets(context, inSilent, completeRefresh, false);
    }

    public static AlertDialog.Builder buildDownloadFailedTicketDialog(final Context context, BaseTicketMeta ticketMeta) {
        // Read when the dialog is built, so the retry button downloads that purchase even if
        // ticketMeta changes later.
        final String purchaseId = ticketMeta.getPurchaseId();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.error_ticket_downlaod_failed_title)
                .setMessage(R.string.error_ticket_downlaod_failed)
                .setPositiveButton(R.string.error_ticket_downlaod_failed_button_download,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Single-element list, because the facade only takes a list of
                                // ids.
                                ArrayList<String> arrayList = ListUtils.newArrayList(purchaseId);
                                TickeosLibraryFacade.downloadTicketsByIds(context, arrayList);
                            }
                        }).setNegativeButton(R.string.error_ticket_downlaod_failed_button_cancel, null);
    }

    /**
     * Downloads templates for all tickets
     *
     * @param context context
     * @return true if download start successfully
     */
    public static boolean downloadTicketTemplates(Context context){
        return TickeosLibraryFacade.downloadAllTickets(context);
    }


    /**
     * Downloads templates for certain tickets defined by list of ids
     *
     * @param context context
     * @param purchaseIds purchase ids of the tickets to download
     */
    public static boolean downloadTicketTemplates(Context context, ArrayList<String> purchaseIds) {
        return TickeosLibraryFacade.downloadTicketsByIds(context, purchaseIds);
    }

    /**
     * Checks if a tickets sync was already done with this backend
     *
     * @return true if sync was done at least once
     */
    public static boolean hasSyncedTickets() {
        return TickeosLibraryFacade.isTicketSyncDone();
    }

    /**
     * Checks if initial tickets sync needs to be done
     *
     * @param context context
     * @return true if initial sync needs to be done
     */
    public static boolean isFirstTicketSync(Context context) {
        return ServerTime.needsTicketSync(context);
    }

    /**
     * Returns last retrieved time of ticket list in millis from epoch (UTC)
     *
     * @param context context
     * @return last retrieved time of ticket list
     */
    public static long getLastTicketSyncDate(Context context) {
        // Same conversion as for products: boot time in epoch millis plus the stored uptime stamp.
        // The result is only meaningful if the stamp was taken since the last reboot.
        long nowOnServer = System.currentTimeMillis() - SystemClock.uptimeMillis();
        long lastTicketSync = ServerTime.lastTicketSync(context);
        return nowOnServer + lastTicketSync;
    }

    /**
     * Launches activity which shows ticket list
     *
     * @param launcher calling activity
     * @return request code of the launched library
     */
    public static int showTicketListScreen(final Activity launcher) {
        // Goes through openLibrary with a data bundle instead of startActivityForResult. The
        // returned code comes from the facade.
        TickeosLibraryFacade.initialize(launcher);

        Bundle data = new Bundle();
        data.putSerializable(DATA_ACTION, LibraryAction.SHOW_TICKET_LIST_SCREEN);
        return TickeosLibraryFacade.openLibrary(launcher, data);
    }

    /**
     * Launches activity which shows ticket list with given tab
     * preselected
     *
     * @param launcher calling activity
     * @param type     tab to switch to on start
     * @return request code of the launched library
     */
    public static int showTicketListScreen(
            final Activity launcher,
            TicketListTabId type) {
        TickeosLibraryFacade.initialize(launcher);

        Bundle bundle = new TickeosIntentBuilder()
                .showTicketsTab(type)
                .createData();
        return TickeosLibraryFacade.openLibrary(launcher, bundle);
    }

    /**
     * Gets all tickets that are valid
     *
     * @param context context
     * @return List of valid tickets
     */
    public static List<BaseTicketMeta> getTickets(Context context) {
        TickeosLibraryFacade.initialize(context);
        TicketMetaTable metaRepo = new TicketMetaTable(DatabaseProvider.getInstance(context));
        return metaRepo.getAllByValidity();
    }

    /**
     * Shows a single ticket in TickeosTicketActivity
     *
     * @param context    context, needed to start activity
     * @param purchaseId purchase ID of ticket to show
     * @throws TicketNotFoundException When no ticket with template for given purchaseId can be found
     */
    public static void showTicket(Context context, String purchaseId) throws TicketNotFoundException {
        // Does not call initialize first, unlike getTickets.
        TicketMetaTable metaRepo = new TicketMetaTable(DatabaseProvider.getInstance(context));
        BaseTicketMeta ticketMeta = metaRepo.getByPurchaseId(purchaseId);
        // A ticket that exists but has no template yet is reported as not found. It has to be
        // downloaded first.
        if (ticketMeta != null && ticketMeta.hasTemplate()) {
            final Intent startIntent = new Intent(context, TickeosTicketActivity.class);
            // CLEAR_TOP reuses an instance of the ticket activity already in the task, so repeated
            // calls do not stack copies.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.putExtra("ticket", purchaseId);
            context.startActivity(startIntent);
        } else {
            throw new TicketNotFoundException(purchaseId);
        }
    }

    /**
     * Launches activity which shows backend info to user
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     */
    public static int showInfoScreen(final Activity launcher,
                                     boolean topLevelScreen) {
        // No initialize call and no feature check. Any backend can open the info screen.
        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (topLevelScreen) {
            builder.rootAction(LibraryAction.SHOW_INFO_SCREEN);
        }
        launcher.startActivityForResult(builder.showInfo().create(launcher), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * Launches activity which shows personal data entry for backends with
     * CustomerData feature
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     * @throws IllegalArgumentException if CustomerData feature is missing
     * @throws IllegalStateException    if user is not logged in
     */
    public static int showPersonalData(final Activity launcher,
                                       boolean topLevelScreen)
            throws IllegalArgumentException, IllegalStateException {
        TickeosLibraryFacade.initialize(launcher);
        if (!BackendManager.getActiveBackend().hasCustomerData()) {
            throw new IllegalArgumentException("Feature CustomerData is missing");
        }
        // Feature check comes first, so a missing feature throws IllegalArgumentException even
        // when the user is logged out.
        if (!isUserLoggedIn(launcher)) {
            throw new IllegalStateException("User not Logged in");
        }
        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (topLevelScreen) {
            builder.rootAction(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
        }
        launcher.startActivityForResult(builder.showPersonalData().create(launcher), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }


    /**
     * Launches activity which shows login credentials change for backends with
     * ChangeCredentials feature
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     * @throws IllegalArgumentException if ChangeCredentials feature is missing
     * @throws IllegalStateException    if user is not logged in
     */
    public static int showLoginData(final Activity launcher,
                                    boolean topLevelScreen)
            throws IllegalArgumentException, IllegalStateException {
        TickeosLibraryFacade.initialize(launcher);
        if (!BackendManager.getActiveBackend().hasLoginData()) {
            throw new IllegalArgumentException("Feature ChangeCredentials is missing");
        }
        if (!isUserLoggedIn(launcher)) {
            throw new IllegalStateException("User not Logged in");
        }
        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (topLevelScreen) {
            builder.rootAction(LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
        }
        launcher.startActivityForResult(builder.showChangeLoginCredentials().create(launcher), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }


    /**
     * Launches activity which shows the login screen
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     * @throws IllegalStateException if user is already logged in
     */
    public static int showLoginScreen(final Activity launcher,
                                      boolean topLevelScreen)
            throws IllegalStateException {
        // isUserLoggedIn also initializes the library, so this check is needed before any builder
        // use.
        if (isUserLoggedIn(launcher)) {
            throw new IllegalStateException("User is already logged in! Please call TickeosLibrary.logoutCurrentUser(Context) first");
        }
        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (topLevelScreen) {
            builder.rootAction(LibraryAction.SHOW_LOGIN_SCREEN);
        }
        launcher.startActivityForResult(builder.showLogin().create(launcher), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * Launches activity which shows the dashboard for rootlevel launching
     *
     * @param launcher calling activity
     * @return request code used for startActivityForResult, -1 if the backend has no dashboard
     */
    public static int showDashboard(final Activity launcher) {
        TickeosLibraryFacade.initialize(launcher);
        if (BackendManager.getActiveBackend().hasDashboard()) {
            TickeosIntentBuilder builder = new TickeosIntentBuilder();
            builder.rootAction(LibraryAction.SHOW_DASHBOARD);
            launcher
                    .startActivityForResult(builder.showDashboard().create(launcher),
                            LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        }
        // -1 is returned when the backend has no dashboard; nothing is started.
        return -1;
    }

    /**
     * Launches the default starting screen
     *
     * @param launcher calling activity
     * @return request code of the launched screen
     */
    public static int showDefaultRootScreen(final Activity launcher) {
        TickeosLibraryFacade.initialize(launcher);
        // Checks hasDashboard once here and again inside showDashboard. Both read the same active
        // backend.
        if (BackendManager.getActiveBackend().hasDashboard()) {
            return showDashboard(launcher);
        } else {
            return showTicketListScreen(launcher);
        }
    }

    /**
     * Launches activity which shows the season ticket management
     *
     * @param launcher   calling activity
     * @param topLevelScreen indicator to use launcher as root activity
     * @return request code used for startActivityForResult
     * @throws IllegalStateException if "SeasonTicketManagement" is not activated
     */
    public static int showSeasonTicketManagementScreen(final Activity launcher,
                                                       boolean topLevelScreen)
            throws IllegalStateException {
        // No initialize call here. The active backend must already be set by an earlier call.
        if (!BackendManager.getActiveBackend().hasSeasonTicketManagement()) {
            throw new IllegalStateException("License \"SeasonTicketManagement\" is not activated.");
        }
        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (topLevelScreen) {
            builder.rootAction(LibraryAction.SHOW_SEASON_TICKET_MANAGEMENT_SCREEN);
        }
        launcher.startActivityForResult(builder.showSeasonTicketManagementFragment().create(launcher), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    //// User specific actions ////

    /**
     * Checks if a user is currently logged in
     *
     * @param context context
     * @return true if user is logged in, false otherwise
     */
    public static boolean isUserLoggedIn(Context context) {
        TickeosLibraryFacade.initialize(context);
        // Only full authentication counts. A session without it reports logged out.
        return SessionManager.isFullyAuthenticated(context);
    }

    /**
     * Gets the current user's login
     *
     * @param context context
     * @return current user, null if no username is available
     * @deprecated use {@link TickeosLibrary#getUsername(Context)}
     */
    @Deprecated
    public static String getCurrentUser(Context context) {
        try {
            return SessionManager.getUsername(context);

        } catch (NoUsernameException e) {
            // Maps the missing-username exception to null for old callers. getUsername passes the
            // exception on instead.
            return null;
        }
    }

    /**
     * Gets the current user's login
     *
     * @param context context
     * @return current user
     */
    public static String getUsername(Context context) throws NoUsernameException {
        return SessionManager.getUsername(context);
    }


    /**
     * Logs out current user
     *
     * @param context context
     */
    public static void logoutCurrentUser(Context context) {
        SessionManager.sendLogoutRequest(context);
    }

    //// App navigation ////

    /**
     * Sets the navigation drawer implementation to use
     */
    public static void setNavigationDrawerHandler(TickeosLibraryNavigationDrawerHandler handler) {
        TickeosLibrary.sNavigationDrawerHandler = handler;
    }

    /**
     * Get navigation drawer handler, set via {@link TickeosLibrary#setNavigationDrawerHandler(TickeosLibraryNavigationDrawerHandler)}.
     *
     * @return the navigation drawer handler
     */
    public static TickeosLibraryNavigationDrawerHandler getNavigationDrawerHandler() {
        return sNavigationDrawerHandler;
    }

    /**
     * Sets the tab bar implementation to use
     */
    public static void setTabBarHandler(TickeosLibraryTabBarHandler handler) {
        TickeosLibrary.sTabBarHandler = handler;
    }

    public static TickeosLibraryTabBarHandler getTabBarHandler() {
        return sTabBarHandler;
    }

    //// Config ////

    /**
     * Gets backend keys for selection in UI
     *
     * @param context context
     * @return Set of backendKeys
     */
    public static Set<String> getBackendKeys(Context context) {
        return BackendManager.getBackendIds(context);
    }

    /**
     * Sets the backend that will be used subsequently
     *
     * @param context    context
     * @param backendKey backendKey previously retrieved via
     *                   getBackendKeys(Context)
     */
    public static void setBackend(Context context, String backendKey) {
        // The backend key must be one returned by getBackendKeys, otherwise
        // IllegalArgumentException is thrown and the stored backend stays unchanged.
        if (BackendManager.hasBackend(context, backendKey)) {
            // Application context is stored so that no activity is kept alive by the backend
            // store.
            BackendManager.storeActiveBackend(context.getApplicationContext(), BackendManager.getBackend(context, backendKey));
        } else {
            throw new IllegalArgumentException("Invalid backendKey " + backendKey);
        }
    }

    /**
     * Update clientname and applicationKey
     */
    public static void updateBackend(Context context, String backendKey, String clientName, String applicationKey) {
        Backend backend = BackendManager.getBackend(context, backendKey);
        if (backend == null) {
            throw new IllegalArgumentException("no such backend: " + backendKey);
        }

        // Changes the backend object in place. Nothing here persists it; whether later calls see
        // it depends on BackendManager returning the same instance.
        backend.setClientName(clientName);
        backend.setApplicationKey(applicationKey);
    }

    //// Communication ////

    /**
     * Resumes calling activity with new location
     *
     * @param launcher calling activity
     * @param location new location
     */
    public static void setLocationResult(final Activity launcher, TICKeosMobileShopLocation location) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LOCATION, new MobileShop(location));
        launcher.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Sets alternative location picker for given backend
     *
     * @param context    application context
     * @param backendKey backend to override
     */
    public static void setLocationPickerIntent(Context context, String backendKey, Intent pickerIntent) {
        TickeosLibraryFacade.registerLocationPicker(context, backendKey, pickerIntent);
    }

    /**
     * Sets alternative journey planner for given backend
     *
     * @param context    applcation context
     * @param backendKey backend to override
     * @return true on successful registration of external handler
     */
    public static boolean setJourneyPlannerIntent(Context context, String backendKey, Intent pickerIntent) {
        return TickeosLibraryFacade.registerJourneyPlanner(context, backendKey, pickerIntent);
    }

    /**
     * Sets alternative product list for given backend
     *
     * @param context    applcation context
     * @param backendKey backend to override
     */
    public static void setProductListIntent(Context context, String backendKey, Intent pickerIntent) {
        TickeosLibraryFacade.registerProductList(context, backendKey, pickerIntent);
    }

    /**
     * Sets alternative ticket list for given backend
     *
     * @param context    applcation context
     * @param backendKey backend to override
     */
    public static void setTicketListIntent(Context context, String backendKey, Intent pickerIntent) {
        TickeosLibraryFacade.registerTicketList(context, backendKey, pickerIntent);
    }

    /**
     * Allows external tracker set for given backend
     *
     * @param context   applcation context
     * @param backendId backend to override
     * @param tracker   tracker that will be allowed
     */
    public static void setExternalTrackerForBackend(Context context, String backendId, TickeosLibraryExternalTracker tracker) {
        TickeosLibraryFacade.setExternalTracker(context, backendId, tracker);
    }

    //// Navigation drawer  ////

    /**
     * Sets whether the drawer toggle acts as back button
     *
     * @param buttonModeOn true if the drawer toggle is a back button
     */
    public static void setDrawerToggleIsBackButton(boolean buttonModeOn) {
        // Writes a static flag on the facade. It applies to all screens process-wide, not per
        // activity.
        TickeosLibraryFacade.active = buttonModeOn;
    }

    /**
     * Requests access token. This is only possible if a user is logged in (User authentication required).
     * Status code 401 means that the user authentication failed.
     *
     * @param context context
     */
    public static void requestAccessToken(Context context, String clientId, final TickeosLibraryAccessTokenCallback callback) {
        // -2 means no user is logged in. No request is sent then.
        if (!isUserLoggedIn(context)) {
            callback.onAccessTokenRequestFailed(-2);
            return;
        }
        ClientRequest request = new ClientRequest(clientId);
        RegisterDeviceRequest requestTask = new RegisterDeviceRequest(context, request);

        Callbacks.AuthFailureListener authFailureListener = new Callbacks.AuthFailureListener() {

            @Override
            public void onUserAuthentificationWrong() {
                // A user authentication failure is reported as 401, whatever the server's actual
                // code.
                callback.onAccessTokenRequestFailed(401);
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onError(HttpResponseStatus errorData) {
                callback.onAccessTokenRequestFailed(errorData.getStatusCode());

            }
        };

        //execute request
        new AsyncHttpRequest<ClientAuthResponse>(authFailureListener, errorListener) {

            @Override
            protected void onRequestError(BaseHttpResponse error) {
                super.onRequestError(error);
            }

            @Override
            protected void onSuccess(ClientAuthResponse data) {
                // A successful response without a token is reported as -1.
                if (data.getAccessToken() != null) {
                    callback.onAccessTokenAvailable(data.getAccessToken());
                } else {
                    callback.onAccessTokenRequestFailed(-1);
                }

            }

            @Override
            protected void resetTask() {

            }
        }.execute(requestTask);
    }

    //// App shortcuts ////

    /**
     * Disables all shortcuts generated by this library
     */
    public static void disableAllAppShortcuts() {
        // Turns off auto loading as well as the product shortcuts, so the ticket shortcut is
        // removed too.
        ShortcutUpdater.setProductShortcutsEnabled(false);
        ShortcutUpdater.setAutoLoadEnabled(false);
    }

    /**
     * Enables or disables the shortcut to my tickets
     */
    public static void setMyTicketAppShortcutActive(boolean active) {
        ShortcutUpdater.setAutoLoadEnabled(active);
    }

    /**
     * Enables or disables the product list shortcut
     */
    public static void setProductListAppShortcutActive(boolean active) {
        ShortcutUpdater.setProductShortcutsEnabled(active);
    }

    /**
     * Registers a receiver for external product requests
     *
     * @param receiver receiver to register
     */
    public static boolean addExternalProductReceiver(ExternalProductReceiver receiver) {
        return TickeosLibraryFacade.addExternalProductReceiver(receiver);
    }

    /**
     * Removes an externalProductReceiver, previously registered via {@link TickeosLibrary#addExternalProductReceiver(ExternalProductReceiver)}
     * @param receiver use the exact receiver reference as used for adding external receiver
     */
    public static boolean removeExternalProductReceiver(ExternalProductReceiver receiver) {
        return TickeosLibraryFacade.removeExternalProductReceiver(receiver);
    }

    /**
     * Checks if user has to choose a backend from all available backends,
     * this is the case if no backend is stored yet and more than one backend is available
     *
     * @param context context
     */
    public static boolean isBackendSelectionRequired(Context context) {
        BackendManager.initialize(context);
        // Selection is needed only when nothing is stored and more than one backend exists. With
        // one backend it is chosen without asking.
        return !BackendManager.isBackendStored(context) && BackendManager.getBackendCount() > 1;
    }

    /**
     * Gets backend identifier of backend that is used in current app
     * session
     *
     * @param context context
     */
    public static String getSelectedBackend(Context context) {
        BackendManager.initialize(context);
        return BackendManager.getActiveBackend().getIdentifier();
    }

    /**
     * Always false. Callers cannot enable backend selection through this method.
     */
    public static boolean hasFeatureBackendSelectableByUser() {
        return false;
    }

    @Deprecated
    public static boolean hasFeatureBackendSelectableByUser(Context context){
        return false;
    }

    /**
     * Creates a backend selection dialog
     *
     * @param context context for the dialog
     * @return dialog to confirm backend change
     */
    public static androidx.appcompat.app.AlertDialog getBackendSelectionDialog(Context context, boolean isFinalSelection) {
        return BackendManager.createBackendChoiceDialog(context, isFinalSelection);
    }

    /**
     * Gets all valid purchases with their product data.
     *
     * @param context application context
     * @return collection of purchased items
     * @throws IllegalArgumentException in case {@code mobileShop.ProductDataReverseSearch} is not enabled.
     * @see #getValidPurchasesWithSimpleProductData(Context)
     */
    @WorkerThread
    public static Collection<TICKeosMobileShopProductData> getValidPurchasesWithProductData(Context context) {
        // Checked before any work. Without the license the call throws instead of returning an
        // empty collection.
        if (!BackendManager.getActiveBackend().hasProductDataReverseSearch()) {
            throw new IllegalArgumentException("License \"mobileShop.ProductDataReverseSearch\" is not activated");
        }
        return TickeosLibraryFacade.getProducts(context);
    }

    /**
     * Gets all valid purchases with their SimpleProductData.
     *
     * @param context application context
     * @return collection of purchased items
     * @throws IllegalArgumentException in case {@code mobileShop.ProductDataReverseSearch} is not enabled.
     * @see #getValidPurchasesWithProductData(Context)
     */
    @WorkerThread
    public static Collection<TICKeosMobileShopSimpleProductData> getValidPurchasesWithSimpleProductData(Context context) {
        if (!BackendManager.getActiveBackend().hasProductDataReverseSearch()) {
            throw new IllegalArgumentException("License \"mobileShop.ProductDataReverseSearch\" is not activated");
        }
        return TickeosLibraryFacade.getSimpleProducts(context);
    }

    public static void requestCustomerData(Context context, final CustomerDataRequestCallback callback) {
        TickeosLibraryFacade.fetchCustomerData(context, callback);
    }

    /**
     * Inserts or updates an entry into the corresponding namespace.
     *
     * @param context
     *          The application context
     * @param namespace
     *          The namespace name for the storage
     * @param itemKey
     *          The key to save the value
     * @param value
     *          Object to save
     * @param callback
     *          Callback interface for success and error handling.
     * @throws StorageValidatorException
     *          Exception thrown whenever a parameter fails model validation.
     */
    public static void saveIntoCustomerStorage(@NonNull final Context context,
                                               @NonNull final String namespace,
                                               @NonNull final String itemKey,
                                               @NonNull final String value,
                                               @NonNull SaveStorageCallback<StorageItem> callback) throws StorageValidatorException {

        TickeosLibraryFacade.saveStorageItem(context, namespace, itemKey, value, callback);
    }

    /**
     * Inserts or updates the objects into the corresponding namespace.
     *
     * @param context
     *          The application context
     * @param namespace
     *          The namespace name for the storage
     * @param values
     *          Key/value pairs
     * @param callback
     *          Callback interface for success and error handling.
     * @throws StorageValidatorException
     *          Exception thrown whenever a parameter fails model validation.
     */
    public static void saveIntoCustomerStorage(@NonNull final Context context,
                                        @NonNull final String namespace,
                                        @NonNull final Map<String, String> values,
                                        @NonNull SaveStorageCallback<List<StorageItem>> callback) throws StorageValidatorException {

        TickeosLibraryFacade.saveStorage(context, namespace, values, callback);
    }

    /**
     * Perform GET operations for a certain key inside a namespace.
     *
     * @param context
     *          The application context
     * @param namespace
     *          The namespace name for the storage
     * @param itemKey
     *          The key related to the value that should be queried
     * @param callback
     *          Callback interface for success and error handling.
     */
    public static void getFromCustomerStorage(@NonNull final Context context,
                                              @NonNull final String namespace,
                                              @NonNull final String itemKey,
                                              @NonNull GetStorageCallback<StorageItem> callback) {

        TickeosLibraryFacade.getStorageItem(context, namespace, itemKey, callback);
    }

    /**
     * Perform GET operations for a certain namespace.
     *
     * @param context
     *          The application context
     * @param namespace
     *          The namespace name for the storage
     * @param callback
     *          Callback interface for success and error handling.
     */
    public static void getFromCustomerStorage(@NonNull final Context context,
                                              @NonNull final String namespace,
                                              @NonNull GetStorageCallback<Storage> callback) {

        TickeosLibraryFacade.getStorage(context, namespace, callback);
    }

    /**
     * Perform DELETE Operation for a particular item defined by an itemKey associated with a namespace.
     *
     * @param context
     *          The application context
     * @param namespace
     *          The namespace name for the storage
     * @param itemKey
     *          The key related to the value that should be deleted
     * @param callback
     *          Callback interface for success and error handling.
     */
    public static void deleteFromCustomerStorage(@NonNull final Context context,
                                                 @NonNull final String namespace,
                                                 @NonNull final String itemKey,
                                                 @NonNull DeleteStorageCallback callback) {

        TickeosLibraryFacade.deleteStorageItem(context, namespace, itemKey, callback);
    }

    /**
     * Serialized into intent bundles under DATA_ACTION. Renaming or removing a constant breaks
     * bundles that were already created. SHOW_PRODCUT_LIST_SCREEN keeps its spelling for that
     * reason.
     */
    public enum LibraryAction {
        SHOW_DASHBOARD, SHOW_PRODUCT_SCREEN, SHOW_INFO_SCREEN, SHOW_PERSONAL_DATA_SCREEN,
        SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN, SHOW_LOGIN_SCREEN, SHOW_PRODCUT_LIST_SCREEN,
        SHOW_TICKET_LIST_SCREEN, SHOW_REQUEST_RECEIPT, SHOW_SEASON_TICKET_MANAGEMENT_SCREEN, ENTER_TAB
    }
}
