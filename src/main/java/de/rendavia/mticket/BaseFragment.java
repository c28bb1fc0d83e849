/*
 * Shared base for the app's fragments, which must be attached to a TickeosActivity and reach
 * navigation and the back stack through it. Activity results are routed by request code: the
 * contact picker and its READ_CONTACTS permission flow, codes mapped to form fields from 0x2000
 * up, and a queue of deferred results that can be replayed later. The field mappings, the deferred
 * queue and a parked contact result are written to the saved state and read back in onCreate.
 * onPause records the login time, user name and auth type, and onResume compares them with the
 * session to close fragments whose user changed. Results go back to the target fragment with the
 * field and extras taken from this fragment's arguments.
 */
package de.rendavia.mticket;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;

import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.product.ProductIntentFactory;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.NavigationBar;
import de.rendavia.mticket.view.field.ViewType;
import de.tickeos.mobile.android.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * Base class for the app's fragments with shared helpers for starting
 * fragments, passing results and requesting permissions.
 */
public abstract class BaseFragment extends Fragment implements ErrorListener {

    /**
     * Argument key for the field this fragment serves; deliverResult copies the parcelable under
     * it into the result intent so the target can tell which field the result is for.
     */
    public static final String ARG_FIELD = BaseFragment.class.getName() + ".FIELD";

    private static final String TAG = "BaseFragment";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_FIELD_REQUESTS = BaseFragment.class.getName() + ".FIELD_REQUESTS";
    private static final String KEY_ACTIVITY_RESULTS = BaseFragment.class.getName() + ".ACTIVITY_RESULTS";
    private static final String KEY_CONTACTS_RESULT = BaseFragment.class.getName() + ".CONTACTS_RESULT";
    /**
     * Argument key whose parcelable deliverResult also copies into the result intent under the
     * same key.
     */
    public static final String EXTRA_EXTRAS = BaseFragment.class.getName() + ".EXTRAS";

    /**
     * Target request code that startFragment sets when the started fragment has no target yet.
     */
    public static final int DEFAULT_REQUEST_CODE = 0;

    private Timer mTimer;
    public TickeosActivity mActivity;
    private AlertDialog mDialog;
    /**
     * -1 means onPause has not run yet; checkAuthChanged skips its session-change test until a
     * real timestamp is stored here.
     */
    private long mLastLoginTime = -1;
    /**
     * Snapshot from onPause that checkAuthChanged compares with the current user name.
     */
    private String mLastUserName = null;

    private MobileShopAuthType mLastAuthType;

    /**
     * The list index of a request plus REQUEST_FIRST_FIELD is the request code sent out. Entries
     * are never removed, so a mapped code stays valid across recreation, because the list is saved
     * with the state.
     */
    private ArrayList<FieldRequest> mFieldRequests = null;
    /**
     * Results queued by deferActivityResult and delivered in insertion order by
     * replayDeferredActivityResults.
     */
    private ArrayDeque<ActivityResult> mDeferredActivityResults = null;
    /**
     * Contact picker result parked while READ_CONTACTS is being requested or the app settings are
     * open; it is cleared once it is processed or dropped.
     */
    private Intent mContactsResult;

    /**
     * Permissions collected by notifyFieldPermissionRequired, with no duplicates, until
     * requestRequiredPermissionsNow asks for all of them at once.
     */
    private ArrayList<String> mRequiredPermissions = null;

    public TextView mProgressbarText;
    public RelativeLayout mProgressbarHorizontal;

    private static final int REQUEST_CONTACT_PICKER = 20;
    private static final int REQUEST_PERM_READ_CONTACTS = 21;
    private static final int REQUEST_BUNDLED_PERMISSIONS = 22;
    private static final int REQUEST_PERMISSION_SETTINGS = 23;
    /**
     * 24 is the first value after the codes 20 to 23 that this class handles itself.
     */
    public static final int REQUEST_FIRST_SUB = 24;

    /**
     * Codes from here upward map to field requests: the third mapped request is sent as 0x2002.
     * onActivityResult only treats a code as mapped if its index lies within the current list.
     */
    private static final int REQUEST_FIRST_FIELD = 0x2000;

    /**
     * Called from onStart on every start, so each fragment resets the divider and bar elevation
     * that an earlier fragment may have changed.
     */
    protected void setupNavigation() {
        getNavigationController().showDivider();
        getNavigationController().restoreBarElevation();
    }

    /**
     * Returns the existing arguments, or creates an empty bundle, attaches it and returns it, so
     * callers can write into the result directly.
     */
    public Bundle initArguments() {
        Bundle args = getArguments();
        if (args == null) {
            // no arguments, therefore we need to create new ones
            args = new Bundle();
            setArguments(args);

        }
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.mContactsResult = savedInstanceState.getParcelable(KEY_CONTACTS_RESULT);
            this.mFieldRequests = savedInstanceState.getParcelableArrayList(KEY_FIELD_REQUESTS);
            // A Bundle cannot hold an ArrayDeque, so the queue is saved as a Parcelable array and
            // rebuilt here in the same order. If the key is missing or the array is empty, the
            // queue stays null.
            Parcelable[] ar = savedInstanceState.getParcelableArray(KEY_ACTIVITY_RESULTS);
            if ((ar != null) && (ar.length > 0)) {
                this.mDeferredActivityResults = new ArrayDeque<>();
                for (Parcelable p : ar) {
                    this.mDeferredActivityResults.add((ActivityResult)p);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is used by navigation, checkAuthChanged and startFragment, so any other kind
        // of host fails right away.
        if (context instanceof TickeosActivity) {
            mActivity = (TickeosActivity)context;
        } else {
            throw new RuntimeException("Activity must be of Type TickeosActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupNavigation();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAuthChanged();
    }

    @Override
    public void onPause() {
        // Only a login timestamp later than this value counts as a relogin in checkAuthChanged.
        this.mLastLoginTime = System.currentTimeMillis();
        try {
            // If the session has no user name, the previous snapshot is kept (null at first).
            this.mLastUserName = SessionManager.getUsername(this.getContext());
        } catch (NoUsernameException e) {
            LogCat.e(TAG, e.getMessage());
        }
        this.mLastAuthType = SessionManager.getAuthType(this.getContext());

        super.onPause();
    }

    public abstract boolean isAuthenticationRequired();

    @Override
    public void onStop() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null list is stored as null and read back as null in onCreate.
        outState.putParcelableArrayList(KEY_FIELD_REQUESTS, mFieldRequests);
        outState.putParcelable(KEY_CONTACTS_RESULT, mContactsResult);

        // The queue is written only when it is not empty, which matches onCreate leaving it null
        // when the key is absent.
        if ((this.mDeferredActivityResults != null) && (this.mDeferredActivityResults.size() > 0)) {
            outState.putParcelableArray(KEY_ACTIVITY_RESULTS,
                    this.mDeferredActivityResults
                            .toArray(new ActivityResult[this.mDeferredActivityResults.size()]));
        }
    }

    /**
     * Makes sure the fragment has an arguments bundle.
     */
    protected void instantiateArguments() {
        // Same effect as initArguments, without returning the bundle.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /* *********************************************************************************************
     * Stuff concerning target fragments and passing results
     * ******************************************************************************************** */

    /**
     * Delivers a result to the {@link #getTargetFragment()}.
     *
     * @param resultCode can be set to {@link Activity#RESULT_OK}
     * @param data       {@link Intent} containing the result of the operation
     */
    public void deliverResult(int resultCode, Intent data) {
        // Without a target fragment the result is only logged and dropped.
        if (getTargetFragment() != null) {
            // if the result does not contain the field extra and the arguments do,
            // insert it
            final Parcelable field =
                    getArguments() != null
                            ? getArguments().getParcelable(ARG_FIELD)
                            : null;
            // An intent is created only when there is something to attach, so a null result with
            // no field and no extras stays null.
            if (field != null) {
                if (data == null) {
                    data = new Intent();
                }
                data.putExtra(ARG_FIELD, field);
            }
            // if there are any extras, also insert
            final Parcelable extras =
                    getArguments() != null
                            ? getArguments().getParcelable(EXTRA_EXTRAS)
                            : null;
            if (extras != null) {
                if (data == null) {
                    data = new Intent();
                }
                data.putExtra(EXTRA_EXTRAS, extras);
            }

            // Calls the target's onActivityResult directly with the target request code, so the
            // target sees the result synchronously, before this fragment returns.
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        } else {
            LogCat.w(TAG, "deliverResult: target fragment is not set");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT_PICKER) {
            // When READ_CONTACTS is missing, checkContactsPermission parks the data and asks for
            // the permission, and the result is finished later in onRequestPermissionsResult.
            if ((resultCode == Activity.RESULT_OK) && checkContactsPermission(data)) {
                // use contacts directly if we already have permission!
                handleContactsResult(data);
            }
        } else if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            // Coming back from the app settings, the parked result gets one more try and is
            // cleared either way. It is used only if the permission has now been granted.
            if (this.mContactsResult != null) {
                Intent cr = this.mContactsResult;
                this.mContactsResult = null;
                if (ContextCompat.checkSelfPermission(this.getLifecycleActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    handleContactsResult(cr);
                }
            }
        } else {
            // Example: code 0x2001 gives index 1 and is handled only if at least two requests are
            // mapped. Negative or too-large indexes go to super.
            int requestIndex = requestCode - REQUEST_FIRST_FIELD;
            final int count = this.mFieldRequests == null ? 0 : this.mFieldRequests.size();
            if ((requestIndex >= 0) && (requestIndex < count)) {
                // mapped request code (field related)
                if (mFieldRequests != null) {
                    final FieldRequest request = mFieldRequests.get(requestIndex);
                    // Subclasses receive the original field identifier and the code passed to
                    // mapRequest, not the mapped code.
                    onFieldActivityResult(request.getIdent(), request.getCode(), resultCode, data);
                }
            } else {
                // unhandled request code, handle via super
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_PERM_READ_CONTACTS) {
            // An empty grantResults array, as with an interrupted request, is handled as a denial
            // and shows the dialog.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (this.mContactsResult != null) {
                    Intent cr = this.mContactsResult;
                    this.mContactsResult = null;
                    handleContactsResult(cr);
                }
            } else {
                // contact permission denied
                new AlertDialog.Builder(this.getContext())
                        .setTitle(R.string.tickeos_title_need_permission_contacts)
                        .setMessage(R.string.tickeos_msg_permission_required_fillwithcontactdata)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                BaseFragment.this.mContactsResult = null;
                            }
                        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseFragment.this.mContactsResult = null;
                    }
                })
                        .setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(ProductIntentFactory.createAppSettingsIntent(getContext()), REQUEST_PERMISSION_SETTINGS);
                            }
                        }).show();
            }
        }

        // Runs for every request code, including REQUEST_BUNDLED_PERMISSIONS, which is not handled
        // in this class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * An empty map from the loader counts as missing authorization: an error dialog is shown and
     * an error event tracked instead of calling onContactDataReceived.
     */
    private void handleContactsResult(Intent data) {
        final ContactDataLoader loader = new ContactDataLoader(data.getData(), getLifecycleActivity());
        final HashMap<String, String> result = loader.loadContact();
        if (result.isEmpty()) {
            // no authorization to retrieve contact data
            ErrorDialog.buildMessageResDialog(getLifecycleActivity(), R.string.error_read_contacts_no_authorization).show();
            TrackerRegistry.getTracker().trackErrorEvent("global", getString(R.string.error_read_contacts_no_authorization));
        } else {
            onContactDataReceived(result);
        }
    }

    /**
     * Returns true when READ_CONTACTS is held. Otherwise it parks the data, starts the permission
     * request and returns false so the caller does not read the contact now.
     */
    private boolean checkContactsPermission(Intent data) {
        if (ContextCompat.checkSelfPermission(this.getLifecycleActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // we have no permission
            this.mContactsResult = data;

            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERM_READ_CONTACTS);
            return false;
        }

        return true;
    }

    /**
     * Hook with no default action; subclasses get the loaded contact fields here.
     */
    protected void onContactDataReceived(HashMap<String, String> map) {

    }

    /**
     * Default for field results that a subclass does not handle: it only logs them.
     */
    public void onFieldActivityResult(FieldIdentifier fieldIdentifier, int requestCode, int resultCode, Intent data) {
        LogCat.w(TAG, "onFieldActivityResult: unhandled result: ident=" + fieldIdentifier + " code=" + requestCode);
    }

    /**
     * Open the ContactPicker so that the user can select a contact.
     */
    public void showContactPicker() {
        // The picked contact comes back to onActivityResult under REQUEST_CONTACT_PICKER.
        Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(contactPicker, REQUEST_CONTACT_PICKER);
        } catch (ActivityNotFoundException e) {
            // present user an error message for safety
            Toast.makeText(this.getLifecycleActivity(), R.string.tickeos_no_such_activity, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Will be called in {@link Fragment#onResume()}
     * It is used to check if the user changed in background,
     * if that's the case current fragment will be finished.
     */
    protected boolean checkAuthChanged() {
        // Only fragments that need a login are checked. A lost login pops the top back-stack entry
        // at once; otherwise a change of user is checked next.
        if (isAuthenticationRequired()) {

            if (!SessionManager.isAuthenticated(this.getLifecycleActivity())) {
                LogCat.e(TAG, "checkAuthChanged: not authenticated, but Fragment requires auth (this == " + this + ")");
                mActivity.getEosFragmentManager().popTopBackStack();
                return true;
            }

            MobileShopAuthType currentAuthType = SessionManager.getAuthType(this.getLifecycleActivity());

            String username;
            try {
                username = SessionManager.getUsername(mActivity);
            } catch (NoUsernameException e) {
                LogCat.e(TAG, e.getMessage());
                // A missing user name becomes "", which differs from any stored non-empty name.
                username = "";
            }

            // All conditions must hold: paused before, the last and current auth types are not
            // ANONYMOUS, the session login is newer than the pause, and the name differs. Example:
            // paused at 1000 as "a", relogin at 2000 as "b" pops; a relogin as "a" keeps the
            // fragment.
            if (mLastLoginTime > -1
                    && mLastAuthType != MobileShopAuthType.ANONYMOUS
                    && currentAuthType != null
                    && !currentAuthType.equals(MobileShopAuthType.ANONYMOUS)
                    && SessionManager.getLoginTimestamp(mActivity) > mLastLoginTime
                    && !username.equals(mLastUserName)) {
                // Session changed in background, therefore the current
                // fragment would show the wrong user.
                LogCat.e(TAG, "checkAuthChanged: user changed / relogin performed while Fragment was in background (this == " + this + ")");
                mActivity.getEosFragmentManager().popTopBackStack();
                // Returning true tells callers the back stack was popped.
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the given fragment via the fragment navigator.<br>
     * If the given fragment has no target fragment yet, the currently
     * running one will be set as target fragment.
     *
     * @param fragment Fragment which should be shown
     * @param tag      tag of the fragment
     */
    public void startFragment(Fragment fragment, String tag) {
        // An existing target is left alone, so a caller can route results elsewhere before
        // starting the fragment.
        if (fragment.getTargetFragment() == null) {
            fragment.setTargetFragment(this, DEFAULT_REQUEST_CODE);
        }

        mActivity.getEosFragmentManager().replaceFragmentAndBackStack(fragment, tag);
    }

    protected boolean hasArguments() {
        return (getArguments() != null);
    }

    /**
     * Returns null before onAttach has set mActivity.
     */
    public NavigationBar getNavigationController() {
        if (mActivity == null) {
            return null;
        } else {
            return mActivity.getNavigationController();
        }
    }

    /**
     * The activity this fragment is attached to, or null when detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Dereferences mActivity, so it needs the fragment to be attached first.
     */
    public FragmentNavigator getEosFragmentManager() {
        return this.mActivity.getEosFragmentManager();
    }

    /**
     * Queues a result for a later replayDeferredActivityResults call instead of handling it now.
     */
    public void deferActivityResult(int requestCode, int result, Intent data) {
        if (this.mDeferredActivityResults == null) {
            this.mDeferredActivityResults = new ArrayDeque<>();
        }
        this.mDeferredActivityResults.add(new ActivityResult(requestCode, result, data));
    }

    public void replayDeferredActivityResults() {
        if (this.mDeferredActivityResults != null) {
            // Only the results queued when the replay starts are delivered. A result deferred
            // again during the replay stays queued for the next call instead of being replayed in
            // an endless loop.
            int size = this.mDeferredActivityResults.size();
            while (size > 0) {
                final ActivityResult ar = this.mDeferredActivityResults.remove();
                onActivityResult(ar.getRequestCode(), ar.getResultCode(), ar.getData());
                size--;
            }
            if (this.mDeferredActivityResults.size() > 0) {
                // we've got some more results while processing old results
                LogCat.w(TAG, "replayDeferredActivityResults: results were deferred while replay");
            }
        }
    }

    /**
     * Drops all queued results without delivering them.
     */
    public void purgeDeferredActivityResults() {
        if (this.mDeferredActivityResults != null) {
            this.mDeferredActivityResults = null;
        }
    }

    /**
     * Sends the request with a mapped code so the result returns through onFieldActivityResult
     * with ident and code.
     */
    public void startActivityForResult(Intent request, FieldIdentifier ident, int code) {
        final int mappedCode = mapRequest(ident, code);
        startActivityForResult(request, mappedCode);
    }

    /**
     * indexOf compares with equals, so mapping an equal request again reuses its slot. Example:
     * (A,1) gives 0x2000, (B,1) gives 0x2001, and (A,1) again gives 0x2000 if the two are equal.
     */
    public int mapRequest(FieldIdentifier ident, int code) {
        if (mFieldRequests == null) {
            mFieldRequests = new ArrayList<>();
        }
        final FieldRequest request = new FieldRequest(ident, code);
        int idx = mFieldRequests.indexOf(request);
        if (idx < 0) {
            idx = mFieldRequests.size();
            mFieldRequests.add(request);
        }

        return REQUEST_FIRST_FIELD + idx;
    }

    public void notifyFieldPermissionRequired(String permission) {
        if (mRequiredPermissions == null) {
            mRequiredPermissions = new ArrayList<>();
        }
        if (!mRequiredPermissions.contains(permission)) {
            mRequiredPermissions.add(permission);
        }
    }

    /**
     * The list is cleared before the request, so permissions reported afterwards form a new batch.
     * The answer arrives under REQUEST_BUNDLED_PERMISSIONS.
     */
    public void requestRequiredPermissionsNow() {
        if ((mRequiredPermissions != null) && mRequiredPermissions.size() > 0) {
            final String[] ar = mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]);
            mRequiredPermissions.clear();
            requestPermissions(ar, REQUEST_BUNDLED_PERMISSIONS);
        }
    }

    public void updateProgressBar(final boolean visible, final String text) {
        if (mProgressbarText != null) {
            // View.post runs the update on the UI thread. The text is shown only when it has a
            // visible character; null or blank text hides the label.
            mProgressbarText.post(new Runnable() {
                @Override
                public void run() {
                    if ((text != null) && TextUtils.isGraphic(text)) {
                        mProgressbarText.setText(text);
                        mProgressbarText.setVisibility(View.VISIBLE);
                    } else {
                        mProgressbarText.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (mProgressbarHorizontal != null) {
            mProgressbarHorizontal.post(new Runnable() {
                @Override
                public void run() {
                    // Called before the visibility change so the change is animated.
                    progressbarAnimation();

                    if (visible) {
                        mProgressbarHorizontal.setVisibility(View.VISIBLE);
                    } else {
                        mProgressbarHorizontal.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void progressbarAnimation() {
        ViewGroup parent = (ViewGroup)mProgressbarHorizontal.getParent();
        // Running transitions on the parent end first, so a new transition starts from the final
        // state of the last one.
        TransitionManager.endTransitions(parent);
        TransitionManager.beginDelayedTransition(parent);
    }

    /**
     * Hook with no default action, for subclasses that react to field actions.
     */
    public void performFieldAction(String tag, ViewType viewType) {
    }

    @Override
    public void onError(final HttpResponseStatus status) {
        this.getNavigationController().setPrimaryButtonEnabled(true);

        Fragment fragment;
        if (getEosFragmentManager() != null) {
            // Only a visible fragment with the tag "ProductFragment" and one of the two product
            // types gets its loading state cleared.
            fragment = getEosFragmentManager().findFragment("ProductFragment");
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof ProductFragment) {
                    ((ProductFragment)fragment).setLoading(false);
                } else if (fragment instanceof ExternalProductFragment) {
                    ((ExternalProductFragment)fragment).setLoading(false);
                }
            }
        }

        // Only one error dialog is shown at a time. Errors that arrive while it is open get no
        // dialog and no tracking event.
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = ErrorDialog.buildErrorDialog(this.getContext(), status).show();
            TrackerRegistry.getTracker().trackErrorEvent("global", ErrorDialog.resolveErrorMessage(this.getContext(), status, null).toString());
        }
    }
}
