/*
 * Shows the details of one recorded invocation and lets the user e-mail them. The record travels
 * in the fragment's argument bundle: the one-argument constructor stores it as a Parcelable,
 * onCreate reads it back into a field, and both onCreateView and onClick render it with
 * appendDetails, so onCreate must run before either of them.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.peer.invocation.InvocationRecord;
import de.rendavia.mticket.util.AppInfo;
import de.tickeos.mobile.android.R;

public class InvocationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Prefixed with the class name so it stays apart from other argument keys in the same bundle.
     */
    private static final String invocationArgKey = InvocationFragment.class.getName() + ".INVOCATION";

    private InvocationRecord invocation;

    /**
     * The empty constructor lets the framework recreate the fragment; the record then comes back
     * from the saved arguments instead of a constructor parameter.
     */
    public InvocationFragment() {
    }

    public InvocationFragment(@NonNull final InvocationRecord invocation) {
        final Bundle args = new Bundle();
        args.putParcelable(invocationArgKey, invocation);
        setArguments(args);
    }

    @Override
    protected void setupNavigation() {
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads what the record constructor stored; onCreateView and onClick both need this field
        // to be non-null.
        invocation = getArguments().getParcelable(invocationArgKey);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tickeos_fragment_invocation, container, false);
        final TextView content = view.findViewById(R.id.tv_content);
        final View button = view.findViewById(R.id.btn_send);

        button.setOnClickListener(this);

        final StringBuilder stringBuilder = new StringBuilder();
        invocation.appendDetails(stringBuilder);
        content.setText(stringBuilder);

        return view;
    }

    @Override
    public void onClick(@NonNull final View button) {
        // The body is rebuilt from the record instead of read back from the TextView, which gives
        // the same text; the subject is the app name plus " log".
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(getLifecycleActivity()) + " log");
        final StringBuilder stringBuilder = new StringBuilder();
        invocation.appendDetails(stringBuilder);
        emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_send)));
    }
}
