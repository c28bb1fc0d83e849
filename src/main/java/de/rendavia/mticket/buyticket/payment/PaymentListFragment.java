/*
 * Shows the user's payment methods as grouped, tappable rows, either to pick one for the current
 * cart or, in standalone mode, to manage stored methods. The list in categories comes from saved
 * state, from the cart's price response or from a backend request, and every change goes through
 * updateCategories and then refreshCategories, which rebuilds all row views. Taps go through
 * selectPayment to the summary, the parameter form or a direct register request. The context menu
 * captures the pressed method in selectedPayment for add, set-default and remove actions. Backend
 * replies and results from the parameter form feed new method lists back into the same rebuild
 * path.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.consent.ConsentUtils;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.imagecache.DrawableCache;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.payment.MethodsList;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.payment.PaymentMethodContainer;
import de.rendavia.mticket.model.payment.PaymentMethodsResponse;
import de.rendavia.mticket.model.payment.RedirectParameters;
import de.rendavia.mticket.model.payment.SelectedMethodHolder;
import de.rendavia.mticket.model.payment.SelectedMethodStore;
import de.rendavia.mticket.request.ticket.TicketListRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Besides row clicks, it reacts to finished resource files in onFinished and to newly cached
 * drawables in onDrawableLoaded, and both rebuild the rows.
 */
public class PaymentListFragment extends BasePaymentFragment implements AdapterView.OnItemClickListener, FileCallback, DrawableCache.DrawableCacheListener {
    private static final String TAG = "PaymentListFragment";

    /**
     * The key is prefixed with the class name, which keeps it distinct from other keys that share
     * the same saved-state bundle.
     */
    private static final String CATEGORIES_KEY = PaymentListFragment.class.getName() + ".CATEGORIES";

    /**
     * Kept from onCreateView because refreshCategories runs again later, from callbacks that
     * receive no inflater, and needs one to rebuild rows.
     */
    private LayoutInflater inflater;

    private View emptyView;
    private ProgressBar progressBar;
    private TextView progressText;
    private FeatureAvailabilityChecker paymentHelper;

    private LinearLayout paymentsContainer;

    /**
     * Null means nothing has been loaded yet, and onStart relies on that to decide whether a
     * standalone list must be fetched. An empty list means the methods were loaded and none could
     * be grouped.
     */
    private ArrayList<PaymentGroup> categories = null;

    /**
     * Set when a row's context menu is built and read in onContextItemSelected, because the menu
     * items carry only an id and not the method.
     */
    @Nullable
    private PaymentMethod selectedPayment;

    public PaymentListFragment() {
    }

    /**
     * The standalone flag selects between the two behaviours in onCreateView, onStart,
     * selectPayment, onActivityResult and buildCategories.
     */
    public PaymentListFragment(boolean standalone) {
        super(standalone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogCat.v(TAG, "onCreateView savedInstanceState=" + savedInstanceState);

        // A restored list takes precedence, so the cart data below is only used when nothing was
        // saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CATEGORIES_KEY)) {
                LogCat.v(TAG, "onActivityCreated restoring categories");
                this.categories = savedInstanceState.getParcelableArrayList(CATEGORIES_KEY);
            }
        }

        BuyResult result = getCartContextProvider().getCartContext().getCartPriceResponse();
        // In cart mode the groups are built from the methods in the cart's price response. In
        // standalone mode categories stay null here, so onStart loads them from the backend.
        if (this.categories == null && !this.isStandalone() && result != null) {
            this.categories = buildCategories(result.getPaymentMethods());
        }
        this.inflater = inflater;
        this.paymentHelper = new FeatureAvailabilityChecker(getContext());

        View rootView = inflater.inflate(R.layout.fragment_paymentlist, container, false);

        this.progressBar = rootView.findViewById(R.id.tickeos_progressbar_big_bar);
        this.progressText = rootView.findViewById(R.id.tickeos_progressbar_big_text);
        this.emptyView = rootView.findViewById(R.id.tickeos_paymentlist_empty);
        this.paymentsContainer = rootView.findViewById(R.id.tickeos_payments);
        this.mProgressbarHorizontal = rootView.findViewById(R.id.progressbar_horizontal);
        this.mProgressbarText = rootView.findViewById(R.id.progressbar_text);

        return rootView;
    }

    /**
     * Inflates one row per method into the group's container and sets its logo, texts, markers and
     * enabled look. Every row gets the same click handler, so availability is checked again on
     * each tap.
     */
    private void renderPaymentRows(LayoutInflater inflater, ViewGroup container,
            List<PaymentMethod> payments) {
        int size = payments.size();
        int pos = 0;
        for (final PaymentMethod payment : payments) {
            LinearLayout paymentView = (LinearLayout) inflater.inflate(
                    R.layout.fragment_paymentlist_row, container, false);
            // The tag lets onCreateContextMenu recover the method from the pressed row.
            paymentView.setTag(payment);
            container.addView(paymentView);
            // setup context menu
            registerForContextMenu(paymentView);
            PaymentLogoView logoView = paymentView.findViewById(R.id.tickeos_payment_logo);
            TextView nameView = paymentView.findViewById(R.id.tickeos_payment_name);
            TextView hintView = paymentView.findViewById(R.id.tickeos_payment_hint);
            TextView feeView = paymentView.findViewById(R.id.tickeos_payment_fee_hint);
            TextView defaultMarker = paymentView.findViewById(R.id.tickeos_payment_isdefault);
            TextView description = paymentView.findViewById(R.id.tickeos_payment_feature_desc);

            Drawable logo = loadPaymentLogo(payment);
            // Without a cached logo the row shows the generic unknown logo, and onDrawableLoaded
            // rebuilds the row once the real drawable arrives.
            if (logo != null) {
                logoView.setLogoDrawable(logo);
            } else {
                logoView.setLogoResource(R.drawable.payment_logo_unknown);
            }
            logoView.hideChecked();

            nameView.setText(payment.getName());
            if (payment.hasHintText()) {
                hintView.setText(payment.getHintText());
                hintView.setVisibility(View.VISIBLE);
            } else {
                hintView.setVisibility(View.GONE);
            }
            if (payment.hasFee() && payment.getFee().hasHintText()) {
                feeView.setText(payment.getFee().getHintText());
                feeView.setVisibility(View.VISIBLE);
            } else {
                feeView.setVisibility(View.GONE);
            }
            if (payment.isCustomerDefault()) {
                defaultMarker.setVisibility(View.VISIBLE);
            } else {
                defaultMarker.setVisibility(View.GONE);
            }

            // 0 means all needed features are available
            final int featureStatus = paymentHelper.evaluate(payment.getNeededFeatures());
            // The feature description is shown only when features are missing. A method that is
            // merely not selectable is greyed out, and its reason text is set but stays hidden.
            description.setVisibility(featureStatus != 0 ? View.VISIBLE : View.GONE);
            if (featureStatus != 0 || !payment.isSelectable()) {
                nameView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_description));
                // The logo is always set above before tinting, so the tint applies to the drawable
                // that was just assigned.
                logoView.setLogoTint(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_description));
                description.setText(paymentHelper.getReasonText());
            } else {
                nameView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_payment));
                logoView.clearLogoTint();
            }

            paymentView.setOnClickListener(view -> handlePaymentClick(payment, view));

            pos++;
            // pos counts the rows rendered so far. With 3 methods the third row reaches pos == 3
            // == size, so only the last row of each group loses its divider.
            if (pos == size) {
                View div = paymentView.findViewById(R.id.tickeos_divider);
                div.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Greyed rows still receive clicks, so the same feature and selectable checks used for
     * rendering are repeated here, and the tap is ignored if either fails.
     */
    private void handlePaymentClick(PaymentMethod payment, View view) {
        final int featureStatus = this.paymentHelper.evaluate(payment.getNeededFeatures());

        if (featureStatus != 0 || !payment.isSelectable()) {
            return;
        }

        // tracking event
        TrackerRegistry.getTracker()
                .trackListItemEvent(getString(R.string.tickeos_tracking_payment_list_listitem_payment), payment.getId());

        this.selectPayment(payment);
    }

    /**
     * Clears and rebuilds every group and row from categories. It returns early before
     * onCreateView has created the container.
     */
    private void refreshCategories() {
        if (paymentsContainer == null) {
            return;
        }

        // clears the container layout
        paymentsContainer.removeAllViews();
        // When the list is empty only the container is hidden. updateCategories is responsible for
        // showing emptyView in that case.
        if (categories != null && categories.size() > 0) {
            emptyView.setVisibility(View.GONE);
            for (PaymentGroup category : categories) {
                // get and inflate layoutBlock into container
                ViewGroup categoryContainer = getViewInflation(paymentsContainer, category.getTitle());
                ViewGroup categoryLinearLayout =
                        (ViewGroup) categoryContainer.findViewById(R.id.tickeos_layoutblock_inflation_area);

                renderPaymentRows(inflater, categoryLinearLayout, category.getPayments());
            }
        } else {
            paymentsContainer.setVisibility(View.GONE);
        }
    }

    // adds the backend's layout block (or the default one) to the container and fills in its headline
    private ViewGroup getViewInflation(ViewGroup container, String title) {
        // The block layout is resolved by name from the active backend. A resource id of 0 means
        // no such layout exists, so the default block is used instead.
        String layoutBlockName = BackendManager.getActiveBackend().getLayoutBlockFile();
        int layoutId = ResourceUtils.getResourceId(getResources(), layoutBlockName, "layout");
        if (layoutId == 0) {
            layoutId = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default", "layout");
        }
        // The container is searched for a view whose id equals the layout resource id, and a new
        // block is inflated and appended only when none is found.
        ViewGroup layoutBlock = (ViewGroup) container.findViewById(layoutId);
        if (layoutBlock == null) {
            layoutBlock = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutId, null, false);
            container.addView(layoutBlock);
        }
        ViewGroup headlineArea = (ViewGroup) layoutBlock.findViewById(R.id.tickeos_layoutblock_headLine);
        // A null title leaves the block without a headline.
        if (title != null) {
            String headlineBlockName = BackendManager.getActiveBackend().getLayoutBlockFile();
            int headlineId = ResourceUtils.getResourceId(getResources(), headlineBlockName + "_headline", "layout");
            if (headlineId == 0) {
                headlineId = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default_headline", "layout");
            }
            TextView headlineView = (AppCompatTextView) headlineArea.findViewById(headlineId);
            if (headlineView == null) {
                headlineView = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(headlineId, null, false);
                // Index 0 places the headline before any other children of the headline area.
                headlineArea.addView(headlineView, 0);
            }
            headlineView.setText(title);
        }
        return layoutBlock;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started and removed in onStop, so drawable callbacks do not
        // rebuild rows of a stopped fragment.
        DrawableCache.getInstance().addListener(this);

        // Standalone mode with no restored data fetches the list. Every other case already has
        // categories from saved state or from the cart.
        if (this.isStandalone() && this.categories == null) {
            loadPayments();
        } else {
            showPaymentList();
        }
    }

    @Override
    public void onStop() {
        DrawableCache.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are evaluated with the checker's current cache first. The cache is cleared
        // afterwards, so the next evaluation on a tap or rebuild checks the features again.
        refreshCategories();
        this.paymentHelper.clearCache();

        // The cast requires the host context to be an Activity.
        TrackerRegistry.getTracker().trackPageEvent((Activity)getContext(),getString(R.string.tickeos_tracking_view_payment_list));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(CATEGORIES_KEY, this.categories);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Registered before super.onAttach and removed after super.onDetach, so the resource
        // callback to onFinished is active for the whole attached period.
        TickeosLibraryFacade.addResourceListener(this);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        TickeosLibraryFacade.removeResourceListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 31 is the request code that openPaymentParameters passes to setTargetFragment, so this
        // branch handles results from the parameter form.
        if (requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {
                String action = data.getAction();
                if ((action != null) && (action.equals("de.tickeos.mobile.android.payment.added")
                        || action.equals("de.tickeos.mobile.android.payment.removed")
                        || action.equals("de.tickeos.mobile.android.payment.setdefault"))) {
                    // The form can return the complete updated method list, which is applied
                    // directly without a new request.
                    PaymentMethodContainer payments = data.getParcelableExtra("payment.list");
                    if (payments != null && payments.getMethods() != null) {
                        // we have a new categories structure with updated payment methods
                        updateCategories(payments.getMethods());

                        if (action.equals("de.tickeos.mobile.android.payment.added")) {
                            // automatically forward to summary screen if there is only one stored payment method
                            int sum = 0;
                            PaymentMethod single = null;
                            for (PaymentMethod pm : payments.getMethods()) {
                                if (pm.isStored()) {
                                    sum++;
                                    single = pm;
                                }
                            }
                            if (sum == 1 && !isStandalone()) {
                                openSummary(single);
                            }
                        }
                    } else {
                        // reset data and reload
                        this.categories = null;
                        if (isResumed()) {
                            loadPayments();
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setupNavigation() {
        this.getNavigationController().setTitle(this.getLifecycleActivity().getString(R.string.headline_payment_list));
        this.getNavigationController().refresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Rows carry their method as a tag, set in renderPaymentRows, and views without a method
        // tag get no entries.
        Object item = ((LinearLayout) v).getTag();
        if (item instanceof PaymentMethod) {
            // context menu on payment method item
            PaymentMethod pm = (PaymentMethod) item;

            this.selectedPayment = pm;

            // Item ids are Menu.NONE (0) for add, 1 for set default and 2 for remove, and these
            // must match the cases in onContextItemSelected.
            if (pm.isStorableStandalone() && !pm.isStored()) {
                menu.add(0, Menu.NONE, Menu.NONE, R.string.context_menu_add);
            }
            // Setting a default requires backend support, a method that allows it, a stored method
            // and one that is not already the customer default.
            if (BackendManager.getActiveBackend().hasDefaultPaymentSettable() && pm.isDefaultSettable() && pm.isStored() && !pm
                    .isCustomerDefault()) {
                menu.add(0, 1, 1, R.string.menu_set_default);
            }
            if (pm.isStored() && pm.isDeletable()) {
                menu.add(0, 2, 2, R.string.menu_remove);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getMenuInfo();

        // Uses the method captured when the menu was built, because the menu item only identifies
        // the action.
        final PaymentMethod payment = this.selectedPayment;

        switch (item.getItemId()) {
            case Menu.NONE: {
                // add payment method
                this.addPayment(payment);
                return true;
            }
            case 1: {
                // set default payment method
                WindowFlags.keepScreenOn(this.getLifecycleActivity());
                this.updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_setdefault));
                this.setDefaultPaymentMethod(payment);

                return true;
            }
            case 2: {
                // delete stored payment method
                WindowFlags.keepScreenOn(this.getLifecycleActivity());
                this.updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_remove));
                this.removePaymentMethod(payment);

                return true;
            }
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In this adapter path only missing features block the selection, and isSelectable is not
        // checked.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof PaymentMethod) {
            PaymentMethod payment = (PaymentMethod) item;

            final int featureStatus = this.paymentHelper.evaluate(payment.getNeededFeatures());

            // check if this payment is available
            if (featureStatus != 0) {
                return;
            }

            // tracking event
            TrackerRegistry.getTracker()
                    .trackListItemEvent(getString(R.string.tickeos_tracking_payment_list_listitem_payment), payment.getId());

            this.selectPayment(payment);
        } else {
            LogCat.e(TAG, "selectPayment: non-payment item clicked: item=" + item);
        }
    }

    /**
     * Example: in standalone mode a stored method opens its parameters, while an unstored method
     * that can be stored standalone is added. In cart mode a stored method, or one that cannot be
     * stored standalone, goes to the summary, and anything else is added first.
     */
    private void selectPayment(PaymentMethod payment) {
        // depending on this fragment's mode of operation, select the payment method
        if (this.isStandalone()) {
            if (payment.isStored()) {
                this.openPaymentParameters(payment);
            } else if (payment.isStorableStandalone()) {
                this.addPayment(payment);
            } else {
                LogCat.e(TAG, "selectPayment: no action for payment " + payment);
            }
        } else {
            if (payment.isStored() || !payment.isStorableStandalone()) {
                this.openSummary(payment);
            } else {
                this.addPayment(payment);
            }
        }
    }

    /**
     * Already stored methods are ignored. Otherwise the user either gets the parameter form or a
     * direct register request with only the device extras.
     */
    private void addPayment(PaymentMethod payment) {
        if (payment.isStored()) {
            return;
        }

        // since we just want to add a payment method, we can directly send the
        // request to the backend if the method does not need to display any
        // layout block
        if (payment.hasLayoutBlocks() && ConsentUtils.hasNonNeverConsent(payment.getLayoutBlocks())) {
            openPaymentParameters(payment);
        } else {
            // provoke an empty register request
            HashMap<String, String> parameters = new HashMap<>(3);
            PaymentExtrasBuilder.addPaymentExtras(mActivity, payment, parameters);

            WindowFlags.keepScreenOn(this.getLifecycleActivity());
            this.updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_add));
            // The request carries the method id plus whatever PaymentExtrasBuilder added, and its
            // reply arrives through handlePaymentList.
            this.submitPaymentBody(new RedirectParameters(payment.getId(), parameters));
        }
    }

    private void openPaymentParameters(PaymentMethod pm) {
        PaymentParameterFragment paymentToSelectFragment = new PaymentParameterFragment(pm, this.isStandalone());
        // The target fragment and code 31 route the form's result back to onActivityResult.
        paymentToSelectFragment.setTargetFragment(this, 31);
        this.getEosFragmentManager().addFragment(paymentToSelectFragment,
                "PaymentParameterFragment");
    }

    /**
     * Reuses a summary already on the back stack by handing it the method and popping back to it.
     * Otherwise the method is stored on the cart first, so a new summary can read it from there.
     */
    private void openSummary(PaymentMethod pm) {
        SummaryFragment summary = (SummaryFragment) this.getEosFragmentManager().findFragment(
                "SummaryFragment");
        if (summary != null) {
            summary.selectPayment(pm);
            this.getEosFragmentManager().popBackStackTo("SummaryFragment");
        } else {
            getCartContextProvider().getCartContext().setPayment(pm);
            this.getEosFragmentManager().addFragment(new SummaryFragment(), "SummaryFragment");
        }
    }

    /**
     * Hides both the list and the empty view while the progress spinner and its text are shown.
     * showPaymentList reverses this.
     */
    private void showLoadingState(int text) {
        this.paymentsContainer.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressText.setText(text);
        this.progressText.setVisibility(View.VISIBLE);
    }

    private void showPaymentList() {
        this.progressBar.setVisibility(View.GONE);
        this.progressText.setVisibility(View.GONE);
        this.paymentsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading state and sends the request. The response is expected to be a MethodsList
     * and is applied through handleMethodsList.
     */
    private void loadPayments() {
        updateProgressBar(true, "");

        this.showLoadingState(R.string.progress_paymentlist_load);

        TicketListRequest request = new TicketListRequest(this.mActivity);
        this.startRequest(new PaymentRequest(this) {

            @Override
            protected final void onSuccess(Object response) {
                MethodsList methods = (MethodsList) response;
                handleMethodsList(methods);
            }
        }, request);
    }

    /**
     * A null response is ignored, and the current list stays as it is.
     */
    public final void handleMethodsList(MethodsList methods) {
        if (methods == null) {
            return;
        }
        updateCategories(methods.getMethods());
    }

    /**
     * Rebuilds the groups and rows from a new method list and shows emptyView when no group
     * results. A null list changes nothing.
     */
    private void updateCategories(List<PaymentMethod> methods) {
        if (methods == null) {
            return;
        }
        this.categories = buildCategories(methods);
        refreshCategories();
        if (this.categories == null || this.categories.isEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        // inject into cart
        CartContext cart = getCartContextProvider().getCartContext();
        // The cart's methods are replaced only when the cart already holds some.
        if (cart != null && cart.hasPaymentMethods()) {
            cart.setPaymentMethods(methods);
        }
    }

    @Override
    public final boolean handlePaymentList(RedirectParameters params, PaymentMethodsResponse payment) {
        if (payment == null) {
            return false;
        }

        if (payment.hasErrors()) {
            StringBuilder sb = new StringBuilder();
            for (ValidationError ve : payment.getErrors()) {
                // Only invalid-field errors that carry a message are collected. For example, two
                // such errors with messages A and B produce "A\nB\n", while others add nothing, so
                // the dialog can be empty.
                if (ve.isFieldInvalid() && ve.hasErrorMessage()) {
                    sb.append(ve.getErrorMessage());
                    sb.append("\n");
                }
            }

            ErrorDialog.buildMessageDialog(this.mActivity, sb.toString()).show();
            TrackerRegistry.getTracker().trackErrorEvent("global", sb.toString());

            return false;
        }

        boolean result = super.handlePaymentList(params, payment);
        // update the payment lists when no browser is involved
        if (!payment.hasBrowser()) {
            // When a browser step is involved, the list is not rebuilt here.
            this.updateCategories(payment.getMethods());
        }

        return result;
    }

    @Override
    public final void showRemovedDialog(SelectedMethodHolder payment) {
        // Ends the progress and keep-screen-on state started for removal in onContextItemSelected,
        // then refreshes the list from the reply.
        this.updateProgressBar(false, "");
        WindowFlags.allowScreenOff(this.getLifecycleActivity());
        super.showRemovedDialog(payment);
        if (payment != null) {
            this.updateCategories(payment.getMethods());
        }
    }

    @Override
    public final void showSetDefaultDialog(SelectedMethodStore payment) {
        // Ends the progress and keep-screen-on state started for set-default, then refreshes the
        // list from the reply.
        this.updateProgressBar(false, "");
        WindowFlags.allowScreenOff(this.getLifecycleActivity());
        super.showSetDefaultDialog(payment);
        if (payment != null) {
            this.updateCategories(payment.getMethods());
        }
    }

    @Override
    protected final void onPaymentRequestCancelled() {
        this.updateProgressBar(false, "");
        WindowFlags.allowScreenOff(this.getLifecycleActivity());
        this.showPaymentList();
    }

    private ArrayList<PaymentGroup> buildCategories(List<PaymentMethod> methods) {
        // Null or empty input shows and tracks an error and yields an empty list, which
        // updateCategories turns into the visible empty view.
        if (methods == null || methods.size() <= 0) {
            ErrorDialog.buildMessageResDialog(this.mActivity, R.string.error_no_payment_methods).show();
            TrackerRegistry.getTracker().trackErrorEvent("global", this.getString(R.string.error_no_payment_methods));
            return new ArrayList<>();
        }

        // The flag passed to the grouper is true in cart mode and false in standalone mode.
        return PaymentGrouper.groupPayments(this.mActivity, !isStandalone(), methods);
    }

    @Override
    public final void onFinished(boolean success) {
        super.onFinished(success);
        refreshCategories();
    }

    @Override
    public final void onDrawableLoaded() {
        // A newly cached drawable causes a full rebuild, so rows that showed the unknown logo can
        // pick it up through loadPaymentLogo.
        this.refreshCategories();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
