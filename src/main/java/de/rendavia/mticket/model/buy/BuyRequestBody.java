/*
 * Collects the data for a purchase request: the transaction key, the total price, the cart's
 * products keyed by GUID, its vouchers, and three string maps of form values (payment method,
 * customer consent, customer). applyCart or setProducts fills products and vouchers from a Cart,
 * and addLayoutFieldsAndValues sorts form values into the maps by each field's request block. The
 * body moves between Android components as a Parcelable, so writeToParcel and the parcel
 * constructor must handle the fields in the same order. It also records when the purchase started
 * and can drop products that the cart no longer flags as recently updated.
 */
package de.rendavia.mticket.model.buy;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cart.Cart;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cart.ProductGroup;
import de.rendavia.mticket.model.product.FormField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Request body for purchasing the products of a cart.
 */
public class BuyRequestBody implements Parcelable {

    /**
     * Request block names that addLayoutFieldsAndValues compares against
     * FormField.getRequestBlock() to pick the target map; a field with any other block is logged
     * and not stored.
     */
    private static final String CUSTOMER_CONSENT = "customer_consent";
    private static final String CUSTOMER = "customer";
    private static final String PAYMENT_METHOD = "payment_method";

    /**
     * Has only a setter here; it is written to the parcel and read back first.
     */
    private String transaction_key;

    /**
     * Total price of all products
     */
    private BigDecimal total_price;

    /**
     * Keyed by each product's GUID, so two products with the same GUID keep only the one put last.
     */
    private Map<String, CartProduct> products = new HashMap<>();

    /**
     * Values for payment_method fields
     */
    private Map<String, String> payment_method = new HashMap<>();

    /**
     * Values for customer_consent fields
     */
    private Map<String, String> customer_consent = new HashMap<>();

    /**
     * Values for customer fields
     */
    private Map<String, String> customer = new HashMap<>();

    /**
     * is set from Cart.getVouchers()
     */
    private List<ProductGroup> vouchers = new ArrayList<>();

    /**
     * Wall-clock milliseconds from markBuyStarted; 0 until that is called. It is not written to
     * the parcel, so a body rebuilt from a parcel starts at 0 again.
     */
    private long mBuyStarted;

    /**
     * Apply the new cart to this body
     *
     * @param cart
     */
    public void applyCart(Cart cart) {
        // A null cart leaves products and vouchers untouched; a non-null cart replaces all
        // products, and Cart.getProducts creates an empty list rather than returning null.
        if (cart != null) {
            List<CartProduct> cartProducts = cart.getProducts();
            products.clear();

            for (CartProduct cartProduct : cartProducts) {
                products.put(cartProduct.getGuid(), cartProduct);
            }

            // Cart.getVouchers returns its own list, so this body and the cart share one voucher
            // list and later changes to either show up in both.
            vouchers = cart.getVouchers();
        }
    }

    public void setProducts(Cart cart) {
        applyCart(cart);
    }

    /**
     * Replaces the products by the given ones, keyed by GUID.
     */
    public void setProductList(List<CartProduct> productList) {
        // The previous products are cleared first, so the map holds exactly the given products;
        // productList must not be null.
        products.clear();
        for (CartProduct cartProduct : productList) {
            products.put(cartProduct.getGuid(), cartProduct);
        }
    }

    public void addPaymentExtras(Map<String, String> paymentExtras) {
        addPaymentMethods(paymentExtras);
    }

    public void setTransactionKey(String transaction_key) {
        this.transaction_key = transaction_key;
    }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public void setTotalPrice(BigDecimal total) {
        this.total_price = total;
    }

    public Map<String, CartProduct> getProducts() {
        return products;
    }

    public List<CartProduct> getProductList() {
        return new ArrayList<>(products.values());
    }

    /**
     * Creates the map if it is missing, then stores the value; the same key overwrites the earlier
     * value.
     */
    public void putPaymentMethod(String methodKey, String methodValue) {
        if (payment_method == null) {
            payment_method = new HashMap<>();
        }
        payment_method.put(methodKey, methodValue);
    }

    public void addPaymentMethods(Map<String, String> paymentMethods) {
        payment_method.putAll(paymentMethods);
    }

    public Map<String, String> getPaymentMethod() {
        return payment_method;
    }

    public Uri getDoneUrl() {
        // Reads the value stored under "done_url" among the payment method values and parses it;
        // returns null when no such value is present.
        String value = payment_method.get("done_url");
        return value != null ? Uri.parse(value) : null;
    }

    public Map<String, String> getCustomer() {
        return customer;
    }

    public boolean hasVouchers() {
        return !ListUtils.isEmpty(vouchers);
    }

    public List<ProductGroup> getVouchers() {
        return vouchers;
    }

    /**
     * Adds the selected field values from LayoutForms to the request body
     *
     * @param fields list of fields
     * @param values list of values
     */
    public void addLayoutFieldsAndValues(List<FormField> fields, List<String> values) {
        // fields and values are parallel lists: values.get(i) belongs to fields.get(i), so both
        // must be non-null and of the same length.
        if (fields == null || values == null) {
            throw new IllegalArgumentException("fields or values are null");
        }
        if (fields.size() != values.size()) {
            throw new IllegalArgumentException("fields (size=" + fields.size() + ") and values (size=" + values.size() +
                    ") have a different size");
        }

        // For example, field A with block "customer" and field B with an unknown block give
        // customer[A] = values[0], while B is only logged. If a name repeats within one block, the
        // later value wins.
        for (int i = 0; i < fields.size(); i++) {
            FormField field = fields.get(i);
            if (PAYMENT_METHOD.equals(field.getRequestBlock())) {
                payment_method.put(field.getName(), values.get(i));
            } else if (CUSTOMER_CONSENT.equals(field.getRequestBlock())) {
                customer_consent.put(field.getName(), values.get(i));
            } else if (CUSTOMER.equals(field.getRequestBlock())) {
                customer.put(field.getName(), values.get(i));
            } else {
                LogCat.w("BuyRequestBody", "addLayoutFieldsAndValues: field name=" + field.getName() +
                        " request_block" + field.getRequestBlock() + " could not be added");
            }

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The parcel constructor reads these values back in exactly this order; reordering one
        // side alone would mix up the fields.
        dest.writeString(transaction_key);
        dest.writeSerializable(total_price);
        dest.writeMap(products);
        dest.writeMap(payment_method);
        dest.writeMap(customer_consent);
        dest.writeMap(customer);
        dest.writeList(vouchers);
    }

    public BuyRequestBody() {
    }

    public BuyRequestBody(android.os.Parcel source) {
        this.transaction_key = source.readString();
        this.total_price = (BigDecimal) source.readSerializable();
        this.products = new HashMap<>();
        // Each map is created empty before readMap fills it. The class loaders let CartProduct and
        // ProductGroup entries be recreated.
        source.readMap(this.products, CartProduct.class.getClassLoader());
        this.payment_method = new HashMap<>();
        source.readMap(this.payment_method, String.class.getClassLoader());
        this.customer_consent = new HashMap<>();
        source.readMap(this.customer_consent, String.class.getClassLoader());
        this.customer = new HashMap<>();
        source.readMap(this.customer, String.class.getClassLoader());
        this.vouchers = new ArrayList<>();
        source.readList(this.vouchers, ProductGroup.class.getClassLoader());
    }

    public static final Parcelable.Creator<BuyRequestBody> CREATOR = new Parcelable.Creator<BuyRequestBody>() {
        @Override
        public BuyRequestBody createFromParcel(android.os.Parcel source) {
            return new BuyRequestBody(source);
        }

        @Override
        public BuyRequestBody[] newArray(int size) {
            return new BuyRequestBody[size];
        }
    };

    /**
     * Saves the current time as the start of the purchase.
     */
    public void markBuyStarted() {
        mBuyStarted = System.currentTimeMillis();
    }

    /**
     * Returns the time saved by {@link #markBuyStarted}
     */
    public long getBuyStarted() {
        return mBuyStarted;
    }

    /**
     * Removes all products which are not marked as "recently updated" from the current cart.
     *
     * @return the number of products which have been deleted
     */
    public int removeUnpaidProducts() {
        // Removing through the values() iterator deletes the whole map entry, so the GUID key
        // disappears along with the product.
        Iterator<CartProduct> iterator = products.values().iterator();
        int numProductsRemoved = 0;
        while (iterator.hasNext()) {
            CartProduct luri = iterator.next();
            if (!luri.isRecentlyUpdatedInCart()) {
                iterator.remove();
                numProductsRemoved++;
            }
        }
        return numProductsRemoved;
    }
}
