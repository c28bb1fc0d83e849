/*
 * Holds a list of layout forms and a flag for whether authentication was used, and carries both
 * across Android Parcels. The list is never null, because both public constructors and the Parcel
 * constructor build a fresh ArrayList. writeToParcel writes the block count, then each block, then
 * the flag as a single byte, and the Parcel constructor reads them back in exactly that order.
 */
package de.rendavia.mticket.model.customer;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.List;

public class AuthenticatedLayout implements Parcelable {
    /**
     * Copies the given blocks into a new list, so later changes to the caller's list do not reach
     * this object; a null argument gives an empty list.
     */
    public AuthenticatedLayout(List<LayoutForm> blocks) {
        this.layout_blocks = new ArrayList<>();
        if (blocks != null) {
            this.layout_blocks.addAll(blocks);
        }
    }

    public AuthenticatedLayout() {
        // The cast selects the List constructor, because a bare null would match the Parcel
        // constructor as well.
        this((List<LayoutForm>) null);
    }

    public static final Creator<AuthenticatedLayout> CREATOR = new Creator<AuthenticatedLayout>() {
        @Override
        public AuthenticatedLayout createFromParcel(Parcel in) {
            return new AuthenticatedLayout(in);
        }

        @Override
        public AuthenticatedLayout[] newArray(int size) {
            return new AuthenticatedLayout[size];
        }
    };

    private List<LayoutForm> layout_blocks;
    private boolean usedAuthentication;

    AuthenticatedLayout(Parcel in) {
        int layoutBlocksSize = in.readInt();
        this.layout_blocks = new ArrayList<LayoutForm>();;
        for ( int i = 0; i < layoutBlocksSize; i++) {
            layout_blocks.add(LayoutForm.CREATOR.createFromParcel(in));
        }

        usedAuthentication = in.readByte() != 0;
    }

    public final List<LayoutForm> getLayoutBlocks() {
        return layout_blocks;
    }

    public final void setUsedAuthentication(final boolean usedAuthentication) {
        this.usedAuthentication = usedAuthentication;
    }

    public final boolean isUsedAuthentication() {
        return usedAuthentication;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(layout_blocks.size());
        for (LayoutForm layoutForm : layout_blocks) {
            layoutForm.writeToParcel(dest, flags);
        }

        dest.writeByte((byte) (usedAuthentication ? 1 : 0));
    }
}
