/*
 * Holds the list of Storage entries that Gson writes under the JSON key "storages" as the body of
 * a storage PUT, and offers lookup by name, appending, and equality based on that list.
 */
package de.rendavia.mticket.request.storage;

import de.rendavia.gson.annotations.Expose;
import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.model.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StoragePutRequestBody {

    @Expose
    @SerializedName("storages")
    private List<Storage> storages;

    public StoragePutRequestBody(Storage storage) {
        this.storages = new ArrayList<Storage>();
        this.storages.add(storage);
    }

    public StoragePutRequestBody(List<Storage> storages) {
        this.storages = new ArrayList<Storage>();
        if (storages != null) {
            // A non-null list is kept by reference rather than copied, so later changes by the
            // caller are seen here; null leaves the fresh empty list.
            this.storages = storages;
        }
    }

    public Storage getStorage(String name) {
        // Returns the first storage whose name equals the argument, or null when none matches.
        for (Storage storage : storages) { // Find storage with name
            if (storage.getName().equals(name)) {
                return storage;
            }
        }

        return null;
    }

    public void setStorage(Storage storage) {
        storages.add(storage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoragePutRequestBody that = (StoragePutRequestBody) o;
        return Objects.equals(storages, that.storages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(storages);
    }

    @Override
    public String toString() {
        return "StoragePutRequestBody{" +
                "item=" + storages +
                '}';
    }
}
