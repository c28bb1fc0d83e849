/*
 * Models one payment method offered to the customer: identity, display data such as name, logo
 * references and colours, an optional fee and form, layout blocks, needed features, and flags for
 * quick checkout, storage, defaults, deletion and selectability. It is passed between components
 * as a Parcel, so the Parcel constructor and writeToParcel form one format whose field order must
 * stay in step. getVisibleLayoutBlocks filters block fields through FieldController for display,
 * and the has-methods treat null or blank text as absent.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.FieldController;
import de.rendavia.mticket.model.FormDescriptor;
import de.rendavia.mticket.model.initparams.InitParameters;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaymentMethod
implements Parcelable {
    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>(){

        public final PaymentMethod createFromParcel(Parcel parcel) {
            return new PaymentMethod(parcel);
        }

        public final PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
    /**
     * customer_default, system_default and has_additional_step start false and selectable starts
     * true; the Parcel constructor sets these again explicitly and then overwrites all four from
     * the Parcel.
     */
    private boolean customer_default = false;
    private boolean default_settable;
    private boolean deletable;
    private PaymentFee fee;
    private FormDescriptor form;
    private boolean has_additional_step = false;
    private String hint_text;
    private String hint_text_for_anonymous_quick_checkout;
    private String id;
    private InitParameters init_parameters;
    private List<LayoutForm> layout_blocks;
    private String logo_resource_identifier_quickcheckout;
    private String logo_resource_identifier;
    private String logo_url;
    private String method;
    private String name;
    private List<String> needed_features;
    private String provider;
    private boolean quick_checkout_supported;
    private boolean selectable = true;
    private boolean stored;
    private boolean storable;
    private boolean storable_standalone;
    private boolean system_default = false;
    private String tint_color;
    private String text_color;
    private String type;

    public PaymentMethod() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only would shift every later read and scramble the rest of the object.
     */
    public PaymentMethod(Parcel parcel) {
        boolean bl2 = false;
        this.has_additional_step = false;
        this.customer_default = false;
        this.system_default = false;
        this.selectable = true;
        this.id = parcel.readString();
        this.method = parcel.readString();
        this.provider = parcel.readString();
        this.name = parcel.readString();
        this.logo_resource_identifier = parcel.readString();
        this.logo_resource_identifier_quickcheckout = parcel.readString();
        this.logo_url = parcel.readString();
        // Booleans travel as one byte each: any non-zero byte reads as true, and writeToParcel
        // writes 1 or 0.
        boolean bl3 = parcel.readByte() != 0;
        this.quick_checkout_supported = bl3;
        this.hint_text = parcel.readString();
        // fee is a nested Parcelable and may be null, in which case readParcelable gives null
        // back.
        this.fee = (PaymentFee)parcel.readParcelable(PaymentFee.class.getClassLoader());
        // A leading byte of 1 means a list follows and 0 means the list was null, keeping null
        // apart from an empty list; needed_features below uses the same scheme.
        if (parcel.readByte() == 1) {
            this.layout_blocks = new ArrayList<LayoutForm>();
            parcel.readList(this.layout_blocks, LayoutForm.class.getClassLoader());
        } else {
            this.layout_blocks = null;
        }
        // form goes through readValue and writeValue rather than the Parcelable calls, so both
        // sides must keep using these matching generic calls.
        this.form = (FormDescriptor)parcel.readValue(FormDescriptor.class.getClassLoader());
        bl3 = parcel.readByte() != 0;
        this.has_additional_step = bl3;
        if (parcel.readByte() == 1) {
            this.needed_features = new ArrayList<String>();
            parcel.readList(this.needed_features, String.class.getClassLoader());
        } else {
            this.needed_features = null;
        }
        bl3 = parcel.readByte() != 0;
        this.stored = bl3;
        bl3 = parcel.readByte() != 0;
        this.storable = bl3;
        bl3 = parcel.readByte() != 0;
        this.storable_standalone = bl3;
        bl3 = parcel.readByte() != 0;
        this.customer_default = bl3;
        bl3 = parcel.readByte() != 0;
        this.system_default = bl3;
        this.type = parcel.readString();
        bl3 = parcel.readByte() != 0;
        this.deletable = bl3;
        bl3 = parcel.readByte() != 0;
        this.default_settable = bl3;
        this.hint_text_for_anonymous_quick_checkout = parcel.readString();
        this.tint_color = parcel.readString();
        this.text_color = parcel.readString();
        this.init_parameters = (InitParameters)parcel.readParcelable(InitParameters.class.getClassLoader());
        // selectable is read last: bl2 is false, so it stays false unless the final byte is
        // non-zero.
        bl3 = bl2;
        if (parcel.readByte() != 0) {
            bl3 = true;
        }
        this.selectable = bl3;
    }

    public int describeContents() {
        return 0;
    }

    public final PaymentFee getFee() {
        return this.fee;
    }

    public final FormDescriptor getForm() {
        return this.form;
    }

    public final String getHintText() {
        return this.hint_text;
    }

    public final String getHintTextForAnonymousQuickCheckout() {
        return this.hint_text_for_anonymous_quick_checkout;
    }

    public final String getId() {
        return this.id;
    }

    public final InitParameters getInitParameters() {
        return this.init_parameters;
    }

    /**
     * Returns the raw list, which may be null; getVisibleLayoutBlocks gives the filtered view and
     * needs this list to be non-null.
     */
    public final List<LayoutForm> getLayoutBlocks() {
        return this.layout_blocks;
    }

    public final String getLogoResourceIdentifier() {
        return this.logo_resource_identifier;
    }

    public final String getLogoResourceIdentifierQuickcheckout() {
        return this.logo_resource_identifier_quickcheckout;
    }

    public final String getLogoUrl() {
        return this.logo_url;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * May return null, when the Parcel flag byte was 0 or nothing set the list, which is distinct
     * from an empty list.
     */
    public final List<String> getNeededFeatures() {
        return this.needed_features;
    }

    public final String getTextColor() {
        return this.text_color;
    }

    public final String getTintColor() {
        return this.tint_color;
    }

    public final String getType() {
        return this.type;
    }

    // Keeps only the blocks that still have fields after filtering; the kept blocks get the filtered fields.
    public final List<LayoutForm> getVisibleLayoutBlocks() {
        // Requires layout_blocks to be non-null. The returned list holds the same LayoutForm
        // instances as layout_blocks, and setFields is called on those instances, not on copies.
        // Example: if filterVisible returns one field for block A and none for block B, the result
        // is [A] with A given that one field.
        List<LayoutForm> list = this.layout_blocks;
        ArrayList<LayoutForm> arrayList = new ArrayList<LayoutForm>();
        Iterator<LayoutForm> iterator = list.iterator();
        while (iterator.hasNext()) {
            LayoutForm layoutForm = iterator.next();
            List<FormField> list2 = FieldController.filterVisible(layoutForm.getFields());
            if (list2.size() <= 0) continue;
            layoutForm.setFields(list2);
            arrayList.add(layoutForm);
        }
        return arrayList;
    }

    public final boolean hasAdditionalStep() {
        return this.has_additional_step;
    }

    /**
     * Checks only that a fee object exists; its total_price may still be null, which
     * PaymentFee.hasTotalPrice tests.
     */
    public final boolean hasFee() {
        return this.fee != null;
    }

    public final boolean hasForm() {
        return this.form != null;
    }

    public final boolean hasHintText() {
        // As with the other text checks, null, empty or whitespace-only text such as " " counts as
        // absent, because isGraphic needs one printable non-space character.
        return this.hint_text != null && TextUtils.isGraphic(this.hint_text);
    }

    public final boolean hasHintTextForAnonymousQuickCheckout() {
        return this.hint_text_for_anonymous_quick_checkout != null && TextUtils.isGraphic(this.hint_text_for_anonymous_quick_checkout);
    }

    public final boolean hasLayoutBlocks() {
        return !ListUtils.allListsEmpty(this.layout_blocks);
    }

    public final boolean hasTextColor() {
        // Checks only that colour text is present; the colour string is not parsed here.
        return this.text_color != null && TextUtils.isGraphic(this.text_color);
    }

    public final boolean hasTintColor() {
        return this.tint_color != null && TextUtils.isGraphic(this.tint_color);
    }

    public final boolean isCustomerDefault() {
        return this.customer_default;
    }

    public final boolean isDefaultSettable() {
        return this.default_settable;
    }

    public final boolean isDeletable() {
        return this.deletable;
    }

    public final boolean isQuickCheckoutSupported() {
        return this.quick_checkout_supported;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final boolean isStored() {
        return this.stored;
    }

    public final boolean isStorableStandalone() {
        return this.storable_standalone;
    }

    public final boolean isSystemDefault() {
        return this.system_default;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.method);
        parcel.writeString(this.provider);
        parcel.writeString(this.name);
        parcel.writeString(this.logo_resource_identifier);
        parcel.writeString(this.logo_resource_identifier_quickcheckout);
        parcel.writeString(this.logo_url);
        parcel.writeByte(this.quick_checkout_supported ? (byte)1 : 0);
        parcel.writeString(this.hint_text);
        parcel.writeParcelable(this.fee, flags);
        // Write side of the null flag: a lone 0 for a null list, or 1 followed by the list.
        if (this.layout_blocks == null) {
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeList(this.layout_blocks);
        }
        parcel.writeValue(this.form);
        parcel.writeByte(this.has_additional_step ? (byte)1 : 0);
        if (this.needed_features == null) {
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeList(this.needed_features);
        }
        parcel.writeByte(this.stored ? (byte)1 : 0);
        parcel.writeByte(this.storable ? (byte)1 : 0);
        parcel.writeByte(this.storable_standalone ? (byte)1 : 0);
        parcel.writeByte(this.customer_default ? (byte)1 : 0);
        parcel.writeByte(this.system_default ? (byte)1 : 0);
        parcel.writeString(this.type);
        parcel.writeByte(this.deletable ? (byte)1 : 0);
        parcel.writeByte(this.default_settable ? (byte)1 : 0);
        parcel.writeString(this.hint_text_for_anonymous_quick_checkout);
        parcel.writeString(this.tint_color);
        parcel.writeString(this.text_color);
        parcel.writeParcelable(this.init_parameters, flags);
        // selectable must stay the final write because the constructor reads it last.
        parcel.writeByte(this.selectable ? (byte)1 : 0);
    }

    public String toString() {
        // Leaves out several fields such as the logo URL, fee, form, colours and init_parameters,
        // so the text is not a full dump of the object.
        return "Payment [id=" + this.id + ", method=" + this.method + ", provider=" + this.provider + ", name=" + this.name + ", logo_resource_identifier=" + this.logo_resource_identifier + ", hint_text=" + this.hint_text + ", layout_blocks=" + this.layout_blocks + ", has_additional_step=" + this.has_additional_step + ", stored=" + this.stored + ", storable=" + this.storable + ", storable_standalone=" + this.storable_standalone + ", customer_default=" + this.customer_default + ", system_default=" + this.system_default + ", type=" + this.type + "]";
    }

}
