/*
 * Switches the app to another backend off the main thread and clears the data tied to the old one.
 * doInBackground compares the active backend's identifier with the requested one. Only when they
 * differ does it wait for the manifest sync, ticket sync and ticket download services to stop,
 * clear the product and message tables and their stored hashes, log out an authenticated session
 * and reset local data. Whenever the argument is non-null, the requested backend is then stored
 * and selected. Progress and the final change event go to a static listener set that every task
 * instance shares.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.reset.DataResetter;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.peer.storage2.MessageDao;
import de.rendavia.mticket.peer.storage2.MessageHistoryDao;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An {@link AsyncTask} which handles the whole process of changing the current
 * {@link Backend} and the internal settings and databases accordingly.
 */
public final class BackendChangeTask extends AsyncTask<Backend, Integer, Boolean> {

    private static final String TAG = "BackendChangeTask";

    /**
     * Held weakly so the task does not keep the Context alive, and get() is called again at each
     * step.
     */
    private WeakReference<Context> contextRef;
    /**
     * Static, so listeners registered once hear every task. The set ignores duplicate adds, and it
     * can be iterated while a callback adds or removes listeners.
     */
    private static CopyOnWriteArraySet<BackendChangeListener> listeners = new CopyOnWriteArraySet<BackendChangeListener>();

    /**
     * Set only when a non-null backend is passed. onPostExecute reads both fields only when a
     * change happened.
     */
    private String previousBackend;
    private String newBackend;

    @Override
    protected void onPreExecute() {
        LogCat.w(TAG, "Starting BackendChangeTask");
    }

    @Override
    protected Boolean doInBackground(final Backend... backends) {
        // Stays false when the argument is null or the identifiers match, and then onPostExecute
        // notifies no one.
        boolean backendChanged = false;

        // Reported before any check, so listeners see 0 and 100 even when nothing changes.
        publishProgress(0);

        if (backends[0] != null) {
            // compare old and new backend
            previousBackend = new String(BackendManager.getActiveBackend().getIdentifier());
            newBackend = new String(backends[0].getIdentifier());
            // For example, the same identifier skips all cleanup but still reaches the store and
            // select calls below.
            if (!previousBackend.equals(newBackend)) {
                // remove currently selected category if it exists
                SharedPrefStore.removeValue(contextRef.get(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID);

                // wait until possibly running ManifestSyncService terminates
                while (ManifestSyncService.isRunning(contextRef.get())) {
                    LogCat.i(TAG, "ManifestSyncService is still running");
                    // Polls every 250 ms with no upper bound, so the background thread blocks
                    // until the service reports it is no longer running.
                    SystemClock.sleep(250);
                }
                // Progress moves 0, 20, 40, 60, 80, 100 as each stage finishes.
                publishProgress(20);

                // wait until possibly running TicketSyncService terminates
                while (TicketSyncService.isRunning(contextRef.get())) {
                    LogCat.i(TAG, "TicketSyncService is still running");
                    SystemClock.sleep(250);
                }
                publishProgress(40);

                // wait until possibly running TicketDownloadService terminates
                while (TicketDownloadService.isRunning(contextRef.get())) {
                    LogCat.i(TAG, "TicketDownloadService is running");
                    SystemClock.sleep(250);
                }
                publishProgress(60);

                // clear product database
                DatabaseProvider dbProvider = DatabaseProvider.getInstance(contextRef.get());
                ProductTable productTable = new ProductTable(dbProvider);
                // Runs only after all three waits, so the services have stopped before their
                // tables are cleared.
                productTable.clear();
                // Drops the stored manifest timestamp and hashes, so none from the previous
                // backend remain.
                SharedPrefStore.removeValue(contextRef.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
                SharedPrefStore.removeValue(contextRef.get(), MobileShopPrefKey.PRODUCT_HASH);
                SharedPrefStore.removeValue(contextRef.get(), MobileShopPrefKey.PRODUCT_PRESETS_HASH);

                // clear inbox
                MessageDao messageDao = new MessageDao(dbProvider);
                messageDao.clear();
                // Both the message table and its history are cleared, along with the messages hash
                // below.
                new MessageHistoryDao(dbProvider).clear();
                SharedPrefStore.removeValue(contextRef.get(), MobileShopPrefKey.MESSAGES_HASH);

                contextRef.get();
                publishProgress(80);

                // log out previous backend
                if (SessionManager.isAuthenticated(contextRef.get())) {
                    // Runs before the new backend is stored below, while BackendManager still has
                    // the previous one active.
                    SessionManager.sendLogoutRequest(contextRef.get());
                }

                // initiate reset of local data
                DataResetter.resetAll();

                backendChanged = true;
            }

            // Runs whenever a backend was passed, even if the identifiers matched. The backend is
            // stored first, then selected.
            BackendManager.storeActiveBackend(contextRef.get(), backends[0]);
            BackendManager.selectActiveBackend(contextRef.get());
        }

        publishProgress(100);

        return backendChanged;
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        super.onProgressUpdate(progress);
        // AsyncTask calls this on the main thread, and each publishProgress passes a single value
        // in progress[0].
        for (final BackendChangeListener listener : listeners) {
            listener.onBackendChangeProgressUpdate(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(final Boolean backendChanged) {
        // doInBackground always returns a boxed primitive, so unboxing here never meets null.
        if (backendChanged) {
            for (final BackendChangeListener listener : listeners) {
                listener.onBackendChanged(previousBackend, newBackend);
            }
        }
    }

    /**
     * Returns false if the listener was already registered.
     */
    public static boolean addListener(final BackendChangeListener listener) {
        return listeners.add(listener);
    }

    /**
     * Returns false if the listener was not registered.
     */
    public static boolean removeListener(final BackendChangeListener listener) {
        return listeners.remove(listener);
    }

    public BackendChangeTask(final Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Callback receiver for events of the {@link BackendChangeTask}.
     */
    public interface BackendChangeListener {
        /**
         * Will be called when the backend has been changed.
         *
         * @param previousBackend the identifier of the previous {@link Backend}
         * @param newBackend the identifier of the new {@link Backend}
         */
        void onBackendChanged(String previousBackend, String newBackend);

        /**
         * Receives 0, 20, 40, 60, 80 and 100 when the backend changes. Otherwise it receives only
         * 0 and 100.
         */
        void onBackendChangeProgressUpdate(int progress);
    }
}
