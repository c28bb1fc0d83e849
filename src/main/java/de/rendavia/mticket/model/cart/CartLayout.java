/*
 * Holds a form layout for the cart as a list of LayoutForm blocks plus any ValidationError
 * entries, and carries both through an Android Parcel. Several getters hand out the same block
 * list and the same error list under different names, so every caller sees one shared list.
 * writeToParcel and the Parcel constructor must keep the blocks-then-errors order in step.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.List;

public class CartLayout implements Parcelable {

    private List<LayoutForm> layout_blocks;
    private List<ValidationError> errors;

    public final List<LayoutForm> getLayoutBlocks() {
        return layout_blocks;
    }

    public final List<LayoutForm> getFieldList() {
        return layout_blocks;
    }

    public final List<LayoutForm> getItems() {
        return layout_blocks;
    }

    public final List<LayoutForm> getForms() {
        return layout_blocks;
    }

    /**
     * Gives the same answer as hasErrors; both look only at the single errors list.
     */
    public final boolean hasFieldErrors() {
        return hasErrors();
    }

    public final List<ValidationError> getFieldErrors() {
        return errors;
    }

    public final boolean hasErrors() {
        return !ListUtils.isEmpty(errors);
    }

    public final List<ValidationError> getErrors() {
        return errors;
    }


    /**
     * Reads in exactly the order writeToParcel writes, blocks first and errors second; swapping
     * either side would read each list from the other's bytes.
     */
    protected CartLayout(Parcel in) {
        layout_blocks = ParcelUtils.readParcelableList(in, LayoutForm.class.getClassLoader());
        errors = ParcelUtils.readParcelableList(in, ValidationError.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeParcelableCollection(dest, layout_blocks, flags);
        ParcelUtils.writeParcelableCollection(dest, errors, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CartLayout> CREATOR = new Parcelable.Creator<CartLayout>() {
        @Override
        public CartLayout createFromParcel(Parcel in) {
            return new CartLayout(in);
        }

        @Override
        public CartLayout[] newArray(int size) {
            return new CartLayout[size];
        }
    };
}
