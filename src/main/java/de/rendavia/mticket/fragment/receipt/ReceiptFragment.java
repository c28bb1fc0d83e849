/*
 * Lets the user request a receipt for a single purchase and then downloads the resulting PDF
 * through the system download service. onCreate looks up the ticket meta for the purchase id given
 * in the arguments. The view offers a delivery choice and shows the e-mail field only for the
 * e-mail option. On continue, a SessionRequest carrying a DeliveryInfo and a TicketReference is
 * sent, and showReceipt handles the returned ReceiptList. When the first receipt has a URL,
 * showReceipt builds a DownloadManager.Request and starts a UrlMessageLoader, whose result arrives
 * in onLoaded, which finishes the request, enqueues it and leaves. downloadRequest is shared
 * between the two, so onLoaded depends on showReceipt having set it first.
 */
package de.rendavia.mticket.fragment.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.MessageListCallback;
import de.rendavia.mticket.UrlMessageLoader;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.messages.HostCredentials;
import de.rendavia.mticket.model.messages.ProtocolPort;
import de.rendavia.mticket.model.receipt.DeliveryInfo;
import de.rendavia.mticket.model.receipt.Receipt;
import de.rendavia.mticket.model.receipt.ReceiptList;
import de.rendavia.mticket.model.receipt.TicketReference;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.session.SessionRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.WindowFlags;
import de.tickeos.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * This fragment will be displayed when the user chooses to request a
 * receipt for ONE purchase.
 */
public class ReceiptFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, MessageListCallback {

    /**
     * Argument key, prefixed with the class name to keep it apart from keys that other classes put
     * into a Bundle.
     */
    public static final String ARG_PURCHASE_ID = ReceiptFragment.class.getName() + ".PURCHASE_ID";

    private RadioGroup deliveryGroup;
    private View       emailGroup;
    private TextView   emailView;
    private BaseTicketMeta ticketMeta;

    /**
     * The pending credential lookup, kept so that a newer receipt result can cancel an older
     * lookup before it reaches onLoaded.
     */
    private AsyncTask<?, ?, ?>          downloadTask;
    /**
     * Created in showReceipt, then given headers, title and MIME type and enqueued in onLoaded.
     */
    private DownloadManager.Request     downloadRequest;
    /**
     * Keeps its previous value, null on first use, when the receipt URL cannot be parsed, and is
     * handed to the loader as it is.
     */
    private URL                         pdfUrl      = null;

    /**
     * Used when the framework recreates the fragment; the arguments set by the other constructor
     * are restored with it.
     */
    public ReceiptFragment() {
        // for the manager
    }

    /**
     * Puts the purchase id into the arguments rather than a field, so onCreate still finds it
     * after recreation through the no-argument constructor.
     */
    public ReceiptFragment(final String purchaseId) {
        Bundle args = new Bundle();
        args.putString(ARG_PURCHASE_ID, purchaseId);

        setArguments(args);
    }

    /*
     * (non-Javadoc)
     * @see de.rendavia.mticket.BaseFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the one purchase we have to show for the receipt request
        Bundle args = getArguments();
        // Requires arguments holding ARG_PURCHASE_ID; the resulting ticketMeta is read again in
        // onClick and onLoaded.
        String purchaseId = args.getString(ARG_PURCHASE_ID);

        // create table instance
        TicketMetaTable metas = new TicketMetaTable(DatabaseProvider.getInstance(getLifecycleActivity()));

        // and get the ticket meta of the purchase
        ticketMeta = metas.getByPurchaseId(purchaseId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tickeos_fragment_receipt,
                container, false);

        deliveryGroup = (RadioGroup) view.findViewById(R.id.grp_radio);
        deliveryGroup.setOnCheckedChangeListener(this);

        emailGroup = view.findViewById(R.id.grp_email);
        emailView = (TextView) view.findViewById(R.id.tv_email);

        // Fields inherited from BaseFragment that updateProgressBar shows and hides during the
        // request.
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // prefill the e-mail from the session when authorized
        if (SessionManager.getAuthType(getLifecycleActivity()) == MobileShopAuthType.AUTHORIZATION) {
            try {
                // The session username serves as the e-mail address; if none exists, the field
                // stays empty for the user to fill in.
                emailView.setText(SessionManager.getUsername(mActivity));
            } catch (NoUsernameException e) {
                // no username available, leave the field empty
            }
        }

        view.findViewById(R.id.btn_continue).setOnClickListener(this);

        // sync the e-mail group visibility with the initial selection
        onCheckedChanged(deliveryGroup, deliveryGroup.getCheckedRadioButtonId());

        // Hides the shared action button, since this screen is driven by its own continue button.
        getNavigationController().hideActionButton();
        getNavigationController().setTitle(R.string.tickeos_request_receipt_title);

        return view;
    }

    /*
     * (non-Javadoc)
     * @see de.rendavia.mticket.BaseFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Casts the context to an Activity for the tracker and logs a page view on every resume,
        // not just the first.
        TrackerRegistry.getTracker().trackPageEvent((Activity) this.getContext(),
                getString(R.string.tickeos_tracking_view_receipt));
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android
     * .widget.RadioGroup, int)
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Choosing rad_email shows the e-mail group; any other id, including -1 when nothing is
        // checked, hides it.
        emailGroup.setVisibility(checkedId == R.id.rad_email ? View.VISIBLE
                : View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Clears focus from whichever view holds it, such as the e-mail field, before the button
        // is handled.
        if (getLifecycleActivity() != null) {
            final View current = getLifecycleActivity().getCurrentFocus();
            if (current != null) {
                current.clearFocus();
            }
        }

        // We got only one button, actually.
        if (view.getId() == R.id.btn_continue) {
            // E-mail delivery carries the typed address; every other radio choice uses the
            // no-argument DeliveryInfo.
            DeliveryInfo delivery = null;

            if (deliveryGroup.getCheckedRadioButtonId() == R.id.rad_email) {
                String email = emailView.getText().toString();

                // An empty address marks the field with an error and returns before any request is
                // sent or the progress bar is shown.
                if (email.isEmpty()) {
                    emailView.setError(getString(R.string.field_required));
                    return;
                }

                delivery = new DeliveryInfo(email);

            } else {
                delivery = new DeliveryInfo();
            }

            // add the tickets to the receipt
            TicketReference ref = new TicketReference(ticketMeta.getPurchaseId(),
                    ticketMeta.getCustomerCode());

            // Exactly one reference is sent, because the fragment works on one purchase.
            delivery.setTickets(new TicketReference[]{ref});

            // request a PDF receipt from the SERVER
            WindowFlags.keepScreenOn(getLifecycleActivity());

            // The progress bar shown here and the keep-screen-on flag set above are both undone in
            // resetTask.
            updateProgressBar(true, getString(R.string.tickeos_receipt_requesting_msg));
            SessionRequest request = new SessionRequest(getLifecycleActivity(), delivery);

            // send the request and handle the result
            new AsyncHttpRequest(this) {

                // The response is cast straight to ReceiptList, so this relies on SessionRequest
                // producing that type.
                @Override
                protected final void onSuccess(Object response) {
                    // we got it, show the receiptlist
                    ReceiptList receipt = (ReceiptList) response;
                    showReceipt(receipt);
                }

                // Restores the UI state that was changed before the request started.
                @Override
                protected final void resetTask() {
                    updateProgressBar(false, "");
                    WindowFlags.allowScreenOff(getLifecycleActivity());
                }

            }.execute(request); // and start
        }
    }

    /**
     * An empty list shows a generic error dialog, tracks the error and leaves the fragment open.
     * Otherwise only the first receipt is used.
     */
    protected final void showReceipt(ReceiptList receipts) {
        // show dialog and start downloading the THING
        List<Receipt> receiptList = receipts.getReceipts();

        if (receiptList.isEmpty()) {
            new AlertDialog.Builder(getLifecycleActivity()).setTitle(R.string.error)
                    .setMessage(R.string.error_unknown_error_occured)
                    .setNegativeButton(R.string.dialog_set, null)
                    .show();
            TrackerRegistry.getTracker().trackErrorEvent("global",
                    getString(R.string.error_unknown_error_occured));
            return;
        }

        Receipt receipt = receiptList.get(0); // first one, only one is requested

        String msg = receipt.getMessage();
        String url = receipt.getUrl();

        // The message and the URL are handled separately, so a receipt can show an alert and still
        // start a download.
        if (msg != null) {
            // show alert
            new AlertDialog.Builder(getLifecycleActivity()).setMessage(msg)
                    .setPositiveButton(R.string.dialog_set, null)
                    .show();
        }

        // have download?
        if (url != null) {
            // start downloading via sys service
            downloadRequest = new DownloadManager.Request(Uri.parse(url));

            // The same string is parsed twice: as a Uri for the download request and as a URL for
            // the credential lookup; a parse failure is only logged.
            try {
                pdfUrl = new URL(url);
            } catch (MalformedURLException e) {
                LogCat.stackTrace("ReceiptFragment", e);
            }

            // Cancels an earlier lookup so that only the latest one calls onLoaded with the
            // current downloadRequest.
            if (downloadTask != null) downloadTask.cancel(true);

            //Find correct credentials from the message loader based on the url
            if (getContext() != null) {
                // This fragment is passed as the callback that later receives onLoaded.
                downloadTask = new UrlMessageLoader(this,
                        getContext().getApplicationContext(), pdfUrl).execute();
            }

        } else { // nope, leave fragment
            // With no URL there is nothing to download, so the fragment closes; an alert shown
            // above stays on screen.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Only the first result supplies credentials. An empty result still starts the download, just
     * without an Authorization header.
     */
    @Override
    public final void onLoaded(@NonNull List<ProtocolPort> result) {
        if (!result.isEmpty()) {
            HostCredentials credentials = result.get(0);
            // Builds Basic authentication: for example, user u and password p give "u:p", Base64
            // "dTpw", so the header reads "Basic dTpw"; NO_WRAP keeps the value on one line as a
            // header requires.
            String auth = credentials.getUsername() + ":" + credentials.getPassword();
            String authHeader = "Basic ".concat(Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
            downloadRequest.addRequestHeader("Authorization", authHeader);
        }

        //Use the language from config. If not present, fallback to english
        final String lang = SharedPrefStore.loadString(getContext(), MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");
        downloadRequest.addRequestHeader("Accept-Language", lang);

        final DownloadManager manager = (DownloadManager) getLifecycleActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // craft a name from the notification title and add the purchase id
        final CharSequence title = getText(R.string.tickeos_receipt_notification_title).toString().
                replace(" ", "-") +
                ticketMeta.getPurchaseId().replace("Shop", "") + ".pdf";
        downloadRequest.setTitle(title);
        downloadRequest.setMimeType("application/pdf");
        downloadRequest.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // start downloading via sys service and leave fragment
        if (manager != null) {
            manager.enqueue(downloadRequest);
        }

        // Leaves the screen whether or not a download manager was available to enqueue the
        // request.
        getFragmentManager().popBackStack();
    }

    /* (non-Javadoc)
     * @see de.rendavia.mticket.BaseFragment#isAuthenticationRequired()
     */
    @Override
    public boolean isAuthenticationRequired() {
        // The screen can open without login; the e-mail is prefilled only when the session is
        // authorized.
        return false;
    }
}
