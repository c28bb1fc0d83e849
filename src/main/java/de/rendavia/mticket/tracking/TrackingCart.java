/*
 * Turns a purchase request into a snapshot for sale tracking, holding the total price, currency,
 * voucher flag, payment method id and one TrackingProduct per cart product. Instances come only
 * from getTrackingCartFromCart, since the constructor is private, and are read through getters.
 */
package de.rendavia.mticket.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.CartProduct;

import java.util.List;

public class TrackingCart {
    private String price;
    private String currency;
    private boolean contains_voucher;
    private String payment_method;
    private List<TrackingProduct> items;

    private TrackingCart(String price, String currency, boolean containsVoucher, String payment_method, List<TrackingProduct> items) {
        this.price = price;
        this.currency = currency;
        this.contains_voucher = containsVoucher;
        this.payment_method = payment_method;
        this.items = items;
    }

    /**
     * The currency is taken from the first product, and is "EUR" when the product list is empty.
     * The price stays null without a total and is otherwise formatted by CurrencyFormat.
     */
    public static TrackingCart getTrackingCartFromCart(@NonNull BuyRequestBody cart, @NonNull Context context) {
        List<CartProduct> cartProductList = cart.getProductList();
        String currency = "EUR";
        if (!cartProductList.isEmpty()) {
            currency = cartProductList.get(0).getCurrency();
        }
        String price = null;
        if (cart.getTotalPrice() != null) {
            price = CurrencyFormat.formatAmount(cart.getTotalPrice());
        }

        // The payment method id is read from the "id" key of the payment method map and cast to
        // String, so a non-string value there throws ClassCastException. Products are converted in
        // list order.
        return new TrackingCart(
                price,
                currency,
                cart.hasVouchers(),
                (String) cart.getPaymentMethod().get("id"),
                TrackingProduct.getTrackingProductArray(cart.getProductList(), context)
        );
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean containsVoucher() {
        return contains_voucher;
    }

    public String getPaymentMethod() {
        return payment_method;
    }

    public List<TrackingProduct> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "TrackingCart{" +
                "price=" + price +
                ", currency='" + currency + '\'' +
                ", contains_voucher=" + contains_voucher +
                ", payment_method='" + payment_method + '\'' +
                ", items=" + items +
                '}';
    }
}
