/*
 * Shows a configurable, grouped list of options built from the option structure that a subclass
 * returns from getOptionStructure, usually read with readOptionFile and trimmed with
 * filterOptionStructureObjects. refreshList clears the container and inflates one layout block per
 * group visible for the current auth type, each with an optional headline and one row per visible
 * item. Clicking a row calls the item's onAction with this fragment. The list is rebuilt in
 * onResume and after login or logout, and the login listener is registered only between onResume
 * and onPause. Results of the password screen started by enableFingerprint are written to shared
 * preferences and the session state in onActivityResult.
 */
package de.rendavia.mticket.options;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import de.rendavia.mticket.BaseDialog;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.debug.DebugPagerFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.util.AppInfo;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.tickeos.mobile.android.R;

import java.util.Iterator;

/**
 * Base fragment for option lists.
 * <p>
 * The options are read from a configuration file.
 */
public abstract class BaseOptionFragment extends BaseFragment implements AdapterView.OnItemClickListener, TickeosLibraryLoginEventListener, LoginOptionItem.LoginOptionItemListener {

    /**
     * For logging.
     */
    public static final String TAG = "BaseOptionFragment";

    /**
     * Used as request code for the password query at unlocking the fingerprint.
     */
    private static final int REQUEST_FINGERPRINT_PASSWORD = 24;

    /**
     * the requestcode which should be used for starting a fragment with this as target
     */
    public static final int REQUEST_FIRST_SUB = 25;

    /**
     * Filename for the tickeos default layout block
     */
    private static final String TICKEOS_LAYOUTBLOCK_FILENAME = "tickeos_layoutblock_default";

    /**
     * Filename for the tickeos headline default layout
     */
    private static final String TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME = "tickeos_layoutblock_default_headline";

    /**
     * the container to inflate the layouts in
     */
    private ViewGroup mInfaltionContainer;

    private TextView mFooterText;

    /**
     * Calls setHasOptionsMenu(true) so that onCreateOptionsMenu is invoked for this fragment;
     * subclasses such as InfoOptionFragment rely on that to edit the menu.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself; the option blocks are added to the container found below, not to this root.
        View view = inflater.inflate(R.layout.fragment_list_information, container, false);
        mInfaltionContainer = (ViewGroup) view.findViewById(R.id.eos_info_options_container);
        mFooterText = (TextView) view.findViewById(R.id.tickeos_listview_footer);

        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // Must run after mFooterText is assigned; initFooter returns early when the layout has no
        // footer view.
        initFooter();

        return view;
    }

    /**
     * Deletes the list items based on the current situation:
     * items whose required licence is not active or whose required backend is not the active one,
     * and groups that end up empty.
     *
     * @param structure the information about the parsed option file to show in the list
     */
    @SuppressLint("MissingPermission")
    protected void filterOptionStructureObjects(final OptionStructure structure) {
        // The active backend is read once and every item is checked against it.
        Backend backend = BackendManager.getActiveBackend();

        // Explicit iterators are used so entries can be removed while the lists are walked;
        // removing through the lists inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<OptionGroup> groupIterator = structure.getOptionGroups().iterator();
        while (groupIterator.hasNext()) {
            OptionGroup group = groupIterator.next();

            Iterator<BaseOptionItem> itemIterator = group.getItems().iterator();
            while (itemIterator.hasNext()) {
                BaseOptionItem item = itemIterator.next();

                // An item is dropped if its licence is not active for this backend, or if it names
                // a required backend whose identifier differs from the active one; items with no
                // required backend pass the second test.
                if (!item.isRequiredLicenceActive(backend)) {
                    itemIterator.remove();
                } else if (item.getRequiredBackend() != null && (!backend.getIdentifier().equals(item.getRequiredBackend()))) {
                    itemIterator.remove();
                }
            }

            // Groups are dropped once filtering has emptied them. For example, a group whose two
            // items both require another backend loses both items and then disappears.
            if (group.getItems().isEmpty()) {
                groupIterator.remove();
            }
        }
    }

    /**
     * Updates the list based on the current Authentication type
     */
    public void refreshList() {
        // Removing every child first lets this run repeatedly, from onResume and the login
        // callbacks, without duplicating blocks. groupCount rises only for visible groups, so each
        // block's child index equals its position among the visible groups.
        mInfaltionContainer.removeAllViews();

        OptionStructure structure = getOptionStructure();
        int groupCount = 0;
        for (OptionGroup group : structure.getOptionGroups()) {
            if (group.isVisible(SessionManager.getAuthType(getContext()))) {
                inflateOptionGroup(mInfaltionContainer, group, groupCount++);
            }
        }
    }

    /**
     * Rebuilds only the block of the visible group that holds the given item, matched with equals.
     * It assumes the container was filled by refreshList with the same structure and auth type, so
     * counting visible groups gives the block's child index.
     */
    public void refreshListItemGroup(final BaseOptionItem item) {
        OptionStructure structure = getOptionStructure();
        int groupCount = 0;
        for (OptionGroup group : structure.getOptionGroups()) {
            if (group.isVisible(SessionManager.getAuthType(getContext()))) {
                for (BaseOptionItem basicItem : group.getItems()) {
                    if (basicItem.equals(item)) {
                        mInfaltionContainer.removeViewAt(groupCount);
                        inflateOptionGroup(mInfaltionContainer, group, groupCount);
                    }
                }
                // Counted for every visible group, matched or not. For example, with groups A
                // hidden, B visible and C visible, an item in C gives index 1, so the view at 1 is
                // removed and the group is inflated again at 1.
                groupCount++;
            }
        }
    }

    /**
     * Inflates the LayoutBlock and the headline of the OptionGroup
     *
     * @param container  where inflates the LayoutBlock
     * @param optionGroup the OptionGroup to inflate
     * @param orderIndex the index for the inflation
     */
    private void inflateOptionGroup(final ViewGroup container, final OptionGroup optionGroup, final int orderIndex) {

        // The active backend names the layout block resource; a lookup result of 0 means no such
        // layout exists, and the default block layout is used instead.
        final String layoutBlockFile = BackendManager.getActiveBackend().getLayoutBlockFile();

        int resId = ResourceUtils.getResourceId(getResources(), layoutBlockFile, "layout");

        if (resId == 0) {
            resId = ResourceUtils.getResourceId(getResources(), TICKEOS_LAYOUTBLOCK_FILENAME, "layout");
        }

        // Searches for an existing view whose id equals the layout's resource id. A block is
        // inflated and inserted at orderIndex only when none is found.
        ViewGroup viewGroup = container.findViewById(resId);

        if (viewGroup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            viewGroup = (ViewGroup) layoutInflater.inflate(resId, null, false);
            container.addView(viewGroup, orderIndex);
        }

        final ViewGroup insertContainer = viewGroup.findViewById(R.id.tickeos_layoutblock_inflation_area);
        final ViewGroup headLineContainer = viewGroup.findViewById(R.id.tickeos_layoutblock_headLine);

        // A headline is added only when the name is non-null and contains at least one
        // non-whitespace character.
        if (optionGroup.getName() != null) {
            if (TextUtils.isGraphic(optionGroup.getName())) {
                insertHeadline(headLineContainer, optionGroup.getName());
            }
        }

        inflateOptionItems(insertContainer, optionGroup);
    }

    /**
     * Inflates the LayoutBlock headline and inserts it into the container.
     *
     * @param container group container
     * @param name      Headline of the group
     */
    private void insertHeadline(final ViewGroup container, final CharSequence name) {
        final String layoutBlockFile = BackendManager.getActiveBackend().getLayoutBlockFile();

        // The headline layout name is the block file name plus "_headline", so "x" becomes
        // "x_headline"; the default headline layout is used when that does not exist.
        int headlineResId = ResourceUtils.getResourceId(getResources(), layoutBlockFile + "_headline", "layout");
        if (headlineResId == 0) {
            headlineResId = ResourceUtils.getResourceId(getResources(), TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME, "layout");
        }

        AppCompatTextView headerTextView;
        headerTextView = container.findViewById(headlineResId);

        // A headline view already present under that id is reused and only its text is replaced; a
        // new one is inserted at index 0, above the rest of the headline container.
        if (headerTextView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            headerTextView = (AppCompatTextView) layoutInflater.inflate(headlineResId, null, false);

            container.addView(headerTextView, 0);
        }

        headerTextView.setText(name);
    }

    /**
     * Inflates the item views and inserts them into the container.
     *
     * @param parent Parent view.
     * @param group  {@link OptionGroup}
     */
    private void inflateOptionItems(final ViewGroup parent, final OptionGroup group) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // count counts only the rows actually added, but it is compared with the size of the
        // group's whole item list, hidden items included.
        int count = 0;
        for (final BaseOptionItem item : group.getItems()) {

            if (item.isVisible(SessionManager.getAuthType(getContext()))) {
                ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.info_group_row, parent, false);

                parent.addView(layout);

                // The item is updated before its text, info, icon and checkbox state are read
                // below.
                item.update();

                TextView tvLabel = layout.findViewById(R.id.info_group_child_name);
                tvLabel.setText(item.getText());

                TextView tvInfo = layout.findViewById(R.id.info_group_child_hint);
                CharSequence text = item.getInfo();
                // The hint row is hidden with GONE rather than left empty when the info text is
                // not printable, so it takes no space.
                if (GraphicChecker.isPrintable(text)) {
                    tvInfo.setText(text);
                    tvInfo.setVisibility(View.VISIBLE);
                } else {
                    tvInfo.setVisibility(View.GONE);
                }

                ImageView ivIcon = layout.findViewById(R.id.info_group_icon);
                if (item.hasIcon()) {
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setAdjustViewBounds(true);
                    ivIcon.setImageDrawable(item.getIconDrawable());
                } else {
                    ivIcon.setVisibility(View.GONE);
                }

                // checkbox state 0 hides the checkbox, state 2 shows it checked
                CompoundButton cbState = layout.findViewById(R.id.info_checkbox);
                int checkboxState = item.getCheckboxState();
                cbState.setVisibility(checkboxState != 0 ? View.VISIBLE : View.GONE);
                // Any non-zero state other than 2, such as 1, leaves the box visible but
                // unchecked.
                cbState.setChecked(checkboxState == 2);

                // The whole row is clickable, and the lambda captures this row's item, so each row
                // dispatches to its own item.
                layout.setOnClickListener(view -> item.onAction(this));
                count++;
                // The divider is hidden on the row where count reaches the total item count. With
                // three items that are all visible, the third row has no divider.
                if (count == group.getItems().size()) {
                    layout.findViewById(R.id.tickeos_divider).setVisibility(View.GONE);
                }

            }
        }

    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // Resets navigation after the superclass setup; subclasses call super first and then set
        // their own title on the reset controller.
        getNavigationController().reset();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Result of the password screen started by enableFingerprint. On RESULT_OK,
            // fingerprint confirmation is switched on, the purchase confirmation checkbox is
            // switched off, and the confirmed-purchase state is reset; any other result code
            // leaves all three unchanged.
            case REQUEST_FINGERPRINT_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, Boolean.TRUE);
                    SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, Boolean.FALSE);
                    SessionManager.resetPurchaseConfirmed(getContext(), true);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume so that it reflects the auth state and backend
        // current at that time.
        refreshListOnUiThread();

        TickeosLibraryFacade.addLoginListener(this);
    }

    @CallSuper
    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so login events stop reaching the fragment
        // while it is paused.
        TickeosLibraryFacade.removeLoginListener(this);
        super.onPause();
    }

    @NonNull
    protected OptionStructure readOptionFile(final String backendOptionFile, final String fallbackFile) {
        // This fragment is handed to the reader together with the hosting activity and both file
        // names; the result is declared non-null.
        OptionFileReader reader = new OptionFileReader(getLifecycleActivity(), backendOptionFile, fallbackFile, this);
        return reader.getOptionStructure();
    }

    /**
     * Builds the option structure to show in the list.
     *
     * @return structure
     */
    protected abstract OptionStructure getOptionStructure();

    private void initFooter() {
        if (mFooterText == null) {
            return;
        }
        final String versionName = AppInfo.getVersionName(getLifecycleActivity());
        final String tickeosName = getResources().getString(R.string.tickeos);
        final String commitHash = getResources().getString(R.string.tickeos_commithash_mticket);
        final Backend backend = BackendManager.getActiveBackend();

        // Footer layout is "<name> <backend display name>" on the first line and "<api version>
        // (<app version>) <commit hash>" on the second.
        mFooterText.setText(tickeosName + " " + backend.getDisplayName() + "\n" +
                Backend.getApiVersion() + " (" + versionName + ") " + commitHash);

        // A long press opens the debug pager; returning true consumes the press so no normal click
        // follows.
        mFooterText.setOnLongClickListener(view -> {
            getEosFragmentManager().addFragment(new DebugPagerFragment(), "DebugPagerFragment");
            return true;
        });
    }

    /**
     * This method is called when an item is clicked ("selected") in the ListView.
     * This will be forwarded to the BaseOptionItem the user has clicked on.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // Entries that are not BaseOptionItem instances are ignored.
        Object objectClicked = parent.getItemAtPosition(pos);
        if (objectClicked instanceof BaseOptionItem) {
            ((BaseOptionItem) objectClicked).onAction(this);
        }
    }

    @Override
    public void loginUser() {
        getEosFragmentManager().replaceFragment(new LoginFragment(), "LoginFragment");
    }

    @Override
    public void logoutUser() {
        // Nothing happens unless a user is authenticated. The screen-on flag and the progress bar
        // set here are cleared again in onUserLoggedOut.
        if (SessionManager.isUserAuthenticated(getContext())) {
            WindowFlags.keepScreenOn(getLifecycleActivity());
            updateProgressBar(true, getString(R.string.dialog_progress_wait_logout));

            SessionManager.sendLogoutRequest(getContext());
        }
    }

    public void enableFingerprint() {
        final Fragment fragment = new PasswordConfirmationFragment();
        // The request code set here routes the password screen's result to the
        // REQUEST_FINGERPRINT_PASSWORD branch of onActivityResult.
        fragment.setTargetFragment(this, REQUEST_FINGERPRINT_PASSWORD);
        startFragment(fragment, null);
    }

    public void requestPermissions(final String[] permissions) {
        // Shorthand that requests the permissions with request code 0.
        requestPermissions(permissions, 0);
    }

    @Override
    public void onUserLoggedIn() {
        // Login callbacks may arrive on any thread, so the refresh is routed through the UI-thread
        // check.
        refreshListOnUiThread();
    }

    private boolean onMainUIThread() {
        // True when the current thread is the main looper's thread, the only thread on which views
        // may be changed.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void refreshListOnUiThread() {
        if (onMainUIThread()) {
            refreshList();
        } else {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    @Override
    public void onUserLoggedOut() {
        // All work is posted to the UI thread. It hides the progress bar and clears the screen-on
        // flag from logoutUser, rebuilds the list (the refresh runs directly, since this is
        // already the main thread), and shows a logout info dialog whose neutral button listener
        // has an empty body.
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressBar(false, "");
                WindowFlags.allowScreenOff(getLifecycleActivity());

                refreshListOnUiThread();

                BaseDialog.addNeutralButton(
                        InfoDialog.createInfoBuilder(mActivity)
                                .setTitle(R.string.logout_success)
                                .setMessage(R.string.logout_msg),
                        R.string.dialog_set,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        }).show();
            }
        });
    }
}
