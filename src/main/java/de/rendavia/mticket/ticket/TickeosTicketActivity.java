/*
 * Shows one stored ticket, chosen by the "ticket" intent extra, in two asynchronous load steps.
 * LoadTicketMetaTask hands the metadata to onTicketMetaLoaded, which starts TicketLoadTask; its
 * result arrives in onTicketLoaded, which checks signatures, inflates a layout by ticket type,
 * looks up the views and draws them via refreshTicketViews. scheduleExpiryCheck posts a Handler
 * runnable for the end of the current ticket state, which redraws and schedules the next check,
 * and window focus changes cancel or restart it. Screen brightness is forced to full, toggled by
 * tapping the ticket web view, or reset on pause and stop, depending on the active backend.
 */
package de.rendavia.mticket.ticket;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.load.LoadTicketMetaTask;
import de.rendavia.mticket.buyticket.load.TicketMetaCallback;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.crypto.AesCrypto;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.model.ticket.WeekStamp;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.ticket.status.TicketStatus;
import de.rendavia.mticket.peer.backendkey.SaveCallback;
import de.rendavia.mticket.peer.backendkey.TicketStorageHelper;
import de.rendavia.mticket.security.HttpUtils;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.ticket.header.TicketHeaderFactory;
import de.rendavia.mticket.ticket.header.TicketHeaderView;
import de.rendavia.mticket.ticket.pager.TicketPager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.SignatureVerifier;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TickeosTicketActivity extends AppCompatActivity
        implements View.OnClickListener, TicketMetaCallback, SaveCallback, TicketListener {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);
    /**
     * Identifier from the "ticket" extra; passed to both load tasks and used in log messages and
     * the re-download request.
     */
    private String ticketId;
    /**
     * Handler and runnable of the pending expiry refresh; the handler is set to null when the
     * window loses focus, so a later check posts on a new one.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * End of the current ticket state plus 500 ms, set by scheduleExpiryCheck; onStart redraws
     * once it has passed.
     */
    private Date expiryDate;

    /**
     * Set in onTicketLoaded; ticketContent is the ticket's parsed template and may be null or have
     * no content, which the view code checks for.
     */
    private Ticket ticket;
    private TicketTemplate ticketContent;
    /**
     * Set in onTicketMetaLoaded; menu, click, dialog and refresh code read it without a null
     * check.
     */
    private BaseTicketMeta ticketMeta;

    /**
     * Views are looked up only in onTicketLoaded after setContentView and stay null before then.
     */
    private Button activationButton;
    private ViewGroup navigationContainer;
    private ViewGroup headerContainer;
    private TicketPager ticketPager;

    /**
     * Kept so a load that is still running is not started a second time.
     */
    private LoadTicketMetaTask metaLoadTask;
    private TicketLoadTask ticketLoadTask;

    /**
     * @see Activity#onCreate(Bundle)
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstance) {
        // The theme has to be set before super.onCreate for the window to be created with it.
        TickeosLibraryFacade.initialize(this);
        setTheme(ViewUtils.getAppThemeResId(this));

        super.onCreate(savedInstance);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        // Without the "ticket" extra there is nothing to show, so the activity fails at once with
        // a RuntimeException.
        if (!extras.containsKey("ticket")) {
            throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
        }

        this.ticketId = extras.getString("ticket");
        // The meta task receives the application context and this activity as its callback, and
        // reports to onTicketMetaLoaded.
        if (metaLoadTask != null && metaLoadTask.isRunning()) {
        } else {
            if (this.getApplicationContext() != null) {
                this.metaLoadTask = new LoadTicketMetaTask(this, this.getApplicationContext(), ticketId);
                metaLoadTask.execute();
            }
        }
    }

    /**
     * @see Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // A TicketHeaderView releases its resources here; a plain container is only dropped.
        if (headerContainer instanceof TicketHeaderView) {
            ((TicketHeaderView)headerContainer).release();
        } else {
            headerContainer = null;
        }
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reschedules the expiry refresh unless a ticket load is still running;
        // losing focus cancels the pending refresh.
        if (hasFocus) { // if activity is visible again
            if (ticketLoadTask != null && ticketLoadTask.isRunning()) {
                return; // onTicketLoaded will call scheduleExpiryCheck once its done
            } else {
                scheduleExpiryCheck(); // schedule ticket expiry check
            }
        } else if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
    }

    /**
     * Resolves the colorstring of a template for current calendar week. Returns null if not found.
     * @return parsed color or null if not configured.
     */
    private String findWeekTemplateColor() {
        String colorData = null;
        InputStream weekColorsInputStream = null;
        try {
            weekColorsInputStream = new FileInputStream(TicketSyncService.getTicketTemplateColorFile(this));
        } catch (FileNotFoundException ignore) {}
        // A missing file means no week colors are configured.
        if (weekColorsInputStream == null) {
            return null;
        }
        // The file holds AES-encrypted gzipped JSON: the bytes are decrypted with AesCrypto's key,
        // unzipped to text, then parsed as a list of WeekStamp.
        final byte[] data =  HttpUtils.readStreamToBytes(weekColorsInputStream);
        final java.security.Key aesKey = AesCrypto.getAesKey();
        final byte[] gzipData = AesCrypto.decrypt(data, aesKey);
        try {
            colorData = AesCrypto.gunzip(gzipData);
            weekColorsInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Type type = new TypeToken<ArrayList<WeekStamp>>() {}.getType();
        List<WeekStamp> data1 = GsonHolder.getGson().fromJson(colorData, type);
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTimeInMillis(ServerTime.getServerTimeMillis());
        // Monday is set as the first day before the fields are read, so WEEK_OF_YEAR is computed
        // with it; the date comes from server time, not the device clock.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int year = calendar.get(Calendar.YEAR);
        int week = calendar.get(Calendar.WEEK_OF_YEAR);

        if (data1 == null) {
            return null;
        }

        // The first entry whose year and week both match wins; later duplicates are ignored.
        for (WeekStamp weekStamp : data1) {
            if (weekStamp.getYear() == year && weekStamp.getWeek() == week) {
                return weekStamp.getColor();
            }
        }

        return null;
    }

    /**
     * @see Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The refresh timer is cancelled when focus is lost, so a state that ended meanwhile is
        // redrawn once here.
        if (expiryDate != null && expiryDate.getTime() < ServerTime.getServerTimeMillis()) {
            refreshTicketViews();
        }
    }

    /**
     * @see Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Brightness is reset here only when the backend forces full brightness; onPause resets it
        // in every case.
        if (BackendManager.getActiveBackend().hasTicketAlwaysFullBrightness()) {
            resetBrightness();
        }
        super.onStop();
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 1f is the maximum window brightness; it is applied again on each resume because onPause
        // resets it.
        if (BackendManager.getActiveBackend().hasTicketAlwaysFullBrightness()) {
            // Make the screen bright
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 1f;
            getWindow().setAttributes(layout);
        }

        // Once meta loading has finished, the expired-template dialog is checked again on every
        // resume.
        if (metaLoadTask != null && metaLoadTask.isRunning()) {
        } else {
            showExpiredDialog();
        }
    }

    /**
     * @see Activity#onPause()
     */
    @Override
    protected void onPause() {
        resetBrightness();
        super.onPause();
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // don't add menu on external entitlements
        if (ticketMeta.isExternalEntitlement()) {
            return false;
        }

        getMenuInflater().inflate(R.menu.ticket_actions, menu);

        // Each action shows only if the backend enables it and the meta supports it;
        // onTicketLoaded uses the same conditions to decide whether the toolbar is shown at all.
        final MenuItem invoiceMenuItem = menu.findItem(R.id.action_request_receipt);
        if (invoiceMenuItem != null) {
            // invoices are only visible if the ticket has a purchase id
            invoiceMenuItem.setVisible(BackendManager.getActiveBackend().hasRequestReceipt() && ticketMeta.getPurchaseId() != null);
        }

        final MenuItem rebuyMenuItem = menu.findItem(R.id.action_buy_again);
        if (rebuyMenuItem != null) {
            rebuyMenuItem.setVisible(BackendManager.getActiveBackend().hasRepurchaseTicket() && ticketMeta.canBuyAgain());
        }
        return true;
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar's up button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_request_receipt) {
            final String purchaseId = ticketMeta.getPurchaseId();

            // Both menu actions open another screen through startTicketIntent, which also finishes
            // this one.
            startTicketIntent(new TickeosIntentBuilder().requestReceipt(purchaseId));
            return true;
        } else if (id == R.id.action_buy_again) {

            final AbstractTicket nextAction = ticketMeta.getRebuyNextAction();

            startTicketIntent(new TickeosIntentBuilder().privShowProduct(nextAction, "rebuy_ticket"));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        if (v instanceof WebView) {
            if (BackendManager.getActiveBackend().hasTicketAlwaysFullBrightness()) {
                // brightness is fixed -> no action required
            } else {
                // Invert the screen brightness
                final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                // Toggles between the overrides: a positive value such as 1f (full) becomes
                // BRIGHTNESS_OVERRIDE_NONE (-1), and -1 becomes BRIGHTNESS_OVERRIDE_FULL.
                if (layoutParams.screenBrightness > 0) {
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                } else {
                    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                }

                getWindow().setAttributes(layoutParams);
            }
        } else if (R.id.btn_activation == v.getId()) {
            // Stores the return trip as activated at the current server time; the result arrives
            // asynchronously in onSaved.
            TicketStorageHelper.updateReturnTripValidity(this, this, this.ticketMeta,
                    ServerTime.getServerDate());
        }
    }

    /**
     * Callback for the activation update started in {@link #onClick(View)}.
     * @param result - Boolean True for success
     */
    @Override
    public final void onSaved(Boolean result) {
        // A successful save redraws the views so the new activation state shows; a failed one
        // leaves them as they were.
        if (result) {
            refreshTicketViews();
        }
    }


    private void startTicketIntent(TickeosIntentBuilder builder) {
        final Intent intent = builder.create(this);
        // CLEAR_TOP removes activities above an existing instance of the target, and finish closes
        // this ticket screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Removes brightness manipulation from window.
     */
    private void resetBrightness() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layout);
    }

    /**
     * (re)load all ticket views with current screen and states.
     */
    private void refreshTicketViews() {
        // A ticket without a parsed template has no header, pages or state to show.
        if (ticketContent == null || ticketContent.getContent() == null) {
            if (navigationContainer != null) {
                navigationContainer.setVisibility(View.GONE);
            }
            return;
        }
        // A TicketHeaderView is reused and rebound; any other container is emptied and given a
        // newly built header.
        if (headerContainer != null) {
            if (headerContainer instanceof TicketHeaderView) {
                ((TicketHeaderView) headerContainer).bind(ticketMeta, ticketContent);
            } else {
                headerContainer.removeAllViews();
                headerContainer.addView(TicketHeaderFactory.createHeader(this, ticketMeta, ticketContent));
            }
        }

        // The week color is null when there is no color file or no matching week.
        ticketPager.bind(this, ticket, ticketMeta, findWeekTemplateColor());

        // The state is computed with the template's warning time; if it matches the meta, the
        // return-trip activation button is shown.
        final TicketStatus actState = ticketMeta.getTicketState(this, ticketContent.getContent().getHeader().getWarnTime());

        if (actState.matches(ticketMeta)) {
            // navigationContainer and activationButton are used here without null checks, so the
            // inflated layout must contain them when this branch runs.
            activationButton.setText(ticketMeta.getActivation().getReturnTrip().getButtonText());
            activationButton.setOnClickListener(this);
            navigationContainer.setVisibility(View.VISIBLE);
        } else if (navigationContainer != null) {
            navigationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reschedule check of the ticket expiry date if neccessary.
     * Recreate the ticket view if it is expired.
     */
    protected final void scheduleExpiryCheck() {
        // Nothing is scheduled when meta or content is missing or the template has already
        // expired.
        if (ticketMeta == null || ticketMeta.isTemplateExpired()
                || ticketContent == null || ticketContent.getContent() == null) {
            return;
        }
        TicketTemplate content = this.ticketContent;

        final TicketStatus actState = ticketMeta.getTicketState(this, content.getContent().getHeader().getWarnTime());

        // A state without an end does not change over time, so no timer is needed.
        if (actState.getEnd() == null) {
            return;
        }
        // add 500 ms to be sure to miss expiry date if time lapsed
        final long expiryTime = actState.getEnd().getTime() + 500;
        // Example: a state ending at 12:00:00.000 server time gives an expiry of 12:00:00.500.
        expiryDate = new Date(expiryTime);

        if (expiryDate.after(ServerTime.getServerDate())) {
            // The delay is measured against server time: with server time 11:59:00.000 and expiry
            // 12:00:00.500, the refresh runs after 60500 ms.
            long delay = expiryDate.getTime() - ServerTime.getServerTimeMillis();

            // Each scheduling creates a new Handler bound to the current thread's looper.
            handler = new Handler();

            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // An expired template closes the screen instead of redrawing it.
                    if (ticketMeta.isTemplateExpired()) {
                        if (handler != null) {
                            handler.removeCallbacks(this);
                        }
                        finish();
                        return;
                    }
                    refreshTicketViews();

                    // Rescheduling chains the checks, so each following state end gets its own
                    // refresh.
                    scheduleExpiryCheck();
                }
            };
            handler.postDelayed(refreshRunnable, delay);
        }
    }

    /**
     * Is called from async task. If there is no fitting ticket in our db table, the activity is finished.
     * @param meta - The ticket meta data
     */
    @Override
    public final void onTicketMetaLoaded(final BaseTicketMeta meta) {
        // Assigned before the null check, so a failed lookup leaves ticketMeta null while the
        // activity finishes.
        ticketMeta = meta;

        if (meta == null) {
            LogCat.e("TickeosTicketActivity",
                    "onCreate() TicketId " + ticketId + " not found in Table ticket_meta");
            finish();
            return;
        }

        // ticketMeta must be set before this call, because the dialog reads its template expiry.
        showExpiredDialog();

        final String ticketId = this.ticketId;

        // The ticket body is loaded only after the meta, and the load reports to onTicketLoaded.
        if (ticketLoadTask != null && ticketLoadTask.isRunning()) {
        } else {
            this.ticketLoadTask = new TicketLoadTask(this, this.getApplicationContext(), ticketId);
            ticketLoadTask.execute();
        }
    }

    /**
     * This is called by the @TicketLoadTask after it loaded a ticket.
     * @param ticket - The ticket data to be displayed
     */
    @Override
    public final void onTicketLoaded(final Ticket ticket) {
        this.ticket = ticket;

        if (ticket == null) {
            LogCat.e("TickeosTicketActivity",
                    "TicketId " + ticketId + " not found in Table ticket");
            finish();
            return;
        }

        ticketContent = ticket.getParsedTemplate();
        SharedPrefStore.loadLong(this, MobileShopPrefKey.TICKEOS_VERSION_DATE, 0L);
        // Signatures are checked once the backend's enforcement date has passed, or whenever the
        // ticket carries a certificate and both signatures; a date of 0 on a ticket without a
        // certificate skips the check.
        long ticketSigningDate = BackendManager.getActiveBackend().getSignatureEnforceDate();

        boolean checkSignature = (ticketSigningDate > 0 && ServerTime.getServerTimeMillis() >= ticketSigningDate)
                || (ticket.getCertificate() != null && ticket.getMetaSignature() != null && ticket.getTemplateSignature() != null);

        if (checkSignature) {
            SignatureVerifier verifier = new SignatureVerifier(getApplicationContext());
            boolean verify = verifier.verifyTicket(ticket, ticketMeta, ticketContent);
            // On failure a non-cancelable error finishes the activity from its button, the error
            // is tracked, and a fresh download of this ticket is requested; the layout setup below
            // still runs behind the dialog.
            if (!verify) {
                int messageId = R.string.error_ticket_signature_invalid;

                AlertDialog.Builder builder = ErrorDialog.buildMessageResDialog(this, messageId);

                builder.setCancelable(false);
                builder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

                builder.create().show();

                TrackerRegistry.getTracker().trackErrorEvent("global", getString(messageId));

                ArrayList<String> ticketIds = new ArrayList<>(1);
                ticketIds.add(ticketId);
                TickeosLibraryFacade.downloadTicketsByIds(this, ticketIds);
            }
        }

        // Type "vdv" takes precedence over a header with a return trip; anything else, including
        // missing content, uses the default layout.
        if (ticketContent != null && ticketContent.getContent() != null) {
            if ("vdv".equals(ticketContent.getContent().getType())) {
                setContentView(R.layout.tickeos_ticket_activity_vdv);
            }
            else if (ticketContent.getContent().getHeader() instanceof TicketHeaderWithReturn) {
                setContentView(R.layout.tickeos_ticket_activity2);
            } else {
                setContentView(R.layout.tickeos_ticket_activity);
            }
        } else {
            setContentView(R.layout.tickeos_ticket_activity);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tickeos_toolbar);

        // disable invoice and rebuy button in external entitlements
        final boolean hasMenuActions = !ticketMeta.isExternalEntitlement() &&
                ((BackendManager.getActiveBackend().hasRequestReceipt() && ticketMeta.getPurchaseId() != null) ||
                    (BackendManager.getActiveBackend().hasRepurchaseTicket() && ticketMeta.canBuyAgain()));
        // hasMenuActions repeats the rules of onCreateOptionsMenu, so the toolbar is hidden when
        // no action would appear.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (hasMenuActions) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }

        this.navigationContainer = (ViewGroup) findViewById(R.id.grp_navigation);
        activationButton = (Button) findViewById(R.id.btn_activation);

        ticketPager = (TicketPager) findViewById(R.id.tickeos_ticket_pager);
        if (ticketContent != null && ticketContent.getContent() != null) {
            // Setting the BELOW anchor to 0 clears that rule, so the pager is no longer placed
            // below the header; fixed headers get the same treatment below.
            if ("ipsi".equals(ticketContent.getContent().getType())) {
                ticketContent.getContent().getLayout();
                ((RelativeLayout.LayoutParams) ticketPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            }

            if (ticketContent.getContent().getHeader() instanceof TicketHeader && ((TicketHeader)ticketContent.getContent().getHeader()).isFixed()) {
                    ((RelativeLayout.LayoutParams) ticketPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            }
        }

        headerContainer = (ViewGroup) findViewById(R.id.tickeos_ticket_header);

        // The views are drawn first; the pager click listener set next drives the brightness
        // toggle in onClick.
        refreshTicketViews();

        ticketPager.setClickListener(this);
        ticketPager.setBackgroundColor(ContextCompat.getColor(this, R.color.tickeos_text_white));

        // From Lollipop on, the window draws behind the system bars with the backend's named
        // ticket background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            Drawable background = getResources().getDrawable(
                    ResourceUtils.getResourceId(
                            getResources(), BackendManager.getActiveBackend().getTicketBackgroundName(), "drawable"
                    )
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawable(background);
        }
        // Starts the expiry timer now that ticketMeta and ticketContent are set;
        // onWindowFocusChanged skipped it while this load was running.
        scheduleExpiryCheck();
    }

    /**
     * The dialog appears only for an expired template; it cannot be cancelled, and its button
     * finishes the activity.
     */
    private void showExpiredDialog() {
        if (ticketMeta.isTemplateExpired()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.ticket_expired)
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();

                        }
                    });
            builder.create().show();
        }
    }
}
