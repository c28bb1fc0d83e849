/*
 * Holds one backend's configuration, as loaded from JSON, and derives from it the web service
 * URLs, licence-based feature switches, resource names and user agent that the rest of the app
 * asks for. REST URLs are built by buildUrl from protocol, host, optional port, route and a path,
 * where a non-empty overriddenHost or overriddenRoute replaces backendHost or backendRoute. Static
 * URLs are built by buildStaticUrl under backendStaticRoute from a caller's hash and a SHA-1 salt.
 * WebView URLs come from Uri.Builder under optionExtraWebViewProductListRoute, and
 * getProductListUrl and getExternalPreconfigurationUrl can add the session's authorizations as a
 * Base64 JSON query parameter. Each feature switch is a lookup of a fixed name in licenses, and a
 * later group of methods repeats those answers under other names. After loading, only
 * setClientName and setApplicationKey change fields.
 */
package de.rendavia.mticket.backend.structure;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import de.rendavia.mticket.TickeosLibraryProduct;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.HashUtils;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;

/**
 * Fields declared without an initial value start as null, false or 0, so getters such as
 * getRegistrationUrl, getSecret, getAppTheme and getLicenses return null unless the loaded
 * configuration supplies a value.
 */
@SuppressWarnings("unused")
/**
 * POJO for the Backend configuration. This is how the fields are mapped from
 * JSON to Java objects.
 *
 * <br />DO NOT CHANGE THIS
 */
public class Backend {
    /**
     * Log Identifier.
     */
    private static final String TAG = "Backend";

    /**
     * Protocol to use for webservice requests.
     */
    private String webservice_protocol = "https";

    /**
     * The method to retrieve the manifest.
     */
    private String webservice_path_manifest = "manifest";

    /**
     * The method to retrieve all products.
     */
    private String webservice_path_product = "product";

    /**
     * The method to retrieve all storable products.
     */
    private String webservice_path_product_storable = "product?storable=true";

    /**
     * The method to retrieve messages.
     */
    private String webservice_path_messages = "messages";

    /**
     * The method to log in to the backend.
     */
    private String webservice_path_login = "login";

    /**
     * The method to log out from the backend.
     */
    private String webservice_path_logout = "logout";

    /**
     * The method to claim a ticket.
     */
    private String webservice_path_claimTicket = "claimTicket";

    /**
     * The method to get an external entitlement URL to link an external authorization login.
     */
    private String webservice_path_external_entitlement = "customer/external_entitlement/link";

    /**
     * The method for contingents.
     */
    private String webservice_path_contingent = "contingent";

    /**
     * The method to get external entitlement fields.
     */
    private String webservice_external_entitlement_fields = "customer/external_entitlement/fields";

    /**
     * The authorization identifier.
     */
    private String webservice_key_authorization = "authorization";

    /**
     * The path to get all customer storages.
     */
    private String webservice_path_customer_storages = "customer/storages";

    /**
     * The path to get customer data.
     */
    private String webservice_path_customer_data = "customer/current";

    /**
     * Android-only flag.
     */
    private String androidOnly;

    /**
     * iOS-only flag.
     */
    private String iosOnly;

    /**
     * The VU identifier.
     */
    private String vuIdentifier;

    /**
     * The full VU name.
     */
    private String vuFullName;

    /**
     * Short identifier for this backend.
     */
    private String identifier;

    /**
     * An identifier for this backend, which can be displayed in a GUI.
     */
    private String displayName;

    /**
     * Informative field to store the backends' usage type.
     */
    private String backendType;

    /**
     * The date (in ms) from which signatures are enforced.
     */
    private long signatureEnforceDate = 1483225200000L;

    /**
     * The products' time zone identifier.
     */
    private String timezone;

    /**
     * The client name used in the user agent.
     */
    private String clientName;

    /**
     * The application key.
     */
    private String applicationKey;

    /**
     * The URL to be used for the registration WebView.
     */
    private String optionExtraWebviewRegistrationUrl;

    /**
     * The URL to indicate that a registration has been finalized.
     */
    private String optionExtraWebviewRegistrationDoneUrl;

    /**
     * The parameter to use for the given username in the registration WebView (may be null)
     */
    private String optionExtraWebviewRegistrationKeyUsername = "username";

    /**
     * The URL to be used for the forgot passwort WebView.
     */
    private String optionExtraWebviewForgotPasswordUrl;

    /**
     * The URL to indicate that a request for passwort restore has been finalized.
     */
    private String optionExtraWebviewForgotPasswordDoneUrl;

    /**
     * The route to use for the WebView-based product list.
     */
    private String optionExtraWebViewProductListRoute;

    /**
     * Whether this backend uses an external pre-configuration in the webview, partially overriding the product list.
     */
    private boolean optionWebViewExternalPreconfiguration;

    /**
     * Filename of the service options of this backend.
     */
    private String serviceOptionsFilename;

    /**
     * Filename of the info options of this backend.
     */
    private String infoOptionsFilename;

    /**
     * Filename of the ticket user fields of this backend.
     */
    private String ticketUserFilename = "tickeos_ticketuser_fields";

    /**
     * Delay before a failed purchase is retried.
     */
    private long delayForPurchaseRetry = 10000;

    /**
     * Max. age (in ms) of a cart prior to purchase.
     */
    private long cartDeleteOffset = 86400000;

    /**
     * Name of the keystore for the ticketstore.
     */
    private String keystoreName = "";

    /**
     * Password of the keystore for the ticketstore.
     */
    private String keystorePassword = "";

    /**
     * Event prefix for tracker events.
     */
    private String optionExtraTrackerEventPrefix = "TICKeosMobileShop.";

    /**
     * Licenses for this backend.
     */
    private List<String> licenses;

    /**
     * The host part of the backend URL.
     */
    private String backendHost;

    /**
     * The route to use as the base of the mobileService path.
     */
    private String backendRoute = "/index.php/mobileService/";

    /**
     * The route to use as the base of the static files path.
     */
    private String backendStaticRoute = "/uploads/mobile/";

    /**
     * Replaces backendHost when set.
     */
    private String overriddenHost = null;

    /**
     * Optional port for the REST and static URLs. When it is null, buildUrl and buildStaticUrl use
     * the URL constructor without a port, which leaves the port unset so the protocol's default
     * applies. The Uri.Builder-based WebView URLs and getAppReEntryFallbackUrl never include it,
     * even when it is set.
     */
    private Port mPort = null;

    /**
     * Replaces backendRoute when set.
     */
    private String overriddenRoute = null;

    /**
     * The app theme of this backend.
     */
    private String appTheme;

    /**
     * Whether this is the default backend or not.
     */
    private boolean backendIsDefault;

    /**
     * Where this backend is located.
     */
    private String backendPosition;

    /**
     * Whether to verify ssl certificates with this backend. SHOULD ALWAYS BE TRUE IN PRODUCTIVE USE!
     */
    private boolean optionVerifyCertificates = true;

    /**
     * Interval after which tracker data gets synced to the backend.
     */
    private String optionExtraMatomoDispatchInterval;

    /**
     * The URL of the matomo tracking endpoint.
     */
    private String optionExtraMatomoUrl;

    /**
     * The ID of the matomo site.
     */
    private String optionExtraMatomoSiteId;

    /**
     * Event prefix for Matomo.
     */
    private String optionExtraMatomoEventPrefix;

    /**
     * Resource name returned by getLayoutBlockFile and, through it, by getLayoutName.
     */
    private String layoutBlockFile = "tickeos_layoutblock_default";

    /**
     * Background-less variant, returned by getLayoutBlockFileNoBackground and, through it, by
     * getTicketLayoutName.
     */
    private String layoutBlockFileNoBackground = "tickeos_layoutblock_default_no_bg";

    private String bottomNavigationLayoutFile;

    /**
     * Read by getStatusBarFile and, through it, by getTicketBackgroundName, so one value styles
     * both places and changing it here changes both.
     */
    private String statusBarFile = "tickeos_status_bar_bg";

    /**
     * Returned unchanged by getExternalProductServiceFallback; this class does not check it
     * against any set of known names.
     */
    private String optionExternalProductServiceFallback = "hafas";

    /**
     * Secret of the HMAC signatures on requests and responses.
     */
    private String secret;

    /**
     * Key of the AES-encrypted static files; empty when the backend serves none.
     */
    private String encryptionKey = "";

    /**
     * How long, in milliseconds, a product stays in an open cart.
     */
    private long openCartTimer = 600000;

    /**
     * getIdentifier, getKey and getId all return the same identifier field, so a backend's storage
     * key, intent id and the identifier in the user agent can never differ from one another.
     */
    public final String getIdentifier() {
        return identifier;
    }

    /**
     * The backend's identifier, under which tickets, favourites and other rows are stored.
     */
    public final String getKey() {
        return identifier;
    }

    /**
     * The backend's identifier, as passed in intents to choose this backend.
     */
    public final String getId() {
        return identifier;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getHost() {
        // An override counts only when it is non-empty: overriddenHost null or empty falls back to
        // backendHost, so an empty override with backendHost h gives h. Every URL builder in this
        // class reads the host through here, so the override redirects REST, static, fallback and
        // WebView URLs alike, while toString prints backendHost only.
        if (overriddenHost != null && !TextUtils.isEmpty(overriddenHost)) {
            return overriddenHost;
        }
        return backendHost;
    }

    /**
     * clientName is part of the user agent and of the salt in buildStaticUrl, so calling this
     * changes both, and static URLs built before and after the call differ.
     */
    public final void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public final String getClientName() {
        return clientName;
    }

    public final String getVuIdentifier() {
        return vuIdentifier;
    }

    public final String getApplicationKey() {
        return applicationKey;
    }

    public final void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public final boolean isBackendDefault() {
        return backendIsDefault;
    }

    public final String getRegistrationUrl() {
        return optionExtraWebviewRegistrationUrl;
    }

    public final String getRegistrationDoneUrl() {
        return optionExtraWebviewRegistrationDoneUrl;
    }

    public final String getRegistrationKeyUsername() {
        return optionExtraWebviewRegistrationKeyUsername;
    }

    public final String getForgotPasswordUrl() {
        return optionExtraWebviewForgotPasswordUrl;
    }

    public final String getForgotPasswordDoneUrl() {
        return optionExtraWebviewForgotPasswordDoneUrl;
    }

    public final boolean isWebViewExternalPreconfiguration() {
        return optionWebViewExternalPreconfiguration;
    }

    public final TimeZone getTimeZone() {
        // A null or empty timezone falls back to Europe/Berlin. A non-empty ID is passed to
        // TimeZone.getTimeZone, which returns GMT for an ID it does not recognise, so a misspelt
        // ID gives GMT rather than the fallback.
        if (timezone != null && !TextUtils.isEmpty(timezone)) {
            return TimeZone.getTimeZone(timezone);
        }
        return TimeZone.getTimeZone("Europe/Berlin");
    }

    /**
     * Returned as configured, with no unit conversion here; the initial value is 10000.
     */
    public final long getDelayForPurchaseRetry() {
        return delayForPurchaseRetry;
    }

    public final String getTrackerEventPrefix() {
        return optionExtraTrackerEventPrefix;
    }

    /**
     * Returned in milliseconds; the initial 86400000 equals 24 × 60 × 60 × 1000, that is one day.
     */
    public final long getCartDeleteOffset() {
        return cartDeleteOffset;
    }

    /**
     * Milliseconds; the initial 600000 is 10 × 60 × 1000, ten minutes.
     */
    public final long getOpenCartTimer() {
        return openCartTimer;
    }

    /**
     * No initial value, so null unless the configuration supplies one.
     */
    public final String getSecret() {
        return secret;
    }

    public final String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * The keystore name and password start as empty strings rather than null.
     */
    public final String getKeystoreName() {
        return keystoreName;
    }

    public final String getKeystorePassword() {
        return keystorePassword;
    }

    public final String getExternalProductServiceFallback() {
        return optionExternalProductServiceFallback;
    }

    /**
     * Starts as true, so only a configured false turns this off.
     */
    public final boolean isVerifyCertificates() {
        return optionVerifyCertificates;
    }

    /**
     * Every licence check from here on is an exact, case-sensitive List.contains on a fixed name,
     * so licenses must be set before any check runs (a null list throws NullPointerException), and
     * a name that differs in case or spelling counts as absent. An empty list makes every such
     * check false, except the negated ones such as isProductListHidden and
     * isCustomerConsentRequired.
     */
    public final boolean hasReportCrashToGraylog() {
        return licenses.contains("mobileShop.ReportCrashToGraylog");
    }

    public final long getSignatureEnforceDate() {
        return signatureEnforceDate;
    }

    public final String getServiceOptionsFilename() {
        return serviceOptionsFilename;
    }

    public final String getInfoOptionsFilename() {
        return infoOptionsFilename;
    }

    public final String getTicketUserFilename() {
        return ticketUserFilename;
    }

    /**
     * Used as the scheme for both java.net.URL and Uri.Builder. java.net.URL throws
     * MalformedURLException for a protocol it has no handler for, so an unknown value makes
     * buildUrl, buildStaticUrl and getAppReEntryFallbackUrl return null, while the Uri.Builder
     * URLs still come out as strings.
     */
    public final String getWebserviceProtocol() {
        return webservice_protocol;
    }

    private String resolveRoute() {
        // Same rule as getHost: a non-empty overriddenRoute replaces backendRoute. Only buildUrl
        // reads it; static URLs always use backendStaticRoute, and the WebView URLs use
        // optionExtraWebViewProductListRoute.
        if (overriddenRoute != null && !TextUtils.isEmpty(overriddenRoute)) {
            return overriddenRoute;
        }
        return backendRoute;
    }

    public final String getAppTheme() {
        return appTheme;
    }

    public final String getLayoutBlockFile() {
        return layoutBlockFile;
    }

    public final String getLayoutBlockFileNoBackground() {
        return layoutBlockFileNoBackground;
    }

    /**
     * getLayoutName and getTicketLayoutName are plain aliases of the two layout block getters
     * above.
     */
    public final String getLayoutName() {
        return getLayoutBlockFile();
    }

    public final String getTicketLayoutName() {
        return getLayoutBlockFileNoBackground();
    }

    /**
     * The window background of the ticket screen, the same drawable as the shop's status bar.
     */
    public final String getTicketBackgroundName() {
        return getStatusBarFile();
    }

    public final String getStatusBarFile() {
        return statusBarFile;
    }

    /**
     * Returns the list itself, not a copy, so anything added to or removed from it changes every
     * licence check on this backend.
     */
    public final List<String> getLicenses() {
        return licenses;
    }

    public final boolean hasSortTicketZones() {
        return licenses.contains("mobileShop.SortTicketZones");
    }

    public final boolean hasKeepDuplicateTarifZones() {
        return licenses.contains("mobileShop.KeepDuplicateTarifZones");
    }

    public final boolean hasProductFavourites() {
        return licenses.contains("mobileShop.ProductFavourites");
    }

    public final boolean hasStayLoggedIn() {
        return licenses.contains("mobileShop.StayLoggedIn");
    }

    public final boolean hasPaymentManager() {
        return licenses.contains("mobileShop.PaymentManager");
    }

    public final boolean hasCustomerData() {
        return licenses.contains("mobileShop.CustomerData");
    }

    public final boolean hasLoginData() {
        return licenses.contains("mobileShop.LoginData");
    }

    public final boolean hasRestorePassword() {
        return licenses.contains("mobileShop.RestorePassword");
    }

    public final boolean hasCredit() {
        return licenses.contains("mobileShop.Credit");
    }

    public final boolean hasTicketNotifications() {
        return licenses.contains("mobileShop.TicketNotifications");
    }

    /**
     * The guest checkout licence also decides hasAlternativeLogin and isAnonymousModeEnabled, and
     * is one of the two licences isAnonymousQuickCheckoutEnabled needs.
     */
    public final boolean hasGuestCheckout() {
        return licenses.contains("mobileShop.GuestCheckout");
    }

    /**
     * isLocationSupported, isGeolocationEnabled and supportsGeolocation all return this licence,
     * so the three cannot disagree.
     */
    public final boolean hasStationLocator() {
        return licenses.contains("mobileShop.StationLocator");
    }

    public final boolean hasIndividualProductRange() {
        return licenses.contains("mobileShop.IndividualProductRange");
    }

    public final boolean hasDefaultPaymentSettable() {
        return licenses.contains("mobileShop.DefaultPaymentSettable");
    }

    public final boolean hasBeaconTicketInspection() {
        return licenses.contains("mobileShop.BeaconTicketInspection");
    }

    public final boolean hasMultipleCartProducts() {
        return licenses.contains("mobileShop.MultipleCartProducts");
    }

    public final boolean hasQuickCheckout() {
        return licenses.contains("mobileShop.QuickCheckout");
    }

    public final boolean hasRequestReceipt() {
        return licenses.contains("mobileShop.RequestReceipt");
    }

    public final boolean hasRepurchaseTicket() {
        return licenses.contains("mobileShop.RepurchaseTicket");
    }

    public final boolean hasAddressBook() {
        return licenses.contains("mobileShop.AddressBook");
    }

    public final boolean hasProductUserProfiles() {
        return licenses.contains("mobileShop.ProductUserProfiles");
    }

    public final boolean hasExternalStationInterface() {
        return licenses.contains("mobileShop.ExternalStationInterface");
    }

    public final boolean hasBiometricConfirmation() {
        return licenses.contains("mobileShop.BiometricConfirmation");
    }

    public final boolean hasConnect() {
        return licenses.contains("mobileShop.Connect");
    }

    public final boolean hasProductsAppWidget() {
        return licenses.contains("mobileShop.ProductsAppWidget");
    }

    public final boolean hasTicketsAppWidget() {
        return licenses.contains("mobileShop.TicketsAppWidget");
    }

    public final boolean hasInAppWidget() {
        return licenses.contains("mobileShop.InAppWidget");
    }

    public final boolean hasTicketAlwaysFullBrightness() {
        return licenses.contains("mobileShop.TicketAlwaysFullBrightness");
    }

    public final boolean hasTracking() {
        return licenses.contains("mobileShop.Tracking");
    }

    public final boolean hasNativeLogin() {
        return licenses.contains("mobileShop.NativeLogin");
    }

    /**
     * Inverted: the list counts as hidden unless ShowProductList is present, so an empty licence
     * list hides it; isProductListEnabled and isCategoryTreeEnabled negate this again.
     */
    public final boolean isProductListHidden() {
        return !licenses.contains("mobileShop.ShowProductList");
    }

    public final boolean hasProductListStartingPrice() {
        return licenses.contains("mobileShop.ProductListStartingPrice");
    }

    public final boolean hasJumpToJourneyPlannerOnPurchaseList() {
        return licenses.contains("mobileShop.JumpToJourneyPlannerOnPurchaseList");
    }

    public final boolean hasRegistration() {
        return licenses.contains("mobileShop.Registration");
    }

    public final boolean hasProductVoucher() {
        return licenses.contains("mobileShop.ProductVoucher");
    }

    public final boolean hasQrCodeScanner() {
        return licenses.contains("mobileShop.QRCodeScanner");
    }

    public final boolean hasDashboard() {
        return licenses.contains("mobileShop.Dashboard");
    }

    /**
     * The two licence names point in opposite directions, one named for titles in all caps and the
     * other for buttons not in all caps; each is returned as it is, without negation.
     */
    public final boolean hasTitleTextAllCaps() { return licenses.contains("mobileShop.TitleTextAllCaps"); }

    public final boolean hasButtonTextNotAllCaps() { return licenses.contains("mobileShop.ButtonTextNotAllCaps"); }

    public final boolean hasPrefillCustomerDataGuestCheckout() {
        return licenses.contains("mobileShop.PrefillCustomerDataGuestCheckout");
    }

    public final boolean hasSecureTicketing() {
        return licenses.contains("mobileShop.SecureTicketing");
    }

    public final boolean hasPersonalTopseller() {
        return licenses.contains("mobileShop.PersonalTopseller");
    }

    public final boolean hasJumpToJourneyPlannerOnDashboard() {
        return licenses.contains("mobileShop.JumpToJourneyPlannerOnDashboard");
    }

    public final boolean hasLoginButtonAtBottom() {
        return licenses.contains("mobileShop.LoginButtonAtBottom");
    }

    public final boolean hasDisableAppWidgetProgressBitmap() {
        return licenses.contains("mobileShop.DisableAppWidgetProgressBitmap");
    }

    public final boolean hasCreateFavouriteFromPurchase() {
        return licenses.contains("mobileShop.CreateFavouriteFromPurchase");
    }

    public final boolean hasSkipPurchaseConfirmation() {
        return licenses.contains("mobileShop.SkipPurchaseConfirmation");
    }

    public final boolean hasLinkExternalEntitlement() {
        return licenses.contains("mobileShop.LinkExternalEntitlement");
    }

    public final boolean hasPurchaseDialog() {
        return licenses.contains("mobileShop.PurchaseDialog");
    }

    public final boolean hasQuickCheckoutSwipeToBuy() {
        return licenses.contains("mobileShop.QuickCheckoutSwipeToBuy");
    }

    public final boolean hasInstantValidityHintHideNeverShowAgain() {
        return licenses.contains("mobileShop.InstantValidityHintHideNeverShowAgain");
    }

    public final boolean hasDisplaySwitchesInsteadOfCheckboxes() {
        return licenses.contains("mobileShop.DisplaySwitchesInsteadOfCheckboxes");
    }

    public final boolean hasShowCustomerConsentInline() {
        return licenses.contains("mobileShop.ShowCustomerConsentInline");
    }

    public final boolean hasCertificatePinning() {
        return licenses.contains("mobileShop.CertificatePinning");
    }

    public final boolean hasDarkMode() {
        return licenses.contains("mobileShop.DarkMode");
    }

    public final boolean hasApplicationShortcuts() {
        return licenses.contains("mobileShop.ApplicationShortcuts");
    }

    public final boolean hasExternalProductInterface() {
        return licenses.contains("mobileShop.ExternalProductInterface");
    }

    public final boolean hasReverseLogicForPurchaseViaJourneyPlanner() {
        return licenses.contains("mobileShop.ReverseLogicForPurchaseViaJourneyPlanner");
    }

    /**
     * The licence checked here is CanUpdateCartProducts, not a name matching the method;
     * isCartSyncEnabled and isCartProductEditable both return this.
     */
    public final boolean hasCartProductUpdate() {
        return licenses.contains("mobileShop.CanUpdateCartProducts");
    }
    public final boolean hasDashboardLink() {
        return licenses.contains("mobileShop.DashboardLink");
    }

    public final boolean hasKeepUnregisteredTicketsOnBackendChange() {
        return licenses.contains("mobileShop.KeepUnregisteredTicketsOnBackendChange");
    }

    public final boolean hasSeasonTicketManagement() {
        return licenses.contains("mobileShop.SeasonTicketManagement");
    }

    public final boolean requiresLogin() {
        return licenses.contains("mobileShop.RequiresLogin");
    }

    public final boolean isSessionMonitorEnabled() {
        return licenses.contains("mobileShop.SessionMonitor");
    }

    public final boolean supportsDeviceRestrictedTickets() {
        return licenses.contains("mobileShop.DeviceRestrictedTickets");
    }

    public final boolean isTicketParametersEnabled() {
        return licenses.contains("mobileShop.TicketParameters");
    }

    /**
     * TicketParameters, TicketParameterDisplay, TicketParameterFilter and
     * TicketParameterValidation are independent licences here: none of these methods requires
     * isTicketParametersEnabled, so a sub-feature can be true while it is false.
     */
    public final boolean isParameterDisplayEnabled() {
        return licenses.contains("mobileShop.TicketParameterDisplay");
    }

    public final boolean isParameterFilterEnabled() {
        return licenses.contains("mobileShop.TicketParameterFilter");
    }

    public final boolean isParameterValidationEnabled() {
        return licenses.contains("mobileShop.TicketParameterValidation");
    }

    public final boolean isAztecContentEnabled() {
        return licenses.contains("mobileShop.AztecContent");
    }

    public final boolean cancelsNotificationsOnLogout() {
        return licenses.contains("mobileShop.CancelNotificationsOnLogout");
    }

    public final boolean hasProductDataReverseSearch() {
        return licenses.contains("mobileShop.ProductDataReverseSearch");
    }


    // The names below are those the screens call for the licence checks above.

    /**
     * Anonymous (guest) use beside the login, on the login and T-Connect screens.
     */
    public final boolean hasAlternativeLogin() {
        return hasGuestCheckout();
    }

    public final boolean isAnonymousModeEnabled() {
        return hasGuestCheckout();
    }

    /**
     * Needs both QuickCheckout and GuestCheckout; either licence alone gives false.
     */
    public final boolean isAnonymousQuickCheckoutEnabled() {
        return hasQuickCheckout() && hasGuestCheckout();
    }

    /**
     * Reads the ExternalProductInterface licence; no licence name of its own is checked here.
     */
    public final boolean hasFilterStringLicence() {
        return hasExternalProductInterface();
    }

    public final boolean isLocationSupported() {
        return hasStationLocator();
    }

    public final boolean isGeolocationEnabled() {
        return hasStationLocator();
    }

    public final boolean supportsGeolocation() {
        return hasStationLocator();
    }

    /**
     * Locations are picked through the host app's registered picker.
     */
    public final boolean supportsLocationPicker() {
        return hasExternalStationInterface();
    }

    public final boolean isPersonalizationAvailable() {
        return hasProductUserProfiles();
    }

    /**
     * The validity hint has no "never show again", so it is always shown.
     */
    public final boolean isValidityHintForced() {
        return hasInstantValidityHintHideNeverShowAgain();
    }

    /**
     * The backend updates products in the cart, so a product is not removed locally first.
     */
    public final boolean isCartSyncEnabled() {
        return hasCartProductUpdate();
    }

    /**
     * Same licence as isCartSyncEnabled, so editing and syncing cart products cannot be switched
     * on separately.
     */
    public final boolean isCartProductEditable() {
        return hasCartProductUpdate();
    }

    public final boolean isCartProductRemovable() {
        // Removal follows the MultipleCartProducts licence, not CanUpdateCartProducts, so a
        // product can be removable without being editable or the reverse.
        return hasMultipleCartProducts();
    }

    /**
     * Customer consent is shown inline on the product screen.
     */
    public final boolean isCustomerConsentEnabled() {
        return hasShowCustomerConsentInline();
    }

    /**
     * Customer consent is collected in its own step rather than inline.
     */
    public final boolean isCustomerConsentRequired() {
        // Always the negation of isCustomerConsentEnabled, so for any licence list exactly one of
        // the two is true.
        return !hasShowCustomerConsentInline();
    }

    public final boolean useStaticWidgetImage() {
        // True when DisableAppWidgetProgressBitmap is licensed; the sense is not inverted.
        return hasDisableAppWidgetProgressBitmap();
    }

    public final boolean isFavoriteSaveEnabled() {
        // Follows the CreateFavouriteFromPurchase licence, not ProductFavourites, so the two can
        // be set independently.
        return hasCreateFavouriteFromPurchase();
    }

    /**
     * isProductListEnabled and isCategoryTreeEnabled are the same check: true only when
     * ShowProductList is licensed.
     */
    public final boolean isProductListEnabled() {
        return !isProductListHidden();
    }

    public final boolean isCategoryTreeEnabled() {
        return !isProductListHidden();
    }

    /**
     * The optional dashboard data are the personal top sellers.
     */
    public final boolean isDataLoadingEnabled() {
        return hasPersonalTopseller();
    }

    public final boolean isWebviewProductsEnabled() {
        // Depends on configuration, not on a licence: true whenever
        // optionExtraWebViewProductListRoute is non-null, even if it is empty.
        return hasProductListRoute();
    }

    /**
     * Barcodes are generated on the device (secure ticketing) instead of taken from the template.
     */
    public final boolean supportsDynamicAztec() {
        return hasSecureTicketing();
    }

    /**
     * These four licences have no has-style counterpart above; each is checked directly.
     */
    public final boolean isVoucherButtonHidden() {
        return licenses.contains("mobileShop.HideVoucherButton");
    }

    public final boolean isPurchaseDisabled() {
        return licenses.contains("mobileShop.DisablePurchase");
    }

    public final boolean shouldSyncTickets() {
        return licenses.contains("mobileShop.SyncTicketsAfterPurchase");
    }

    public final boolean isSubProductFallbackEnabled() {
        return licenses.contains("mobileShop.SubProductFallback");
    }

    /**
     * URL getters from here on build through buildUrl, buildStaticUrl or, for the fallback, a
     * direct java.net.URL call, and all return null instead of throwing when the URL cannot be
     * formed, so callers must check for null.
     */
    public final URL getManifestUrl() {
        return buildUrl(webservice_path_manifest);
    }

    /**
     * Static variant of the manifest URL: xhash, as given by the caller, becomes a path segment,
     * and the configured path only feeds the salt.
     */
    public final URL getStaticManifestUrl(String xhash) {
        return buildStaticUrl(webservice_path_manifest, xhash);
    }

    public final URL getProductUrl() {
        return buildUrl(webservice_path_product);
    }

    /**
     * The path constant brings its own query string, so with the initial route the URL file is
     * /index.php/mobileService/product?storable=true; java.net.URL splits that into path and
     * query, and any further parameter must be joined with an ampersand.
     */
    public final URL getStorableProductUrl() {
        return buildUrl(webservice_path_product_storable);
    }

    public final URL getStaticProductUrl(String xhash) {
        return buildStaticUrl(webservice_path_product, xhash);
    }

    /**
     * From here on most paths are literals in the code rather than configurable fields, so the
     * loaded configuration cannot rename them.
     */
    public final URL getProductPresetsUrl() {
        return buildUrl("productPresets");
    }

    public final URL getCartPriceUrl() {
        return buildUrl("cartPrice");
    }

    public final URL getBuyUrl() {
        return buildUrl("buy");
    }

    public final URL getSyncUrl() {
        return buildUrl("sync");
    }

    public final URL getTicketUrl() {
        return buildUrl("ticket");
    }

    public final URL getTicketListUrl() {
        return buildUrl("ticket/list");
    }

    public final URL getProductCheckUrl() {
        return buildUrl("product/check");
    }

    public final URL getLogUrl() {
        return buildUrl("log");
    }

    public final URL getResourceListUrl() {
        return buildUrl("resource_list");
    }

    public final URL getPaymentMethodListUrl() {
        return buildUrl("payment_method/list");
    }

    public final URL getPaymentMethodEvalUrl() {
        return buildUrl("payment_method/eval");
    }

    public final URL getPaymentMethodAddUrl() {
        return buildUrl("payment_method/add");
    }

    public final URL getPaymentMethodRemoveUrl() {
        return buildUrl("payment_method/remove");
    }

    public final URL getPaymentMethodSetDefaultUrl() {
        return buildUrl("payment_method/set_default");
    }

    public final URL getCustomerFieldsUrl() {
        return buildUrl("customer/fields");
    }

    public final URL getCustomerSaveUrl() {
        return buildUrl("customer/save");
    }

    public final URL getCustomerCreditUrl() {
        return buildUrl("customer/credit");
    }

    public final URL getPasswordResetUrl() {
        return buildUrl("customer/password/reset");
    }

    public final URL getLoginCredentialsFieldsUrl() {
        return buildUrl("customer/login/credentials/fields");
    }

    public final URL getLoginCredentialsSaveUrl() {
        return buildUrl("customer/login/credentials/save");
    }

    /**
     * URL for sending a confirmation email to the customer.
     *
     * @return the URL of the email confirmation endpoint
     */
    public final URL getEmailConfirmationSendUrl() {
        return buildUrl("customer/confirmation/email/send");
    }

    /**
     * URL of the connect authorize endpoint.
     *
     * @return the URL of the connect authorize endpoint
     */
    public final URL getConnectAuthorizeUrl() {
        return buildUrl("connect/authorize");
    }

    /**
     * URL to create a connect access token.
     *
     * @return the URL of the create access token endpoint
     */
    public final URL getCreateAccessTokenUrl() {
        return buildUrl("connect/create_access_token");
    }

    public final URL getConnectListUrl() {
        return buildUrl("connect/list");
    }

    public final URL getConnectRevokeUrl() {
        return buildUrl("connect/revoke");
    }

    public final URL getExternalProductUrl() {
        return buildUrl("product/external");
    }

    public final URL getRequestReceiptUrl() {
        return buildUrl("requestReceipt");
    }

    public final URL getAppReEntryFallbackUrl() {
        URL url = null;
        try {
            // Unlike buildUrl, this ignores mPort and both route fields: the path is fixed and
            // only the host can be overridden, so a backend reached on a custom port gets the
            // protocol's default port here.
            url = new URL(webservice_protocol, getHost(), "/index.php/mobile/webViews/appReEntryFallback");
        } catch (MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    public final String getFallbackBaseUrl() {
        final URL url = getAppReEntryFallbackUrl();
        // String form of the fallback URL, or null when it could not be formed.
        return url != null ? url.toString() : null;
    }

    /**
     * getMessagesStaticUrl and getMessagesUrl share one path field but differ as buildStaticUrl
     * and buildUrl do: the static one ignores the route and uses a hash and salt.
     */
    public final URL getMessagesStaticUrl(String xhash) {
        return buildStaticUrl(webservice_path_messages, xhash);
    }

    public final URL getMessagesUrl() {
        return buildUrl(webservice_path_messages);
    }

    /**
     * Login, logout, claim ticket, contingent and external entitlement paths come from fields, so
     * the configuration can rename them, unlike the literal paths above.
     */
    public final URL getLoginUrl() {
        return buildUrl(webservice_path_login);
    }

    public final URL getLogoutUrl() {
        return buildUrl(webservice_path_logout);
    }

    public final URL getClaimTicketUrl() {
        return buildUrl(webservice_path_claimTicket);
    }

    public final URL getExternalEntitlementUrl() {
        return buildUrl(webservice_path_external_entitlement);
    }

    public final URL getContingentUrl() {
        return buildUrl(webservice_path_contingent);
    }

    public final URL getExternalEntitlementFieldsUrl() {
        return buildUrl(webservice_external_entitlement_fields);
    }

    /**
     * Concatenates the route and path with no separator, so the route must end in '/' and the path
     * must not start with one: with the initial route, 'login' gives the file
     * /index.php/mobileService/login, while a route '/api' would give /apilogin. A
     * MalformedURLException, for example from an unknown protocol, is swallowed and null is
     * returned.
     */
    private URL buildUrl(String path) {
        URL url = null;
        try {
            // An explicit port is passed only when mPort is set; the three-argument constructor
            // leaves the port at -1, which URL treats as the protocol default.
            if (mPort != null) {
                url = new URL(webservice_protocol, getHost(), mPort.getPortNumber(), resolveRoute() + path);
            } else {
                url = new URL(webservice_protocol, getHost(), resolveRoute() + path);
            }
        } catch (MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    private URL buildStaticUrl(String path, String xhash) {
        URL url = null;
        try {
            // The salt is SHA-1 over clientName, the API version and the path joined by '|':
            // client name C with path manifest hashes C, '|', the API version, '|' and manifest. A
            // null clientName enters as the text 'null'. The resulting file is backendStaticRoute,
            // xhash, '/' and the salt, so with the initial static route it reads
            // /uploads/mobile/H/S for hash H and salt S; neither overriddenRoute nor backendRoute
            // plays a part.
            String salt = HashUtils.sha1(clientName + "|" + getApiVersion() + "|" + path);
            if (mPort != null) {
                url = new URL(webservice_protocol, getHost(), mPort.getPortNumber(),
                        backendStaticRoute + xhash + "/" + salt);
            } else {
                url = new URL(webservice_protocol, getHost(), backendStaticRoute + xhash + "/" + salt);
            }
        } catch (MalformedURLException e) {
            // url stays null
        }
        return url;
    }

    public static String getApiVersion() {
        // The API version appears in both the user agent and every static URL salt, so changing it
        // changes all static URLs.
        return "2020.11";
    }

    /**
     * Fixed platform name, used as the middle item of the user agent's parenthesised part.
     */
    public static String getPlatformName() {
        return "Android";
    }

    /**
     * Builds clientName/versionName/apiVersion/identifier followed by device, platform and OS in
     * parentheses. For client C, app version V and identifier x it gives C/V/, the API version,
     * /x, then ' (' + device description + '; Android; ' + OS description + ')'. A null clientName
     * or identifier appears as the text 'null'.
     */
    public final String getUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(clientName);
        sb.append("/");
        sb.append(AppInfo.getVersionName(context));
        sb.append("/");
        sb.append(getApiVersion());
        sb.append("/");
        sb.append(identifier);
        sb.append(" (");
        sb.append(getDeviceDescription());
        sb.append("; ");
        sb.append(getPlatformName());
        sb.append("; ");
        sb.append(getOsVersionDescription());
        sb.append(")");
        return sb.toString();
    }

    public static String getDeviceDescription() {
        // Form: manufacturer, a space, device name, ' - ' and the model in single quotes, all read
        // from android.os.Build.
        return "" + Build.MANUFACTURER + " " + Build.DEVICE + " - '" + Build.MODEL + "'";
    }

    public static String getOsVersionDescription() {
        // Form: the release string, ', SDK: ' and the numeric API level.
        return "" + Build.VERSION.RELEASE + ", SDK: " + Build.VERSION.SDK_INT;
    }

    private static void appendAuthorizationParameter(Context context, Uri.Builder builder, String key) {
        // Adds the parameter only for an authenticated session whose auth type is AUTHORIZATION;
        // in every other case the builder is left unchanged and the URL carries no authorization.
        if (SessionManager.isAuthenticated(context) && SessionManager.getAuthType(context) == MobileShopAuthType.AUTHORIZATION) {
            final LoginResponse loginResponse = new LoginResponse();
            // A new LoginResponse serves only as a carrier for the session's authorization types,
            // so the JSON has the shape Gson writes for a LoginResponse.
            loginResponse.setAuthorizationTypes(SessionManager.getAuthorizations(context));
            final String authJson = GsonHolder.getGson().toJson(loginResponse);
            LogCat.v(TAG, "addAuthorizationParameter");
            String authBase64Encoded = null;
            try {
                // NO_WRAP keeps the Base64 text on a single line; Uri.Builder.appendQueryParameter
                // then percent-encodes characters such as '+', '/' and '=' in the value.
                authBase64Encoded = Base64.encodeToString(authJson.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.appendQueryParameter(key, authBase64Encoded);
        }
    }

    /**
     * Uri.Builder.appendPath encodes its argument as a single segment, so a route with a '/'
     * inside ends up as %2F rather than two segments: route 'shop' gives path /shop/product_list,
     * route 'a/b' gives /a%2Fb/product_list. The port is never added.
     */
    public final String getProductListUrl(Context context) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(webservice_protocol)
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("product_list");
        // Added after both path segments, so when present it is the only query parameter of this
        // URL.
        appendAuthorizationParameter(context, uriBuilder, webservice_key_authorization);
        return uriBuilder.toString();
    }

    public final String getPurchaseUrl(Context context) {
        // Same URL as getProductListUrl, including the rule for the authorization parameter.
        return getProductListUrl(context);
    }

    /**
     * Only null counts as missing here; an empty configured string still makes hasRegistrationUrl,
     * hasForgotPasswordUrl and hasProductListRoute true.
     */
    public final boolean hasRegistrationUrl() {
        return optionExtraWebviewRegistrationUrl != null;
    }

    public final boolean hasForgotPasswordUrl() {
        return optionExtraWebviewForgotPasswordUrl != null;
    }

    public final boolean hasProductListRoute() {
        return optionExtraWebViewProductListRoute != null;
    }

    /**
     * The product argument must not be null, since each query parameter reads from it. A parameter
     * is added only when its value is set; validityBegin must be positive and is divided by 1000
     * with integer division, so 1500000 becomes '1500' and 1999 becomes '1'. Only the first tariff
     * zone identifier is sent, as viaZone; the others are dropped. Path and authorization follow
     * the same rules as getProductListUrl.
     */
    public final String getExternalPreconfigurationUrl(Context context, final TickeosLibraryProduct tickeosLibraryProduct) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(webservice_protocol)
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("external_preconfiguration");
        if (tickeosLibraryProduct.getProductIdentifier() != null) {
            uriBuilder.appendQueryParameter("productIdentifier", tickeosLibraryProduct.getProductIdentifier());
        }
        if (tickeosLibraryProduct.getValidityBegin() > 0) {
            uriBuilder.appendQueryParameter("validityBegin", Long.toString(tickeosLibraryProduct.getValidityBegin() / 1000L));
        }
        // Start and destination are sent by the id their location objects return.
        if (tickeosLibraryProduct.getStartLocation() != null) {
            uriBuilder.appendQueryParameter("startLocation", tickeosLibraryProduct.getStartLocation().getId());
        }
        if (tickeosLibraryProduct.getTariffZoneIdentifiers() != null && tickeosLibraryProduct.getTariffZoneIdentifiers().size() > 0) {
            uriBuilder.appendQueryParameter("viaZone", tickeosLibraryProduct.getTariffZoneIdentifiers().get(0));
        }
        if (tickeosLibraryProduct.getDestinationLocation() != null) {
            uriBuilder.appendQueryParameter("destinationLocation", tickeosLibraryProduct.getDestinationLocation().getId());
        }
        // Added after the product parameters, so when present it comes last in the query.
        appendAuthorizationParameter(context, uriBuilder, webservice_key_authorization);
        return uriBuilder.toString();
    }

    /**
     * The purchase success, purchase cancel and login success URLs share one shape: the product
     * list route and a fixed last segment, with no port, no query and no authorization, so route
     * 'shop' gives /shop/purchase_success.
     */
    public final String getPurchaseSuccessUrl() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(webservice_protocol)
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("purchase_success");
        return uriBuilder.toString();
    }

    public final String getPurchaseCancelUrl() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(webservice_protocol)
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("purchase_cancel");
        return uriBuilder.toString();
    }

    public final String getLoginSuccessUrl() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(webservice_protocol)
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("login_success");
        return uriBuilder.toString();
    }

    /**
     * A null or empty ticketId gives the collection path customer/storages; otherwise the id is
     * appended after a slash as it is, so '42' gives customer/storages/42 under the route.
     */
    public final URL getCustomerStoragesUrl(String ticketId) {
        if (null == ticketId || "".equals(ticketId)) {
            return buildUrl(webservice_path_customer_storages);
        }
        return buildUrl(webservice_path_customer_storages + "/" + ticketId);
    }

    public final URL getCustomerCurrentUrl() {
        return buildUrl(webservice_path_customer_data);
    }

    @Override
    public String toString() {
        // Lists most fields but leaves out, among others, overriddenHost, overriddenRoute, mPort,
        // secret and encryptionKey, so the printed backendHost and backendRoute may differ from
        // what getHost and the URL builders use.
        return "Backend{"
                + "webservice_protocol='" + webservice_protocol + '\''
                + ", webservice_path_manifest='" + webservice_path_manifest + '\''
                + ", webservice_path_product='" + webservice_path_product + '\''
                + ", webservice_path_messages='" + webservice_path_messages + '\''
                + ", webservice_path_login='" + webservice_path_login + '\''
                + ", webservice_path_logout='" + webservice_path_logout + '\''
                + ", webservice_path_claimTicket='" + webservice_path_claimTicket + '\''
                + ", webservice_path_external_entitlement='" + webservice_path_external_entitlement + '\''
                + ", webservice_path_contingent='" + webservice_path_contingent + '\''
                + ", webservice_external_entitlement_fields='" + webservice_external_entitlement_fields + '\''
                + ", webservice_key_authorization='" + webservice_key_authorization + '\''
                + ", androidOnly='" + androidOnly + '\''
                + ", iosOnly='" + iosOnly + '\''
                + ", vuIdentifier='" + vuIdentifier + '\''
                + ", vuFullName='" + vuFullName + '\''
                + ", identifier='" + identifier + '\''
                + ", displayName='" + displayName + '\''
                + ", backendType='" + backendType + '\''
                + ", signatureEnforceDate=" + signatureEnforceDate
                + ", timezone='" + timezone + '\''
                + ", clientName='" + clientName + '\''
                + ", applicationKey='" + applicationKey + '\''
                + ", optionExtraWebviewRegistrationUrl='" + optionExtraWebviewRegistrationUrl + '\''
                + ", optionExtraWebviewRegistrationDoneUrl='" + optionExtraWebviewRegistrationDoneUrl + '\''
                + ", optionExtraWebviewForgotPasswordUrl='" + optionExtraWebviewForgotPasswordUrl + '\''
                + ", optionExtraWebviewForgotPasswordDoneUrl='" + optionExtraWebviewForgotPasswordDoneUrl + '\''
                + ", optionExtraWebviewRegistrationKeyUsername='" + optionExtraWebviewRegistrationKeyUsername + '\''
                + ", optionExtraWebViewProductListRoute='" + optionExtraWebViewProductListRoute + '\''
                + ", optionWebViewExternalPreconfiguration=" + optionWebViewExternalPreconfiguration
                + ", serviceOptionsFilename='" + serviceOptionsFilename + '\''
                + ", infoOptionsFilename='" + infoOptionsFilename + '\''
                + ", ticketUserFilename='" + ticketUserFilename + '\''
                + ", delayForPurchaseRetry=" + delayForPurchaseRetry
                + ", cartDeleteOffset=" + cartDeleteOffset
                + ", keystoreName='" + keystoreName + '\''
                + ", keystorePassword='" + keystorePassword + '\''
                + ", optionExtraTrackerEventPrefix='" + optionExtraTrackerEventPrefix + '\''
                + ", licenses=" + licenses
                + ", backendHost='" + backendHost + '\''
                + ", backendRoute='" + backendRoute + '\''
                + ", backendStaticRoute='" + backendStaticRoute + '\''
                + ", appTheme='" + appTheme + '\''
                + ", backendIsDefault=" + backendIsDefault
                + ", backendPosition='" + backendPosition + '\''
                + ", optionVerifyCertificates=" + optionVerifyCertificates
                + ", optionExtraMatomoUrl='" + optionExtraMatomoUrl + '\''
                + ", optionExtraMatomoSiteId='" + optionExtraMatomoSiteId + '\''
                + ", optionExtraMatomoDispatchInterval='" + optionExtraMatomoDispatchInterval + '\''
                + ", optionExtraMatomoEventPrefix='" + optionExtraMatomoEventPrefix + '\''
                + ", layoutBlockFile='" + layoutBlockFile + '\''
                + ", layoutBlockFileNoBackground='" + layoutBlockFileNoBackground + '\''
                + ", bottomNavigationLayoutFile='" + bottomNavigationLayoutFile + '\''
                + ", statusBarFile='" + statusBarFile + '\''
                + ", optionExternalProductServiceFallback='" + optionExternalProductServiceFallback + '\''
                + '}';
    }
}
