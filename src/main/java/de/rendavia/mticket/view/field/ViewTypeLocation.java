/*
 * Holds one or more locations as a form field value, filled either by the user through a picker or
 * automatically from the device position. createHolder and enable call startGeolocation, which
 * checks the setting, the backend, the geo_url entry and the permission before requestLocation
 * asks the LocationManager for a fix. Each fix goes to handleLocation, which sends a nearby
 * request, sorts the answer by distance, fills the nearest location if the field is still empty
 * and keeps the list as local candidates for the picker. bindHolder opens a library picker
 * registered for the backend or a LocationFragment, and both answer through onActivityResult into
 * setLocations. The value lives in locations; loadingState, task and lastLocation track the
 * search, and stopLocationUpdates resets all three.
 */
package de.rendavia.mticket.view.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonParser;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.MobileShop;
import de.rendavia.mticket.TickeosLibraryBaseProduct;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductIntentFactory;
import de.rendavia.mticket.common.DistanceSorter;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LocationUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.debug.invocation.InvocationJsonHelper;
import de.rendavia.mticket.fragment.location.LocationFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.peer.invocation.ProductInvocationRecord;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.nearby.NearbyRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The instance itself is the LocationListener handed to requestSingleUpdate, so
 * removeUpdates(this) in stopLocationUpdates unregisters exactly this field.
 */
public class ViewTypeLocation extends ViewType implements LocationListener {

    private static final String TAG = "ViewTypeLocation";

    /**
     * Request code set as target on the LocationFragment; onActivityResult reads its answer under
     * this code.
     */
    static final int REQUEST_LOCATION = 10;

    /**
     * Request code for the activity started by launchLocationPicker.
     */
    static final int REQUEST_LOCATIONPICKERLIBRARY = 11;

    /**
     * Nearby results sorted by distance. Once non-null, startGeolocation no longer starts a new
     * search for this field.
     */
    private List<Location2> autocompleteLocations = null;

    /**
     * Set when a non-initial start found the permission missing. It is saved in the bundle and
     * passed as initialRequest by createHolder, so a recreated holder does not raise the prompt
     * again.
     */
    private boolean requestPermission = false;

    /**
     * the loading state - 0 when idle, 1 while a location is being loaded
     */
    private int loadingState = 0;

    /**
     * The single running nearby request; it is cancelled before a new one starts and in
     * stopLocationUpdates.
     */
    private AsyncTask<?, ?, ?> task;

    /**
     * Null until createHolder runs, which is why setLoadingState checks it.
     */
    private View progressBar;

    /**
     * The field value. Null or empty means the field is empty; fields named "via" send the whole
     * list, all others only the first entry.
     */
    private List<Location2> locations;

    /**
     * Latest fix, handed to the LocationFragment so it can show the user's position.
     */
    private Location lastLocation = null;

    /**
     * Posted by requestLocation 30 seconds after the search starts; it ends listening, cancels the
     * request and resets the loading state whether or not a fix arrived.
     */
    private Runnable locationTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            stopLocationUpdates();
        }
    };

    /**
     * Gives the non-empty validator a location-specific message when one is present, then adds the
     * min/max count check.
     */
    public ViewTypeLocation(LayoutFieldView fieldView) {
        super(fieldView);
        int nonEmptyValidatorIndex = getValidators().indexOf(NegatedValidator.class);
        if (nonEmptyValidatorIndex >= 0) {
            getValidators().get(nonEmptyValidatorIndex).setErrorMessage(getContext().getString(R.string.validator_location));
        }
        getValidators().add(new LocationCountValidator(this));
    }

    /**
     * Builds the text input holder, then starts the position search as soon as the view exists.
     */
    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField field) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        FieldView holder = new TextInputFieldView(container);
        holder.setLabelText(field.getLabel());

        progressBar = holder.getContainer().findViewById(R.id.tickeos_progressbar);
        // Reapplies the stored state, since the progress bar did not exist when earlier calls set
        // it.
        setLoadingState(loadingState);

        startGeolocation(requestPermission);

        return holder;
    }

    /**
     * Restores the prompt flag and the value; locations is replaced only when the bundle has a
     * list, so an existing value is not cleared.
     */
    @Override
    public final void onRestoreState(Bundle bundle) {
        super.onRestoreState(bundle);
        requestPermission = bundle.getBoolean(bundleKey(ViewTypeLocation.class, "REQ_PERMISSION"));
        final ArrayList<Location2> locations = bundle.getParcelableArrayList(bundleKey(ViewTypeLocation.class, "LOCATIONS"));
        if (locations != null) {
            this.locations = locations;
        }
    }

    @Override
    public final void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);

        bundle.putBoolean(bundleKey(ViewTypeLocation.class, "REQ_PERMISSION"), requestPermission);
        // Copied into an ArrayList because putParcelableArrayList needs one, and locations may be
        // an immutable singleton list.
        if (locations != null) {
            bundle.putParcelableArrayList(bundleKey(ViewTypeLocation.class, "LOCATIONS"),
                    new ArrayList<>(locations)
            );
        }
    }

    /**
     * Prefers the library picker when the backend supports it and an intent is registered for its
     * id; if that is missing or cannot be started, the built-in LocationFragment opens instead.
     */
    @Override
    public final void bindHolder(FieldView holder) {
        boolean launched = false;
        if (BackendManager.getActiveBackend().supportsLocationPicker()) {
            final Intent locationPickerIntent = TickeosLibraryFacade.getRegisteredIntent("de.rendavia.mticket.TickeosLibrary.LOCATIONPICKER." +
                    BackendManager.getActiveBackend().getId());
            if (locationPickerIntent != null) {
                launched = launchLocationPicker(locationPickerIntent);
            }
        }

        if (!launched) {
            String initialLocationName = null;
            // The last entry's name becomes the initial text, so for a list [A, B] the fragment
            // starts with "B".
            if (locations != null && locations.size() > 0) {
                initialLocationName = locations.get(locations.size() - 1).getName();
            }
            ArrayList<Location2> initialLocations = null;
            if (locations != null) {
                initialLocations = new ArrayList<>(locations);
            }
            // The autocomplete URL is formatted when configured, otherwise an empty string is
            // passed.
            final LocationFragment fragment = new LocationFragment(
                    hasField("autocomplete_url") ? UriHelper.formatUrl(getFieldDefinition().getContent().get("autocomplete_url").getAsString()) : "",
                    initialLocationName,
                    initialLocations,
                    getFieldDefinition().getLabel()
            );
            // For the "via" request block, a numeric "max" entry caps how many locations the
            // fragment lets the user pick.
            if ("via".equals(getFieldDefinition().getRequestBlock())) {
                final JsonElement max = getFieldDefinition().getContent().get("max");
                if (max instanceof JsonPrimitive) {
                    fragment.setMaxSelection(max.getAsInt());
                }
            }
            // Hands over the current search state, the last fix and any nearby candidates, so the
            // fragment shows what was found before it opened. Later results reach it by the same
            // tag through findFragment.
            fragment.setLoading(loadingState == 1);
            fragment.setMyLocation(lastLocation);
            fragment.setTargetFragment(getFieldView().getBlock().getActivity(), REQUEST_LOCATION);
            if (autocompleteLocations != null) {
                fragment.setLocalCandidates(new ArrayList<>(autocompleteLocations));
            }
            startFragment(fragment, "LocationFragment");
        }
    }

    /**
     * Copies the registered intent so the registered one is not changed, adds the backend id and
     * the first location as a MobileShop, and returns false when no activity handles it so
     * bindHolder falls back.
     */
    private boolean launchLocationPicker(Intent locationPickerIntent) {
        Intent intent = new Intent(locationPickerIntent);
        intent.putExtra("de.rendavia.mticket.TickeosLibrary.BACKEND", BackendManager.getActiveBackend().getId());
        if (locations != null && locations.size() > 0) {
            MobileShop location = new MobileShop(locations.get(0));
            intent.putExtra("de.rendavia.mticket.TickeosLibrary.LOCATION", location);
        }
        try {
            startActivityForResult(intent, REQUEST_LOCATIONPICKERLIBRARY);
            return true;
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace(TAG, e);
            return false;
        }
    }

    /**
     * Returns null when the block has no activity fragment or no navigator; the cast is unchecked,
     * so the caller's type must match the fragment stored under the tag.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findFragment(String tag) {
        final BaseFragment fragment = getFieldView().getBlock().getActivity();
        if (fragment == null) {
            return null;
        }
        final FragmentNavigator fm = fragment.getEosFragmentManager();
        if (fm == null) {
            return null;
        }
        // The tag must be the one bindHolder passed to startFragment, or the open picker will not
        // be found and will not be updated.
        return (T) fm.findFragment(tag);
    }

    /**
     * Writes nothing while the field is empty. A field named "via" writes the whole list as a JSON
     * array; any other writes only the first location as an object.
     */
    @Override
    public final void addToJson(JsonObject output, boolean keepOriginalValues, boolean ignoreMissingRequired) {
        if (locations != null && locations.size() > 0) {
            if (getFieldName().equals("via")) {
                addField(output, GsonHolder.getGson().toJsonTree(locations));
            } else {
                final JsonElement locationJson = GsonHolder.getGson().toJsonTree(locations.get(0));
                addField(output, locationJson);
            }
        }
    }

    /**
     * A null value or "{}" leaves the current locations untouched. Unparsable JSON clears them,
     * and the display text is rebuilt from whatever was parsed.
     */
    @Override
    public final void setValue(String jsonValue) {
        if (jsonValue != null) {
            if (!jsonValue.equals("{}")) {
                try {
                    locations = parseLocations(new JsonParser().parse(jsonValue));
                } catch (JsonParseException e) {
                    LogCat.stackTrace(TAG, e);
                    locations = null;
                }
                super.setValue(toDisplayText(locations));
            }
        }
        // Runs in every case so the progress bar hides once a value is present.
        setLoadingState(loadingState);
    }

    /**
     * Parses with the same single-or-list rules as setValue; a value that cannot be parsed yields
     * null and clears the field.
     */
    @Override
    public final void setValueFromJson(JsonElement value) {
        List<Location2> locations = parseLocations(value);
        applyValue(toDisplayText(locations));
        this.locations = locations;
    }

    /**
     * Joins the names line by line, e.g. [A, B] gives "A\nB"; null or empty input gives null.
     */
    private static String toDisplayText(List<Location2> locations) {
        if (locations != null && locations.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, size = locations.size(); i < size; i++) {
                Location2 stationData = locations.get(i);
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(stationData.getName());
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Passes true, so enabling searches only when permission is already granted and never raises a
     * permission prompt.
     */
    @Override
    public final void enable() {
        super.enable();
        startGeolocation(true);
    }

    /**
     * Searches only if the setting is on or not yet stored, the backend supports geolocation and
     * geo_url is configured, and only while idle with no nearby results yet. If any condition
     * fails, running updates are stopped.
     */
    private void startGeolocation(boolean initialRequest) {
        if (SharedPrefStore.loadBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)
                && BackendManager.getActiveBackend().supportsGeolocation()
                && hasField("geo_url")) {

            if (loadingState == 0 && autocompleteLocations == null) {
                if (hasLocationPermission(initialRequest)) {
                    boolean showPermissionDialog = false;

                    // the user has not decided yet whether stations should be found by location
                    boolean undecided = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SharedPrefStore.hasValue(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION);
                    // On an initial request an undecided user is recorded as opted in without a
                    // dialog; otherwise an undecided user sees the opt-in dialog before any search
                    // starts.
                    if (undecided && initialRequest) {
                        SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                    } else {
                        showPermissionDialog = undecided;
                    }

                    if (showPermissionDialog) {
                        showPermissionDialog(true);
                    } else {
                        requestLocation();
                    }
                } else {
                    // Without permission the search is stopped, which also resets the loading
                    // state.
                    stopLocationUpdates();
                }
            }
        } else {
            stopLocationUpdates();
        }
    }

    /**
     * Checks only the fine location permission. When it is missing and the request is not initial,
     * marks the prompt as raised and shows the rationale dialog or asks the activity to request
     * it. Returns false whenever the permission is missing.
     */
    private boolean hasLocationPermission(boolean initialRequest) {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!initialRequest) {
                requestPermission = true;

                if (getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionDialog(false);
                } else {
                    getActivity().notifyFieldPermissionRequired(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * initial true builds the opt-in dialog with Cancel and Set; false builds the rationale
     * dialog, which adds a Settings button.
     */
    private void showPermissionDialog(final boolean initial) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Every button except Cancel stores the setting as true, including Settings.
                boolean setStation = which != DialogInterface.BUTTON_NEGATIVE;
                SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, setStation);
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Set on the rationale dialog lets the activity request the permission.
                        // Set on the opt-in dialog restarts the search; the setting is now stored,
                        // so the user is no longer undecided and requestLocation runs.
                        if (!initial) {
                            getActivity().notifyFieldPermissionRequired(android.Manifest.permission.ACCESS_FINE_LOCATION);
                        } else {
                            startGeolocation(true);
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        final Intent intent = ProductIntentFactory.createAppSettingsIntent(getContext());
                        // Request code 0 matches neither of this class's codes, so its result goes
                        // to the superclass.
                        startActivityForResult(intent, 0);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.tickeos_title_permission_required_findlocationstation)
                .setMessage(R.string.tickeos_msg_permission_required_findlocationstation)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .setPositiveButton(R.string.dialog_set, listener);
        if (!initial) {
            builder.setNeutralButton(R.string.dialog_settings, listener);
        }
        builder.show();
    }

    /**
     * Stops listening and the pending request while hidden, so no result changes a field that is
     * off screen.
     */
    @Override
    public final void onHidden() {
        stopLocationUpdates();
        super.onHidden();
    }

    /**
     * The picker fragment's answer counts on RESULT_OK or RESULT_FIRST_USER. For the library
     * picker, RESULT_OK with a shop sets that one converted location, RESULT_OK without a shop
     * clears the field, and other codes keep the value.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION) {
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
                setLocations(data.<Location2> getParcelableArrayListExtra(LocationFragment.ARG_LOCATION));
            }
        } else if (requestCode == REQUEST_LOCATIONPICKERLIBRARY) {
            MobileShop shop = null;
            Throwable error = null;
            try {
                if (resultCode == Activity.RESULT_OK) {
                    shop = data.getParcelableExtra("de.rendavia.mticket.TickeosLibrary.LOCATION");
                    if (shop != null) {
                        setLocations(Collections.singletonList(TickeosLibraryBaseProduct.convertMobileShopLocationToBaseLocation(shop)));
                    } else {
                        setLocations(null);
                    }
                }
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                final boolean success = resultCode == Activity.RESULT_OK;
                final JsonObject record = new JsonObject();
                record.add("productData", InvocationJsonHelper.getGson().toJsonTree(shop));
                final ProductInvocationRecord invocationRecord = new ProductInvocationRecord(4, "locationPicker", record, new JsonPrimitive(success), error);
                TickeosLibraryFacade.runAsync(getContext(), invocationRecord);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Checks only that the key exists in the field's content object, not its type or value.
     */
    private boolean hasField(String fieldName) {
        return getFieldDefinition().getContent().has(fieldName);
    }


    /**
     * Returns an empty string when the field defines no geo_url.
     */
    private String getGeoUrl() {
        String url = "";
        if (hasField("geo_url")) {
            final String geoUrlSetting = getFieldDefinition().getContent().get("geo_url").getAsString();
            url = UriHelper.formatUrl(geoUrlSetting);
        }
        return url;
    }

    /**
     * Common entry for picker results and nearby auto-fill. It also reapplies the loading state,
     * so the progress bar hides once a value is set.
     */
    public final void setLocations(List<Location2> locations) {
        this.locations = locations;
        applyValue(toDisplayText(locations));
        setLoadingState(loadingState);
    }

    /**
     * Also pushes the fix into an open LocationFragment, so its "my location" stays current.
     */
    private void setLastLocation(Location location) {
        lastLocation = location;
        final LocationFragment fragment = findFragment("LocationFragment");
        if (fragment != null) {
            fragment.setMyLocation(lastLocation);
        }
    }

    /**
     * The bar shows only while loading and the field has no value; for example, state 1 with a
     * location already set keeps it GONE.
     */
    public final void setLoadingState(int loadingState) {
        this.loadingState = loadingState;
        if (progressBar != null) {
            progressBar.setVisibility((loadingState == 1 && !hasValue()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes listener updates only when either location permission is granted, then cancels the
     * request and sets state 0. Called from the timeout, onHidden and the start of
     * requestLocation.
     */
    private void stopLocationUpdates() {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        boolean hasFineLocationPermission = pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
        if (hasFineLocationPermission || hasCoarseLocationPermission) {
            LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            service.removeUpdates(this);
        }

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        setLoadingState(0);
    }

    /**
     * Stops earlier updates first so only one listener and one request run at a time.
     */
    private void requestLocation() {
        stopLocationUpdates();

        final PackageManager pm = getContext().getPackageManager();
        final String packageName = getContext().getPackageName();
        final boolean hasFineLocationPermission = pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
        final boolean hasCoarseLocationPermission = pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;

        // try to get last known.

        final LocationManager service = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // Looks for a last known fix in the order GPS, network, passive, skipping providers the
        // granted permissions do not cover.
        Location lastKnown = null;
        if (hasFineLocationPermission) {
            lastKnown = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (lastKnown == null && (hasFineLocationPermission || hasCoarseLocationPermission)) {
            lastKnown = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (lastKnown == null && hasFineLocationPermission) {
            lastKnown = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        boolean activeSearch = false;

        Criteria criteria = createCriteria();
        // Starts a single active update only when a provider matching the criteria is enabled; an
        // IllegalArgumentException leaves activeSearch false.
        if (LocationUtils.isAnyProviderEnabled(service, service.getProviders(criteria, true))) {
            try {
                service.requestSingleUpdate(criteria, this, null);
                setLoadingState(1);
                activeSearch = true;
            } catch (IllegalArgumentException e) {
                LogCat.stackTrace(TAG, "requestLocation", e);
            }
        }
        if (lastKnown != null) {
            // The cached fix may fill the field only when no fresh fix is coming; while a search
            // runs, it just preloads nearby candidates.
            handleLocation(lastKnown, !activeSearch);
        }
        // 30 * 1000 ms is 30 seconds until locationTimeoutTask stops the search.
        getFieldView().postDelayed(locationTimeoutTask, 30 * 1000);
    }

    /**
     * Asks only for medium horizontal accuracy; public and static so other code can use the same
     * criteria.
     */
    public static Criteria createCriteria() {
        final Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
        return criteria;
    }

    /**
     * Provider and status changes are ignored; only onLocationChanged drives this field.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
    }

    /**
     * A fix from the active search always counts as automatic, so it may fill an empty field.
     */
    @Override
    public void onLocationChanged(Location location) {
        setLastLocation(location);
        handleLocation(location, true);
    }

    /**
     * Sets state 1, builds a nearby request for the fix and runs it. If building fails or no
     * geo_url exists, state returns to 0.
     */
    private void handleLocation(final Location location, final boolean auto) {
        setLastLocation(location);
        setLoadingState(1);
        if (getFieldDefinition().getContent().has("geo_url")) {
            final BaseHttpRequest request;
            try {
                request = NearbyRequest.create(getContext(), getGeoUrl(), location);
            } catch (Exception e) {
                LogCat.stackTrace(TAG, "handleMyLocationUpdate", e);
                setLoadingState(0);
                return;
            }
            HttpRequestTask.ResultListener<List<Location2>> listener = new HttpRequestTask.ResultListener<List<Location2>>() {

                @Override
                public final void onSuccess(Result2<List<Location2>> result) {
                    // An automatic result ends loading. A cached fix sent while an active search
                    // runs leaves state 1 for that pending fix.
                    if (auto) {
                        setLoadingState(0);
                    }
                    // Only an HTTP 200 answer with a non-empty list changes anything; any other
                    // answer leaves the value and candidates as they were.
                    if (result.getResponse() != null &&
                            result.getResponse().getStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {

                        List<Location2> nearbyLocations = result.getData();
                        if (nearbyLocations != null && !nearbyLocations.isEmpty()) {
                            // sort by distance to the location
                            nearbyLocations = DistanceSorter.sortByDistance(nearbyLocations, location);
                            // Fills only on automatic fixes and only an empty field, so a user's
                            // choice is never overwritten; the nearest station after sorting is
                            // used.
                            if (auto && !hasValue()) {
                                setLocations(Collections.singletonList(nearbyLocations.get(0)));
                                // The first of the two leading spaces is replaced by the place
                                // icon via an ImageSpan on range 0..1, and the whole text is
                                // aligned to the opposite side.
                                SpannableStringBuilder title = new SpannableStringBuilder();
                                title.append("  ");
                                title.append(getContext().getString(R.string.tickeos_location_auto_set));
                                title.setSpan(new ImageSpan(getContext(), R.drawable.tickeos_ic_action_place), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                showMessage(title);
                            }
                            // Stored even for non-automatic fixes, which blocks further searches
                            // from startGeolocation.
                            autocompleteLocations = nearbyLocations;

                            // The open fragment gets the candidates only when autocomplete is
                            // configured.
                            if (hasField("autocomplete_url")) {
                                final LocationFragment fragment = findFragment("LocationFragment");
                                if (fragment != null) {
                                    fragment.setLocalCandidates(new ArrayList<>(nearbyLocations));
                                    fragment.setLoading(false);
                                }
                            }
                        }
                    }
                }

                @Override
                public final void onFailure() {
                }
            };

            // Cancels any earlier request so only the newest fix's answer is applied.
            if (task != null) {
                task.cancel(true);
                task = null;
            }

            HttpRequestTask<List<Location2>> requestTask = new HttpRequestTask<>(listener);
            task = requestTask;
            requestTask.execute(request);
        } else {
            LogCat.e(TAG, "handleMyLocationUpdate: geo_url == null");
            setLoadingState(0);
        }
    }

    /**
     * Also empty when no locations are held, even if the text field shows something.
     */
    @Override
    public final boolean isEmpty(boolean usePendingValue) {
        return super.isEmpty(usePendingValue) || locations == null || locations.size() <= 0;
    }

    /**
     * Tries a single object first and falls back to a list, so "[{…},{…}]" fails as one object and
     * parses as a list. Returns null for a null or JSON null value, or when both fail.
     */
    @Nullable
    private static List<Location2> parseLocations(JsonElement value) {
        try {
            final Location2 single = GsonHolder.getGson().fromJson(value, Location2.class);
            if (single == null) {
                return null;
            }
            return Collections.singletonList(single);
        } catch (JsonParseException e) {
            try {
                return GsonHolder.getGson().fromJson(value, Location2.LIST_TYPE);
            } catch (JsonParseException e2) {
                LogCat.stackTrace(TAG, e2);
            }
        }
        return null;
    }

    /**
     * Inner class, so it reads the outer field's current locations. Numeric "min" and "max"
     * entries bound the count; for example, min 2 with one location fails with the min message
     * showing "1". Non-numeric entries are not checked.
     */
    private final class LocationCountValidator extends Validator {
        public LocationCountValidator(ViewType viewType) {
            super(viewType, null);
        }

        @Override
        public final boolean check(ViewType viewType, boolean allowNull) {
            final int count = locations == null ? 0 : locations.size();
            final JsonElement min = getFieldDefinition().getContent().get("min");
            if (min instanceof JsonPrimitive && count < min.getAsInt()) {
                setErrorMessage(getContext().getString(R.string.tickeos_validator_locationcount_min, String.valueOf(count)));
                return false;
            }
            final JsonElement max = getFieldDefinition().getContent().get("max");
            if (max instanceof JsonPrimitive && count > max.getAsInt()) {
                setErrorMessage(getContext().getString(R.string.tickeos_validator_locationcount_max, String.valueOf(count)));
                return false;
            }
            return true;
        }
    }
}
