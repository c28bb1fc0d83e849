/*
 * Builds a login screen that offers username and password login, sign-in through identity
 * providers shown in a list, registration, password reset and a purchase without an account, and
 * it chooses the layout and visible options from the active backend's feature flags. Button clicks
 * and the keyboard's login action both go through onClick, which checks the input and calls
 * executeLoginRequest. That asynchronous request ends in onPostLogin plus either
 * onLoginSuccessfull, onWrongAuth or an error dialog. Provider sign-in and native registration run
 * in child fragments whose results come back through onActivityResult; results that arrive while
 * the fragment is not resumed are held back until onResume. setViewEnabled and updateProgressBar
 * are switched together around each request, so the form stays locked while a request is running.
 */
package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import de.rendavia.callback.Callbacks.AuthFailureListener;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseDialog;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.fragment.web.interaction.RegistrationDoneUrlParser;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.auth.CodeExchangeRequest;
import de.rendavia.mticket.model.auth.ConnectAuthResponse;
import de.rendavia.mticket.model.auth.IdentityProvider;
import de.rendavia.mticket.model.login.LoginRequest;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.response.MessageResponse;
import de.rendavia.mticket.peer.server.ServerPeer;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.request.registration.RegistrationRequest;
import de.rendavia.mticket.request.profile.UserLookupRequest;
import de.rendavia.mticket.request.auth.DeviceStatusRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.HapticFeedbackHandler;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply doAnonymousPurchase and onLoginSuccessfull. This class reads mButtonLogin but
 * never assigns it, so a subclass must set it before hideVirtualKeyboard or a keyboard login
 * action runs.
 */
public abstract class BaseLoginFragment extends BaseCartFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, TConnectServerAdapter.OnServerClickListener {
    public static final String TAG = "BaseLoginFragment";
    /**
     * Action id given to the password field's keyboard label; onEditorAction treats it like
     * IME_ACTION_DONE and turns it into a login click.
     */
    protected static final int IME_ACTION_ID_CUSTOM = 101;
    // hard-coded button ID for paypal.
    protected static final int BUTTON_ID_PAYPAL = 4321;
    /**
     * Request code given to the native registration fragment; when it returns OK with credentials,
     * onActivityResult logs in with them automatically.
     */
    public static final int REQUEST_REGISTRATION = 30;
    /**
     * The class name prefix keeps these bundle keys apart from other keys saved into the same
     * state bundle.
     */
    private static final String KEY_USERNAME = BaseLoginFragment.class.getName() + ".username";
    private static final String KEY_PASSWORD = BaseLoginFragment.class.getName() + ".password";
    /**
     * Request code for the provider browser fragment; it is handled only in this class.
     */
    private static final int REQUEST_TCONNECT = 31;
    public static final int REQUEST_FIRST_SUB = 32;

    /**
     * Holds the last value passed to setViewEnabled, so onViewCreated can reapply it to newly
     * inflated views and setAllowNameChange can combine it with its own flag.
     */
    private boolean mViewEnabled = true;
    /**
     * The username field is enabled only when both this flag and mViewEnabled are true.
     */
    private boolean mAllowNameChange = true;
    /**
     * Read only when onCreateView builds the adapter, which happens once per attach, so a later
     * change has no effect until the fragment is detached and attached again.
     */
    private boolean mTConnectEnabled = false;
    /**
     * Read in onCreateView to show or hide the anonymous purchase button and the separator, so it
     * must be set before the view is created.
     */
    private boolean mBuyAnonEnabled = false;

    protected EditText mEditTextUsername;
    protected EditText mEditTextPassword;
    protected View mButtonLogin;
    protected TextInputLayout mTextInputLayoutPassword;
    protected CheckBox mCheckboxStayLoggedIn;
    protected TextView mButtonPasswordForgot;
    protected TextView mButtonRegister;
    protected LinearLayout mLinearLayoutRegisterPassword;
    protected Button mButtonBuyAnon;
    protected FrameLayout mButtonContainer;
    /**
     * When these stay null, onClick falls back to the default tracking string resources.
     */
    protected String mTrackLoginButton = null;
    protected String mTrackForgotPasswordButton = null;

    private LinearLayout mLoginHeader;
    private RecyclerView mTConnectRecyclerView;
    /**
     * Survives re-creation of the view; onDetach clears it, so the provider list is queried again
     * on the next attach.
     */
    private TConnectServerAdapter mTConnectAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup rootView;
        ViewGroup rootViewContent;
        ViewGroup rootViewContentBottom;

        // Building the adapter is the only step that queries providers and may redirect or close
        // the screen, so those side effects run once per attach and not on every view re-creation.
        if (mTConnectAdapter == null) {
            List<IdentityProvider> identityProviders;

            // Providers are queried only when the subclass enabled them and the backend supports
            // connect; in every other case the list is empty.
            if (mTConnectEnabled && BackendManager.getActiveBackend().hasConnect()) {
                identityProviders = new ServerPeer(getContext()).queryAll(null, true, null);
                // When a single provider is the only way to log in, its browser opens right away
                // and the chooser is skipped. Example: 1 provider with no native or alternative
                // login starts it at once, while 2 providers are shown in the list.
                if (!BackendManager.getActiveBackend().hasNativeLogin()
                        && !BackendManager.getActiveBackend().hasAlternativeLogin() && identityProviders.size() == 1) {
                    startTConnectFragment(identityProviders.get(0));
                }
            } else {
                identityProviders = Collections.emptyList();
            }

            // With no login method at all, the fragment is popped and an info dialog explains why;
            // the code below still inflates and returns a view.
            if (!BackendManager.getActiveBackend().hasNativeLogin()
                    && !BackendManager.getActiveBackend().hasAlternativeLogin() && identityProviders.size() == 0) {
                mActivity.getEosFragmentManager().popFragment();

                BaseDialog.addNeutralButton(InfoDialog.createInfoBuilder(mActivity)
                        .setTitle(R.string.error_no_login_method_available_title)
                        .setMessage(R.string.error_no_login_method_available), R.string.dialog_set, null)
                        .show();
                TrackerRegistry.getTracker().trackErrorEvent("global",
                        getString(R.string.error_no_login_method_available));
            }

            // Passing this fragment makes onTConnectServerClick the handler for taps on list
            // entries.
            mTConnectAdapter = new TConnectServerAdapter(identityProviders, this);
        }

        // The header layout puts the username, password and main parts together under a header
        // beside the provider list; the bottom layout is a single inflated tree that holds every
        // control.
        if (!BackendManager.getActiveBackend().hasLoginButtonAtBottom()) {
            rootView = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login, container, false);
            rootViewContent = rootView;
            mLoginHeader = (LinearLayout) rootView.findViewById(R.id.login_header);
            mTConnectRecyclerView = (RecyclerView) rootView.findViewById(R.id.tconnect);

            // Each part is inflated against the header to get the right layout params but is not
            // attached; the addView calls below then fix the vertical order as username, password,
            // main.
            ViewGroup loginUsername = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_username, mLoginHeader, false);
            ViewGroup loginPassword = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_password, mLoginHeader, false);
            rootViewContentBottom = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_main, mLoginHeader, false);
            mLoginHeader.addView(loginUsername);
            mLoginHeader.addView(loginPassword);
            mLoginHeader.addView(rootViewContentBottom);

            mTConnectRecyclerView.setAdapter(mTConnectAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            mTConnectRecyclerView.setLayoutManager(layoutManager);

            mEditTextUsername = (EditText) loginUsername.findViewById(R.id.tv_username);
            mEditTextPassword = (EditText) loginPassword.findViewById(R.id.tv_password);
            mTextInputLayoutPassword = (TextInputLayout) loginPassword.findViewById(R.id.til_password);
            mButtonContainer = (FrameLayout) rootViewContent.findViewById(R.id.button_container);
        } else {
            // All three roots point to the same view, so later lookups through
            // rootViewContentBottom work the same way for both layouts.
            rootViewContent = rootViewContentBottom = rootView = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_main_bottom, container, false);
            mEditTextUsername = (EditText) rootViewContent.findViewById(R.id.tv_username);
            mEditTextPassword = (EditText) rootViewContent.findViewById(R.id.tv_password);
            mTextInputLayoutPassword = (TextInputLayout) rootViewContent.findViewById(R.id.til_password);
            mCheckboxStayLoggedIn = (CheckBox) rootViewContent.findViewById(R.id.chk_stay_logged_in);
            mButtonPasswordForgot = (TextView) rootViewContent.findViewById(R.id.btn_forgot_password);
            mButtonRegister = (TextView) rootViewContent.findViewById(R.id.btn_register);
            mButtonBuyAnon = (Button) rootViewContent.findViewById(R.id.btn_buy_unregistered);
            mButtonContainer = (FrameLayout) rootViewContent.findViewById(R.id.button_container);
        }

        // Both branches set rootViewContentBottom, so these lookups serve either layout; a control
        // missing from a layout comes back null, and the null checks below allow for that.
        mCheckboxStayLoggedIn = (CheckBox) rootViewContentBottom.findViewById(R.id.chk_stay_logged_in);
        mButtonPasswordForgot = (TextView) rootViewContentBottom.findViewById(R.id.btn_forgot_password);
        mButtonRegister = (TextView) rootViewContentBottom.findViewById(R.id.btn_register);
        mButtonBuyAnon = (Button) rootViewContentBottom.findViewById(R.id.btn_buy_unregistered);


        // These inherited progress fields are looked up from the outermost root, so they are found
        // in either layout.
        mProgressbarHorizontal = (RelativeLayout) rootView.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) rootView.findViewById(R.id.progressbar_text);

        TextView tConnectHint = (TextView) rootViewContentBottom.findViewById(R.id.tv_tconnect_hint);
        View tConnectFirstDevider = rootViewContentBottom.findViewById(R.id.tv_tconnect_first_devider);
        TextView loginHint = (TextView) rootViewContentBottom.findViewById(R.id.tv_login_hint);
        View seperator = rootViewContentBottom.findViewById(R.id.sep_alternatives);

        // The provider hint and divider appear only when at least one provider is listed; they are
        // null-checked because a layout may leave them out.
        if (tConnectHint != null) {
            tConnectHint.setVisibility(mTConnectAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
        if (tConnectFirstDevider != null) {
            tConnectFirstDevider.setVisibility(mTConnectAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
        if (seperator != null) {
            // The separator shows when there is any alternative to the form: either providers or
            // the anonymous purchase button.
            seperator.setVisibility(mTConnectAdapter.getItemCount() > 0 || mBuyAnonEnabled ? View.VISIBLE : View.GONE);
        }
        if (loginHint != null) {
            // The login hint appears only when its text is non-empty and no providers are listed;
            // a layout whose hint string is empty keeps it hidden in every case.
            loginHint.setVisibility(loginHint.getText().length() > 0 && mTConnectAdapter.getItemCount() <= 0
                    ? View.VISIBLE : View.GONE);
        }

        // Gives the Enter key a login label and the custom action id, which onEditorAction maps to
        // a click on the login button.
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_login), IME_ACTION_ID_CUSTOM);
        mEditTextPassword.setOnEditorActionListener(this);
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Undoes, as soon as the user types, both changes isUsernameAndPasswordValid makes
                // for an empty password: the error text and the disabled visibility toggle.
                mEditTextPassword.setError(null);
                mTextInputLayoutPassword.setPasswordVisibilityToggleEnabled(true);
            }
        });

        if (mButtonPasswordForgot != null) {
            // Without password restore the link is hidden, and the register row is centered so the
            // remaining link sits in the middle.
            if (BackendManager.getActiveBackend().hasRestorePassword()) {
                mButtonPasswordForgot.setOnClickListener(this);
            } else {
                mButtonPasswordForgot.setVisibility(View.GONE);
                mLinearLayoutRegisterPassword = (LinearLayout) rootViewContentBottom.findViewById(R.id.linear_layout_register_password);
                if (mLinearLayoutRegisterPassword != null) {
                    mLinearLayoutRegisterPassword.setGravity(Gravity.CENTER);
                }
            }
        }

        if (mButtonRegister != null) {
            if (BackendManager.getActiveBackend().hasRegistration()) {
                mButtonRegister.setOnClickListener(this);
            } else {
                // Hides the register link and centers the forgot-password link in its place.
                hideRegisterButtons();
            }
        }

        if (mButtonBuyAnon != null) {
            mButtonBuyAnon.setOnClickListener(this);
            mButtonBuyAnon.setVisibility(mBuyAnonEnabled ? View.VISIBLE : View.GONE);
        }

        if (mCheckboxStayLoggedIn != null) {
            // The stored choice defaults to checked if it was never saved. When the backend has no
            // stay-logged-in option, the box is hidden and forced to checked, so onClick always
            // passes true.
            boolean checked = SharedPrefStore.loadBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, true);

            if (!BackendManager.getActiveBackend().hasStayLoggedIn()) {
                mCheckboxStayLoggedIn.setVisibility(View.GONE);
                checked = true;
            }
            mCheckboxStayLoggedIn.setChecked(checked);
        }

        // Backends without native login hide the whole form, leaving only the provider list and
        // the anonymous purchase button. The login button is hidden here only if a subclass has
        // already set it.
        if (!BackendManager.getActiveBackend().hasNativeLogin()) {
            if (mEditTextUsername != null) {
                mEditTextUsername.setVisibility(View.GONE);
            }
            if (mEditTextPassword != null) {
                mEditTextPassword.setVisibility(View.GONE);
            }
            if (mCheckboxStayLoggedIn != null) {
                mCheckboxStayLoggedIn.setVisibility(View.GONE);
            }
            if (mButtonLogin != null) {
                mButtonLogin.setVisibility(View.GONE);
            }
            if (mButtonPasswordForgot != null) {
                mButtonPasswordForgot.setVisibility(View.GONE);
            }
            if (mButtonRegister != null) {
                mButtonRegister.setVisibility(View.GONE);
            }
            if (seperator != null) {
                seperator.setVisibility(View.GONE);
            }
        }

        // set the stored username first, then restore any saved input
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // This runs after onCreateView returns, so input saved in onSaveInstanceState
                // overwrites the session username instead of being overwritten by it.
                setUserName();

                if (savedInstanceState != null) {
                    restoreTextViewInstanceState(savedInstanceState);
                }
            }

        });

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies the stored enabled state, so a view re-created while a request is running
        // comes back locked.
        setViewEnabled(mViewEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles results that onActivityResult set aside through deferActivityResult while the
        // fragment was not resumed.
        replayDeferredActivityResults();

        TrackerRegistry.getTracker().trackPageEvent((Activity) getContext(),
                getString(R.string.tickeos_tracking_view_login));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored when the fragment is not visible; restoreTextViewInstanceState then
        // finds null values and keeps the session username.
        if (isVisible()) {
            outState.putString(KEY_USERNAME, mEditTextUsername.getText().toString().trim());
            outState.putString(KEY_PASSWORD, mEditTextPassword.getText().toString().trim());
        }
    }

    @Override
    public void onDetach() {
        if (mTConnectAdapter != null) {
            // Unregisters the adapter as a resource listener, and clearing it makes the next
            // onCreateView query the providers again.
            TickeosLibraryFacade.removeResourceListener(mTConnectAdapter);
            mTConnectAdapter = null;
        }

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives before the fragment is resumed is parked, and onResume replays it
        // through this method.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case REQUEST_REGISTRATION:
                if (resultCode == Activity.RESULT_OK) {
                    final String username = data.getStringExtra("customerUsername");
                    final String password = data.getStringExtra("customerPassword");

                    // isGraphic needs at least one printable, non-whitespace character, so an
                    // empty or all-blank username or password such as "  " skips the automatic
                    // login.
                    if (username != null && TextUtils.isGraphic(username)
                            && password != null && TextUtils.isGraphic(password)) {
                        // This goes straight to executeLoginRequest and skips onLogin, so there is
                        // no validation, screen lock, progress bar or saved checkbox state, and
                        // stay-logged-in is fixed to true.
                        executeLoginRequest(username, password, true);
                    }
                }
                break;
            case REQUEST_TCONNECT:
                // -1 is the value of Activity.RESULT_OK.
                if (resultCode == -1 && data != null) {
                    String serverID = data.getStringExtra(TConnectBrowserFragment.SERVER_ID_EXTRA);
                    String authCode = data.getStringExtra(TConnectBrowserFragment.REQUEST_CODE_EXTRA);
                    // An authorization code means the provider sign-in succeeded. If the server id
                    // is missing, executeTConnectAuthorizeRequest returns without doing anything.
                    if (authCode != null) {
                        executeTConnectAuthorizeRequest(serverID, authCode);
                    } else {
                        String errorCode = data.getStringExtra(TConnectBrowserFragment.ERROR_EXTRA);
                        String errorDescription = data.getStringExtra(TConnectBrowserFragment.ERROR_MESSAGE_EXTRA);
                        // The error dialog appears only when both the error code and its
                        // description are present; otherwise the return passes silently.
                        if (errorCode != null && errorDescription != null) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.error)
                                    .setMessage(errorDescription)
                                    .setNeutralButton(R.string.dialog_set, null)
                                    .show();
                        }
                    }
                }
                break;
            default:
                // Any other request code goes to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void restoreTextViewInstanceState(Bundle savedInstanceState) {
        String username = savedInstanceState.getString(KEY_USERNAME);
        String password = savedInstanceState.getString(KEY_PASSWORD);

        if (username != null) {
            mEditTextUsername.setText(username);
            // Places the cursor after the restored text; the same is done for the password below.
            mEditTextUsername.setSelection(username.length());
        }
        if (password != null) {
            mEditTextPassword.setText(password);
            mEditTextPassword.setSelection(password.length());
        }
    }

    /**
     * May be called before the view exists; setViewEnabled then applies the stored flag once the
     * view is created.
     */
    public void setAllowNameChange(boolean allowChange) {
        mAllowNameChange = allowChange;

        if (mEditTextUsername != null) {
            mEditTextUsername.setEnabled(mViewEnabled && mAllowNameChange);
        }
    }

    private void setUserName() {
        try {
            // NoUsernameException means no username is stored, and the field is emptied in that
            // case.
            mEditTextUsername.setText(SessionManager.getUsername(mActivity));
        } catch (NoUsernameException e) {
            mEditTextUsername.setText("");
        }
    }

    protected void hideVirtualKeyboard() {
        // Moves the focus off the password field before the keyboard is hidden; mButtonLogin must
        // not be null here.
        mButtonLogin.requestFocus(); // move the focus to the login button
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard the user explicitly forced open stays visible.
        imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showRegisterFragment() {
        // The web registration flow gets no target fragment, so it never reaches the
        // REQUEST_REGISTRATION branch. Only the native CustomerDataFragment does, and its OK
        // result with credentials leads to an automatic login.
        if (BackendManager.getActiveBackend().hasRegistrationUrl()) {
            String headline = getString(R.string.headline_register);
            String url = RegistrationDoneUrlParser.buildUrl(BackendManager.getActiveBackend().getRegistrationUrl(),
                    BackendManager.getActiveBackend().getRegistrationDoneUrl());
            BrowserInteractionFragment registrationFragment = new BrowserInteractionFragment(BackendManager.getActiveBackend().getRegistrationUrl(), url, "", headline, getString(R.string.tickeos_tracking_view_browser_register));
            getEosFragmentManager().showFragment(registrationFragment, "BrowserInteractionFragment");

        } else {
            Fragment registrationFragment = new CustomerDataFragment();
            registrationFragment.setTargetFragment(this, REQUEST_REGISTRATION);
            getEosFragmentManager().showFragment(registrationFragment, "CustomerDataFragment");
        }
    }

    /**
     * mEditTextUsername stands in as the check for an existing view. The other controls are used
     * directly, so any layout used here must contain them.
     */
    protected void setViewEnabled(boolean enabled) {
        mViewEnabled = enabled;

        if (mEditTextUsername != null) {
            // The username field stays disabled while setAllowNameChange(false) is in effect, even
            // after the screen is unlocked.
            mEditTextUsername.setEnabled(enabled && mAllowNameChange);
            mEditTextPassword.setEnabled(enabled);
            mCheckboxStayLoggedIn.setEnabled(enabled);
            if (mButtonLogin != null) {
                mButtonLogin.setEnabled(enabled);
            }
            mButtonRegister.setEnabled(enabled);
            mButtonPasswordForgot.setEnabled(enabled);
            mButtonBuyAnon.setEnabled(enabled);

            if (mTConnectRecyclerView != null) {
                mTConnectRecyclerView.setEnabled(enabled);
            }
        }
    }

    protected void hideRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setVisibility(View.GONE);
            // Once the register link is gone, the forgot-password link is centered in the row.
            if (mButtonPasswordForgot != null) {
                mButtonPasswordForgot.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Has effect only when called before the first onCreateView after attach, because the adapter
     * is built only then.
     */
    protected void setTConnectEnabled(boolean tConnectEnabled) {
        mTConnectEnabled = tConnectEnabled;
    }

    /**
     * The value is read only in onCreateView, so a change after the view exists shows up only when
     * the view is re-created.
     */
    public void setBuyAnonEnabled(boolean buyAnonEnabled) {
        mBuyAnonEnabled = buyAnonEnabled;
    }

    @Override
    protected void setupNavigation() {
        LogCat.w(TAG, "setupNavigation");
        getNavigationController().setTitle("");
        // Clears the title and hides any progress overlay before the navigation is refreshed.
        updateProgressBar(false, "");
        getNavigationController().refresh();
    }

    @Override
    public void onClick(View v) {
        LogCat.w(TAG, "onClick");

        int id = v.getId();
        // Read for every button because the forgot-password dialog is prefilled with it.
        String username = mEditTextUsername.getText().toString().trim();

        // The login button and the BUTTON_ID_PAYPAL view both log in. A tracking name set through
        // setTrackLoginButton replaces the default event name.
        if (id == R.id.btn_login || id == BUTTON_ID_PAYPAL) {
            if (mTrackLoginButton != null) {
                TrackerRegistry.getTracker().trackButtonEvent(mTrackLoginButton);
            } else {
                TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_login_button_login));
            }
            String password = mEditTextPassword.getText().toString().trim();
            // The checkbox must exist; when the backend has no stay-logged-in option, onCreateView
            // has already forced it to checked.
            onLogin(username, password, mCheckboxStayLoggedIn.isChecked());
        } else if (id == R.id.btn_forgot_password) {
            if (mTrackForgotPasswordButton != null) {
                TrackerRegistry.getTracker().trackButtonEvent(mTrackForgotPasswordButton);
            } else {
                TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_login_button_forgot_password));
            }
            // Backends with a forgot-password URL open it in a browser fragment; all others get
            // the native dialog that asks for the username.
            if (BackendManager.getActiveBackend().hasForgotPasswordUrl()) {
                onForgotPasswordWebview();
            } else {
                onForgotPasswordNative(username);
            }
        } else if (id == R.id.btn_register) {
            TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_login_button_sign_up));
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard opened for the form before the registration screen replaces it.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            showRegisterFragment();
        } else if (id == R.id.btn_buy_unregistered) {
            // onPreLogin locks the screen. Nothing on this path calls onPostLogin, so unlocking is
            // left to the doAnonymousPurchase implementation.
            onPreLogin();
            doAnonymousPurchase();
        }
    }

    @Override
    public void onTConnectServerClick(IdentityProvider server) {
        startTConnectFragment(server);
    }

    protected void startTConnectFragment(IdentityProvider server) {
        String headline = getString(R.string.headline_login);

        Fragment tConnectFragment = new TConnectBrowserFragment(server, headline);
        // The REQUEST_TCONNECT target lets the browser fragment's server id, authorization code or
        // error come back to onActivityResult.
        tConnectFragment.setTargetFragment(this, REQUEST_TCONNECT);
        startFragment(tConnectFragment, null);
    }

    protected void onForgotPasswordWebview() {
        final String url = BackendManager.getActiveBackend().getForgotPasswordUrl();
        final String callbackUrl = BackendManager.getActiveBackend().getForgotPasswordDoneUrl();
        final String title = getString(R.string.login_btn_forgot_password_underline);

        // No target fragment is set, so the reset flow reports nothing back to this fragment.
        BrowserInteractionFragment fragment = new BrowserInteractionFragment(url, callbackUrl, null, title, false);
        getEosFragmentManager().showFragment(fragment, "BrowserInteractionFragment");
    }

    protected void onForgotPasswordNative(String username) {
        final EditText usernameField;
        final AlertDialog dialog;
        final View dialogView = getLifecycleActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        usernameField = (EditText) dialogView.findViewById(R.id.forgotpassword_username);
        if (usernameField != null) {
            // The field is prefilled only with a non-empty username, and the cursor is placed
            // after it.
            if (username != null && username.length() > 0) {
                usernameField.setText(username);
                usernameField.setSelection(username.length());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        builder.setTitle(R.string.dialog_password_reset_title);
        builder.setView(dialogView);
        // A null listener at this point is replaced after show(), because an AlertDialog button
        // closes the dialog on click; the replacement keeps it open when the field is empty.
        // getButton returns the button only after show().
        builder.setPositiveButton(R.string.dialog_set, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        dialog = builder.show();
        Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usernameField != null) {
                    String username = usernameField.getText().toString();
                    // Unlike the login path this text is not trimmed, so a value made only of
                    // spaces counts as filled in and is sent.
                    if (username.length() > 0) {

                        // The dialog closes before the request starts; progress is then shown on
                        // the fragment itself.
                        dialog.dismiss();
                        executeForgotPasswordRequest(username);
                    } else {
                        usernameField.setError(getString(R.string.field_required));
                    }
                }
            }
        });

        // Set cursor to end
        ViewUtils.moveCursorToEnd(usernameField);
    }

    private void executeForgotPasswordRequest(String username) {
        // Keeps the screen on while the lookup runs; onSuccess switches this off again.
        WindowFlags.keepScreenOn(getLifecycleActivity());
        updateProgressBar(true, getString(R.string.dialog_password_reset));
        UserLookupRequest userLookupRequest = new UserLookupRequest(mActivity, username);
        executeRequest(new HttpRequestTask<MessageResponse>(
                new HttpRequestTask.ResultListener<MessageResponse>() {
                    @Override
                    public void onFailure() {
                        // A failed request ends like a missing response.
                        onSuccess(null);
                    }

                    @Override
                    public void onSuccess(Result2<MessageResponse> result) {
                        // Progress and the screen flag are reset first, so they clear for every
                        // outcome, including a failure routed here with null.
                        updateProgressBar(false, "");
                        WindowFlags.allowScreenOff(getLifecycleActivity());
                        if (result != null) {
                            // A message is shown only when the response carries one; in every
                            // other case the outcome is only logged and the user sees no feedback.
                            if (result.getData() != null && result.getData().hasMessage()) {
                                showForgotPasswordMessageDialog(result.getData().getMessage());
                            } else {
                                LogCat.e(TAG, "Password reset response has no message");
                            }
                        } else {
                            LogCat.e(TAG, "Password reset response is null");
                        }
                    }
                }),
                userLookupRequest);
    }

    private static void executeRequest(HttpRequestTask<MessageResponse> task,
            UserLookupRequest userLookupRequest) {
        task.execute(userLookupRequest);
    }

    /**
     * Shows the server's reset message with a single confirm button that closes it.
     */
    private void showForgotPasswordMessageDialog(String input) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(input);
        builder.setPositiveButton(R.string.dialog_set, null);
        builder.show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // && binds tighter than ||, so this matches the custom id, or DONE, or a non-null Enter
        // key event that is a key-down. An Enter key-up matches none of these and falls through to
        // false.
        if (actionId == IME_ACTION_ID_CUSTOM
                || actionId == EditorInfo.IME_ACTION_DONE
                || event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            // While a request runs the login button is disabled, so the action is swallowed; true
            // is still returned, so the keyboard treats it as handled.
            if (mButtonLogin.isEnabled()) {
                onClick(mButtonLogin);
            }

            return true;
        }
        return false;
    }

    /**
     * Both fields are checked even when the first fails, so both errors appear at once. Callers
     * pass trimmed text, so blank input counts as empty.
     */
    private boolean isUsernameAndPasswordValid(String username, String password) {
        boolean ret = true;

        if (username == null || username.length() == 0) {
            ret = false;
            mEditTextUsername.setError(mActivity.getResources().getString(R.string.field_required));
        }
        if (password == null || password.length() == 0) {
            ret = false;
            // The visibility toggle is switched off before the error is set; the password
            // TextWatcher switches it back on after the next edit.
            mTextInputLayoutPassword.setPasswordVisibilityToggleEnabled(false);
            mEditTextPassword.setError(mActivity.getResources().getString(R.string.field_required));
        }

        return ret;
    }

    /**
     * The order matters: lock the form, show progress, save the checkbox, hide the keyboard, then
     * send. Invalid input only shows field errors and sends nothing.
     */
    protected void onLogin(String username, String password, boolean stayLoggedIn) {
        if (isUsernameAndPasswordValid(username, password)) {
            setViewEnabled(false);
            updateProgressBar(true, "");
            saveCheckboxState(stayLoggedIn);

            hideVirtualKeyboard();

            executeLoginRequest(username, password, stayLoggedIn);
        }
    }

    protected void onWrongAuth(HttpResponseStatus response) {
        // A 401 while a full session exists sends a logout request before the error is reported.
        if (SessionManager.isFullyAuthenticated(mActivity)) {
            SessionManager.sendLogoutRequest(mActivity);
        }
        // The dialog and the error tracking are skipped when the fragment is not resumed or has no
        // activity.
        if (isResumed() && getLifecycleActivity() != null) {
            ErrorDialog.buildErrorDialog(getLifecycleActivity(), response).show();
            TrackerRegistry.getTracker().trackErrorEvent("global",
                    ErrorDialog.resolveErrorMessage(getLifecycleActivity(), response, null).toString());
        }
    }

    /**
     * Hook called with the access token after the session has been stored; the default does
     * nothing.
     */
    protected void onTConnectAuthorizeSuccessful(String jsonWebToken) {
    }

    private void executeTConnectAuthorizeRequest(String serverIdentifier, String authorizationCode) {
        // A missing id or code returns before any progress or lock is shown, so the screen stays
        // usable.
        if (serverIdentifier == null || authorizationCode == null) {
            return;
        }

        updateProgressBar(true, "");
        setViewEnabled(false);

        CodeExchangeRequest request = new CodeExchangeRequest(serverIdentifier, authorizationCode);
        DeviceStatusRequest postRequest = new DeviceStatusRequest(getLifecycleActivity(), request);

        // resetTask undoes the progress bar and the screen lock set just above.
        new AsyncHttpRequest(this) {
            @Override
            protected void onSuccess(Object response) {
                // The cast relies on DeviceStatusRequest producing a ConnectAuthResponse.
                ConnectAuthResponse connectAuthResponse = (ConnectAuthResponse) response;
                // The session is stored before the hook runs, so onTConnectAuthorizeSuccessful
                // sees a logged-in state.
                SessionManager.loginWithTConnect(getContext(), connectAuthResponse.getAccessToken(),
                        connectAuthResponse.getEmail(), connectAuthResponse.getFirstName(),
                        connectAuthResponse.getLastName());
                onTConnectAuthorizeSuccessful(connectAuthResponse.getAccessToken());
            }

            @Override
            protected void resetTask() {
                updateProgressBar(false, "");
                setViewEnabled(true);
            }
        }.execute(postRequest);
    }

    protected void saveCheckboxState(boolean checked) {
        // Saved under the same key that onCreateView reads as the checkbox's initial state.
        SharedPrefStore.saveBoolean(getLifecycleActivity(), MobileShopPrefKey.CHECKBOX_LOGIN, Boolean.valueOf(checked));
    }

    public void setTrackLoginButton(String trackLoginButton) {
        mTrackLoginButton = trackLoginButton;
    }

    public void setTrackForgotPasswordButton(String trackForgotPasswordButton) {
        mTrackForgotPasswordButton = trackForgotPasswordButton;
    }

    /**
     * Defaults to false; it is applied to each login request when executeLoginRequest builds it.
     */
    private boolean mDoAutoLogout;

    protected void executeLoginRequest(final String username, final String password,
            final boolean stayLoggedIn) {
        LoginRequest loginRequest = new LoginRequest(username, password);
        // The login payload is wrapped in a signed post request built through
        // RegistrationRequest.create.
        SignedPostRequest request = RegistrationRequest.create(getContext(), loginRequest);

        request.setAutoLogout(mDoAutoLogout);

        AuthFailureListener authFailureListener;

        authFailureListener = new AuthFailureListener() {
            @Override
            public void onUserAuthentificationWrong() {
                LogCat.w(TAG, "onUserAuthentificationWrong");
                HapticFeedbackHandler.performErrorHaptic(getView());

                // The screen is unlocked before the 401 is reported; the status object is built
                // here from the fixed code 401 and not taken from the response.
                onPostLogin();
                onWrongAuth(new HttpResponseStatus(401));
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onError(HttpResponseStatus err) {
                LogCat.w(TAG, "onErrorOccured status=" + err);
                // remember the username on a 403 response
                if (err.getStatusCode() == HttpResponseStatus.FORBIDDEN) {
                    // Only a forbidden response stores the attempted username in the session;
                    // other errors leave the stored username as it was.
                    SessionManager.setUsername(getContext(), username);
                }

                onPostLogin();
                // When the fragment is not resumed, the error is dropped after the screen is
                // unlocked, and nothing is shown or tracked.
                if (isResumed()) {
                    ErrorDialog.buildErrorDialog(getLifecycleActivity(), err).show();
                    TrackerRegistry.getTracker().trackErrorEvent("global",
                            ErrorDialog.resolveErrorMessage(getLifecycleActivity(), err, null).toString());
                }
            }
        };

        AsyncHttpRequest asyncRequest = new AsyncHttpRequest(authFailureListener, errorListener) {
            @Override
            protected void onSuccess(Object res) {
                LoginResponse response = (LoginResponse) res;
                LogCat.v(TAG, "handleLoginResponse response=" + response);
                // The session is stored before onPostLogin and onLoginSuccessfull, so both see the
                // user as logged in.
                SessionManager.loginWithAuthorization(getContext(), username, response.getAuthorizationTypes(), stayLoggedIn);

                // Backends that skip purchase confirmation mark it as confirmed right after login.
                if (BackendManager.getActiveBackend().hasSkipPurchaseConfirmation()) {
                    SessionManager.setPurchaseConfirmed(getLifecycleActivity(), true);
                }

                onPostLogin();
                onLoginSuccessfull(stayLoggedIn);
            }
        };
        asyncRequest.execute(request);
    }

    /**
     * Sets the auto-logout flag that is passed to the login request.
     *
     * @param autoLogout the auto-logout flag for the login request
     */
    protected void setAutoLogout(boolean autoLogout) {
        // Takes effect only for login requests built after this call.
        mDoAutoLogout = autoLogout;
    }


    /**
     * Called before an anonymous purchase is started.
     * The default implementation disables the login screen
     * (so that the user does not interact with it) and shows a progress bar overlay.
     */
    protected void onPreLogin() {
        setViewEnabled(false);
        updateProgressBar(true, "");
    }

    /**
     * Abstract method that is called when an anonymous
     * transaction should take place. The implementation is supposed to
     * trigger any UI required for a transaction without user registration.
     */
    protected abstract void doAnonymousPurchase();

    /**
     * Abstract method that is called when the login request was successful.
     *
     * @param stayLoggedIn whether the user stays logged in
     */
    protected abstract void onLoginSuccessfull(boolean stayLoggedIn);


    /**
     * Called when a login attempt has completed, regardless if successful or not.
     * The default implementation clears the last ticket sync, enables the login screen again,
     * removes any progress bar that might have been shown and syncs the storage.
     */
    protected void onPostLogin() {
        // When the fragment has no context by the time a response arrives, none of these steps
        // run, and the screen stays as it was.
        if (getContext() != null) {
            // clear the last ticket sync time
            SharedPrefStore.removeValue(getContext(), MobileShopPrefKey.LAST_TICKET_SYNC);

            setViewEnabled(true);
            updateProgressBar(false, "");
            // Re-enables the navigation controller, as well as the form and progress bar above.
            getNavigationController().setEnabled(true);
            StorageRepository repository = new StorageRepository();
            // Syncs stored data for the new login state after the last-sync time has been cleared.
            repository.syncStorage(getContext());
        }
    }

}
