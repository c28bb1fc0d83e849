/*
 * Holds the login session in static fields that mirror shared preferences: each getter returns the
 * cached value and, while that is null, loads it from preferences. The auth type decides what
 * counts as authenticated; login methods set the type, store credentials and the login timestamp,
 * and logout, run from LogoutTask, clears them. sendLogoutRequest contacts the server and then
 * starts LogoutTask whatever the outcome. The class also keeps the purchase-confirmed flag, one
 * session listener, and a set of dynamic-content listeners notified when that flag changes.
 */
package de.rendavia.mticket.session;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.gson.Gson;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.buyticket.payment.PaymentActions;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPreferences;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.shortcut.ShortcutUpdater;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.heartbeat.HeartbeatRequest;
import de.rendavia.mticket.sharedprefs.DynamicContentListener;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.common.LogCat;
import de.tickeos.mobile.android.R;

import android.os.AsyncTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Keeps track of the login session.
 */
public final class SessionManager {

    /**
     * In these cache fields null means not loaded yet, so the matching getter reads preferences
     * again on its next call.
     */
    private static String username;
    private static String password;
    private static List<Authorization> authorizations;
    private static String accessToken;
    private static String tconnectUsername;
    private static String tconnectFirstName;
    private static String tconnectLastName;
    /**
     * Null until getAuthType first reads it; setAuthType then keeps memory and preferences equal.
     */
    private static MobileShopAuthType authType;
    /**
     * Three states: null means reload from preferences, true or false is the cached answer.
     */
    private static Boolean purchaseConfirmed;
    /**
     * Only one listener is kept; setSessionListener replaces any earlier one.
     */
    private static SessionListener sessionListener;
    /**
     * A set, so the same listener is registered once; copy-on-write lets setDynamicContentRequired
     * iterate while listeners are being added.
     */
    private static CopyOnWriteArraySet<DynamicContentListener> dynamicContentListeners = new CopyOnWriteArraySet<>();

    public static boolean isAuthenticated(Context context) {
        // USER_PASSWORD and TCONNECT need a stored secret, AUTHORIZATION needs a stored
        // authorization list, ANONYMOUS always counts and NONE never does.
        switch (getAuthType(context)) {
            case USER_PASSWORD:
                return getPassword(context) != null;
            case ANONYMOUS:
                return true;
            case TCONNECT:
                return getTConnectAccessToken(context) != null;
            case AUTHORIZATION:
                return getAuthorizations(context) != null;
            case NONE:
            default:
                return false;
        }
    }

    public static MobileShopAuthType getAuthType(Context context) {
        // With no stored type, existing username and password select USER_PASSWORD, otherwise
        // NONE; valueOf throws IllegalArgumentException if the stored text is not an enum name.
        if (authType == null) {
            // load default type
            String defaultValue = hasStoredCredentials(context) ? MobileShopAuthType.USER_PASSWORD.toString() : MobileShopAuthType.NONE.toString();
            // load last known type, if existing
            String s = SharedPrefStore.loadString(context, MobileShopPrefKey.AUTH_TYPE, defaultValue);
            authType = MobileShopAuthType.valueOf(s);
        }
        return authType;
    }

    public static boolean isUserAuthenticated(Context context) {
        MobileShopAuthType authType = getAuthType(context);
        // ANONYMOUS and NONE are not user logins, although ANONYMOUS passes isAuthenticated.
        return authType == MobileShopAuthType.AUTHORIZATION ||
               authType == MobileShopAuthType.TCONNECT ||
               authType == MobileShopAuthType.USER_PASSWORD;
    }

    private static void setAuthType(Context context, MobileShopAuthType authType) {
        SessionManager.authType = authType;
        // save last known type (persistent)
        SharedPrefStore.saveString(context, MobileShopPrefKey.AUTH_TYPE, authType.toString());
    }

    public static void loginWithAuthorization(Context context, String username, List<Authorization> authorizations, boolean rememberLogin) {
        setAuthType(context, MobileShopAuthType.AUTHORIZATION);
        SessionManager.username = username;
        SessionManager.authorizations = authorizations;
        // Without rememberLogin the username and authorizations live only in memory and are lost
        // with the process, while the auth type is still persisted by setAuthType.
        if (rememberLogin) {
            if (username != null) {
                saveUsername(context, username);
            }
            if (authorizations != null) {
                String authJson = GsonHolder.getGson().toJson(authorizations);
                // Stored as JSON and read back by loadAuthorizations.
                SharedPrefStore.saveString(context, MobileShopPrefKey.AUTHORIZATION, authJson);
            }
        }
        // The timestamp is saved whether or not the login is remembered.
        saveLoginTimestamp(context);
        if (sessionListener != null) {
            sessionListener.onLogin();
        }
        // tracking
        if (context != null) {
            TrackerRegistry.getTracker().trackButtonEvent(context.getString(R.string.tickeos_tracking_login_button_successful));
        }
    }

    /**
     * Called by {@link LogoutTask}.
     */
    static void logout(Context context) {
        // Sets NONE first; the username is not cleared here, neither in memory nor in preferences.
        setAuthType(context, MobileShopAuthType.NONE);
        password = null;
        authorizations = null;
        accessToken = null;
        tconnectUsername = null;
        tconnectFirstName = null;
        tconnectLastName = null;
        SharedPrefStore.removeValue(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.TCONNECT_USERNAME);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.TCONNECT_FIRST_NAME);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.TCONNECT_LAST_NAME);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.AUTHORIZATION);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.LAST_TICKET_SYNC);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.SHOW_VALIDITY_HINT);
        // permanent=true also removes the stored confirmation, so the next isPurchaseConfirmed
        // returns false.
        resetPurchaseConfirmed(context, true);
        ShortcutUpdater.clearTicketShortcut(context);
        // reset quick checkout decisions
        final QuickCheckoutPreferences quickCheckoutPreferences = new QuickCheckoutPreferences(context);
        final PaymentActions paymentActions = new PaymentActions(quickCheckoutPreferences);
        paymentActions.reset();
        // The listener is told only after all stored session data has been removed.
        if (sessionListener != null) {
            sessionListener.onLogout();
        }
        // Dynamic-content listeners are notified only if the flag was true before.
        setDynamicContentRequired(context, false);
    }

    private static void saveLoginTimestamp(Context context) {
        SharedPrefStore.saveLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, System.currentTimeMillis());
    }

    public static long getLoginTimestamp(Context context) {
        // -1 means no login timestamp is stored, for example before the first login or after
        // logout.
        return SharedPrefStore.loadLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, -1);
    }

    public static void setUsername(Context context, String username) {
        // A null is ignored, so it never overwrites the cached name.
        if (username == null) {
            return;
        }

        // The preference is rewritten only when a username was already saved, so a name that was
        // never remembered stays out of storage.
        if (SessionManager.username == null || !SessionManager.username.equals(username)) {
            SessionManager.username = username;
            // if it exists, update saved username if necessary
            if (SharedPrefStore.hasValue(context, MobileShopPrefKey.CUSTOMER_USERNAME)) {
                saveUsername(context, username);
            }
        }
    }

    public static void clearPassword(Context context) {
        // Only the password is dropped; the auth type stays, so a USER_PASSWORD session then fails
        // isAuthenticated.
        password = null;
        SharedPrefStore.removeValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }

    public static void saveUsername(Context context, String name) {
        SharedPrefStore.saveString(context, MobileShopPrefKey.CUSTOMER_USERNAME, name);
    }

    /**
     * Checks whether the session has username/password or not.
     *
     * @return true if session has username/password, otherwise false
     */
    private static boolean hasStoredCredentials(Context context) {
        // Each half accepts memory or preferences, so a name in memory plus a password in
        // preferences counts as stored.
        return (username != null || SharedPrefStore.hasValue(context, MobileShopPrefKey.CUSTOMER_USERNAME)) &&
                (password != null || SharedPrefStore.hasValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD));
    }

    /**
     * Unlike getCachedUsername, which may return null, this throws when no name is in memory or
     * preferences.
     */
    public static String getUsername(Context context) throws NoUsernameException {
        if (username == null) {
            if (!SharedPrefStore.hasValue(context, MobileShopPrefKey.CUSTOMER_USERNAME)) {
                throw new NoUsernameException();
            }
            username = loadUsername(context);
        }
        return username;
    }

    public static String getCachedUsername(Context context) {
        if (username == null) {
            username = loadUsername(context);
        }
        return username;
    }

    public static String getPassword(Context context) {
        if (password == null) {
            // Stays null when no password is stored, so each call retries the preference lookup.
            password = loadPassword(context);
        }
        return password;
    }

    public static List<Authorization> getAuthorizations(Context context) {
        if (authorizations == null) {
            authorizations = loadAuthorizations(context);
        }
        return authorizations;
    }

    /**
     * Checks whether a password is stored.
     *
     * @param context Android context.
     * @return <code>true</code> if a password was stored, <code>false</code>
     * otherwise.
     */
    @Deprecated
    public static boolean hasStoredPassword(Context context) {
        return SharedPrefStore.hasValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }

    private static String loadUsername(Context context) {
        return SharedPrefStore.loadString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null);
    }

    private static String loadPassword(Context context) {
        return SharedPrefStore.loadString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null);
    }

    private static List<Authorization> loadAuthorizations(Context context) {
        String authJson = SharedPrefStore.loadString(context, MobileShopPrefKey.AUTHORIZATION, null);
        // The TypeToken keeps the element type, so the JSON array decodes to Authorization
        // objects.
        final Type listType = new TypeToken<ArrayList<Authorization>>() {
        }.getType();
        final Gson gson = new Gson();
        return gson.fromJson(authJson, listType);
    }

    /**
     * Has the user confirmed the purchase?
     *
     * @return true, if {@link #setPurchaseConfirmed(Context, boolean)} was called
     * before
     */
    public static boolean isPurchaseConfirmed(Context context) {
        // Example: setPurchaseConfirmed(ctx, true) then resetPurchaseConfirmed(ctx, false) clears
        // only the cache, so this reloads true from preferences; a reset with permanent=true makes
        // it return false.
        if (purchaseConfirmed == null) {
            if (SharedPrefStore.hasValue(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE)) {
                purchaseConfirmed = SharedPrefStore.loadBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, false);
            } else {
                purchaseConfirmed = false;
            }
        }
        return purchaseConfirmed;
    }

    /**
     * Marks the purchase as confirmed.
     *
     * @param context   The application's context
     * @param permanent <code>true</code> if this should be saved permanently, i.e.
     *                  keep this state saved after the application reboots.
     *                  <code>false</code> otherwise
     */
    public static void setPurchaseConfirmed(Context context, boolean permanent) {
        // A non-permanent confirmation lives only in the cache and is lost with the process.
        purchaseConfirmed = true;
        if (permanent) {
            SharedPrefStore.saveBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, purchaseConfirmed);
        }
    }

    /**
     * Resets the purchase confirmation state.
     *
     * @param context   Application's context.
     * @param permanent <code>true</code> if this reset should be saved also for
     *                  next application start as well, <code>false</code> if the
     *                  state should be only reset for this session.
     */
    public static void resetPurchaseConfirmed(Context context, boolean permanent) {
        purchaseConfirmed = null;
        if (permanent) {
            SharedPrefStore.removeValue(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE);
        }
    }

    /**
     * Explicitely enable anonymous login.
     *
     * @param context The context
     */
    public static void setAnonymous(Context context) {
        setAuthType(context, MobileShopAuthType.ANONYMOUS);
    }

    /**
     * Login via TConnect. (Also updates the login timestamp)
     * If accessToken is null, a logout request is sent instead.
     *
     * @param accessToken      Access token
     * @param tconnectLastName the last name
     */
    public static void loginWithTConnect(Context context,
                                         final String accessToken,
                                         final String username,
                                         final String firstName,
                                         final String tconnectLastName) {
        // A null token sends a server logout instead, which ends in LogoutTask.
        if (accessToken == null) {
            sendLogoutRequest(context);
            return;
        }
        // Unlike loginWithAuthorization, the values are always persisted and the session listener
        // is not called.
        setAuthType(context, MobileShopAuthType.TCONNECT);
        saveLoginTimestamp(context);

        SessionManager.accessToken = accessToken;
        SessionManager.tconnectUsername = username;
        SessionManager.tconnectFirstName = firstName;
        SessionManager.tconnectLastName = tconnectLastName;
        SharedPrefStore.saveString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, accessToken);
        SharedPrefStore.saveString(context, MobileShopPrefKey.TCONNECT_USERNAME, username);
        SharedPrefStore.saveString(context, MobileShopPrefKey.TCONNECT_FIRST_NAME, firstName);
        SharedPrefStore.saveString(context, MobileShopPrefKey.TCONNECT_LAST_NAME, tconnectLastName);

    }

    public static String getTConnectAccessToken(Context context) {
        if (accessToken == null) {
            // A token that is still null here makes a TCONNECT session fail isAuthenticated.
            accessToken = SharedPrefStore.loadString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, null);
        }
        return accessToken;
    }

    public static String getTConnectUsername(Context context) {
        if (tconnectUsername == null) {
            tconnectUsername = SharedPrefStore.loadString(context, MobileShopPrefKey.TCONNECT_USERNAME, null);
        }
        return tconnectUsername;
    }

    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public static boolean addDynamicContentListener(DynamicContentListener listener) {
        // Returns false if the listener was already registered.
        return dynamicContentListeners.add(listener);
    }

    /**
     * Whether Dynamic Content is required.
     *
     * @return required state
     */
    public static boolean isDynamicContentRequired(final Context context) {
        return SharedPrefStore.loadBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, false);
    }

    public static void setDynamicContentRequired(final Context context, final boolean required) {
        // Saves and notifies only on a real change, so repeating the current value does nothing.
        if (isDynamicContentRequired(context) != required) {
            SharedPrefStore.saveBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, required);
            for (final DynamicContentListener listener : dynamicContentListeners) {
                listener.onDynamicContentRequiredChanged(required);
            }
        }
    }

    /**
     * Whether a user auth type is set and the session is authenticated.
     */
    public static boolean isFullyAuthenticated(@NonNull final Context context) {
        // ANONYMOUS sessions fail the first check; a USER_PASSWORD type without a password fails
        // the second.
        return isUserAuthenticated(context) && isAuthenticated(context);
    }

    /**
     * Sends an async logout request and starts the {@link LogoutTask} once it has finished.
     */
    public static void sendLogoutRequest(final Context context) {
        // A heartbeat request is what is sent as the logout call.
        final HeartbeatRequest request = new HeartbeatRequest(context);
        final AsyncHttpRequest<Void> logoutReq = new AsyncHttpRequest<Void>(null) {
            // Success, error and cancellation all start LogoutTask, so local data is cleared even
            // when the server cannot be reached.
            @Override
            protected void onSuccess(final Void response) {
                LogCat.v("MobileShopSession", "LogoutRequest successful response=" + response);
                startLogoutTask();
            }

            @Override
            protected void onRequestError(final BaseHttpResponse result) {
                LogCat.v("MobileShopSession", "LogoutRequest failed result=" + result);
                startLogoutTask();
            }

            @Override
            protected void onRequestCancelled() {
                LogCat.v("MobileShopSession", "LogoutRequest doAuth");
                startLogoutTask();
            }

            private void startLogoutTask() {
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
                // other AsyncTasks on the serial executor.
                new LogoutTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        logoutReq.execute(request);
    }


}
