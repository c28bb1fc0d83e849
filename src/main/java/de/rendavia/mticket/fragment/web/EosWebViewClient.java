/*
 * Customizes how an Android WebView handles navigation, HTTP authentication, TLS errors, page
 * progress and load errors, and also starts print jobs for the shown page. Link clicks are
 * filtered first: mail links open a mail chooser, phone links are consumed, PDF links are wrapped
 * in an online viewer, and nothing loads while the active network is not connected. Basic-auth
 * challenges are answered from credentials stored in the local database. Certificate errors either
 * pass silently, when the active backend turns verification off, or go to a dialog that the user
 * must resolve. The pageFinished flag and the optional error listener let the owner follow load
 * state.
 */
package de.rendavia.mticket.fragment.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.callback.Callbacks;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.GelfLog;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.messages.HostCredentials;
import de.rendavia.mticket.model.messages.ProtocolPort;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.storage2.HtaccessDao;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class EosWebViewClient extends WebViewClient implements Callbacks.ResponseListener {

    /**
     * Used for system services, string resources, starting activities and building dialogs, so it
     * must be able to show windows (typically an activity) for the SSL dialogs to appear.
     */
    final Context context;
    /**
     * Set false in onPageStarted and true in onPageFinished; read through isPageFinished.
     */
    private boolean pageFinished;
    private String printJobName;
    /**
     * Optional; when null, onReceivedError does nothing.
     */
    private Callbacks.ResponseListener errorListener;

    public EosWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Without an active connection the navigation is swallowed.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The navigation is swallowed only when an active network exists but is not CONNECTED;
        // with no ConnectivityManager or no active network at all, loading goes on.
        if (cm != null) {
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getState() != NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        if (url.startsWith("mailto:")) {
            final MailTo target = MailTo.parse(url);

            sendMail("receiver=" + (target.getTo() != null ? target.getTo() : "") + ";subject=" + (target.getSubject() != null ? target.getSubject() : "") + ";");
            return true;
        } else if (url.startsWith("tel:")) {
            // Returning true consumes phone links without any further action, so the WebView never
            // tries to load them.
            return true;

        } else if (url.endsWith("pdf") && !url.contains("docs.google.com")) {
            // Encoding the whole target keeps its own query string from mixing with the viewer's
            // parameters.
            view.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
            return true;
        }

        return false;
    }

    private void sendMail(final String rawData) {
        // Each ";"-separated entry is split at its first "=" only, so a value that contains "="
        // stays whole. Entries without "=" are skipped, and a later duplicate key overwrites an
        // earlier one.
        final String[] dataArray = rawData.split(";");
        String subject = "";
        String receiver = "";

        for (int i = 0; i < dataArray.length; ++i) {
            final String[] substring = dataArray[i].split("=", 2);

            if (substring.length == 2) {
                if (substring[0].equals("receiver")) {
                    receiver = substring[1];
                } else if (substring[0].equals("subject")) {
                    subject = substring[1];
                }
            }
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser lets the user pick a mail app; both extras are always set, possibly to empty
        // strings.
        context.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    /**
     * Package-private and called from outside this class; the job uses the page's current title,
     * so it should run after the page has loaded.
     */
    final void createWebPrintJob(final WebView webView) {
        LogCat.i("EosWebViewClient", "createWebPrintJob");

        final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter;

        final String jobName = context.getString(R.string.tickeos_app_name) + " " + webView.getTitle();
        // The name is kept in a field and reused as the print job name below.
        this.printJobName = jobName;
        // From Lollipop on, the named adapter variant is used; older versions only offer the
        // unnamed one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(jobName);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        // Requests A4 at 600 by 600 dpi with no minimum margins; the print dialog may still let
        // the user change these.
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        // Create a print job with name and adapter instance
        printManager.print(printJobName, printAdapter, attributes);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        try {
            // The placeholder scheme makes the host string parse as a URI authority, so getHost
            // drops any port, e.g. "example.org:8443" becomes "example.org". A null host is turned
            // into the text "null".
            final URI hostURI = new URI("my://".concat(String.valueOf(host)));
            final HtaccessDao htaccessDao = new HtaccessDao(DatabaseProvider.getInstance(context));
            final List<ProtocolPort> htaccessStorageEntryList = htaccessDao.findByHostAndRealm(hostURI.getHost(), realm);

            if (htaccessStorageEntryList.size() > 0) {
                // When several stored entries match host and realm, only the first one is used.
                final HostCredentials entry = htaccessStorageEntryList.get(0);
                handler.proceed(entry.getUsername(), entry.getPassword());
            } else {
                LogCat.w("EosWebViewClient", "onReceivedHttpAuthRequest: No HtaccesStorageEntry found for host " + host + " with realm \"" + realm + "\"");
                // A missing entry is logged locally and also stored as a warning record in the
                // database, and then the challenge is cancelled so the page gets no credentials.
                final LogRecord logRecord = new GelfLog(GelfLog.Level.LEVEL_WARNING, "Found no HtaccessStorageEntries", context);
                logRecord.setMessage("Found no HtaccessStorageEntries for host " + host + " with realm \"" + realm + "\"");
                new LogMessagePeer(DatabaseProvider.getInstance(context)).insert(logRecord);
                handler.cancel();
            }

        } catch (final URISyntaxException e) {
            LogCat.e("EosWebViewClient", "onReceivedHttpAuthRequest: URISyntaxException" + e.getMessage());
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError e) {
        // When the active backend does not verify certificates, every SSL error is accepted
        // without asking the user.
        if (!BackendManager.getActiveBackend().isVerifyCertificates()) {
            handler.proceed();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String message = context.getString(R.string.ssl_error_msg_pre) + "\n" + getSslErrorMessage(e);
        // The user chooses among three buttons: the positive one continues the load, the negative
        // one cancels it, and the neutral one shows the certificate details.
        builder.setTitle(R.string.ssl_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.ssl_error_btn_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(R.string.ssl_error_btn_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        handler.cancel();
                    }
                })
                .setNeutralButton(R.string.ssl_error_btn_neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // AlertDialog dismisses the main dialog on a button click, so this details
                        // view is a second dialog that reopens the main one when closed.
                        final AlertDialog.Builder certBuilder = new AlertDialog.Builder(context);
                        certBuilder.setTitle(R.string.ssl_cert_title);
                        final SslCertificate sslCertificate = e.getCertificate();
                        final String errorMsg = getSslErrorMessage(e);
                        final String issuedTo = context.getString(R.string.ssl_cert_issued_to);
                        final String cName = context.getString(R.string.ssl_cert_issued_cname);
                        // Each issued-to and issued-by field is placed under its label resource;
                        // null fields appear as the text "null" in the message.
                        final String commonName = sslCertificate.getIssuedTo().getCName();
                        final String oName = context.getString(R.string.ssl_cert_issued_oname);
                        final String organizationalName = sslCertificate.getIssuedTo().getOName();
                        final String uName = context.getString(R.string.ssl_cert_issued_uname);
                        final String unitName = sslCertificate.getIssuedTo().getUName();
                        final String issuedBy = context.getString(R.string.ssl_cert_issued_by);

                        final String iCName = context.getString(R.string.ssl_cert_issued_cname);
                        final String iBCommonName = sslCertificate.getIssuedBy().getCName();

                        final String iOName = context.getString(R.string.ssl_cert_issued_oname);
                        final String iBOrganizationalName = sslCertificate.getIssuedBy().getOName();
                        final String iUName = context.getString(R.string.ssl_cert_issued_uname);
                        final String iBUnitName = sslCertificate.getIssuedBy().getUName();
                        final String validity = context.getString(R.string.ssl_cert_validity);
                        final String validFrom = context.getString(R.string.ssl_cert_issued_at);
                        final String validUntil = context.getString(R.string.ssl_cert_issued_until);
                        // Validity dates are formatted in the device's default locale, medium
                        // style for both date and time.
                        final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                        final String validFromEntry = format.format(sslCertificate.getValidNotBeforeDate());
                        final String validUntilEntry = format.format(sslCertificate.getValidNotAfterDate());
                        certBuilder.setMessage(errorMsg + "\n" +
                                issuedTo + "\n" +
                                cName + "\n" + commonName + "\n" +
                                oName + "\n" + organizationalName + "\n" +
                                uName + "\n" + unitName + "\n" +
                                issuedBy + "\n" +
                                iCName + "\n" + iBCommonName + "\n" +
                                iOName + "\n" + iBOrganizationalName + "\n" +
                                iUName + "\n" + iBUnitName + "\n" +
                                validity + "\n" +
                                validFrom + "\n" + validFromEntry + "\n" +
                                validUntil + "\n" + validUntilEntry);
                        certBuilder.setCancelable(true);
                        // Both back-out paths, cancelling the dialog or pressing its button, show
                        // the original builder again, so the handler is always left to the
                        // positive or negative button.
                        certBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                builder.show();
                            }
                        });
                        certBuilder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                builder.show();
                            }
                        });
                        certBuilder.show();
                    }
                });
        builder.show();

        // The tracking event is sent right after the dialog appears, not after the user decides.
        TrackerRegistry.getTracker().trackErrorEvent("global", message);
    }

    /**
     * Maps the primary SSL error code to a localized text; any code not listed is passed as a
     * string argument to the generic "unknown" message.
     */
    private String getSslErrorMessage(final SslError e) {
        final int primaryError = e.getPrimaryError();
        switch (primaryError) {
            case SslError.SSL_EXPIRED:
                return context.getString(R.string.ssl_error_msg_expired);
            case SslError.SSL_UNTRUSTED:
                return context.getString(R.string.ssl_error_msg_untrusted);
            case SslError.SSL_IDMISMATCH:
                return context.getString(R.string.ssl_error_msg_id_mismatch);
            case SslError.SSL_NOTYETVALID:
                return context.getString(R.string.ssl_error_msg_not_yet_valid);
            default:
                return context.getString(R.string.ssl_error_msg_unknown, String.valueOf(primaryError));
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url,
                              final Bitmap favicon) {
        CookieManager.getInstance().getCookie(url);

        // Reset at every load start, so isPageFinished reports false until the next
        // onPageFinished.
        pageFinished = false;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        pageFinished = true;
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failUrl) {
        // Only with a listener set is the load stopped and the WebView error code forwarded,
        // wrapped in an HttpResponseStatus.
        if (errorListener != null) {
            view.stopLoading();
            errorListener.onResponse(new HttpResponseStatus(errorCode));
        }
    }

    public final boolean isPageFinished() {
        return pageFinished;
    }

    /**
     * Replaces any earlier listener; passing null turns off error forwarding.
     */
    public final void setErrorListener(final Callbacks.ResponseListener listener) {
        errorListener = listener;
    }

    @Override
    public final void onResponse(final HttpResponseStatus response) {
        // Currently does nothing
    }

}
