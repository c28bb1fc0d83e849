package de.rendavia.mticket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.PaymentRedirect;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.options.ServiceOptionFragment;
import de.rendavia.mticket.view.NavigationBar;
import de.tickeos.mobile.android.R;

import java.util.Map;

/**
 * The one host activity of all library screens. The screen to show comes as a bundle under
 * {@link #dataExtraKey} (see {@link TickeosIntentBuilder}); browser payments return to it through
 * the callback URIs of its {@link FragmentRequestRegistry}.
 */
public class TickeosActivity extends TickeosFragmentActivity {

    /** Extra of the launch bundle, and of the bundle stored with a browser request on its result. */
    public static final String dataExtraKey = "de.rendavia.mticket.TickeosLibrary.DATA";
    /** Extra of an app shortcut's intent: the name of the {@link TickeosLibrary.LibraryAction}. */
    public static final String shortcutActionKey = "de.rendavia.mticket.TickeosLibrary.SHORTCUT";

    /**
     * A screen that wants back presses before the activity handles them.
     */
    public interface OnBackPressedListener {
        /**
         * @return true if the back press was consumed
         */
        boolean onBackPressed();
    }

    private FragmentRequestRegistry requestRegistry;
    private OnBackPressedListener localOnBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending browser requests are restored first, so they outlive a recreated activity.
        requestRegistry = new FragmentRequestRegistry(this, fragmentNavigator);
        if (savedInstanceState != null && FragmentRequestRegistry.hasState(savedInstanceState)) {
            requestRegistry.restoreState(savedInstanceState);
        }
        // A restored base fragment is kept; otherwise the launch bundle picks the screens, with the
        // root screen of the backend beneath them.
        if (savedInstanceState == null || !fragmentNavigator.restoreState(savedInstanceState)) {
            // The bundle takes precedence; a shortcut is only turned into a bundle when none came.
            Bundle bundle = getIntent().getBundleExtra(dataExtraKey);
            String shortcut = getIntent().getStringExtra(shortcutActionKey);
            if (bundle == null && shortcut != null) {
                // valueOf throws IllegalArgumentException for a name that is no LibraryAction.
                bundle = new TickeosIntentBuilder().action(TickeosLibrary.LibraryAction.valueOf(shortcut))
                        .create(this).getBundleExtra(dataExtraKey);
            }
            // Never passes null: a launch without data gives an empty bundle. The flag is true
            // only here, false from onNewIntent.
            TickeosLibraryFacade.handleLaunchBundle(this, bundle != null ? bundle : new Bundle(), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so later getIntent calls see this one, not the launch intent.
        setIntent(intent);
        Uri uri = intent.getData();
        // A data URI marks a browser return and wins over any bundle in the same intent.
        if (uri != null) {
            deliverBrowserResult(uri);
            return;
        }
        Bundle bundle = intent.getBundleExtra(dataExtraKey);
        if (bundle != null) {
            TickeosLibraryFacade.handleLaunchBundle(this, bundle, false);
        }
    }

    /**
     * A browser called back one of the URIs of {@link #generateUriPair()} or a registered done URI:
     * the fragment that started the request gets its result with the data stored for it.
     */
    private void deliverBrowserResult(Uri uri) {
        FragmentRequestRegistry.PendingRequest request = requestRegistry.findRequest(uri);
        Fragment fragment = request != null ? request.fragment.get() : null;
        // A missing request, a collected fragment or a detached one leaves the URI to the
        // registry.
        if (fragment == null || !fragment.isAdded()) {
            requestRegistry.handleUri(uri);
            return;
        }
        Intent result = new Intent();
        result.setData(uri);
        // The stored data travels under the same key as a launch bundle.
        if (request.data != null) {
            result.putExtra(dataExtraKey, request.data);
        }
        // Called directly on the fragment; the result code is derived from the URI.
        fragment.onActivityResult(request.requestCode, FragmentRequestRegistry.resultCodeFor(uri), result);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentNavigator.saveState(outState);
        requestRegistry.saveState(outState);
    }

    /**
     * The main menu with the info and services items; a screen removes the item leading to itself
     * in its onCreateOptionsMenu, which runs after this one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tickeos_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tickeos_main_menu_info) {
            fragmentNavigator.addFragment(new InfoOptionFragment(), null, InfoOptionFragment.TAG);
            return true;
        }
        if (item.getItemId() == R.id.tickeos_main_menu_services) {
            fragmentNavigator.addFragment(new ServiceOptionFragment(), null, ServiceOptionFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Here false ends the handling, the opposite sense of the listener's return value.
        if (!onDrawerBackPressed()) {
            return;
        }
        // The screen's listener comes next, then the back stack, then the system default.
        if (localOnBackPressedListener != null && localOnBackPressedListener.onBackPressed()) {
            return;
        }
        // handleBackPress is only asked when the stack holds an entry.
        if (fragmentNavigator.getBackStackCount() > 0 && fragmentNavigator.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    public FragmentNavigator getEosFragmentManager() {
        return fragmentNavigator;
    }

    public NavigationBar getNavigationController() {
        return fragmentContainer;
    }

    /**
     * Only one listener is held; setting one replaces the previous one.
     */
    public void setLocalOnBackPressedListener(OnBackPressedListener listener) {
        localOnBackPressedListener = listener;
    }

    /**
     * Removes the listener only if it is the one set, so a newer screen keeps its own.
     */
    public void unsetLocalOnBackPressedListener(OnBackPressedListener listener) {
        if (localOnBackPressedListener == listener) {
            localOnBackPressedListener = null;
        }
    }

    public FragmentRequestRegistry.BrowserCallbackUris generateUriPair() {
        return requestRegistry.createCallbackUris();
    }

    /**
     * Remembers which fragment waits for the browser to call the done URI, with its data.
     */
    public void putBrowserData(Uri doneUri, Fragment fragment, int requestCode, Bundle data) {
        requestRegistry.register(doneUri, fragment, requestCode, data);
    }

    /**
     * Forgets the browser request that the result's URI belongs to.
     */
    public void removeDoneUri(Intent data) {
        requestRegistry.handleResult(data);
    }

    /**
     * The redirect URL with the redirect parameters as query parameters; the request is registered
     * under the redirect's done URL for the fragment, its request code and data.
     */
    public Uri generateRedirectUrl(PaymentRedirect redirect, Fragment fragment, int requestCode, Parcelable data) {
        // Without a done URL nothing is registered for the fragment.
        if (redirect.getDoneUrl() != null) {
            requestRegistry.register(Uri.parse(redirect.getDoneUrl()), fragment, requestCode, data);
        }
        Uri.Builder builder = Uri.parse(redirect.getRedirectUrl()).buildUpon();
        JsonObject parameters = redirect.getRedirectParameters();
        if (parameters != null) {
            for (Map.Entry<String, JsonElement> parameter : parameters.entrySet()) {
                JsonElement value = parameter.getValue();
                // Primitives go in as plain text, objects and arrays as JSON; the builder encodes
                // them, e.g. {"amount":12.5,"items":[1,2]} gives amount=12.5&items=%5B1%2C2%5D.
                builder.appendQueryParameter(parameter.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return builder.build();
    }
}
