/*
 * Wraps a list of layout blocks in a Parcel using its own format: an int count followed by each
 * LayoutForm's body written directly, without a class name.
 */
package de.rendavia.mticket.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayoutBlockList
implements Parcelable {
    public static final Parcelable.Creator<LayoutBlockList> CREATOR = new Parcelable.Creator<LayoutBlockList>(){

        public final LayoutBlockList createFromParcel(Parcel parcel) {
            return new LayoutBlockList(parcel);
        }

        public final LayoutBlockList[] newArray(int size) {
            return new LayoutBlockList[size];
        }
    };
    private List<LayoutForm> layout_blocks;

    private LayoutBlockList() {
        this.layout_blocks = new ArrayList<LayoutForm>();
    }

    LayoutBlockList(Parcel parcel) {
        // count must equal the number of blocks writeToParcel wrote, and each is rebuilt through
        // LayoutForm.CREATOR; two blocks, for example, are read as the int 2 followed by two block
        // bodies in order.
        int count = parcel.readInt();
        this.layout_blocks = new ArrayList<LayoutForm>();
        int i = 0;
        while (i < count) {
            this.layout_blocks.add(LayoutForm.CREATOR.createFromParcel(parcel));
            ++i;
        }
    }

    public int describeContents() {
        return 0;
    }

    public final List<LayoutForm> getLayoutBlocks() {
        return this.layout_blocks;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.layout_blocks.size());
        Iterator<LayoutForm> iterator = this.layout_blocks.iterator();
        while (iterator.hasNext()) {
            // Writing each block's body directly, rather than with writeParcelable, is what lets
            // the constructor read it through LayoutForm.CREATOR with no class name in between.
            iterator.next().writeToParcel(parcel, flags);
        }
    }

}
