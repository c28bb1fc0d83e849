/*
 * Builds a multi-line diagnostic report once, when the view is created, shows it in a text view
 * and offers to send the same text by e-mail through a share chooser. The report collects app name
 * and version, build strings, the active backend's identifiers and licenses, device and SDK
 * status, the server time offset, the cart lifetime, the last manifest sync, a secure-ticketing
 * client id, the payment label, the anonymous type and locale settings. When secure ticketing is
 * on but its session is not yet active, the fragment registers itself as a session listener, and
 * onStop removes it again.
 */
package de.rendavia.mticket.fragment.debug;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentActions;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPreferences;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.library.SdkAvailability;
import de.rendavia.mticket.monitor.SessionMonitor;
import de.rendavia.mticket.util.AppInfo;
import de.tickeos.mobile.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment to show app informations and allows to send app build informations via email.
 */
public class AppInfoFragment extends BaseFragment implements OnClickListener, SessionMonitor.SessionListener {

    private TextView versionView;
    private Button sendButton;
    /**
     * Kept so that onClick sends exactly the text that is shown, without rebuilding the report.
     */
    private String appInfoText;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_app_info, container, false);

        versionView = view.findViewById(R.id.tickeos_app_info_version);
        sendButton = view.findViewById(R.id.btn_send);

        sendButton.setOnClickListener(this);

        // Built before the button can be clicked, so appInfoText is already set when onClick reads
        // it.
        appInfoText = buildAppInfo();

        versionView.setText(appInfoText);

        return view;
    }

    @SuppressLint("StringFormatInvalid")
    @NonNull
    private String buildAppInfo() {

        // Read once here for the identifier, client name and licenses; later lines fetch the
        // active backend again for the cart offset and the secure-ticketing flag.
        final Backend backend = BackendManager.getActiveBackend();

        final StringBuilder builder = new StringBuilder();
        builder.append(AppInfo.getAppName(getLifecycleActivity()));
        builder.append(" ");
        builder.append("release");
        builder.append(" ");
        builder.append(AppInfo.getVersionName(getLifecycleActivity()));
        builder.append("\n");
        builder.append("Branch ").append(getLifecycleActivity().getString(R.string.tickeos_branch_mticket));
        builder.append("\n");
        builder.append("Revision ");
        builder.append(getLifecycleActivity().getString(R.string.tickeos_revision_mticket));
        builder.append(" - ");
        builder.append(getLifecycleActivity().getString(R.string.tickeos_commithash_mticket));
        builder.append("\n");
        Date date;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
        try {
            // The build date resource is parsed with this pattern and then reformatted below as a
            // medium-length date in the default locale.
            date = format.parse(getLifecycleActivity().getString(R.string.tickeos_build_date));
        } catch (ParseException e) {
            // If parsing fails, the epoch is used, so the line still shows a date instead of
            // breaking the report.
            date = new Date(0);
            LogCat.e("AppInfoFragment", "onCreateView Date ParseException" + e.getMessage());
        }

        final DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        builder.append(mediumDateFormat.format(date));

        builder.append("\n");
        builder.append(getContext().getPackageName()).append("\n");

        builder.append("\n");

        builder.append(backend.getIdentifier()).append("\n");
        builder.append(backend.getClientName()).append(" ").append(Backend.getApiVersion());

        builder.append("\n\n");

        builder.append(Backend.getPlatformName()).append(" ").append(Backend.getOsVersionDescription()).append("\n");
        builder.append(Backend.getDeviceDescription()).append("\n");
        builder.append(SdkAvailability.buildStatusReport(getContext()));

        builder.append("\n\n");
        builder.append("Licenses:").append("\n");

        // Sorted without regard to case, so "alpha", "Beta" and "gamma" keep alphabetical order
        // whatever their capitals.
        final List<String> licences = ListUtils.sortIgnoreCase(backend.getLicenses());
        for (final String license : licences) {
            builder.append(license).append("\n");
        }

        builder.append("\n\n").append("ServerTimeOffset: ");
        long timeOffsetTmp = ServerTime.getServerTimeOffset();
        // Only the magnitude is split up; the sign is added afterwards. Example: 93,784,000 ms
        // gives 1 day, 26 % 24 = 2 hours, 1563 % 60 = 3 minutes and 93784 % 60 = 4 seconds,
        // printed as "+01d:02h:03m:04s".
        long timeOffset = Math.abs(timeOffsetTmp);
        String timeOffsetString = String.format(Locale.GERMANY, "%02dd:%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toDays(timeOffset),
                TimeUnit.MILLISECONDS.toHours(timeOffset) % TimeUnit.DAYS.toHours(1),
                TimeUnit.MILLISECONDS.toMinutes(timeOffset) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(timeOffset) % TimeUnit.MINUTES.toSeconds(1));

        // Only a positive offset gets "+"; every other value is prefixed with "-".
        timeOffsetString = timeOffsetTmp > 0 ? "+" + timeOffsetString : "-" + timeOffsetString;

        builder.append(timeOffsetString).append("\n\n");

        builder.append("CartProductLifeTime: ");
        // The cart delete offset is divided by 1000 before the Seconds label, so 900000 becomes
        // "900 Seconds".
        builder.append(BackendManager.getActiveBackend().getCartDeleteOffset() / 1000 + " Seconds").append("\n");
        builder.append("LastManifestSync: ");
        builder.append(formatLastManifestSync()).append("\n");

        builder.append("Device-Identifier: ");
        // The client id section is written only for backends with secure ticketing; otherwise the
        // label is followed directly by the payment section.
        if (BackendManager.getActiveBackend().hasSecureTicketing()) {
            if (SessionMonitor.getInstance(getContext()).isActive()) {
                builder.append("\nG&D ClientID: " + SessionMonitor.getInstance(getContext()).getCurrentId());
            } else {
                // Registration happens only on this path, but onStop removes the listener
                // unconditionally.
                SessionMonitor.getInstance(getContext()).addListener(this);
                builder.append("\nG&D TAK ist nicht initialisiert");
            }
        }

        builder.append("\n\n").append("Locale Payment Id: ");
        // The payment label comes from a PaymentActions instance built on the quick-checkout
        // preferences for this context.
        PaymentActions action = new PaymentActions(new QuickCheckoutPreferences(getContext()));
        builder.append(action.getLabel()).append("\n");

        builder.append("AnonymousType: ");
        builder.append(ServerTime.getAnonymousType(getContext())).append("\n\n");

        builder.append("Locales in Preferences: ");
        builder.append(LocaleListCompat.getDefault().toLanguageTags()).append("\n");
        builder.append("Locales in Configuration: ");
        builder.append(ConfigurationCompat.getLocales(getResources().getConfiguration()).toLanguageTags()).append("\n");

        builder.append("Default Locale: ");
        Locale defaultLocale = getResources().getConfiguration().locale;
        // Language tags need API 21; older devices show only the language code, for example "de"
        // instead of "de-DE".
        builder.append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                defaultLocale.toLanguageTag() : defaultLocale.getLanguage());

        return builder.toString();
    }

    @Override
    public void onClick(final View v) {
        // ACTION_SEND with the message/rfc822 type aims the chooser at e-mail apps; the subject is
        // the app name plus " Version" and the body is the stored report.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(getLifecycleActivity()) + " Version");
        emailIntent.putExtra(Intent.EXTRA_TEXT, appInfoText);
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_send)));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onStop() {
        try {
            // A NoClassDefFoundError raised while reaching the session monitor is caught and
            // logged, so super.onStop still runs.
            SessionMonitor.getInstance(getContext()).removeListener(this);
        } catch (NoClassDefFoundError error) {
            LogCat.e("AppInfoFragment", "SecureTicketingAccessor: " + error.toString());
        }

        super.onStop();
    }

    /**
     * Format the last successful manifest sync date, the format is "yyyy-MM-dd hh:mm (hh:mm)",
     * followed by a fixed interval of 20 minutes.
     *
     * @return All manifest sync informations
     */
    @NonNull
    private String formatLastManifestSync() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault());
        // Stays "-" when the stored sync time is not positive or when reading it throws.
        String returnString = "-";
        try {
            // Convert the uptime based sync timestamp into wall clock time
            long lastSync = ServerTime.lastManifestSync(getContext());
            // A non-positive stored value keeps the "-" placeholder.
            if (lastSync > 0) {
                // currentTimeMillis minus uptimeMillis shifts a value from the uptime clock onto
                // the wall clock. Example: with a stored 5000, uptime now 10000 and wall clock now
                // W, the result is W - 5000.
                lastSync += System.currentTimeMillis() - SystemClock.uptimeMillis();
                returnString = format.format(new Date(lastSync));
            }
        } catch (Exception error) {
            // Any exception leaves "-" in place; the message is only logged.
            LogCat.e("AppInfoFragment", "onCreateView Date ParseException" + error.getMessage());
        }

        // Fixed interval of 20 minutes
        long timeOffsetTmp = 1200000L;
        long timeOffset = Math.abs(timeOffsetTmp);
        // With the fixed 1,200,000 ms, hours are 0 and minutes are 20 - 0 = 20, so the suffix is
        // always " (00h:20m)".
        String timeOffsetString = String.format(Locale.GERMANY, "%02dh:%02dm",
                TimeUnit.MILLISECONDS.toHours(timeOffset),
                TimeUnit.MILLISECONDS.toMinutes(timeOffset) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeOffset)));
        return returnString + " (" + timeOffsetString + ")";
    }
}
