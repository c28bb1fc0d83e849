/*
 * Option item that logs in or logs out depending on session state. Its info text joins the current
 * username and a fixed description. getText and onAction use isFullyAuthenticated, while getInfo
 * uses isAuthenticated to decide whether to look up a username. The actual login or logout is
 * handed to the option fragment.
 */
package de.rendavia.mticket.options.items;

import android.text.SpannableStringBuilder;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

public class LoginOptionItem extends BaseOptionItem
{
    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        // Licensed when the backend offers native login or connect login.
        return backend.hasNativeLogin() || backend.hasConnect();
    }

    @Override
    public String getInfo()
    {
        SpannableStringBuilder infoTextBuilder = new SpannableStringBuilder();

        MobileShopAuthType authType = SessionManager.getAuthType(getContext());
        String description = getContext().getString(R.string.tickeos_option_login_description);
        // Stays null when not authenticated or when the auth type is neither native nor TCONNECT;
        // then only the description is shown.
        String username = null;

        boolean isAuthenticated = SessionManager.isAuthenticated(getContext());
        if (isAuthenticated)
        {
            boolean isNativeAuth = authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION;
            if (isNativeAuth)
            {
                username = SessionManager.getCachedUsername(getContext());
            }

            boolean isTConnectAuth = authType == MobileShopAuthType.TCONNECT;
            if (isTConnectAuth)
            {
                username = SessionManager.getTConnectUsername(getContext());
            }
        }

        if (username != null)
        {
            infoTextBuilder.append(username);
        }

        // An empty description is left out, and the blank-line separator is added only when both
        // parts exist; e.g. username "user1" and description "D" give "user1\n\nD".
        if (description.length() > 0)
        {
            if (infoTextBuilder.length() > 0)
            {
                infoTextBuilder.append("\n\n");
            }
            infoTextBuilder.append(description);
        }

        return infoTextBuilder.toString();
    }

    @Override
    public String getText()
    {
        String text;

        final boolean isAuthenticated = SessionManager.isFullyAuthenticated(getContext());
        if (isAuthenticated)
        {
            text = getContext().getString(R.string.logout);
        }
        else
        {
            text = getContext().getString(R.string.login);
        }

        return text;
    }

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        // The fragment argument is not used; the item's own option fragment is called, and nothing
        // happens if it is null.
        if (getOptionFragment() != null)
        {
            if (SessionManager.isFullyAuthenticated(getContext()))
            {
                getOptionFragment().logoutUser();
            }
            else
            {
                getOptionFragment().loginUser();
            }
        }
    }

    /**
     * Login and logout callbacks; onAction calls methods of these names on the option fragment.
     */
    public interface LoginOptionItemListener
    {
        void loginUser();

        void logoutUser();
    }
}
