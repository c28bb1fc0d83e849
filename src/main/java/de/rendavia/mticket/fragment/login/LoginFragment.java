/*
 * Shows the plain login screen with anonymous buying off and TConnect sign-in on, and replaces the
 * base layout's button area with one inline login button whose clicks go to this fragment. After a
 * successful login it leaves the screen by popping the fragment back stack, or by finishing the
 * activity when there is nothing to pop.
 */
package de.rendavia.mticket.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tickeos.mobile.android.R;

public class LoginFragment extends BaseLoginFragment
{
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Anonymous buying is switched off here, which matches doAnonymousPurchase below throwing
        // instead of buying.
        setBuyAnonEnabled(false);
        setTConnectEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base layout's buttons are cleared first, and mButtonLogin is pointed at the newly
        // inflated button so later uses refer to it.
        mButtonContainer.removeAllViews();
        View loginButtonLayoutWrapper = inflater
            .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
        mButtonLogin = loginButtonLayoutWrapper.findViewById(R.id.btn_login);
        mButtonLogin.setClickable(true);
        mButtonLogin.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop()
    {
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    protected void setupNavigation()
    {
        super.setupNavigation();
        getNavigationController().setTitle((CharSequence) getString(R.string.headline_login));
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return false;
    }

    @Override
    protected void doAnonymousPurchase()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onLoginSuccessfull(boolean rememberLogin)
    {
        // With nothing to pop, success finishes the activity, but only while this fragment is
        // visible; otherwise the top entry is popped to return to the previous screen.
        if (this.mActivity.getEosFragmentManager().getBackStackEntryCount() == 0)
        {
            if (isVisible())
            {
                mActivity.finish();
            }
        }
        else
        {
            this.mActivity.getEosFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onTConnectAuthorizeSuccessful(final String authorizationResult)
    {
        // Unlike onLoginSuccessfull, this pops without checking the back stack count.
        this.mActivity.getEosFragmentManager().popBackStack();
    }


}
