/*
 * Shows a server-described list of connected clients and lets the user revoke them. On resume, if
 * no field handler exists yet, it fetches a layout via DeviceListRequest, renders its blocks into
 * blockContainer and wraps them in a SimpleFieldHandler. A "tconnect_revoke" field action writes
 * those fields into JSON, sends a DeviceUpdateRequest and re-renders from the blocks in the
 * response. Each request is kept in a field so a newer one can cancel it, and onPause cancels
 * both.
 */
package de.rendavia.mticket.fragment.tconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.auth.ErrorResponse;
import de.rendavia.mticket.model.auth.LayoutResponse;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.auth.DeviceListRequest;
import de.rendavia.mticket.request.auth.DeviceUpdateRequest;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.rendavia.mticket.view.field.ViewType;
import de.tickeos.mobile.android.R;

import java.util.List;

public class TConnectClientListFragment extends BaseFragment {

    /**
     * Non-null only while a request is pending; each request's resetTask sets its field back to
     * null.
     */
    AsyncHttpRequest<LayoutResponse> clientListRequest;
    AsyncHttpRequest<ErrorResponse> revokeRequest;

    /**
     * Set only after a successful load, so later resumes skip the fetch; after a failed load it
     * stays null and the next resume retries.
     */
    FieldHandler clientView;

    /** Blocks layout */
    ViewGroup blockContainer;
    /** Empty view */
    View emptyView;
    /** Loading spinner */
    View loadingSpinner;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tickeos_fragment_tconnectlist, container, false);

        blockContainer = view.findViewById(R.id.blocks);
        emptyView = view.findViewById(R.id.empty);
        loadingSpinner = view.findViewById(R.id.spinner_loading);
        // These progress fields are declared in a superclass and assigned here so
        // updateProgressBar drives this layout's bar.
        mProgressbarHorizontal = view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = view.findViewById(R.id.progressbar_text);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.tickeos_headline_tconnect_permissions);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (clientView == null) {
            DeviceListRequest request = new DeviceListRequest(getContext());

            // Cancels a load still pending so two responses cannot both render into
            // blockContainer.
            if (clientListRequest != null) {
                clientListRequest.cancel();
            }
            updateProgressBar(true, "");
            loadingSpinner.setVisibility(View.VISIBLE);
            clientListRequest = new AsyncHttpRequest<LayoutResponse>(this) {
                @Override
                protected void resetTask() {
                    // Hides progress and the spinner and frees the field, so a later onPause finds
                    // no pending request to cancel.
                    TConnectClientListFragment.this.updateProgressBar(false, "");
                    loadingSpinner.setVisibility(View.GONE);
                    clientListRequest = null;
                }

                @Override
                protected void onSuccess(LayoutResponse layoutResponse) {
                    List blocks = layoutResponse.getLayoutBlocks();

                    // An empty block list shows the empty view instead of the container; old views
                    // are removed either way so stale rows never remain.
                    if (blocks.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        blockContainer.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        blockContainer.setVisibility(View.VISIBLE);
                    }
                    blockContainer.removeAllViews();

                    LayoutBlockManager layoutBlockManager = new LayoutBlockManager(TConnectClientListFragment.this, blockContainer, false);
                    layoutBlockManager.addBlocks(blocks);

                    // Setting clientView here stops later onResume calls from refetching and
                    // enables the revoke action.
                    clientView = new SimpleFieldHandler(TConnectClientListFragment.this.getContext(), layoutBlockManager.getBlocks());
                }
            }.execute(request);
        }
    }

    @Override
    public void onPause() {
        if (clientListRequest != null) {
            clientListRequest.cancel();
        }
        if (revokeRequest != null) {
            revokeRequest.cancel();
        }
        super.onPause();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void performFieldAction(String action, ViewType viewType) {
        if ("tconnect_revoke".equals(action)) {
            // Revoke is ignored until the list has rendered, since there are no fields to send
            // yet.
            if (clientView != null) {
                JsonObject data = new JsonObject();
                // Collects the current values of the rendered fields into the JSON body of the
                // update request.
                clientView.writeFields(data, false, false);
                if (revokeRequest != null) {
                    revokeRequest.cancel();
                }

                DeviceUpdateRequest request = new DeviceUpdateRequest(getContext(), data);
                revokeRequest = new AsyncHttpRequest<ErrorResponse>(this) {
                    @Override
                    protected void resetTask() {
                        // Only the field is cleared; this request shows no progress bar to undo.
                        revokeRequest = null;
                    }

                    @Override
                    protected void onSuccess(ErrorResponse response) {
                        Toast.makeText(TConnectClientListFragment.this.getContext(), response.getMessage(), Toast.LENGTH_LONG).show();

                        // The response carries the updated layout, which replaces the old one
                        // exactly as the list request's onSuccess does.
                        List blocks = response.getLayoutBlocks();

                        if (blocks.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            blockContainer.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            blockContainer.setVisibility(View.VISIBLE);
                        }
                        blockContainer.removeAllViews();

                        LayoutBlockManager layoutBlockManager = new LayoutBlockManager(TConnectClientListFragment.this, blockContainer, false);
                        layoutBlockManager.addBlocks(blocks);

                        clientView = new SimpleFieldHandler(TConnectClientListFragment.this.getContext(), layoutBlockManager.getBlocks());
                    }
                }.execute(request);
            }
        } else {
            // Any other action goes to BaseFragment's handling.
            super.performFieldAction(action, viewType);
        }
    }
}
