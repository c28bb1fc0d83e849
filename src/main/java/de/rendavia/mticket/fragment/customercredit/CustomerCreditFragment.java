package de.rendavia.mticket.fragment.customercredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.customer.LayoutBlockList;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerInfoRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

/**
 * Fragment that executes a customer-info-request to fetch the credit
 * information of the currently logged in user and displays it as layout blocks.
 */
public class CustomerCreditFragment extends BaseFragment {

    protected ProgressBar progressBar;
    protected TextView progressText;

    protected LayoutBlockList customerCredit;
    protected LinearLayout inflationArea;

    private ArrayList<LayoutBlockView> creditItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_customer_credit, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.tickeos_progressbar_big_bar);
        progressText = (TextView) v.findViewById(R.id.tickeos_progressbar_big_text);
        inflationArea = (LinearLayout) v.findViewById(R.id.tickeos_customer_credit_inflation_area);

        // These two fields are inherited and used by updateProgressBar, so they must be bound
        // before onStart calls it.
        mProgressbarHorizontal = (RelativeLayout) v.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) v.findViewById(R.id.progressbar_text);
        return v;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_customer_credit);
        getNavigationController().updateNavigation();
    }

    @Override
    public void onStart() {
        super.onStart();

        // disable navigation while loading
        getNavigationController().setNavigationEnabled(false);
        // Navigation is disabled before the request starts and re-enabled in onSuccess or onFailure
        // after the visibility check.
        updateProgressBar(true,"");
        // show progressbar with text and hide the content layout while we load
        final int progressbarText = R.string.progress_passwordchange_fields;
        // Content stays hidden until showContent runs, so a second start never shows the previous
        // blocks during loading.
        inflationArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(progressbarText);
        progressText.setVisibility(View.VISIBLE);

        // Create CustomerInfo-Request
        final CustomerInfoRequest request = new CustomerInfoRequest(mActivity);
        // and execute it AsyncTask-style
        (new HttpRequestTask<>(loadCallback)).execute(request);
    }

    // call to setup the UI (on successful load)
    public final void showContent() {
        // show content area
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        inflationArea.setVisibility(View.VISIBLE);
    }

    /**
     * Customer credit is only available to logged-in users.
     */
    @Override
    public boolean isAuthenticationRequired() {
        // Returning true makes this screen require a logged-in user.
        return true;
    }

    /**
     * Runs on the request's result; each onStart issues a new request, so this can be invoked once
     * per start while the fragment is reused.
     */
    private final HttpRequestTask.ResultListener<LayoutBlockList> loadCallback = new HttpRequestTask.ResultListener<LayoutBlockList>() {
        // When the request finished, we can get the
        // LayoutBlockList from the result
        @Override
        public final void onSuccess(final Result2<LayoutBlockList> result) {
            // A result arriving after the fragment left the screen is dropped entirely, so
            // navigation stays disabled and the progress views stay as set in onStart until the
            // next start.
            if (!isVisible())
                return;
            showContent();
            updateProgressBar(false,"");
            // always re-enable navigation
            getNavigationController().setNavigationEnabled(true);
            // if there is a response from the server
            if (result.getResponse() != null) {
                // Get Status from Response.
                final HttpResponseStatus httpResponseStatus = result.getResponse().getStatus();
                // if the status code was successful...
                if (httpResponseStatus.getStatusCode() == HttpResponseStatus.OK) {

                    // save the credit data into our local field
                    customerCredit = result.getData();
                    // Old blocks are removed before the null check, so an empty 200 response
                    // leaves the area blank rather than showing stale credit data.
                    inflationArea.removeAllViews();
                    // creditItems mirrors the children of inflationArea; both are cleared together
                    // and filled together in the loop below.
                    creditItems.clear();
                    if (customerCredit == null) {
                        LogCat.e(CustomerCreditFragment.class.getSimpleName(), "Server returning invalid response");
                        return;
                    }
                    // we can now show the credit data in
                    // the UI:

                    // CREDIT items:
                    for (LayoutForm form : customerCredit.getLayoutBlocks()) {
                        // The fragment itself is passed as the owner of each block; the final
                        // false argument is forwarded unchanged.
                        final LayoutBlockView v = new LayoutBlockView(getLifecycleActivity(), form,
                                CustomerCreditFragment.this, false);
                        creditItems.add(v);
                        inflationArea.addView(v);
                    }

                } else {
                    // request was not successful ->
                    // show an error-alert based on the error in the
                    // httpResponeStatus
                    ErrorDialog.buildErrorDialog(mActivity, httpResponseStatus).show();
                    // The error is tracked under the "global" category with the resolved message
                    // text, in addition to the dialog shown to the user.
                    TrackerRegistry.getTracker().trackErrorEvent("global",
                            ErrorDialog.resolveErrorMessage(getLifecycleActivity(), httpResponseStatus, null).toString());
                }
            } else {
                // No dialog is shown here: with no response the progress views are already hidden
                // and navigation re-enabled, leaving an empty content area.
                LogCat.e(CustomerCreditFragment.class.getSimpleName(), "reponse object is NULL!");
            }
        }

        // Failures during the request execution hide the progress views and re-enable navigation.
        @Override
        public final void onFailure() {
            if (!isVisible())
                return;
            LogCat.e(CustomerCreditFragment.class.getSimpleName(), "credit request failed");
            showContent();
            updateProgressBar(false,"");
            getNavigationController().setNavigationEnabled(true);
        }
    };
}
