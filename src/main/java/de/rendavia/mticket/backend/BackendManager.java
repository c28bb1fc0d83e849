package de.rendavia.mticket.backend;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.debug.DebugHelper;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.util.BackendChangeTask;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static registry of the loaded backends and the active one; all state lives for the whole process
 * and is filled once on first use.
 */
public final class BackendManager {

    /**
     * Keeps all the backends that are provided by the properties.
     */
    private static LinkedHashMap<String, Backend> backendsById = new LinkedHashMap<>();

    /**
     * The identifier of the default backend.
     */
    private static String defaultBackendId;

    /**
     * The active backend.
     */
    private static Backend activeBackend;

    /**
     * Set only after registerBackends returns, so a failed load is tried again on the next call.
     */
    private static boolean loaded = false;

    /**
     * Must be called before the first call of {@link #getActiveBackend()}.
     *
     * @param activity the to be used activity, normally the caller
     */
    public static void initialize(Context activity) {
        // Loads the backend list before selecting, because selection reads backendsById and
        // defaultBackendId.
        ensureLoaded(activity);
        boolean isActiveBackendSet = activeBackend != null;
        if (!isActiveBackendSet) {
            selectActiveBackend(activity);
        }
    }

    /**
     * Later entries replace earlier ones that share an identifier. If several backends are flagged
     * as default, the last one wins.
     */
    private static void registerBackends(List<Backend> backends) {
        for (Backend backend : backends) {
            backendsById.put(backend.getIdentifier(), backend);
            if (backend.isBackendDefault()) {
                defaultBackendId = backend.getIdentifier();
            }
        }
    }

    /**
     * Returns the number of loaded backends from the property list.
     *
     * @return backendcount
     */
    public static int getBackendCount() {
        return backendsById.size();
    }

    /**
     * Creates a dialog with a list of the backends that are given with the provided property file,
     * so we can choose from and display the correct name.
     *
     * @param activity         the used activity
     * @param withLanguageInfo whether the dialog can be cancelled
     * @return the handle to the built dialog
     */
    public static AlertDialog createBackendChoiceDialog(final Context activity,
                                                        boolean withLanguageInfo) {
        // Both the dialog items and the click handler use getBackends, so their order matches only
        // while the registry does not change in between.
        final List<Backend> backendList = getBackends();
        final CharSequence[] items = new CharSequence[backendList.size()];

        int preselected = -1;
        int index = 0;
        for (Backend backend : backendList) {
            items[index] = backend.getDisplayName();
            if (backend.equals(activeBackend)) {
                // Offset by one for the header view added below, so the checked row lines up with
                // the active backend; stays -1 when no backend is active.
                preselected = index + 1;
            }
            index++;
        }

        AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.dialog_backend_choice));
        builder.setCancelable(withLanguageInfo);
        // More than ten entries use the section adapter, which enables fast scrolling through
        // three-letter sections.
        if (backendList.size() > 10) {
            BackendSectionAdapter adapter = new BackendSectionAdapter(activity, R.layout.item_backend_list,
                    R.id.backend_radio_btn, items);
            builder.setSingleChoiceItems(adapter, preselected, createSelectionListener(activity));

            alert = builder.create();
            alert.getListView().setFastScrollEnabled(true);
        }
        else {
            builder.setSingleChoiceItems(items, preselected, createSelectionListener(activity));

            AlertDialog createdAlertDialog = builder.create();
            alert = createdAlertDialog;
        }

        // add list header
        ViewGroup listViewHeader = (ViewGroup) ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
                (R.layout.backend_dialog_list_header, alert.getListView(), false);
        // The header is not selectable and takes list position 0, which is why indices elsewhere
        // are shifted by one.
        alert.getListView().addHeaderView(listViewHeader, null, false);

        return alert;
    }

    private static DialogInterface.OnClickListener createSelectionListener(final Context context) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // -1 because the header view counts as a list item
                final Backend backend = getBackends().get(item - 1);

                // The first choice, with nothing stored yet, applies at once without asking; later
                // changes to a different backend ask for confirmation first.
                if (!BackendManager.isBackendStored(context)) {
                    new BackendChangeTask(context).execute(backend);
                }
                else {
                    if (!backend.equals(getActiveBackend())) {
                        // ask for confirmation
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.backend);
                        builder.setMessage(R.string.dialog_backend_change_confirm);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.dialog_set, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new BackendChangeTask(context).execute(backend);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                // Closes the choice dialog in every branch, including when the active backend is
                // chosen again and nothing happens.
                dialogInterface.dismiss();
            }
        };
    }

    /**
     * Returns the ID's of all loaded backends.
     *
     * @return set containing backend IDs.
     */

    public static Set<String> getBackendIds(Context activity) {
        ensureLoaded(activity);
        // Read-only view over the live key set, so it reflects later registrations.
        return Collections.unmodifiableSet(backendsById.keySet());
    }

    /**
     * Returns a copy in insertion order, so callers may change the list without touching the
     * registry.
     */
    public static List<Backend> getBackends() {
        return new ArrayList<>(backendsById.values());
    }

    /**
     * Checks for a loaded backend given by identifier.
     *
     * @param activity the used activity.
     * @param id       the backends id
     * @return true if backend was found, false otherwise
     */
    public static boolean hasBackend(Context activity, String id) {
        ensureLoaded(activity);
        return backendsById.containsKey(id);
    }

    /**
     * Returns the backend of the given identifier if it exists, null otherwise.
     *
     * @param activity the used activity
     * @param id       the backends id
     * @return the backend, or null if there is none with this id
     */
    public static Backend getBackend(Context activity, String id) {
        ensureLoaded(activity);
        return backendsById.get(id);
    }

    /**
     * Not synchronized; two threads calling it at once before the first load finishes can both
     * load and register.
     */
    private static void ensureLoaded(Context context) {
        if (!loaded) {
            final List<Backend> backends = BackendLoader.loadBackends(context);
            registerBackends(backends);
            loaded = true;
        }
    }

    /**
     * Falls back to the default backend id when nothing has been saved.
     */
    private static String getStoredBackendId(Context context) {
        String backendId = SharedPrefStore.loadString(context, MobileShopPrefKey.ACTIVE_BACKEND,
                defaultBackendId);
        return backendId;

    }

    /**
     * Checks if an active backend has been stored.
     *
     * @param context the used activity context
     * @return true if it was set, false otherwise
     */
    public static boolean isBackendStored(Context context) {
        // Uses null as the fallback so a saved value can be told apart from the default.
        String backendStored = SharedPrefStore.loadString(context, MobileShopPrefKey
                .ACTIVE_BACKEND, null);
        return backendStored != null;
    }

    /**
     * Selects the active backend to be used.
     *
     * @param context the used activity context
     */
    public static void selectActiveBackend(Context context) {
        // Order of preference: the stored id, then the default id, then the first backend that was
        // registered. An empty registry throws.
        String backendId = getStoredBackendId(context);
        if (backendsById.containsKey(backendId)) {
            activeBackend = backendsById.get(backendId);
        }
        else if (backendsById.containsKey(defaultBackendId)) {
            activeBackend = backendsById.get(defaultBackendId);
        }
        else if (backendsById.size() > 0) {
            Iterator<Map.Entry<String, Backend>> it = backendsById.entrySet().iterator();
            if (it.hasNext()) {
                activeBackend = it.next().getValue();
            }
        }
        else {
            throw new RuntimeException("No active backend found. " +
                    "Please check backend configuration.");
        }

        // Runs after every selection, so debug mode is switched off whenever the active backend is
        // chosen again.
        DebugHelper.disableDebug(context);
    }

    /**
     * Saves a backend as new active backend.
     *
     * @param context the used activity context
     * @param backend the chosen backend
     */
    public static void storeActiveBackend(Context context, Backend backend) {
        // Only saves the id to preferences; activeBackend changes only when selectActiveBackend
        // runs again.
        SharedPrefStore.saveString(context, MobileShopPrefKey.ACTIVE_BACKEND,
                backend.getIdentifier());
    }

    /**
     * Returns the currently active backend of the shop.
     *
     * @return the currently active {@link Backend}
     * @throws IllegalStateException if no backend has been selected yet
     */
    public static Backend getActiveBackend() {
        if (activeBackend == null) {
            throw new IllegalStateException("Backend is not initialized.");
        }
        return activeBackend;
    }
}
