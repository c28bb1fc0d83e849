/*
 * Passes a list of LayoutForm blocks through a Parcel. It writes the count, then each form's own
 * fields inline, with no type marker. The reader uses LayoutForm.CREATOR and depends on that exact
 * count and order.
 */
package de.rendavia.mticket.model.response2;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable list of layout blocks.
 */
public class Layout2 implements Parcelable
{
    /**
     * List of layout blocks to display.
     */
    private List<LayoutForm> layout_blocks;

    /**
     * Starts with an empty list, so getLayoutBlocks returns no null for objects built this way.
     */
    private Layout2()
    {
        layout_blocks = new ArrayList<>();
    }

    public final List<LayoutForm> getLayoutBlocks()
    {
        return layout_blocks;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    Layout2(Parcel in)
    {
        // The count comes first. For example, a value of 2 means two LayoutForm records follow
        // back to back.
        int size = in.readInt();
        layout_blocks = new ArrayList<>();
        for (int i = 0; i < size; i++)
        {
            layout_blocks.add(LayoutForm.CREATOR.createFromParcel(in));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // size() needs layout_blocks to be non-null.
        dest.writeInt(layout_blocks.size());
        for (LayoutForm form : layout_blocks)
        {
            form.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<Layout2> CREATOR = new Parcelable.Creator<Layout2>()
    {
        @Override
        public Layout2 createFromParcel(Parcel in)
        {
            return new Layout2(in);
        }

        @Override
        public Layout2[] newArray(int size)
        {
            return new Layout2[size];
        }
    };
}
