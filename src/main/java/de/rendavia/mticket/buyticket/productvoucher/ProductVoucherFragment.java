/*
 * Lets the user redeem a product voucher, either typed in or read from a scanned link. The code is
 * added as an extra voucher group to a copy of the shared cart, and the copy is sent in a
 * confirmation price request. On success, the copy and the response replace the global cart state.
 * The voucher's products are then looked up in the local product table: one product opens its
 * product screen, several are offered in a choice dialog, and a product already in the cart leads
 * to the summary instead. A scanned link is passed through shared preferences: onActivityResult
 * stores it, onStart reads it, and onStop clears it.
 */
package de.rendavia.mticket.buyticket.productvoucher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.rendavia.callback.Callbacks;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.barcodescanner.BarcodeScannerFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.Cart;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.cart.ProductGroup;
import de.rendavia.mticket.model.cart.ProductRef;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.confirm.ConfirmationRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.mticket.view.buttons.ThemeButton;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProductVoucherFragment extends BaseCartFragment implements View.OnClickListener, Callbacks.ResponseListener {

    /**
     * Tag passed to every LogCat call in this class.
     */
    private static final String LOG_TAG = "ProductVoucherFragment";

    /**
     * Request code given to the scanner fragment as its target request code and matched again in
     * onActivityResult; it differs from the camera permission request code 250 used below.
     */
    private static int barcodeRequestCode = 30;
    /**
     * Cached root view; once it is set, onCreateView returns it at once, so the layout is inflated
     * and the listeners are attached only once per fragment instance.
     */
    private View rootView;
    TextView voucherEditText;
    /**
     * Copy of the global cart request body with the entered voucher added; it replaces the global
     * request body only in onSuccess, and only when the response carries no validation errors.
     */
    CartState cartPriceRequestBody;
    /**
     * Request currently in flight; resetTask compares itself against this field so that only the
     * latest request clears it and the progress UI.
     */
    AsyncHttpRequest<BuyResult> cartPriceRequest;
    private List<CategoryItem> vouchers;
    private ThemeButton proceedButton;
    /**
     * Code last submitted or taken from a link; onSuccess looks for a voucher group in the
     * response whose code equals this value.
     */
    String voucherCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returning the cached view keeps the typed text and skips rebuilding the listeners when
        // the view is requested again.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_product_voucher, container, false);

        proceedButton = rootView.findViewById(R.id.button_product_voucher_button_proceed);
        TextView textWithQrCode = rootView.findViewById(R.id.text_product_voucher_with_qr);
        TextView textWithoutQrCode = rootView.findViewById(R.id.text_product_voucher_without_qr);
        TextView scanButton = rootView.findViewById(R.id.tickeos_scan_credit_card);
        voucherEditText = rootView.findViewById(R.id.tickeos_product_voucher_edittext);

        voucherEditText.setSingleLine();
        voucherEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing Done on the keyboard runs the same path as tapping proceed; returning true
        // consumes that action, while any other action returns false and falls through to the
        // default handling.
        voucherEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (proceedButton != null) {
                        proceedButton.performClick();
                    }
                    return true;
                }

                return false;
            }
        });
        proceedButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);

        // The active backend decides whether scanning is offered; the two help texts and the scan
        // button are toggled together, so exactly one help text is visible.
        boolean useQrtoScanPaymentCard = BackendManager.getActiveBackend().hasQrCodeScanner();
        if (useQrtoScanPaymentCard) {
            textWithQrCode.setVisibility(View.VISIBLE);
            textWithoutQrCode.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        } else {
            textWithQrCode.setVisibility(View.GONE);
            textWithoutQrCode.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        }

        // Binds the progress bar fields inherited from the base class so that updateProgressBar
        // can show and hide them for this layout.
        mProgressbarHorizontal = (RelativeLayout) rootView.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) rootView.findViewById(R.id.progressbar_text);

        return rootView;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_product_voucher);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads a link stored under this key, for example by onActivityResult after a scan; when
        // nothing is stored the default null skips the whole block.
        String voucherLink = SharedPrefStore.loadString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, null);
        if (voucherLink != null) {
            Uri uri = Uri.parse(voucherLink);

            // Only a link whose host equals the active backend's host is accepted, and its last
            // path segment becomes the code; for example, a path of /voucher/ABC123 fills the
            // field with ABC123. A link without a host gives a null host, the equals check fails,
            // and the error dialog is shown and tracked instead.
            if (BackendManager.getActiveBackend().getHost().equals(uri.getHost())) {
                voucherCode = UriHelper.lastPathSegment(uri);
                voucherEditText.setText(voucherCode);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.error));
                String errorMessage = getString(R.string.tickeos_barcode_contains_no_voucher);
                builder.setMessage(errorMessage);
                builder.setPositiveButton(R.string.dialog_set, null);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
                
                TrackerRegistry.getTracker().trackErrorEvent("global", errorMessage);
            }
        }
    }

    @Override
    public void onStop() {
        // Removing the key here consumes a stored link, so a later onStart neither refills the
        // field nor shows the error dialog again.
        SharedPrefStore.removeValue(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI);
        vouchers = null;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data stores the scanned text, for onStart to read; results for
        // any other request code are passed to the base class.
        if (requestCode == barcodeRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String scanResult = data.getStringExtra(BarcodeScannerFragment.SCAN_RESULT);
                final Uri uri = Uri.parse(scanResult);
                SharedPrefStore.saveString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, uri.toString());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Focus is cleared first so that the edit field is not left focused while a dialog or the
        // scanner appears.
        View focusedView = getLifecycleActivity().getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        if (v.getId() == R.id.button_product_voucher_button_proceed) {

            // The text is trimmed so that surrounding spaces are not sent as part of the code; an
            // empty field is still sent as a voucher with an empty code.
            String enteredVoucher = voucherEditText.getText().toString().trim();
            Context context = v.getContext();
            voucherCode = enteredVoucher;

            CartState cartState = getGlobalCartContext().getCartPriceRequestBody();

            // work on a copy; it becomes the global request body only after a successful price request
            cartPriceRequestBody = ParcelUtils.copyParcelable(Parcel.obtain(),
                    cartState,
                    CartState.class.getClassLoader());

            // A failed copy stops here, before the screen flag is set or any progress is shown.
            if (cartPriceRequestBody == null) {
                throw new IllegalStateException("body == null");
            }

            // The screen stays on and the progress bar stays visible until onSuccess, resetTask or
            // onResponse turns both off again.
            WindowFlags.keepScreenOn(getLifecycleActivity());
            updateProgressBar(true, getString(R.string.dialog_cart_udpate));

            Cart cart = cartPriceRequestBody.getCart();
            // The voucher is added only to the copy's cart, so a failed or rejected request leaves
            // the global cart without it.
            ProductGroup productVoucher = new ProductGroup(enteredVoucher);
            cart.getVouchers().add(productVoucher);

            // The authentication state is passed to the request as 1 when fully authenticated and
            // 0 otherwise.
            boolean fullyAuthenticated = SessionManager.isFullyAuthenticated(context);
            ConfirmationRequest request =
                    ConfirmationRequest.create(getLifecycleActivity(), cartPriceRequestBody, fullyAuthenticated ? 1 : 0);

            cartPriceRequest = new AsyncHttpRequest<BuyResult>(this) {

                @Override
                protected void onSuccess(BuyResult cartResponse) {
                    updateProgressBar(false, "");
                    WindowFlags.allowScreenOff(getLifecycleActivity());

                    // Any validation error in the summary aborts the redemption. Exactly one error
                    // shows the server's own message, while two or more show the generic voucher
                    // error text.
                    if (cartResponse.getCart().getSummary().getErrors() != null
                            && !cartResponse.getCart().getSummary().getErrors().isEmpty()) {
                        LogCat.e(LOG_TAG, "handleCartPriceResponse cartResponse.getCart().getSummary().getErrors() != null");
                        List<ValidationError> error = cartResponse.getCart().getSummary().getErrors();

                        String errorMessage = getString(R.string.text_product_voucher_dialog_error_message);
                        if (error.size() == 1) {
                            errorMessage = error.get(0).getErrorMessage();
                        }

                        showErrorDialog(getString(R.string.text_product_voucher_dialog_error_title), errorMessage);
                    } else {
                        // The copy and the response become the global cart state only at this
                        // point; when exactly one payment method is returned, it is preselected.
                        getGlobalCartContext().setCartPriceRequestBody(cartPriceRequestBody);
                        getGlobalCartContext().setCartPriceResponse(cartResponse, getContext());
                        getGlobalCartContext().setAuthType(SessionManager.getAuthType(getContext()));
                        if (cartResponse.getPaymentMethods().size() == 1) {
                            getGlobalCartContext().setPayment((PaymentMethod) cartResponse.getPaymentMethods().get(0));
                        }

                        // The first voucher group whose code equals voucherCode is taken; when no
                        // group matches, or the list is null or empty, the else branch at the end
                        // shows the generic error.
                        List<ProductGroup> vouchers = cartResponse.getCart().getVouchers();
                        ProductGroup voucher = null;

                        if (vouchers != null && !vouchers.isEmpty() && voucherCode != null) {
                            for (ProductGroup vouch : vouchers) {
                                if (voucherCode.equals(vouch.getCode())) {
                                    voucher = vouch;
                                    break;
                                }
                            }
                        }

                        if (voucher != null) {
                            final List<ProductRef> productRefs = voucher.getProducts();
                            // A voucher without products shows a dialog whose OK button also pops
                            // this fragment off the back stack; the return skips the lookup below.
                            if (productRefs.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.text_no_product_voucher_dialog_title));
                                builder.setCancelable(true);
                                builder.setMessage(getString(R.string.text_no_product_voucher_dialog_message));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        voucherEditText.requestFocus();
                                        mActivity.getEosFragmentManager().popBackStack();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                return;
                            }
                            // Only references whose identifier is found in the local product table
                            // are kept. For example, three references of which two are found give
                            // two entries, which leads to the choice dialog.
                            List<ProductRef> availableProducts = new ArrayList<>(productRefs.size());
                            for (ProductRef p : productRefs) {
                                ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(getContext()));
                                Object product = productTable.findByIdentifier(p.getIdentifier());
                                if (product != null) {
                                    availableProducts.add(p);
                                }
                            }

                            // When none are found the error dialog is shown; the size checks below
                            // then match neither branch.
                            if (availableProducts.isEmpty()) {
                                String errorMessage = getString(R.string.text_product_voucher_product_not_found_error_message);
                                showErrorDialog(getString(R.string.text_product_voucher_dialog_error_title), errorMessage);
                            }

                            // With one product, the summary opens if the product is already in the
                            // cart, which isProductInCart reads from the global body that now
                            // holds the copy; otherwise the product screen opens.
                            if (availableProducts.size() == 1) {
                                final ProductRef product = availableProducts.get(0);
                                if (isProductInCart(product)) {
                                    showSummaryFragment();
                                    return;
                                }
                                openProduct(product.getIdentifier());
                            } else if (availableProducts.size() > 1) {
                                // If any product of the voucher is already in the cart, the
                                // summary is shown in place of the choice dialog.
                                for (ProductRef p : productRefs) {
                                    if (isProductInCart(p)) {
                                        showSummaryFragment();
                                        return;
                                    }
                                }

                                // Names are built in the same order as availableProducts, so the
                                // index passed to the click handler maps back to the matching
                                // reference; the first entry is preselected.
                                List<String> productNames = getProductNames(availableProducts);
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                        android.R.layout.simple_list_item_1, productNames);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.text_product_voucher_dialog_choose_product_title));
                                builder.setCancelable(true);
                                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openProduct(availableProducts.get(which).getIdentifier());
                                        dialog.dismiss();
                                        voucherEditText.requestFocus();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } else {
                            String errorMessage = getString(R.string.text_product_voucher_dialog_error_message);
                            showErrorDialog(getString(R.string.text_product_voucher_dialog_error_title), errorMessage);
                        }
                    }
                }

                @Override
                protected void resetTask() {
                    // Only the request that is still current clears the field and the progress UI,
                    // so a reset of an older request leaves a newer request's progress untouched.
                    if (cartPriceRequest == this) {
                        cartPriceRequest = null;
                        updateProgressBar(false, "");
                        WindowFlags.allowScreenOff(getLifecycleActivity());
                    }
                    super.resetTask();
                }

            }.execute(request);
        } else if (v.getId() == R.id.tickeos_scan_credit_card) {
            // With the camera permission already granted the scanner opens directly; otherwise the
            // permission is requested with code 250, and onRequestPermissionsResult starts the
            // scanner once it is granted.
            int permissionCamera = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA);
            if (permissionCamera == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 250);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_voucher, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void startBarcodeScanner() {
        LogCat.v(LOG_TAG, "startBarcodeScannerFragment requestCode= " + barcodeRequestCode);

        // The target request code routes the scanner's result back to this fragment's
        // onActivityResult.
        Fragment fragment = new BarcodeScannerFragment();
        fragment.setTargetFragment(this, barcodeRequestCode);
        startFragment(fragment, "BarcodeScannerFragment");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int [] grantResults)
    {
        // Android may deliver empty results when the request is interrupted, so the length is
        // checked; only the first entry is read because one permission is requested, and a denial
        // does nothing.
        if (requestCode == 250 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner();
            }
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The voucher screen opens without login; the authentication state only changes the flag
        // sent with the request.
        return false;
    }

    /**
     * Each reference is looked up again to get its ticket name; callers pass only references
     * already found in the table.
     */
    private List<String> getProductNames(List<ProductRef> availableProducts) {
        List<String> names = new ArrayList<>();
        ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(getContext()));
        for (ProductRef productRef : availableProducts) {
            names.add(productTable.findByIdentifier(productRef.getIdentifier()).getTicketName());
        }
        return names;
    }

    private boolean isProductInCart(ProductRef p) {
        // Reads the cart through the cart context provider and compares each cart product's key
        // with the reference identifier using equals.
        Cart cart = getCartContextProvider().getCartContext().getCartPriceRequestBody().getCart();
        List<CartProduct> cartProducts = cart.getProducts();
        for (CartProduct cartProduct : cartProducts) {
            if (cartProduct.getProductKey().equals(p.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    private void openProduct(ProductKey key) {
        // The product screen is marked with origin "direct"; this fragment is popped before it is
        // shown, so going back from the product skips the voucher screen.
        BaseFragment productFragment = new ProductFragment(key, null);
        Bundle arguments = productFragment.initArguments();
        arguments.putString("origin", "direct");
        mActivity.getEosFragmentManager().popBackStack();
        mActivity.getEosFragmentManager().showFragment(productFragment, "ProductFragment");
    }

    /**
     * Shows a cancelable dialog whose OK button only dismisses it, and tracks the message as a
     * "global" error event.
     */
    final void showErrorDialog(String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
        
        TrackerRegistry.getTracker().trackErrorEvent("global", errorMessage);
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the view is torn down so that it does not stay open over
        // the next screen.
        ViewUtils.hideSoftKeyboard(getLifecycleActivity());
        super.onDestroyView();
    }

    @Override
    public final void onResponse(HttpResponseStatus responseStatus) {
        // On an error response the progress bar and keep-screen-on flag are cleared before the
        // base class's onError handles the status.
        updateProgressBar(false, "");
        WindowFlags.allowScreenOff(getLifecycleActivity());
        super.onError(responseStatus);
    }
}
