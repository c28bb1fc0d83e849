/*
 * Reuses the login screen of BaseLoginFragment as a password confirmation. Anonymous purchase,
 * name change, the registration buttons and the stay-logged-in box are turned off, and the base
 * button row is replaced by a single inline login button. A successful login reports RESULT_OK
 * through deliverResult and leaves the screen by popping the back stack. A failed one shows an
 * error dialog and records a tracking event.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

public class PasswordConfirmationFragment extends BaseLoginFragment
{
    public PasswordConfirmationFragment()
    {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTrackLoginButton(getString(R.string.tickeos_tracking_password_confirmation_button_confirm_password));
        setTrackForgotPasswordButton(getString(R.string.tickeos_tracking_password_confirmation_button_forgot_password));
        setAutoLogout(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        setBuyAnonEnabled(false);
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setAllowNameChange(false);

        hideRegisterButtons();

        // The checkbox field may be null, so it is hidden only when present. INVISIBLE keeps its
        // space in the layout, unlike GONE.
        if (mCheckboxStayLoggedIn != null)
        {
            mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);
        }
        // The base buttons are removed before inflating the inline layout. With attachToRoot true,
        // inflate returns mButtonContainer itself, so btn_login is looked up inside the container.
        mButtonContainer.removeAllViews();

        final View inflate = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);

        // mButtonLogin is replaced by the newly inflated button, and this fragment becomes its
        // click listener, so taps reach this fragment's click handling.
        mButtonLogin = inflate.findViewById(R.id.btn_login);
        mButtonLogin.setClickable(true);
        mButtonLogin.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getNavigationController().setTitleResource(R.string.tickeos_title_fingerprint_enable);
    }

    @Override
    protected void onWrongAuth(final HttpResponseStatus apiStatus)
    {
        // The error is both shown and tracked. The tracked text is resolved separately from
        // apiStatus and sent under the "global" category.
        ErrorDialog.buildErrorDialog(getLifecycleActivity(), apiStatus).show();

        TrackerRegistry.getTracker().trackErrorEvent("global",
                ErrorDialog.resolveErrorMessage(getLifecycleActivity(), apiStatus, null).toString());
    }

    @Override
    protected void onLoginSuccessfull(final boolean userPush)
    {
        // The result is delivered before the back stack is popped, while this fragment is still
        // attached.
        deliverResult(Activity.RESULT_OK, null);
        getFragmentManager().popBackStack();
    }

    @Override
    protected void doAnonymousPurchase()
    {
        // Anonymous purchase is switched off in onCreateView, so this override throws if it is
        // ever reached.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return true;
    }
}
