/*
 * Performs the local part of a logout. Cookies and web storage are cleared on the main thread
 * first; then, in the background, sync and download services are stopped, tickets, personal top
 * sellers and credits are deleted, and notifications are cancelled if the backend asks for it.
 * After that the session is reset through SessionManager.logout and app storage is cleared. Only
 * the application context is kept, through a weak reference.
 */
package de.rendavia.mticket.session;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebStorage;

import androidx.core.app.NotificationManagerCompat;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.backendkey.TicketTable;
import de.rendavia.mticket.peer.credit.CreditTable;
import de.rendavia.mticket.peer.product.PersonalTopSellerDao;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.security.MaintenanceCookieStore;
import de.rendavia.mticket.security.TickeosCookieManager;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;

import java.lang.ref.WeakReference;

public final class LogoutTask extends AsyncTask {

    private WeakReference<Context> applicationContext;

    public LogoutTask(final Context context) {
        // Taking the application context means the task never holds on to an activity.
        applicationContext = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // onPreExecute runs on the main thread before doInBackground, so cookies and web storage
        // are gone before any table is cleared.
        TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance()).clearAllCookies();
        WebStorage.getInstance().deleteAllData(); // clear web storage
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        TicketSyncService.stop(applicationContext.get());
        TicketDownloadService.stop(applicationContext.get());

        // clear database
        final DatabaseProvider instance = DatabaseProvider.getInstance(applicationContext.get());
        new TicketTable(instance).clear();
        new PersonalTopSellerDao(instance).clear();
        // Credits are deleted for the active backend's identifier only.
        final CreditTable creditTable = new CreditTable(applicationContext.get(), instance, BackendManager.getActiveBackend().getIdentifier());
        creditTable.deleteAll(null, true);

        if (BackendManager.getActiveBackend().cancelsNotificationsOnLogout()) {
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(applicationContext.get());
            notificationManagerCompat.cancelAll();
        }
        // SessionManager.logout runs after the data is deleted, so its onLogout listener fires
        // when the tables are already empty.
        SessionManager.logout(applicationContext.get());
        new StorageRepository();
        StorageRepository.clearStorage(applicationContext.get());
        return null;
    }
}
