/*
 * Holds one sellable product's data as a JSON-backed model that can also be passed between Android
 * components as a Parcelable. Getters and setters expose the raw fields, and a few checks combine
 * them: isIdentified looks at the identifier, the process-change relation and the external id, and
 * isOnSaleAt tests a time against the sale window. Layout blocks are bound to the product
 * identifier on the first getLayoutBlocks call, and each layout search method goes through that
 * call, so reading any of them also binds the blocks. Parcelling carries a subset of the fields in
 * one fixed order.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.product.category.domain.NextAction;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BaseProduct extends JsonModel implements Parcelable, ProductContent, HasProductKey {
    /**
     * Android calls this creator to rebuild a BaseProduct from a parcel; it hands off to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<BaseProduct> CREATOR = new Parcelable.Creator<BaseProduct>() {
        @Override
        public BaseProduct createFromParcel(Parcel in) {
            return new BaseProduct(in);
        }

        @Override
        public BaseProduct[] newArray(int size) {
            return new BaseProduct[size];
        }
    };
    private static final transient SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    private NextAction next_action;
    private String ticket_matching_name;
    private ProductKey identifier;
    private String ticket_name;
    private String ticket_description;
    private String ticket_description_html;
    private String vu_role;
    private String vu_name;
    private int sort_order;
    private Date sale_date_from;
    private Date sale_date_to;
    private String instantly_validity_hint;
    private boolean needs_authentication;
    private List<LayoutForm> layout_blocks;
    /**
     * Starts as an empty map so getParams and toString have a map on a product built with the
     * no-argument constructor; the Parcel constructor replaces it with the map read from the
     * parcel.
     */
    private HashMap<String, String> params = new HashMap<>();
    private boolean anonymous;
    private boolean contingent_request_required;
    private int semester_type = 0;
    /**
     * Starts empty; isIdentified treats a null map and an empty map alike, as no relation.
     */
    private HashMap<String, String> process_change_relation = new HashMap<>();
    private String divergent_price_hint;
    private boolean is_unsaleable;
    private boolean top_seller;
    private String top_seller_category_name;
    private int top_seller_sort_order;
    private BigDecimal starting_price;
    private String currency;
    private String external_id;
    private boolean purchase_only_with_product_voucher;
    private boolean storable_as_favorite;
    private boolean purchasable_via_timetable;
    /**
     * Whether the layout blocks have already been bound to the identifier. Binding happens once per set of blocks.
     */
    private transient boolean layoutBlocksLoaded = false;

    public BaseProduct() {
    }

    /**
     * Reads each value in exactly the order writeToParcel writes it; changing the order on one
     * side without the other shifts every following value into the wrong field.
     */
    protected BaseProduct(Parcel in) {
        identifier = in.readParcelable(ProductKey.class.getClassLoader());
        ticket_name = in.readString();
        ticket_matching_name = in.readString();
        ticket_description = in.readString();
        ticket_description_html = in.readString();
        vu_name = in.readString();
        vu_role = in.readString();
        sort_order = in.readInt();
        // -1 stands for a null date, matching writeToParcel; any other long, including 0, becomes
        // a Date at that epoch millisecond.
        long tmpSale_date_from = in.readLong();
        sale_date_from = tmpSale_date_from != -1 ? new Date(tmpSale_date_from) : null;
        long tmpSale_date_to = in.readLong();
        sale_date_to = tmpSale_date_to != -1 ? new Date(tmpSale_date_to) : null;
        layout_blocks = ParcelUtils.readParcelableList(in, LayoutForm.class.getClassLoader());
        // The map was written with writeMap, and its string keys and values are read back in the
        // same position of the stream.
        params = in.readHashMap(HashMap.class.getClassLoader());
        // A byte of 0 means false and any other value means true; writeToParcel writes only 1 or
        // 0.
        anonymous = in.readByte() != 0;
    }

    @Override
    public final ProductKey getProductKey() {
        return identifier;
    }

    /**
     * Changing the identifier does not rebind layout blocks that getLayoutBlocks has already
     * bound; they keep the earlier key until setLayoutBlocks is called again.
     */
    public final void setIdentifier(ProductKey identifier) {
        this.identifier = identifier;
    }

    /**
     * The product's display name, its ticket name.
     */
    public final String getName() {
        return ticket_name;
    }

    public final String getTicketName() {
        return ticket_name;
    }

    public final void setTicketName(String ticket_name) {
        this.ticket_name = ticket_name;
    }

    @Override
    public final String getTicketMatchingName() {
        return ticket_matching_name;
    }

    public final void setTicketMatchingName(String ticket_matching_name) {
        this.ticket_matching_name = ticket_matching_name;
    }

    public final String getTicketDescription() {
        return ticket_description;
    }

    public final void setTicketDescription(String ticket_description) {
        this.ticket_description = ticket_description;
    }

    public final String getTicketDescriptionHtml() {
        return ticket_description_html;
    }

    public final void setTicketDescriptionHtml(String ticket_description_html) {
        this.ticket_description_html = ticket_description_html;
    }

    public final String getVuName() {
        return vu_name;
    }

    public final void setVuName(String vu_name) {
        this.vu_name = vu_name;
    }

    public final String getVuRole() {
        return vu_role;
    }

    public final void setVuRole(String vu_role) {
        this.vu_role = vu_role;
    }

    public final int getSortOrder() {
        return sort_order;
    }

    public final void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    public final Date getSaleDateFrom() {
        return sale_date_from;
    }

    public final void setSaleDateFrom(Date sale_date_from) {
        this.sale_date_from = sale_date_from;
    }

    public final Date getSaleDateTo() {
        return sale_date_to;
    }

    public final void setSaleDateTo(Date sale_date_to) {
        this.sale_date_to = sale_date_to;
    }

    /**
     * On the first call after the blocks are set, every block is given this product's identifier.
     * Later calls return the same list unchanged. A null layout_blocks is returned as an empty
     * list and leaves the flag unset.
     */
    @Override
    public final List<LayoutForm> getLayoutBlocks() {
        if (!layoutBlocksLoaded && layout_blocks != null) {
            layoutBlocksLoaded = true;
            for (LayoutForm layoutForm : layout_blocks) {
                // Binding writes into the LayoutForm objects themselves, so any other holder of
                // these same blocks sees the identifier as well.
                layoutForm.setProductIdentifier(identifier);
            }
        }
        // For a null field a fresh ArrayList is returned on each call, so items added to it are
        // not stored in the product.
        return this.layout_blocks != null ? this.layout_blocks : new ArrayList<LayoutForm>();
    }

    public final void setLayoutBlocks(List<LayoutForm> layout_blocks) {
        // Clearing the flag makes the next getLayoutBlocks call bind the new list to whatever
        // identifier is current then.
        layoutBlocksLoaded = false;
        this.layout_blocks = layout_blocks;
    }

    public final HashMap<String, String> getParams() {
        // Returns the field itself rather than a copy, so changes made by the caller alter this
        // product's params.
        return params;
    }

    public final HashMap<String, String> getProcessChangeRelation() {
        return process_change_relation;
    }

    public final void setProcessChangeRelation(HashMap<String, String> process_change_relation) {
        this.process_change_relation = process_change_relation;
    }

    public final boolean isAnonymous() {
        return anonymous;
    }

    public final void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public final boolean isUnsaleable() {
        return is_unsaleable;
    }

    public final void setUnsaleable(boolean is_unsaleable) {
        this.is_unsaleable = is_unsaleable;
    }

    public final boolean hasInstantlyValidityHint() {
        // TextUtils.isGraphic is true only when the text has at least one printable non-whitespace
        // character, so null, "" and "   " all count as no hint.
        return (instantly_validity_hint != null) && (TextUtils.isGraphic(instantly_validity_hint));
    }

    public final String getInstantlyValidityHint() {
        return instantly_validity_hint;
    }

    public final void setInstantlyValidityHint(String instantly_validity_hint) {
        this.instantly_validity_hint = instantly_validity_hint;
    }

    public final boolean hasDivergentPriceHint() {
        // Same rule as hasInstantlyValidityHint: a hint made only of spaces is treated as absent.
        return (divergent_price_hint != null) && (TextUtils.isGraphic(divergent_price_hint));
    }

    public final String getDivergentPriceHint() {
        return divergent_price_hint;
    }

    public final void setDivergentPriceHint(String divergent_price_hint) {
        this.divergent_price_hint = divergent_price_hint;
    }

    public final boolean isPurchasableViaTimetable() {
        return purchasable_via_timetable;
    }

    public final void setPurchasableViaTimetable(boolean purchasable_via_timetable) {
        this.purchasable_via_timetable = purchasable_via_timetable;
    }

    public final boolean isPurchaseOnlyWithProductVoucher() {
        return purchase_only_with_product_voucher;
    }

    public final void setPurchaseOnlyWithProductVoucher(boolean purchase_only_with_product_voucher) {
        this.purchase_only_with_product_voucher = purchase_only_with_product_voucher;
    }

    public final void setExternalId(String external_id) {
        this.external_id = external_id;
    }

    public final String getExternalId() {
        return external_id;
    }

    /**
     * Checks whether this BaseProduct has an identifier and is identified by a valid identifier, a process-change relation or an external_id.
     *
     * @return <code>true</code> if an identifier is set and either it is valid, a process-change relation is set or an external_id is provided and not empty. <code>false</code> otherwise.
     */
    public final boolean isIdentified() {
        // Without an identifier the product is never identified, even when an external id or a
        // relation is present.
        if (identifier == null) {
            return false;
        }

        // Of the key types in this package, StringIdentifier always reports valid and
        // IntIdentifier never does, so an int-keyed product needs one of the checks below.
        // Example: IntIdentifier(42) with an empty relation and external_id "abc" is identified;
        // with external_id "" it is not.
        if (identifier.isValid()) {
            return true;
        }

        // A relation with at least one entry is enough on its own; the external id is checked only
        // when the relation is null or empty.
        if (process_change_relation == null || process_change_relation.isEmpty()) {
            return external_id != null && !external_id.isEmpty();
        }

        return true;
    }

    public final boolean isStorableAsFavorite() {
        return storable_as_favorite;
    }

    public final void setStorableAsFavorite(boolean storable_as_favorite) {
        this.storable_as_favorite = storable_as_favorite;
    }

    public final boolean isNeedsAuthentication() {
        return needs_authentication;
    }

    public final void setNeedsAuthentication(boolean needs_authentication) {
        this.needs_authentication = needs_authentication;
    }

    public final int getSemesterType() {
        return semester_type;
    }

    public final void setSemesterType(int semester_type) {
        this.semester_type = semester_type;
    }

    public final boolean isTopSeller() {
        return top_seller;
    }

    public final void setTopSeller(boolean top_seller) {
        this.top_seller = top_seller;
    }

    public final int getTopSellerSortOrder() {
        return top_seller_sort_order;
    }

    public final void setTopSellerSortOrder(int top_seller_sort_order) {
        this.top_seller_sort_order = top_seller_sort_order;
    }

    public final String getTopSellerCategoryName() {
        return top_seller_category_name;
    }

    public final void setTopSellerCategoryName(String top_seller_category_name) {
        this.top_seller_category_name = top_seller_category_name;
    }

    public final BigDecimal getStartingPrice() {
        return starting_price;
    }

    public final String getStartingPriceString() {
        // A missing price stays null instead of becoming the text "null".
        if (starting_price == null) {
            return null;
        }
        // BigDecimal keeps its scale, so a price set from "12.50" comes back as "12.50", not
        // "12.5".
        return starting_price.toString();
    }

    public final void setStartingPriceString(String startingPriceString) {
        // new BigDecimal throws NumberFormatException for text that is not a decimal number, such
        // as "12,50" or "", and the old price then stays in place because the assignment never
        // runs.
        this.starting_price = startingPriceString == null ? null : new BigDecimal(startingPriceString);
    }

    public final String getCurrency() {
        return currency;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Collects the subproduct fields of all blocks in block order; calling getLayoutBlocks here
     * also binds the blocks to the identifier if that has not happened yet.
     */
    public final List<FormField> getAllLayoutElements() {
        List<FormField> elements = new ArrayList<>();
        for (LayoutForm bl : getLayoutBlocks()) {
            List<FormField> curElements = bl.getSubproductFields();
            // add only non-empty lists
            if (curElements.size() > 0) {
                elements.addAll(curElements);
            }
        }
        return elements;
    }

    /**
     * @return true if a layout block holds subproduct fields
     */
    public final boolean isSubproductsAllowed() {
        // Builds the full field list only to test whether it is empty, so the cost grows with the
        // number of fields.
        return !getAllLayoutElements().isEmpty();
    }

    /**
     * Extracts and returns the content of the field with name "validation_date" from the layout blocks.<br>
     * Otherwise null is returned
     *
     * @return The content of the field with name "validation_date" or null
     */
    public final JsonObject getValidationDate() {
        // Returns the content of the first matching field in block order; later fields with the
        // same name are ignored.
        List<LayoutForm> layoutBlocks = getLayoutBlocks();
        for (LayoutForm layoutBlock : layoutBlocks) {
            for (FormField field : layoutBlock.getFields()) {
                if (field.getName().equals("validation_date")) {
                    return field.getContent();
                }
            }
        }
        return null;
    }

    /**
     * Extracts and returns "zones" from layout blocks
     *
     * @return The field "zones" or null
     */
    public final FormField getZonesElement() {
        // The constant is the receiver of equals, so a field with a null name simply does not
        // match.
        final String key = "zones";
        List<LayoutForm> layoutBlocks = getLayoutBlocks();
        for (LayoutForm layoutBlock : layoutBlocks) {
            for (FormField field : layoutBlock.getFields()) {
                if (key.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Extracts and returns the content of the field with name "zones"
     *
     * @return The content of the field with name "zones" or null
     */
    public final JsonObject getZonesData() {
        FormField zonesField = getZonesElement();
        if (zonesField != null) {
            // Null comes back both when no zones field exists and when getContent returns null, so
            // callers cannot tell these cases apart from the result.
            return zonesField.getContent();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order. Only the fields written here
        // travel through a parcel; others such as next_action, currency, starting_price and
        // process_change_relation are not carried.
        dest.writeParcelable(identifier, flags);
        dest.writeString(ticket_name);
        dest.writeString(ticket_matching_name);
        dest.writeString(ticket_description);
        dest.writeString(ticket_description_html);
        dest.writeString(vu_name);
        dest.writeString(vu_role);
        dest.writeInt(sort_order);
        // A null date is written as -1, the marker the Parcel constructor turns back into null.
        dest.writeLong(sale_date_from != null ? sale_date_from.getTime() : -1);
        dest.writeLong(sale_date_to != null ? sale_date_to.getTime() : -1);
        ParcelUtils.writeParcelableCollection(dest, layout_blocks, flags);
        dest.writeMap(params);
        dest.writeByte((byte) (anonymous ? 1 : 0));
    }

    public final boolean isContingentRequestRequired() {
        return contingent_request_required;
    }

    public final void setContingentRequestRequired(boolean contingent_request_required) {
        this.contingent_request_required = contingent_request_required;
    }

    /**
     * Both ends of the sale window are exclusive, and a missing end means unbounded. Example with
     * from = 10:00 and to = 12:00: 11:00 is on sale, but 10:00 and 12:00 are not.
     */
    public final boolean isOnSaleAt(long date) {
        Date dlongDate = new Date(date);
        if (sale_date_from != null && sale_date_to == null && dlongDate.after(sale_date_from)) {
            // Only a start date is set, and the time is strictly after it.
            return true;
        } else if (sale_date_from == null && sale_date_to != null && dlongDate.before(sale_date_to)) {
            // Only an end date is set, and the time is strictly before it.
            return true;
        } else if (sale_date_from != null && sale_date_to != null && dlongDate.after(sale_date_from) && dlongDate.before(sale_date_to)) {
            return true;
        } else if (sale_date_to == null && sale_date_from == null) {
            // With neither date set, every moment counts as on sale.
            return true;
        }
        // Reached when the time falls outside whichever bounds are set, including a time exactly
        // on a bound.
        return false;
    }

    @Override
    public String toString() {
        // The identifier is shown through toDisplayString, so an int or string key appears as a
        // small JSON object; mtBlocksBound reports whether the layout blocks have been bound yet.
        return "BaseProduct{" +
                "anonymous=" + anonymous +
                ", sale_date_to=" + sale_date_to +
                ", sale_date_from=" + sale_date_from +
                ", vu_name='" + vu_name + '\'' +
                ", vu_role='" + vu_role + '\'' +
                ", sort_order=" + sort_order +
                ", ticket_description_html='" + ticket_description_html + '\'' +
                ", ticket_description='" + ticket_description + '\'' +
                ", ticket_matching_name='" + ticket_matching_name + '\'' +
                ", ticket_name='" + ticket_name + '\'' +
                ", identifier= " + (identifier == null ? "null" : identifier.toDisplayString()) +
                ", semester_type=" + semester_type +
                ", top_seller=" + top_seller +
                ", top_seller_category_name='" + top_seller_category_name + '\'' +
                ", top_seller_sort_order=" + top_seller_sort_order +
                ", is_unsaleable=" + is_unsaleable +
                ", instantly_validity_hint='" + instantly_validity_hint + '\'' +
                ", divergent_price_hint='" + divergent_price_hint + '\'' +
                ", purchasable_via_timetable=" + purchasable_via_timetable +
                ", external_id='" + external_id + '\'' +
                ", purchase_only_with_product_voucher=" + purchase_only_with_product_voucher +
                ", storable_as_favorite=" + storable_as_favorite +
                ", needs_authentication=" + needs_authentication +
                ", mtBlocksBound=" + layoutBlocksLoaded +
                ", contingent_request_required=" + contingent_request_required +
                ", params=" + params.toString() +
                ", next_action=" + next_action +
                '}';
    }

    public final NextAction getNextAction() {
        return next_action;
    }

    public final void setNextAction(NextAction next_action) {
        this.next_action = next_action;
    }
}
