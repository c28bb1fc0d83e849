/*
 * Lets the user pick one or more locations by typing into a search field. Each edit goes through
 * onQueryChanged, which cancels any running request and then, depending on the query length,
 * either filters the candidates loaded by LoadLocationsTask together with the additional
 * candidates, or schedules a debounced backend request whose results replace the list. Both paths
 * write into the shared displayed list that backs the adapter, and mode records which source that
 * list currently holds. Clicks add to the selected list and deliver it as the fragment result,
 * long clicks delete loaded candidates, and location updates are passed to the adapter while the
 * fragment is resumed.
 */
package de.rendavia.mticket.fragment.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.nearby.NearbyListRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.NavigationBar;
import de.rendavia.mticket.view.field.ViewTypeLocation;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationFragment extends BaseFragment implements LocationListener, TextWatcher,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LocationsListener {

    /**
     * Extra key under which deliverSelection puts the selected list into the result intent.
     */
    public static final String ARG_LOCATION = LocationFragment.class.getName() + ".LOCATION";
    private static final String ARG_URL = LocationFragment.class.getName() + ".URL";
    private static final String ARG_VALUE = LocationFragment.class.getName() + ".VALUE";
    private static final String ARG_SELECTION = LocationFragment.class.getName() + ".SELECTION";
    private static final String ARG_TITLE = LocationFragment.class.getName() + ".TITLE";
    /**
     * These keys persist the fields that the arguments do not carry, so a recreated fragment keeps
     * its query state, mode, limit and selection.
     */
    private static final String STATE_LOCAL_CANDIDATES = LocationFragment.class.getName() + ".LOCAL_CANDIDATES";
    private static final String STATE_MY_LOCATION = LocationFragment.class.getName() + ".MYLOCATION";
    private static final String STATE_TEXT_CHANGED = LocationFragment.class.getName() + ".TEXT_CHANGED";
    private static final String STATE_MODE = LocationFragment.class.getName() + ".MODE";
    private static final String STATE_MAX_SELECTION = LocationFragment.class.getName() + ".MAX_SELECTION";
    private static final String STATE_SELECTION = LocationFragment.class.getName() + ".SELECTION";
    /**
     * 0: local matching, 1: left the remote results, 2: remote results shown.
     */
    int mode = 0;
    LocationAdapter adapter;
    ListView candidatesList;

    private static final String TAG = "LocationFragment";
    private String url;
    private EditText searchEdit;
    private CharSequence title;
    /**
     * Last value given to setLoading; setupNavigation hands it on to updateProgressBar.
     */
    private boolean loading;
    private AsyncTask<?, ?, ?> initTask;

    private Toast toast;

    /**
     * The same list instance is handed to the adapter in onCreateView, so filterLocal and
     * showRemoteResults refill it in place instead of replacing it.
     */
    private final ArrayList<Location2> displayed = new ArrayList<>();

    /**
     * A value of 2 schedules a remote search.
     */
    private int searchMode = 0;
    /**
     * The candidates loaded by {@link LoadLocationsTask}.
     */
    /* package-private */
    List<Location2> candidates;
    /**
     * The candidates fed by the remote backend (mode 2).
     */
    /* package-private */
    List<Location2> remoteResults;
    /**
     * Additional candidates, matched after the loaded ones.
     */
    private ArrayList<Location2> localCandidates = new ArrayList<>();

    /**
     * Runs on the main thread 500 ms after the last scheduleSearch call and sends the current
     * query to the backend.
     */
    private final Runnable pendingSearch = new Runnable() {
        @Override
        public final void run() {
            // searchMode can change between posting and running, so it is checked again here.
            if (searchMode != 2) {
                LogCat.e(TAG, "update: invalid mode: " + searchMode);
                return;
            }
            final CharSequence chars = getQuery();
            if (chars != null) {
                final String query = chars.toString();
                final NearbyListRequest nearbyListRequest;
                try {
                    // The query is encoded as UTF-8 form data, so "Köln Hbf" is sent as
                    // q=K%C3%B6ln+Hbf. A malformed URL or an encoding error is only printed, and
                    // no request is sent.
                    nearbyListRequest = new NearbyListRequest(getLifecycleActivity(), new URL(url + "?format=json&q=" + URLEncoder.encode(query, "UTF-8")));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                mProgressbarHorizontal.setVisibility(View.VISIBLE);
                requestTask = new HttpRequestTask<>(new HttpRequestTask.ResultListener<List<Location2>>() {

                    @Override
                    public final void onSuccess(Result2<List<Location2>> feedback) {
                        final HttpResponseStatus responseStatus = feedback.getResponse().getStatus();
                        // Only an OK status switches to remote mode; any other status leaves mode
                        // and the list unchanged and shows an error dialog.
                        if (responseStatus.getStatusCode() == HttpResponseStatus.OK) {
                            mode = 2;
                            remoteResults = feedback.getData();
                            showRemoteResults();
                            // Scrolls to the first row after the selection headers, so the new
                            // results start at the top.
                            candidatesList.smoothScrollToPositionFromTop(adapter
                                    .getHeaderCount(), 0);
                        } else {
                            ErrorDialog.buildErrorDialog(mActivity, responseStatus).show();

                            TrackerRegistry.getTracker().trackErrorEvent("global", ErrorDialog
                                    .resolveErrorMessage(getLifecycleActivity(), responseStatus,
                                            null).toString());
                        }
                        // Both callbacks clear requestTask so that setLoading and cancelRequest
                        // see that no request is running.
                        requestTask = null;
                        mProgressbarHorizontal.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public final void onFailure() {
                        LogCat.e(TAG, "requestUpdate: onAuthRequired");
                        requestTask = null;
                        mProgressbarHorizontal.setVisibility(View.INVISIBLE);
                    }
                });

                requestTask.execute(nearbyListRequest);
            }
        }
    };
    /* package-private */HttpRequestTask<List<Location2>> requestTask;
    /**
     * Kept so that a second delete can cancel the previous one.
     */
    AsyncTask<Location2, ?, ?> deleteTask;
    /**
     * Stays false until the user edits the field. Until then getQuery returns an empty string, so
     * the full candidate list shows even for a prefilled value.
     */
    private boolean textChanged = false;
    private Location myLocation = null;
    private int maxSelection = 1;
    /**
     * The size of the prefix of {@link #displayed} where the loaded candidates are located.
     */
    private int localCount = 0;

    /**
     * All selected locations.
     */
    final ArrayList<Location2> selected = new ArrayList<>();

    /**
     * Default constructor, used for state restoration.
     */
    public LocationFragment() {
        super();
    }

    /**
     * Stores everything in the arguments bundle so the values survive recreation through the
     * default constructor.
     */
    public LocationFragment(String url, String location, ArrayList<Location2> selection,
            CharSequence title) {
        super();

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_VALUE, location);
        args.putParcelableArrayList(ARG_SELECTION, selection);
        args.putCharSequence(ARG_TITLE, title);

        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        url = args.getString(ARG_URL);

        // initTask is normally null here; the check cancels an earlier load if onCreate runs again
        // on the same instance.
        if (initTask != null) {
            initTask.cancel(true);
        }
        
        if (getContext() != null) {
            // The loader gets the application context and this fragment as its listener; its
            // result arrives in onLocationsLoaded.
            initTask = new LoadLocationsTask(this, getContext().getApplicationContext()).execute();
        }

        title = args.getCharSequence(ARG_TITLE);
        // A title that GraphicChecker rejects falls back to the default headline.
        if (!GraphicChecker.isPrintable(title)) {
            title = getText(R.string.headline_location); // default
        }

        // Saved state takes precedence over the arguments, so selections made on this screen
        // survive recreation instead of being reset to the initial selection.
        if (savedInstanceState != null) {
            localCandidates = savedInstanceState.getParcelableArrayList(STATE_LOCAL_CANDIDATES);
            myLocation = savedInstanceState.getParcelable(STATE_MY_LOCATION);
            textChanged = savedInstanceState.getBoolean(STATE_TEXT_CHANGED);
            mode = savedInstanceState.getInt(STATE_MODE);
            maxSelection = savedInstanceState.getInt(STATE_MAX_SELECTION);
            ArrayList<Location2> selection = savedInstanceState.getParcelableArrayList(STATE_SELECTION);
            selected.clear();
            selected.addAll(selection);
        } else {
            ArrayList<Location2> selection = args.getParcelableArrayList(ARG_SELECTION);
            if (selection != null) {
                selected.clear();
                selected.addAll(selection);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tickeos_fragment_location, container, false);

        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        searchEdit = (EditText) view.findViewById(R.id.tickeos_edt_narrow);

        candidatesList = (ListView) view.findViewById(R.id.tickeos_list_candidates);
        candidatesList.setEmptyView(view.findViewById(R.id.tickeos_empty_view));

        // Selected locations are only shown as headers when multiple selection is allowed
        final ArrayList<Location2> headers = maxSelection <= 1 ? new ArrayList<Location2>() : selected;
        // In multi-selection mode, headers is the selected list itself, so additions and removals
        // appear after notifyDataSetChanged without passing the list again.
        adapter = new LocationAdapter(getLifecycleActivity(), R.layout.tickeos_row_location, displayed, headers);
        // myLocation may have arrived through setMyLocation or saved state before the adapter
        // existed.
        adapter.setLocation(myLocation);
        adapter.setListView(candidatesList);
        adapter.setSelectionHeader(title);

        candidatesList.setAdapter(adapter);
        candidatesList.setOnItemClickListener(this);
        candidatesList.setOnItemLongClickListener(this);

        final String text = getArguments().getString(ARG_VALUE);
        if (text != null) {
            // The text is set before the listener is added, so this does not count as an edit and
            // textChanged keeps its value.
            searchEdit.setText(text);
        }
        searchEdit.addTextChangedListener(this);

        // Fills the list once for the current state, because no text event has fired yet.
        onQueryChanged();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.simulateTouch(searchEdit);

        // Select the whole text once the view is ready
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                final Editable text = searchEdit.getText();
                Selection.setSelection(text, 0, text.length());
            }
        });

        // Reposts a remote search that was pending when the fragment paused or was recreated,
        // provided searchMode is still 2.
        scheduleSearch();
        // Both the compass and location updates default to on when the preference has never been
        // stored.
        final boolean stationGeolocationEnabled = SharedPrefStore.loadBoolean(getLifecycleActivity(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
        adapter.setCompassEnabled(stationGeolocationEnabled);
        adapter.startSensors();

        // Check if we have permission and maybe register a listener
        if (BackendManager.getActiveBackend().isGeolocationEnabled()
                && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && stationGeolocationEnabled) {
            final LocationManager locationManager = (LocationManager) getLifecycleActivity().getSystemService(Context.LOCATION_SERVICE);

            final Criteria crit = ViewTypeLocation.createCriteria();
            try {
                // Asks for updates at most every 10 seconds with no minimum distance. An
                // IllegalArgumentException is logged, and the screen then works without a
                // position.
                locationManager.requestLocationUpdates(10 * 1000, 0, crit, this, null);
            } catch (IllegalArgumentException e) {
                LogCat.stackTrace(TAG, "registerMyLocationListener", e);
            }
        }
    }

    @Override
    public void onPause() {
        // Undoes onResume by stopping the adapter's sensors and removing the location listener,
        // whether or not it was registered.
        adapter.stopSensors();

        ((LocationManager) getLifecycleActivity().getSystemService(Context.LOCATION_SERVICE))
                .removeUpdates(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(STATE_LOCAL_CANDIDATES, localCandidates);
        outState.putParcelable(STATE_MY_LOCATION, myLocation);
        outState.putBoolean(STATE_TEXT_CHANGED, textChanged);
        outState.putInt(STATE_MODE, mode);
        outState.putInt(STATE_MAX_SELECTION, maxSelection);
        outState.putParcelableArrayList(STATE_SELECTION, selected);
    }

    @Override
    public void onDestroyView() {
        // Drops a search still waiting in the view's queue so it cannot run after the view is
        // gone.
        searchEdit.removeCallbacks(pendingSearch);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels any request still running and hides its progress bar.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected void setupNavigation() {
        final NavigationBar navigationBar = getNavigationController();
        navigationBar.hide();
        navigationBar.setTitle(title);

        // Reapplies the loading state stored by setLoading to the progress bar.
        updateProgressBar(loading, "");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here
    }

    @Override
    public void afterTextChanged(Editable s) {
        // From the first real edit on, getQuery returns the field's text.
        textChanged = true;
        onQueryChanged();
    }

    @Override
    public final void onLocationsLoaded(@NonNull List<Location2> candidates) {
        this.candidates = candidates;
        // In modes 1 and 2 the loaded list is stored but not shown until the query is cleared and
        // mode returns to 0.
        if (mode == 0) {
            refreshResults();
        }
    }

    private void scheduleSearch() {
        // Removing first makes this a debounce: typing "Ber" and then "Berl" within 500 ms sends a
        // single request, for "Berl".
        searchEdit.removeCallbacks(pendingSearch);
        if (searchMode == 2) {
            searchEdit.postDelayed(pendingSearch, 500);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items that are not a Location2, such as the title row, are ignored.
        final Object item = adapter.getItem(position);
        if (!(item instanceof Location2)) {
            return;
        }
        final Location2 candidate = (Location2) item;

        if (adapter.isHeaderPosition(position)) {
            // Clicking a selected header asks to remove it from the selection
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.tickeos_location_remove_title)
                    .setMessage(getString(R.string.tickeos_location_remove_msg,
                            candidate.getCompleteName()))
                    .setPositiveButton(R.string.dialog_delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // A removal is delivered as an ongoing selection, so the
                                    // screen stays open.
                                    selected.remove(candidate);
                                    adapter.notifyDataSetChanged();
                                    deliverSelection(selected, true);
                                }
                            })
                    .setNeutralButton(R.string.dialog_cancel, null).show();
            return;
        }

        // Only accept the click if we did not reach our max selection size
        final boolean isSelectionDone;
        // Single selection replaces the previous choice and finishes at once.
        if (maxSelection == 1) {
            selected.clear();
            isSelectionDone = true;
        } else {
            // Worked out before the add: with maxSelection 3 and two already selected, 2 + 1 >= 3
            // marks this click as the last one.
            isSelectionDone = selected.size() + 1 >= maxSelection;
            // Reached only when the list is already full, for example three selected with
            // maxSelection 3. The previous toast is cancelled so that messages do not pile up.
            if (selected.size() >= maxSelection) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getContext(),
                        getString(R.string.tickeos_locationcount_max_reached, String.valueOf(maxSelection)),
                        Toast.LENGTH_SHORT);
                toast.show();
                return;
            } else if (selected.contains(candidate)) {
                // Ignore locations that are already selected
                return;
            }
        }

        selected.add(candidate);
        // The result code is 1 while more locations can be picked and -1 once this click completes
        // the selection.
        deliverSelection(selected, !isSelectionDone);

        if (isSelectionDone) {
            // Leaves the screen and closes the keyboard attached to the search field.
            getFragmentManager().popBackStack();
            ((InputMethodManager) getLifecycleActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows in the first localCount positions after the headers and the candidates
        // title, the loaded candidates, can be deleted; remote mode sets localCount to 0.
        final int index = position - (adapter.getHeaderCount() > 0 ? adapter.getHeaderCount() + 1 : 0);
        if (index < 0 || index >= localCount) {
            // Only the loaded candidates can be deleted
            return false;
        }
        // This local shadows the selected field and holds the single row being deleted.
        final Location2 selected = (Location2) parent.getItemAtPosition(position);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

        dialog.setTitle(R.string.dialog_location_delete_title);
        dialog.setMessage(getString(R.string.dialog_location_delete_message, selected.getCompleteName()));
        dialog.setNeutralButton(R.string.dialog_cancel, null /*
         * Do nothing (dismiss only)
         */);

        dialog.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                // Starting a new delete cancels one that is still running.
                if (deleteTask != null) {
                    deleteTask.cancel(true);
                }
                if (getContext() != null) {
                    deleteTask = new DeleteLocationTask(getContext().getApplicationContext()).execute(selected);
                }
                // The row is removed from the in-memory list right away, so it disappears without
                // a reload.
                candidates.remove(selected);
                refreshResults();
            }
        });

        dialog.show();
        return true;
    }

    // ###################################################################################################################
    // LocationListener implementation

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Not used
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Not used
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Not used
    }

    @Override
    public void onLocationChanged(Location location) {
        setMyLocation(location);
    }

    /**
     * Delivers the provided list as the fragment result.
     *
     * @param locations           The list of all selected locations.
     * @param isSelectionComplete Does the selection continues or is it done now?
     */
    /* package-private */
    final void deliverSelection(ArrayList<Location2> locations, boolean isSelectionComplete) {
        final Intent intent = new Intent();
        intent.putExtra(ARG_LOCATION, locations);
        // The caller receives the list under ARG_LOCATION; true maps to result code 1 and false to
        // -1.
        deliverResult(isSelectionComplete ? 1 : -1, intent);
    }

    /**
     * Sets additional candidates that are matched after the loaded ones.
     *
     * @param candidates The additional candidates.
     */
    public final void setLocalCandidates(ArrayList<Location2> candidates) {
        // The list is replaced, not merged, and is only matched on the next refresh; a list
        // restored in onCreate replaces it.
        localCandidates = candidates;
    }

    public final void setMyLocation(Location myLocation) {
        this.myLocation = myLocation;
        // Before onCreateView there is no adapter, and the value is passed on there instead.
        if (adapter != null) {
            adapter.setLocation(this.myLocation);
        }
    }

    /**
     * Sets the loading state. Enabling this state will show the progress bar on the screen.
     *
     * @param isLoading The new loading state.
     */
    public final void setLoading(boolean isLoading) {
        loading = isLoading;
        // While the fragment is not added, only the flag is stored, for setupNavigation to use
        // later.
        if (!isAdded()) {
            return;
        }
        // A running remote request keeps the bar visible even when loading is turned off.
        if (requestTask != null || isLoading) {
            mProgressbarHorizontal.setVisibility(View.VISIBLE);
        } else {
            mProgressbarHorizontal.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the number of locations that can be selected at the same time.
     *
     * @param count The number of locations that are allowed to compositely selected.
     */
    public final void setMaxSelection(int count) {
        // Affects header display only when onCreateView next runs, because the choice of headers
        // is made there.
        maxSelection = count;
    }

    /**
     * check search mode on every query change
     */
    private void onQueryChanged() {
        // Any edit discards the request for the previous query.
        cancelRequest();

        final CharSequence chars = getQuery();
        if (chars != null) {
            final int length = chars.length();
            if (length <= 0) {
                // Empty queries go back to local matching
                mode = 0;
                // Clearing the query also stops a pending remote search in scheduleSearch below.
                searchMode = 0;
            } else if (length >= 3) {
                // mode stays unchanged until a response arrives, so the list keeps its current
                // content until then.
                searchMode = 2;
            } else if (mode == 2) {
                // Dropping below three characters after remote results marks them as left, and
                // refreshResults then leaves the list unchanged instead of filtering locally.
                searchMode = 1;
                mode = 1;
            }
            scheduleSearch();
            refreshResults();
        }
    }

    /**
     * Refreshes {@link #displayed} and notifies the {@link #adapter}.
     */
    /* package-private */
    final void refreshResults() {
        final CharSequence chars = getQuery();
        if (chars != null) {
            // Mode 1 falls to default, which keeps whatever displayed last held.
            switch (mode) {
                case 0:
                    filterLocal(chars.toString());
                    break;
                case 2:
                    chars.toString();
                    showRemoteResults();
                    break;
                default:
                    // Nothing to refresh in this mode
            }
        }
    }

    /**
     * Returns the current search text.
     *
     * @return The search text, an empty string while the text has not been edited, or null without a view.
     */
    private CharSequence getQuery() {
        if (searchEdit != null) {
            if (!textChanged) {
                // An empty query matches every candidate in matchLocations, so the whole list is
                // shown.
                return "";
            }
            return searchEdit.getText().toString();
        } else {
            return null;
        }
    }

    /**
     * Filters the known candidates by the given words.
     *
     * @param filter The user input to find the matching stations.
     */
    private void filterLocal(String filter) {
        final ArrayList<Location2> result = displayed;
        result.clear();

        // Add the loaded candidates first
        matchLocations(result, filter, candidates);
        // localCount marks where the loaded matches end, and long-click deletion is limited to
        // this prefix.
        localCount = result.size();

        // Then add the additional candidates:
        matchLocations(result, filter, localCandidates);

        // Passes the index range that holds the matches from the additional candidates.
        adapter.setVisibleRange(localCount, result.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the {@link #adapter} with the data provided from {@link #remoteResults}.
     */
    /* package-private */
    final void showRemoteResults() {
        final ArrayList<Location2> result = displayed;
        result.clear();
        // Remote rows are never deletable, because no index of 0 or more is below a localCount of
        // 0.
        localCount = 0;
        if (remoteResults != null) {
            result.addAll(remoteResults);
        }

        adapter.setVisibleRange(Integer.MAX_VALUE, -1);
        adapter.notifyDataSetChanged();
    }

    private static void matchLocations(List<Location2> result, String query, List<Location2> locations) {
        if (locations != null && locations.size() > 0) {
            // Both sides are lowercased with the same locale, so case is ignored; "HBF" matches
            // "Hbf".
            final String lowerQuery = query.toLowerCase(Locale.GERMAN);
            final String[] terms = lowerQuery.split(" ");
            for (Location2 candidate : locations) {
                final String candidateText = candidate.getCompleteName().toLowerCase(Locale.GERMAN);
                // A candidate matches if it contains the whole query, or else every
                // space-separated term. "haupt bahn" matches "Berlin Hauptbahnhof" through "haupt"
                // and "bahn".
                if (!candidateText.contains(lowerQuery)) {
                    // Check if all sub strings are matched
                    boolean found = true;
                    // split drops trailing empty strings, but a double space yields an empty term,
                    // which every name contains.
                    for (String term : terms) {
                        if (!candidateText.contains(term)) {
                            found = false;
                            break;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }
                result.add(candidate);
            }
        }
    }

    /**
     * Does nothing when no request is running; otherwise it cancels the request and hides the
     * progress bar.
     */
    private void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
            mProgressbarHorizontal.setVisibility(View.INVISIBLE);
        }
    }
}
