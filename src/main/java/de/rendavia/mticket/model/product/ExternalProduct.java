package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.error.ValidationError;

import java.util.List;

/**
 * Contains an {@link BaseProduct} and additionally a list of {@link LayoutForm} and a list of {@link ValidationError}
 */

public class ExternalProduct extends JsonModel implements Parcelable, ProductContent {
    public static final Parcelable.Creator<ExternalProduct> CREATOR = new Parcelable.Creator<ExternalProduct>() {
        @Override
        public ExternalProduct createFromParcel(Parcel in) {
            return new ExternalProduct(in);
        }

        @Override
        public ExternalProduct[] newArray(int size) {
            return new ExternalProduct[size];
        }
    };
    private BaseProduct product;
    private List<LayoutForm> layout_blocks;
    private List<ValidationError> errors;
    private transient boolean layoutBlocksLoaded = false;

    public ExternalProduct() {
    }

    protected ExternalProduct(Parcel in) {
        product = in.readParcelable(BaseProduct.class.getClassLoader());
        layout_blocks = ParcelUtils.readParcelableList(in, LayoutForm.class.getClassLoader());
        errors = ParcelUtils.readParcelableList(in, ValidationError.class.getClassLoader());
    }

    @Override
    public final ProductKey getProductKey() {
        // A null product yields null instead of throwing, and the same holds for the matching
        // name.
        if (product != null) {
            return product.getProductKey();
        }
        return null;
    }

    @Override
    public final String getTicketMatchingName() {
        if (product != null) {
            return product.getTicketMatchingName();
        }
        return null;
    }

    /**
     * The blocks are bound to the wrapped product's key only once. If the product is null on that
     * first call, the blocks stay unbound even after a product is present. A null layout_blocks
     * is returned as an empty list.
     */
    @Override
    public final List<LayoutForm> getLayoutBlocks() {
        if (!layoutBlocksLoaded && layout_blocks != null) {
            layoutBlocksLoaded = true;
            for (LayoutForm layoutForm : layout_blocks) {
                if (product != null) {
                    layoutForm.setProductIdentifier(product.getProductKey());
                }
            }
        }
        return ListUtils.nullToEmpty(layout_blocks);
    }

    public final BaseProduct getProduct() {
        return product;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: product, blocks, errors.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        ParcelUtils.writeParcelableCollection(dest, layout_blocks, flags);
        ParcelUtils.writeParcelableCollection(dest, errors, flags);
    }
}
