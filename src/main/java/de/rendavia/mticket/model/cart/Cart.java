/*
 * Models a shopping cart: its products, redeemed vouchers, total price, currency, validation
 * errors, a summary layout, and flags for price or availability changes and for anonymous
 * confirmation. Product and voucher lists are created on first access, so code that goes through
 * getProducts or getVouchers never sees null. Products are found and removed by GUID, and vouchers
 * by code. The cart moves between Android components as a Parcelable, and equals and hashCode
 * compare the same six fields.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.error.ValidationError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Cart implements Parcelable {
    private BigDecimal total_price;
    private List<ValidationError> errors;
    /**
     * Stays null until getProducts creates it. hasProducts and removeProductsExcept read the field
     * directly and so also handle null.
     */
    private List<CartProduct> products;
    private List<ProductGroup> vouchers = new ArrayList<>();
    private CartLayout summary;

    /**
     * Set by the backend when prices or the availability of products changed since the last
     * request (key names a guess).
     */
    private boolean price_changes;
    /**
     * Both change flags are parceled but take no part in equals, hashCode or toString.
     */
    private boolean availability_changes;

    /**
     * Set to true only through confirmAnonymous. It is written to the parcel but ignored by equals
     * and hashCode.
     */
    private transient boolean confirmedAnonymous;

    /**
     * currency code
     */
    private String currency;

    public Cart() {
    }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean hasErrors() {
        // nullToEmpty lets a missing error list count as no errors.
        return ListUtils.nullToEmpty(errors).size() > 0;
    }

    public List<ValidationError> getErrors() {
        return ListUtils.nullToEmpty(errors);
    }

    public BigDecimal getTotal() {
        return getTotalPrice();
    }

    public boolean hasPriceChanges() {
        return price_changes;
    }

    public boolean hasAvailabilityChanges() {
        return availability_changes;
    }

    public boolean isEmpty() {
        // True both when the product list is null and when it is empty.
        return !hasProducts();
    }

    public boolean hasProducts() {
        return products != null && products.size() > 0;
    }

    public List<CartProduct> getProducts() {
        // Creates and keeps an empty list on first call, so callers that add to the returned list
        // change the cart itself.
        if (this.products == null) {
            this.products = new ArrayList<>();
        }
        return this.products;
    }

    public List<CartProduct> getItems() {
        return getProducts();
    }

    public List<CartProduct> getProductList() {
        return getProducts();
    }

    /**
     * Finds a product in products list with the given GUID.
     *
     * @param id GUID
     * @return The Cart Product item or null if not found.
     */
    @Nullable
    public CartProduct findProduct(String id) {
        List<CartProduct> products = this.getProducts();
        for (CartProduct product : products) {
            // Compares each product's own GUID with id. A null id matches nothing, so the method
            // returns null.
            if (product.getGuid().equals(id)) {
                return product;
            }
        }
        return null;
    }

    @Nullable
    public CartProduct getProduct(String guid) {
        return findProduct(guid);
    }

    public void addProduct(CartProduct product) {
        addOrReplaceProduct(product);
    }

    /**
     * Removes all products.
     */
    public void clear() {
        getProducts().clear();
    }

    /**
     * Adds a product to the cart or replaces the equal one.
     *
     * @param product The product.
     */
    public void addOrReplaceProduct(CartProduct product) {
        List<CartProduct> products = this.getProducts();
        // indexOf uses CartProduct.equals, so a product equal to one already present takes that
        // slot and keeps the list order; otherwise it is appended.
        int index = products.indexOf(product);
        if (index == -1) {
            products.add(product);
        } else {
            products.set(index, product);
        }
    }

    /**
     * Removes all products except a given product with $id.
     *
     * @param id The GUID.
     */
    public void removeProductsExcept(String id) {
        // Removes every product whose GUID differs from id, so all products sharing that GUID
        // stay. If id matches none, the cart ends up empty.
        Iterator<CartProduct> iterator = ListUtils.nullToEmpty(products).iterator();
        while (iterator.hasNext()) {
            CartProduct p = iterator.next();
            if (!p.getGuid().equals(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the specific product from cart
     *
     * @param guid The GUID.
     */
    public void removeProduct(String guid) {
        List<CartProduct> products = this.getProducts();
        // Stops after the first match, so if several products share the GUID only the first one is
        // removed.
        for (Iterator<CartProduct> iterator = products.iterator(); iterator.hasNext(); ) {
            CartProduct product = iterator.next();
            if (product.getGuid().equals(guid)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * @return true if every product is purchaseable anonymously, false in any other case
     */
    public boolean allProductsValid() {
        // Returns true for an empty cart, because no product fails the check; this is why
        // allowsAnonymousPurchase also requires hasProducts.
        for (CartProduct cartProduct : getProducts()) {
            if (!cartProduct.isPurchaseableAnonymous()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the cart has products and every one may be bought anonymously
     */
    public boolean allowsAnonymousPurchase() {
        return hasProducts() && allProductsValid();
    }

    public List<ProductGroup> getVouchers() {
        if (vouchers == null) {
            vouchers = new ArrayList<>();
        }
        return vouchers;
    }

    public boolean hasVouchers() {
        return vouchers != null && vouchers.size() > 0;
    }

    /**
     * Redeemed vouchers (credits) stay in the cart even without a product.
     */
    public boolean hasCredits() {
        // Reports the same as hasVouchers and hasContingent; all three only test the voucher list.
        return hasVouchers();
    }

    public boolean hasContingent() {
        return hasVouchers();
    }

    public void setVouchers(List<ProductGroup> vouchers) {
        this.vouchers = vouchers;
    }

    public void addVouchers(List<ProductGroup> vouchers) {
        this.getVouchers().addAll(vouchers);
    }

    public void removeVoucher(String code) {
        List<ProductGroup> vouchers = getVouchers();
        // Codes are compared ignoring case, and every voucher with a matching code is removed, not
        // only the first.
        for (Iterator<ProductGroup> iterator = vouchers.iterator(); iterator.hasNext();) {
            ProductGroup pg = iterator.next();
            if (pg.getCode().equalsIgnoreCase(code)) {
                iterator.remove();
            }
        }
    }

    public void clearVouchers() {
        List<ProductGroup> vouchers = getVouchers();
        // Empties the shared voucher list in place through the iterator, so any holder of the same
        // list, such as a BuyRequestBody, also sees it empty.
        for (Iterator<ProductGroup> iterator = vouchers.iterator(); iterator.hasNext(); ) {
            ProductGroup pg = iterator.next();
            iterator.remove();
        }
    }

    public CartLayout getSummary() {
        return summary;
    }

    /**
     * The summary's forms, among them the customer consents.
     */
    public CartLayout getCartConsents() {
        // getSummary, getCartConsents and getProductForms all return the same summary object.
        return summary;
    }

    public CartLayout getProductForms() {
        return summary;
    }

    public boolean isConfirmedAnonymous() {
        return confirmedAnonymous;
    }

    public void confirmAnonymous() {
        this.confirmedAnonymous = true;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as ints 1 or 0. The parcel constructor must read in this exact
        // order: price, errors, products, vouchers, summary, anonymous flag, currency, then the
        // two change flags.
        dest.writeSerializable(this.total_price);
        ParcelUtils.writeParcelableCollection(dest, this.errors, flags);
        ParcelUtils.writeParcelableCollection(dest, this.products, flags);
        ParcelUtils.writeParcelableCollection(dest, this.vouchers, flags);
        dest.writeParcelable(this.summary, flags);
        dest.writeInt(this.confirmedAnonymous ? 1 : 0);
        dest.writeString(this.currency);
        dest.writeInt(this.price_changes ? 1 : 0);
        dest.writeInt(this.availability_changes ? 1 : 0);
    }

    protected Cart(Parcel in) {
        this.total_price = (BigDecimal) in.readSerializable();
        this.errors = ParcelUtils.readParcelableList(in, ValidationError.class.getClassLoader());
        this.products = ParcelUtils.readParcelableList(in, CartProduct.class.getClassLoader());
        this.vouchers = ParcelUtils.readParcelableList(in, ProductGroup.class.getClassLoader());
        this.summary = in.readParcelable(CartLayout.class.getClassLoader());
        // Any non-zero int reads as true, which matches the 1 and 0 written for the booleans.
        this.confirmedAnonymous = in.readInt() != 0;
        this.currency = in.readString();
        this.price_changes = in.readInt() != 0;
        this.availability_changes = in.readInt() != 0;
    }

    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        public Cart createFromParcel(Parcel source) {
            return new Cart(source);
        }

        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cart cart = (Cart) o;

        // Compares currency, total_price, errors, products, vouchers and summary, treating two
        // nulls as equal; the three boolean flags play no part.
        if (currency != null ? !currency.equals(cart.currency) : cart.currency != null) return false;
        // BigDecimal.equals also compares scale, so totals of 1.0 and 1.00 make two carts unequal.
        if (total_price != null ? !total_price.equals(cart.total_price) : cart.total_price != null)
            return false;
        if (errors != null ? !errors.equals(cart.errors) : cart.errors != null) return false;
        if (products != null ? !products.equals(cart.products) : cart.products != null)
            return false;
        if (vouchers != null ? !vouchers.equals(cart.vouchers) : cart.vouchers != null)
            return false;
        return summary != null ? summary.equals(cart.summary) : cart.summary == null;

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, with 0 for null and factor 31, so equal carts get
        // equal hash codes.
        int result = currency != null ? currency.hashCode() : 0;
        result = 31 * result + (total_price != null ? total_price.hashCode() : 0);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        result = 31 * result + (products != null ? products.hashCode() : 0);
        result = 31 * result + (vouchers != null ? vouchers.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out both change flags.
        return "Cart{" +
                "total_price=" + total_price +
                ", errors=" + errors +
                ", products=" + products +
                ", vouchers=" + vouchers +
                ", summary=" + summary +
                ", confirmedAnonymous=" + confirmedAnonymous +
                ", currency=" + currency +
                '}';
    }
}
