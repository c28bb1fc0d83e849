/*
 * Models one product entry in the shopping cart: identity (guid and a ProductKey), a free-form
 * JsonObject of booking fields such as location, via, destination, zones, quantity and origin,
 * plus price, validation errors, corrections and bookkeeping values. The typed location and zone
 * accessors convert between Java objects and entries of that fields object through the shared Gson
 * instance, so the JSON is the one store for those values. Equality and hashing rest on guid
 * alone. The Parcel constructor and writeToParcel are a pair whose field order must match exactly,
 * and populateCategories fills the ticket names and category names from a category tree cached in
 * shared preferences.
 */
package de.rendavia.mticket.model.cart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelJson;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.error.ProductValidation;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.HasProductKey;
import de.rendavia.mticket.model.product.IntIdentifier;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartProduct implements Parcelable, HasProductKey {

    private String guid;

    private ProductKey identifier;
    private String ticket_matching_name;
    private int product_id;
    private JsonObject fields = new JsonObject();
    private JsonObject personalization;
    private JsonObject subproducts;
    private List<ValidationError> errors;
    private List<ProductValidation> corrections;
    private boolean similar_purchase;
    private boolean similar_purchase_confirmed;

    private BigDecimal price;

    private String credit_amount;
    private boolean purchaseableAnonymous;
    private String currency;

    /**
     * Server-time millis of the last cart update; -1 means never stamped, which
     * isRecentlyUpdatedInCart treats as not recent.
     */
    private long lastUpdatedInCart = -1;

    private List<String> categories = new ArrayList<>();

    private String ticketName;

    /**
     * Extra string parameters; setParamsIfEmpty calls isEmpty on this map, so it must not be null
     * when that method runs.
     */
    private HashMap<String, String> params = new HashMap<>();


    public CartProduct() {
        super();
    }


    /**
     * Rebuilds the object in the same order writeToParcel writes; every read here must line up
     * with one write there, or each later field is read from the wrong bytes.
     */
    protected CartProduct(Parcel in) {
        guid = in.readString();
        identifier = in.readParcelable(ProductKey.class.getClassLoader());
        ticket_matching_name = in.readString();
        fields = GsonHolder.getAsJsonObjectOrNull(ParcelJson.readJsonElement(in));
        personalization = GsonHolder.getAsJsonObjectOrNull(ParcelJson.readJsonElement(in));
        subproducts = GsonHolder.getAsJsonObjectOrNull(ParcelJson.readJsonElement(in));
        // A presence byte comes before each list so that a null list and an empty list stay
        // distinct after the round trip; 0x01 means a list follows.
        if (in.readByte() == 0x01) {
            errors = new ArrayList<>();
            in.readList(errors, ValidationError.class.getClassLoader());
        } else {
            errors = null;
        }
        if (in.readByte() == 0x01) {
            corrections = new ArrayList<>();
            in.readList(corrections, ProductValidation.class.getClassLoader());
        } else {
            corrections = null;
        }
        // readValue pairs with writeValue, which tags the value's type, so a null price comes back
        // as null.
        price = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        // Booleans travel as single bytes; any nonzero byte reads as true.
        similar_purchase = in.readByte() != 0x00;
        similar_purchase_confirmed = in.readByte() != 0x00;
        credit_amount = in.readString();
        purchaseableAnonymous = in.readByte() != 0x00;
        currency = in.readString();
        lastUpdatedInCart = in.readLong();
        categories = in.readArrayList(ArrayList.class.getClassLoader());
        ticketName = in.readString();
        // A fresh map is created first because readMap adds entries into the map it is given
        // instead of returning one.
        params = new HashMap<>();
        in.readMap(params, HashMap.class.getClassLoader());
    }

    public final String getGuid() {
        return guid;
    }

    public final void setGuid(String guid) {
        this.guid = guid;
    }

    public final int getProductId() {
        return product_id;
    }

    @Override
    public final ProductKey getProductKey() {
        // An identifier counts as present when it is non-null and, for an IntIdentifier, its id is
        // not 0; otherwise ProductKey.assignIdentifiers is asked to supply it, and the method
        // returns whatever the field holds after that call.
        boolean hasIdentifiers = identifier != null
                && (!(identifier instanceof IntIdentifier) || ((IntIdentifier) identifier).getId() != 0);

        if (!hasIdentifiers) {
            ProductKey.assignIdentifiers(this);
        }

        return identifier;
    }

    public final void setIdentifier(ProductKey identifier) {
        this.identifier = identifier;
    }

    public final String getTicketMatchingName() {
        return ticket_matching_name;
    }

    public final HashMap<String, String> getParams() {
        return params;
    }

    public final void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public final void setValidationDate(Calendar cal) {
        // The %tF %tT pattern gives yyyy-MM-dd HH:mm:ss in the calendar's own time zone, stored as
        // a string under validation_date.
        fields.addProperty("validation_date", String.format("%tF %tT", cal, cal));
    }

    public final Location2 getLocation() {
        // Deserialises the stored entry on every call, so the returned object is new and edits to
        // it do not reach fields until setLocation is called; Gson returns null when no location
        // entry exists.
        return GsonHolder.getGson().fromJson(fields.get("location"), Location2.class);
    }

    public final void setLocation(Location2 loc2) {
        fields.add("location", GsonHolder.getGson().toJsonTree(loc2));
    }

    public final List<Location2> getVia() {
        // The TypeToken captures the generic ArrayList<Location2> type, which a plain class
        // literal cannot express after erasure.
        Type locsList = new TypeToken<ArrayList<Location2>>() {
        }.getType();
        return GsonHolder.getGson().fromJson(fields.get("via"),
                locsList);
    }

    public final void setVia(List<Location2> loc2) {
        fields.add("via", GsonHolder.getGson().toJsonTree(loc2));
    }

    public final Location2 getDestination() {
        return GsonHolder.getGson().fromJson(fields.get("destination"), Location2.class);
    }

    public final void setDestination(Location2 loc2) {
        fields.add("destination", GsonHolder.getGson().toJsonTree(loc2));
    }

    public final void setZones(List<String> zoneList) {
        // Always stores a JSON array, although getZones also reads a comma-separated string form.
        fields.add("zones", GsonHolder.getGson().toJsonTree(zoneList).getAsJsonArray());
    }

    public final List<String> getZones() {
        List<String> zonesList = new ArrayList<>();
        // Accepts two shapes: a primitive such as "A,B" gives [A, B] by splitting on commas with
        // no trimming, and an array such as ["A", {..}, "B"] gives [A, B] because non-primitive
        // elements are skipped; a missing entry or any other shape yields an empty list, never
        // null.
        if (fields.get("zones") != null) {
            final JsonElement tmpElement = fields.get("zones");
            if (tmpElement.isJsonPrimitive()) { // the zones are a string separated by ","
                zonesList.addAll(Arrays.asList(tmpElement.getAsJsonPrimitive().getAsString().split(",")));
            } else if (tmpElement.isJsonArray()) {
                for (JsonElement elem : tmpElement.getAsJsonArray()) {
                    if (elem.isJsonPrimitive()) { // only primitive elements are added
                        zonesList.add(elem.getAsString());
                    }
                }
            }
        }
        return zonesList;
    }

    /**
     * @param qty the quantity of the corresponding product
     */
    public final void setQuantity(int qty) {
        // addProperty replaces any earlier quantity entry in fields.
        fields.addProperty("quantity", qty);
    }

    public final void setOrigin(String origin) {
        fields.addProperty("origin", origin);
    }

    public final String getOrigin() {
        // A missing key and an explicit JSON null both fall back to "direct"; any other value is
        // read with getAsString.
        if (fields.get("origin") == null || fields.get("origin").isJsonNull()) {
            return "direct";
        } else {
            return fields.get("origin").getAsString();
        }
    }

    public final JsonObject getSubproducts() {
        return subproducts;
    }

    public final void setSubproducts(JsonObject subproducts) {
        this.subproducts = subproducts;
    }

    public final void setSubproductsFromMap(Map<String, JsonObject> subproducts) {
        // The cast relies on Gson turning a Map into a JSON object.
        this.subproducts = (JsonObject) GsonHolder.getGson().toJsonTree(subproducts);
    }

    public final boolean hasErrors() {
        return !ListUtils.isEmpty(errors);
    }

    public final List<ValidationError> getErrors() {
        return errors;
    }

    public final boolean hasCorrections() {
        return !ListUtils.isEmpty(corrections);
    }

    public final List<ProductValidation> getCorrections() {
        return corrections;
    }

    public final boolean isSimilarPurchase() {
        return similar_purchase;
    }

    public final void markSimilarPurchase() {
        similar_purchase = true;
    }

    public final boolean isSimilarPurchaseConfirmed() {
        return similar_purchase_confirmed;
    }

    public final void markSimilarPurchaseConfirmed() {
        similar_purchase_confirmed = true;
    }

    public final BigDecimal getPrice() {
        return price;
    }

    public final void setPrice(BigDecimal price) {
        this.price = price;
    }

    public final String getCurrency() {
        return currency;
    }


    public final boolean hasCreditAmount() {
        // Only a null amount counts as absent; any string, however formatted, counts as present.
        return credit_amount != null;
    }

    public final String getCreditAmount() {
        return credit_amount;
    }

    public final boolean isPurchaseableAnonymous() {
        return purchaseableAnonymous;
    }

    public final void setPurchaseableAnonymous(boolean purchaseableAnonymous) {
        this.purchaseableAnonymous = purchaseableAnonymous;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Built from guid alone to agree with equals; a null guid gives 31 * 1 + 0 = 31.
        int result = 1;
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CartProduct other = (CartProduct) obj;
        // Two products with null guids are equal, and price, fields and all other values are
        // ignored, so hash-based sets and maps treat entries with the same guid as one.
        if (guid == null) {
            return other.guid == null;
        } else return guid.equals(other.guid);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeParcelable(identifier, flags);
        dest.writeString(ticket_matching_name);
        ParcelJson.writeJsonElement(fields, dest);
        ParcelJson.writeJsonElement(personalization, dest);
        ParcelJson.writeJsonElement(subproducts, dest);
        // Writes the presence byte the constructor reads back: 0x00 for null, otherwise 0x01
        // followed by the list.
        if (errors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(errors);
        }
        if (corrections == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(corrections);
        }
        dest.writeValue(price);
        dest.writeByte((byte) (similar_purchase ? 0x01 : 0x00));
        dest.writeByte((byte) (similar_purchase_confirmed ? 0x01 : 0x00));
        dest.writeString(credit_amount);
        dest.writeByte((byte) (purchaseableAnonymous ? 0x01 : 0x00));
        dest.writeString(currency);
        dest.writeLong(lastUpdatedInCart);
        // Written with writeList and read back with readArrayList, so the constructor always
        // rebuilds an ArrayList.
        dest.writeList(categories);
        dest.writeString(ticketName);
        dest.writeMap(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CartProduct> CREATOR = new Parcelable.Creator<CartProduct>() {
        @Override
        public CartProduct createFromParcel(Parcel in) {
            return new CartProduct(in);
        }

        @Override
        public CartProduct[] newArray(int size) {
            return new CartProduct[size];
        }
    };

    /**
     * Prints the identity, JSON, pricing and flag values; the identifier uses its display string
     * and a null one prints as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CartProduct{guid='").append(guid).append('\'');
        sb.append(", identifier= ").append(identifier == null ? "null" : identifier.toDisplayString());
        sb.append(", fields=").append(fields);
        sb.append(", personalization=").append(personalization);
        sb.append(", subproducts=").append(subproducts);
        sb.append(", errors=").append(errors);
        sb.append(", corrections=").append(corrections);
        sb.append(", similar_purchase=").append(similar_purchase);
        sb.append(", similar_purchase_confirmed=").append(similar_purchase_confirmed);
        sb.append(", price=").append(price);
        sb.append(", credit_amount='").append(credit_amount).append('\'');
        sb.append(", purchaseableAnonymous=").append(purchaseableAnonymous);
        sb.append(", currency=").append(currency);
        sb.append(", params=").append(params);
        sb.append('}');
        return sb.toString();
    }


    public final void updateLastUpdatedInCart() {
        // Uses server time rather than device time, so isRecentlyUpdatedInCart compares values
        // taken from one clock.
        lastUpdatedInCart = ServerTime.getServerTimeMillis();
    }

    /**
     * @return true if the last update in the cart lies at most the active backend's open cart
     *         timer in the past and no more than 5 minutes in the future
     */
    public final boolean isRecentlyUpdatedInCart() {
        // Example in server millis: with updateTime 1,000,000 an arrival of 600,000 fails the
        // future check since 700,000 > 600,000; with arrival 2,000,000 and an open cart timer of
        // 1,500,000 the result is true since 2,000,000 <= 2,500,000.
        long arrivalTime = ServerTime.getServerTimeMillis();
        long updateTime = this.lastUpdatedInCart;

        // The -1 sentinel means the product was never stamped.
        if (updateTime == -1) {
            return false;
        }

        // Up to 300,000 ms (5 minutes) of the stamp lying ahead of now is tolerated; anything
        // further ahead is rejected.
        if (updateTime - 300000L > arrivalTime) {
            return false;
        }

        // The timer comes from whichever backend is active at call time, so switching backends can
        // change the answer for the same stamp.
        long cartOpenTime = BackendManager.getActiveBackend().getOpenCartTimer();

        return arrivalTime <= updateTime + cartOpenTime;
    }

    public final long getLastUpdatedInCart() {
        return lastUpdatedInCart;
    }

    public final String getTicketName() {
        return ticketName;
    }

    public final List<String> getCategories() {
        return categories;
    }


    /**
     * @param currency the currency code
     */
    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Does nothing for a null product; otherwise overwrites ticketName and ticket_matching_name
     * and replaces the contents of the category list.
     */
    public final void populateCategories(Context context, BaseProduct product) {

        if (product == null) {
            return;
        }

        ticketName = product.getTicketName();
        ticket_matching_name = product.getTicketMatchingName();

        // The list can be null after unparcelling, so it is recreated before being cleared.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.clear();

        // Falls back to "{}" when nothing is stored; the parsed ManifestData products are then
        // searched for categories containing this product's key, and only their names are kept.
        String categorySetJson = SharedPrefStore.loadString(context, MobileShopPrefKey.CATEGORIES_TREE, "{}");
        List<Category> categoryList = CategoryTrees.findCategoriesWithProduct(
                GsonHolder.getGson().fromJson(categorySetJson, ManifestData.class).getProducts(),
                product.getProductKey());
        for (Category category : categoryList) {
            categories.add(category.getName());
        }
    }

    public final void setParamsIfEmpty(@NonNull HashMap<String, String> params) {
        // Only an empty map is replaced, so parameters already set stay; the given map itself is
        // stored, not a copy.
        if (this.params.isEmpty()) {
            this.params = params;
        }
    }


}
