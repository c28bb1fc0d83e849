package de.rendavia.mticket.request.storage;

import de.rendavia.gson.annotations.Expose;
import de.rendavia.gson.annotations.SerializedName;

/**
 * JSON body of a PUT of one storage item: its key and value.
 */
public class StorageItemPutRequestBody {
    @Expose
    @SerializedName("key")
    private final String key;
    @Expose
    @SerializedName("value")
    private final String value;

    public StorageItemPutRequestBody(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
