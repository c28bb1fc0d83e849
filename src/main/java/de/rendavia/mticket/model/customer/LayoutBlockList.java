/*
 * Wraps a list of layout forms so the list can cross Android Parcels. The list is never null,
 * because the private constructor starts it empty and the Parcel constructor rebuilds it.
 */
package de.rendavia.mticket.model.customer;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.List;

public class LayoutBlockList implements Parcelable {

    public static final Creator<LayoutBlockList> CREATOR = new Creator<LayoutBlockList>() {
        @Override
        public LayoutBlockList createFromParcel(Parcel in) {
            return new LayoutBlockList(in);
        }

        @Override
        public LayoutBlockList[] newArray(int size) {
            return new LayoutBlockList[size];
        }
    };

    private List<LayoutForm> layout_blocks;

    private LayoutBlockList() {
        layout_blocks = new ArrayList<LayoutForm>();
    }

    LayoutBlockList(Parcel in) {

        // The count that writeToParcel writes first tells how many LayoutForm entries follow. Each
        // entry is read with LayoutForm.CREATOR, so the read order must match the writer's order.
        int layoutBlocksSize = in.readInt();
        this.layout_blocks = new ArrayList<LayoutForm>();;
        for ( int i = 0; i < layoutBlocksSize; i++) {
            layout_blocks.add(LayoutForm.CREATOR.createFromParcel(in));
        }
    }

    /**
     * Returns the live list, so any changes the caller makes are included by the next
     * writeToParcel.
     */
    public final List<LayoutForm> getLayoutBlocks() {
        return layout_blocks;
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
    }
}
