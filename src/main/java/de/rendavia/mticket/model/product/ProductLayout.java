/*
 * Gson-serialized layout data holding the layout blocks under "layout_blocks" and the external
 * product identifier under "params". toString renders the whole object as JSON through the shared
 * Gson instance, so it yields the serialized form rather than a debug view.
 */
package de.rendavia.mticket.model.product;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonObject;
import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.common.GsonHolder;

@SuppressWarnings("WeakerAccess")
public final class ProductLayout {

    @SerializedName("layout_blocks")
    private JsonObject layoutBlocks;

    @SerializedName("params")
    private ExternalProductIdentifier identifier;

    public ProductLayout() {
    }

    public ProductLayout(final ExternalProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public final void setLayoutBlocks(@NonNull final JsonObject layoutBlocks) {
        this.layoutBlocks = layoutBlocks;
    }

    @Override
    public final String toString() {
        return GsonHolder.getGson().toJson(this);
    }
}
