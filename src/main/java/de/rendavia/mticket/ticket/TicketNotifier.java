/*
 * Keeps one process-wide notifier that posts a notification showing a ticket's aztec barcode
 * image. show() records the ticket meta and starts a TicketLoadTask, and onTicketLoaded builds and
 * posts the notification once the stored template arrives. As a beacon inspection listener, the
 * notifier keeps the current beacon and re-posts the last notification with the barcode's black
 * pixels recoloured by a colour looked up from the beacon's major value. buildNotification caches
 * the meta and template it used so that this repaint can happen. The notification id is derived
 * from the purchase id, so re-posting a ticket replaces its own notification.
 */
package de.rendavia.mticket.ticket;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.Beacon2;
import de.rendavia.mticket.beacon.BeaconColors;
import de.rendavia.mticket.beacon.BeaconInspector;
import de.rendavia.mticket.beacon.TicketInspectionListener;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;

public final class TicketNotifier implements TicketInspectionListener, TicketListener {
    private static final String TAG = "TicketNotifier";

    /**
     * Created on the first getInstance call. Later calls reuse it whatever context they pass.
     */
    private static TicketNotifier instance;

    private NotificationManagerCompat notificationManager;
    private WeakReference<Context> contextRef;
    /**
     * Beacon of the inspection in progress, or null when none is running. When set, it decides the
     * barcode tint.
     */
    private Beacon2 inspection;
    private TicketLoadTask loadTask;

    /**
     * Last template and meta passed to buildNotification, kept so onTicketInspectionInProgress can
     * rebuild the same notification.
     */
    private TicketTemplate lastDetails;
    private BaseTicketMeta lastMeta;

    /**
     * Meta given to the latest show() call. onTicketLoaded pairs it with the loaded ticket.
     */
    private BaseTicketMeta currentMeta;

    private TicketNotifier(Context context) {
        // Holds the application context rather than the caller's, because this instance lives as
        // long as the process.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.notificationManager = NotificationManagerCompat.from(this.contextRef.get());

        // Beacon inspection starts only on Lollipop or later, when the active backend supports it
        // and coarse location is already granted. Otherwise the inspection callbacks are never
        // registered here, and the barcode stays untinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BackendManager.getActiveBackend().hasBeaconTicketInspection()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                BeaconInspector.getInstance().startInspection(context, this);
            }
        }
    }

    public static TicketNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new TicketNotifier(context);
        }

        return instance;
    }

    private static boolean hasBarcode(TicketTemplate ticketDetails) {
        return ticketDetails.getContent().getImages().containsKey("aztec_barcode");
    }

    private static String getBarcodeData(TicketTemplate ticketDetails) {
        // Returns an empty string when there is no barcode. The notification paths only reach this
        // after hasBarcode was true for the same template.
        return hasBarcode(ticketDetails) ? ticketDetails.getContent().getImages().get("aztec_barcode") : "";
    }

    @Override
    public final void onTicketLoaded(Ticket ticket) {
        BaseTicketMeta ticketMeta = this.currentMeta;
        TicketTemplate ticketDetails = ticket.getParsedTemplate();
        // Posts only when the backend enables ticket notifications, show() has set a meta, the
        // template parsed, and it contains the barcode image. In any other case the loaded ticket
        // is dropped silently.
        if (BackendManager.getActiveBackend().hasTicketNotifications() && ticketMeta != null && ticketDetails != null && hasBarcode(ticketDetails)) {
            this.notificationManager.notify(getNotificationId(ticketMeta), buildNotification(ticketMeta, ticketDetails));
        }
    }

    public final void show(BaseTicketMeta ticketMeta) {
        if (BackendManager.getActiveBackend().hasTicketNotifications() && ticketMeta != null) {
            this.currentMeta = ticketMeta;
            String purchaseId = ticketMeta.getPurchaseId();
            // While a load is running, a further show() only replaces currentMeta and starts no
            // second task.
            if (this.loadTask == null || !this.loadTask.isRunning()) {
                this.loadTask = new TicketLoadTask(this, this.contextRef.get().getApplicationContext(), purchaseId);
                this.loadTask.execute();
            }
        }
    }

    private Notification buildNotification(BaseTicketMeta ticketMeta, TicketTemplate ticketDetails) {
        // Convert the barcode string to a bitmap
        Bitmap convertedBarcode = GraphicUtils.toBitmap(ViewUtils.loadBase64Drawable(this.contextRef.get(), TicketNotifier.getBarcodeData(ticketDetails)));

        // Set a custom color to replace black pixels to the ticket barcode
        if (this.inspection != null) {
            // A colour of 0 leaves the barcode in its original black.
            int color = BeaconColors.getColorInt(this.inspection.getMajor());
            if (color != 0) {
                convertedBarcode = GraphicUtils.replaceBlackPixels(convertedBarcode, color);
            }
        }

        int id = getNotificationId(ticketMeta);

        // Create an intent to open the ticket detail
        Intent intent = new Intent(this.contextRef.get(), TickeosTicketActivity.class);
        intent.putExtra("ticket", ticketMeta.getPurchaseId());
        // The notification id is also the request code, so each ticket gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the purchase-id extra when the same id is reused.
        PendingIntent ticketPendingIntent = PendingIntent.getActivity(this.contextRef.get(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set notification style
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .bigPicture(convertedBarcode)
                .setBigContentTitle(ticketMeta.getTitle())
                .setSummaryText(ticketMeta.getValidDatetimeString());

        // Build the notification
        Notification n = new NotificationCompat.Builder(this.contextRef.get())
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(ticketMeta.getTitle())
                .setContentText(ticketMeta.getValidDatetimeString())
                .setContentIntent(ticketPendingIntent)
                .setStyle(style)
                .build();

        // Cache the last notification data
        this.lastMeta = ticketMeta;
        // Cached only after a successful build, so a repaint always reuses data that already
        // produced a notification.
        this.lastDetails = ticketDetails;

        return n;
    }

    // Notification id is 305 plus the sum of the purchase id's characters
    private static int getNotificationId(BaseTicketMeta ticket) {
        char[] str = ticket.getPurchaseId().toCharArray();
        // Example: purchase id "AB" gives 305 + 65 + 66 = 436. Ids whose characters sum to the
        // same value get the same notification id and replace each other.
        int id = 305;
        for (int i = 0; i < str.length; i++) {
            id += str[i];
        }

        LogCat.v(TAG, "getNofitifationId()" + Integer.valueOf(id));
        return id;
    }

    @Override
    public final void onTicketInspectionInProgress(Beacon2 beacon) {
        this.inspection = beacon;
        // Repaints only a ticket that is still valid, and only if a notification was built before.
        // The new beacon colour is applied in buildNotification.
        if (BackendManager.getActiveBackend().hasTicketNotifications() && this.lastMeta != null && this.lastDetails != null && this.lastMeta.isValid()) {
            this.notificationManager.notify(getNotificationId(this.lastMeta), buildNotification(this.lastMeta, this.lastDetails));
        }
    }

    @Override
    public final void onTicketInspectionFinished() {
        // Only later builds go back to the untinted barcode. The notification already shown is not
        // re-posted.
        this.inspection = null;
    }
}
