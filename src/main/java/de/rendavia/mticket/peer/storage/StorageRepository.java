/*
 * Keeps named storages (lists of keyed items with an updatedAt stamp) in the local database and
 * mirrors changes to a server when a user is authenticated. Each database operation runs in a
 * small AsyncTask subclass: doInBackground calls StoragePeer, and onPostExecute reports to a
 * callback on the main thread. For authenticated users, the save and delete methods wrap the
 * caller's callback so the local write runs first and the HTTP request is sent only from the
 * wrapper's success method. A local rejection is passed straight through and no request is sent.
 * syncStorage chains a GET, a bulk local save, a full local read and one PUT per storage, in that
 * order.
 */
package de.rendavia.mticket.peer.storage;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.storage.StorageDeleteRequest;
import de.rendavia.mticket.request.storage.StorageGetRequest;
import de.rendavia.mticket.request.storage.StorageItemPutRequestBody;
import de.rendavia.mticket.request.storage.StoragePutRequest;
import de.rendavia.mticket.request.storage.StoragePutRequestBody;
import de.rendavia.mticket.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The static methods and the instance methods share no state, since the class declares no instance
 * fields; every call builds its own tasks and requests.
 */
public final class StorageRepository {

    /**
     * Log tag for every error log written by this class.
     */
    private static final String TAG = "StorageRepository";

    /**
     * Reads one storage by name on a background thread and hands whatever StoragePeer.loadStorage
     * returns to callback.onLoaded on the main thread.
     */
    public static void getStorage(String storageName, GetStorageCallback<Storage> callback, Context context) {
        new LoadStorageTask(storageName, callback, context).execute();
    }

    /**
     * Same as getStorage, but for a single item looked up by storage name and key.
     */
    public static void getStorageItem(String storageName, String storageItemKey, GetStorageCallback<StorageItem> callback, Context context) {
        new LoadStorageItemTask(storageName, storageItemKey, callback, context).execute();
    }

    /**
     * Saves one item locally and, for an authenticated user, then PUTs it; the caller hears
     * onSaved only after both steps succeed. Without a session only the local save happens.
     */
    public void saveStorageItem(String storageName, StorageItem storageItem, SaveStorageCallback<StorageItem> callback, Context context) {

        // Mutates the caller's item in place, so the entry written locally always has an
        // updatedAt, even when the caller left it null.
        setDefaultUpdatedAt(storageItem);

        if (SessionManager.isUserAuthenticated(context)) {
            // The wrapper's onSaved runs only once SaveStorageItemTask has inserted the item
            // locally; that is the point where the network request starts.
            SaveStorageCallback<StorageItem> saveCallback = new SaveStorageCallback<StorageItem>() {
                @Override
                public void onSaved() {
                    // The single-item PUT body carries only the key and the value, not updatedAt.
                    StorageItemPutRequestBody body = new StorageItemPutRequestBody(storageItem.getKey(), storageItem.getValue());
                    StoragePutRequest request = new StoragePutRequest(context, body, storageName, storageItem.getKey());
                    new AsyncHttpRequest<>(new ErrorListener() {
                        @Override
                        public void onError(HttpResponseStatus responseStatus) {
                            LogCat.e(TAG, "Storage PUT Request in save storage item: " + responseStatus.getStatusCode());
                            // A 404 is treated as the server lacking this storage, so the item is
                            // resent as a one-item Storage through putStorage. For example, key
                            // "k" in storage "s" becomes Storage("s", [k]). putStorage writes the
                            // item to the database again before its own PUT.
                            if (responseStatus.getStatusCode() == HttpResponseStatus.NOT_FOUND) {
                                List<StorageItem> storageItems = new ArrayList<>();
                                storageItems.add(storageItem);
                                putStorage(new Storage(storageName, storageItems), new SaveStorageCallback<List<StorageItem>>() {
                                    @Override
                                    public void onSaved() {
                                        callback.onSaved();
                                    }

                                    @Override
                                    public void onRejected(List<StorageItem> rejectedData,
                                                           HttpResponseStatus responseStatus,
                                                           String exceptionMessage) {
                                        // The list-level rejection is mapped back to the single
                                        // item; rejectedData from putStorage is dropped in favour
                                        // of the original item.
                                        callback.onRejected(storageItem, responseStatus, exceptionMessage);
                                    }
                                }, context);
                            } else {
                                // Any other HTTP error rejects the item with a null exception
                                // message, unlike putStorage, which forwards
                                // responseStatus.getExceptionMessage().
                                callback.onRejected(storageItem, responseStatus, null);
                            }
                        }

                    }) {
                        @Override
                        protected void onSuccess(Object response) {
                            // Reached only after the local insert and the remote PUT have both
                            // succeeded.
                            callback.onSaved();
                        }

                    }.execute(request);

                }

                // A local rejection is forwarded unchanged and no HTTP request is made.
                @Override
                public void onRejected(StorageItem rejectedData, HttpResponseStatus responseStatus, String exceptionMessage) {
                    callback.onRejected(rejectedData, responseStatus, exceptionMessage);
                }
            };
            // The wrapped callback makes the local save the first step of the chain.
            new SaveStorageItemTask(storageName, storageItem, saveCallback, context).execute();
        } else {
            // No session, so only the local database is written.
            new SaveStorageItemTask(storageName, storageItem, callback, context).execute();
        }
    }

    /**
     * Fills updatedAt only when it is null; an existing timestamp is kept. The value is server
     * time, formatted by StorageConverter.
     */
    private static void setDefaultUpdatedAt(StorageItem storageItem) {
        if (storageItem.getUpdatedAt() == null) {
            long serverTime = ServerTime.currentServerTimeMillis();
            String serverTimeString = StorageConverter.formatDate(serverTime);
            storageItem.setUpdatedAt(serverTimeString);
        }
    }

    /**
     * Stamps every item, then either saves locally and PUTs (authenticated) or only saves locally.
     */
    public void saveStorage(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {

        for (StorageItem storageItem : storage.getStorageItems()) {
            setDefaultUpdatedAt(storageItem);
        }

        if (SessionManager.isUserAuthenticated(context)) {
            putStorage(storage, callback, context);
        } else {
            new SaveStorageTask(storage, callback, context).execute();
        }
    }

    /* package */ void putStorage(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {

        // The whole storage is saved locally first. If any single item is rejected there, the
        // wrapper's onRejected fires and no PUT is sent at all, even though the other items may
        // have been written.
        SaveStorageCallback<List<StorageItem>> saveStorageCallback = new SaveStorageCallback<List<StorageItem>>() {
            @Override
            public void onSaved() {
                // The PUT sends the entire storage object as given, not only the items that
                // changed.
                StoragePutRequestBody body = new StoragePutRequestBody(storage);
                StoragePutRequest request = new StoragePutRequest(context, body);
                // HTTP failures go through notifyPutRejected rather than the wrapper's onRejected.
                new AsyncHttpRequest<>((HttpResponseStatus responseStatus) -> notifyPutRejected(callback, storage, responseStatus))
                        {
                            @Override
                            protected void onSuccess(Object response) {
                                // Success is reported only after the server accepted the PUT.
                                callback.onSaved();
                            }

                        }.execute(request);
            }

            @Override
            public void onRejected(List<StorageItem> rejectedData, HttpResponseStatus responseStatus, String exceptionMessage) {
                // Local rejections carry only the items the database refused and a null status.
                callback.onRejected(rejectedData, responseStatus, exceptionMessage);
            }

            // On an HTTP failure, every item of the storage is reported as rejected, along with
            // the status and its exception message.
            private static void notifyPutRejected(SaveStorageCallback callback, Storage storage, HttpResponseStatus responseStatus) {
                LogCat.e(TAG, "Storage PUT Request in save storage: " + responseStatus.getStatusCode());
                callback.onRejected(storage.getStorageItems(), responseStatus, responseStatus.getExceptionMessage());
            }

        };
        // Starts the chain; everything above runs from SaveStorageTask.onPostExecute on the main
        // thread.
        new SaveStorageTask(storage, saveStorageCallback, context).execute();
    }

    /**
     * Deletes locally first, then, for an authenticated user, sends a DELETE for the item's key;
     * the count passed to the caller is the local deletion count.
     */
    public void deleteStorageItem(String storageName, StorageItem storageItem, DeleteStorageCallback callback, Context context) {

        if (SessionManager.isUserAuthenticated(context)) {
            // DeleteStorageTask always calls onDeleted with its result, so the DELETE request is
            // sent even when the local count is 0.
            DeleteStorageCallback storageCallback = new DeleteStorageCallback() {

                @Override
                public void onDeleted(int count) {
                    StorageDeleteRequest request = new StorageDeleteRequest(context, storageName, storageItem.getKey());
                    // HTTP errors go straight to the caller's onError; on success the caller
                    // receives the count from the local delete.
                    new AsyncHttpRequest<>(callback::onError) {
                        @Override
                        protected void onSuccess(Object response) {
                            callback.onDeleted(count);
                        }

                    }.execute(request);
                }

                @Override
                public void onError(HttpResponseStatus responseStatus) {
                    callback.onError(responseStatus);
                }
            };
            // The wrapper makes the local delete the first step.
            new DeleteStorageTask(storageName, storageItem, storageCallback, context).execute();
        } else {
            new DeleteStorageTask(storageName, storageItem, callback, context).execute();
        }

    }

    /**
     * Does nothing without a session. Otherwise it pulls the server's storages, merges them into
     * the database, and pushes every local storage back. The upload runs only when the merge
     * rejected nothing.
     */
    public void syncStorage(Context context) {
        if (SessionManager.isUserAuthenticated(context)) {
            StorageGetRequest getRequest = new StorageGetRequest(context);
            // A GET failure is only logged; the caller is never notified.
            new AsyncHttpRequest<StorageResponse>((HttpResponseStatus responseStatus) -> logGetResponse(responseStatus)) {
                @Override
                protected void onSuccess(StorageResponse response) {
                    // Merges all server storages into the database in one task; entries the
                    // database refuses are grouped by storage name.
                    new SaveStorageMapTask(response.getStorage(), new SaveStorageCallback<HashMap<String, List<StorageItem>>>() {
                        @Override
                        public void onSaved() {
                            // Reads the whole database, grouped into Storage objects, and PUTs
                            // each one, so local-only items reach the server.
                            new LoadAllStoragesTask((List<Storage> requestStorages) -> putStorages(context, requestStorages), context).execute();
                        }

                        // If db save fails, we just assume that the other entity is more recent.
                        @Override
                        public void onRejected(HashMap<String, List<StorageItem>> rejectedData, HttpResponseStatus responseStatus, String exceptionMessage) {
                            LogCat.e(TAG, "Storage is most likely up to date.");
                        }

                    },context).execute();
                }

                // Sends one independent PUT per storage; responses are ignored on success and only
                // logged on failure, and nothing signals when all of them are done.
                private void putStorages(Context context, List<Storage> requestStorages) {
                    for (Storage storage : requestStorages) {
                        StoragePutRequestBody body = new StoragePutRequestBody(storage);
                        StoragePutRequest putRequest = new StoragePutRequest(context, body);
                        new AsyncHttpRequest<StorageResponse>((HttpResponseStatus responseStatus)
                                -> logPutResponse(responseStatus)) {
                            @Override
                            protected void onSuccess(StorageResponse response) {
                            }
                        }.execute(putRequest);
                    }
                }
            }.execute(getRequest);
        }
    }

    /**
     * Logged at error level with the status code only.
     */
    private static void logGetResponse(HttpResponseStatus responseStatus) {
        LogCat.e(TAG, "Storage GetRequest: " + responseStatus.getStatusCode());
    }

    /**
     * Same as logGetResponse, for the per-storage PUTs in syncStorage.
     */
    private static void logPutResponse(HttpResponseStatus responseStatus) {
        LogCat.e(TAG, "Storage PUT Request: " + responseStatus.getStatusCode());
    }


    /**
     * Empties the storage table in the background; the deleted count is not reported to any
     * caller.
     */
    public static void clearStorage(Context context) {
        new ClearStorageTask(context).execute();
    }

    /**
     * Every task keeps its Context through a WeakReference, so a pending task does not by itself
     * keep the context reachable.
     */
    private static final class LoadStorageTask extends AsyncTask<Void, Void, Storage> {
        private String storageName;
        private WeakReference<Context> contextRef;
        private GetStorageCallback<Storage> callback;

        LoadStorageTask(String storageName, GetStorageCallback<Storage> callback, Context context) {
            this.storageName = storageName;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Storage doInBackground(Void[] params) {
            // Runs on the background thread; the database is obtained from the context at
            // execution time, not at construction.
            return new StoragePeer(DatabaseProvider.getInstance(this.contextRef.get())).loadStorage(this.storageName);
        }

        @Override
        protected void onPostExecute(Storage storage) {
            super.onPostExecute(storage);
            // Runs on the main thread; the callback gets the loaded value unchanged.
            callback.onLoaded(storage);
        }

    }

    private static final class LoadStorageItemTask extends AsyncTask<Void, Void, StorageItem> {
        private String storageName;
        private String itemKey;
        private WeakReference<Context> contextRef;
        private GetStorageCallback<StorageItem> callback;

        LoadStorageItemTask(String storageName, String itemKey, GetStorageCallback<StorageItem> callback, Context context) {
            this.storageName = storageName;
            this.itemKey = itemKey;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected StorageItem doInBackground(Void[] params) {
            // Looks the item up by storage name and key.
            return new StoragePeer(DatabaseProvider.getInstance(this.contextRef.get())).loadItem(this.storageName, itemKey);
        }

        @Override
        protected void onPostExecute(StorageItem storageItem) {
            super.onPostExecute(storageItem);
            callback.onLoaded(storageItem);
        }

    }

    /**
     * Inserts one item; StoragePeer.insert returns a row id, where -1 signals that the write was
     * refused.
     */
    private static final class SaveStorageItemTask extends AsyncTask<Void, Void, Long> {
        private String storageName;
        private StorageItem item;
        private WeakReference<Context> contextRef;
        private SaveStorageCallback<StorageItem> callback;

        SaveStorageItemTask(String storageName, StorageItem item, SaveStorageCallback<StorageItem> callback, Context context) {
            this.storageName = storageName;
            this.item = item;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Long doInBackground(Void[] params) {
            // The item is wrapped in a StorageEntry keyed by the storage name before it is
            // inserted.
            return new StoragePeer(DatabaseProvider.getInstance(this.contextRef.get())).insert(new StorageEntry(this.storageName, this.item));
        }

        @Override
        protected void onPostExecute(Long id) {
            super.onPostExecute(id);
            // A refused insert is reported with a null status, which tells local rejections apart
            // from HTTP ones that carry a status.
            if (id == -1) {
                callback.onRejected(item, null, "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
            } else {
                callback.onSaved();
            }
        }
    }

    private static final class DeleteStorageTask extends AsyncTask<Void, Void, Integer> {
        private String storageName;
        private StorageItem item;
        private WeakReference<Context> contextRef;
        private DeleteStorageCallback callback;

        DeleteStorageTask(String storageName, StorageItem item, DeleteStorageCallback callback, Context context) {
            this.storageName = storageName;
            this.item = item;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void[] params) {
            // Returns the number of rows removed, which is passed unchanged to onDeleted.
            return new StoragePeer(DatabaseProvider.getInstance(contextRef.get())).delete(new StorageEntry(this.storageName, this.item));
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            callback.onDeleted(result);
        }

    }

    /**
     * Saves every item of one storage in a single saveAll2 call and collects the items the
     * database refused.
     */
    private static final class SaveStorageTask extends AsyncTask<Void, Void, List<StorageItem>> {
        private Storage storage;
        private WeakReference<Context> contextRef;
        private SaveStorageCallback<List<StorageItem>> callback;

        SaveStorageTask(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {
            this.storage = storage;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<StorageItem> doInBackground(Void[] params) {
            StoragePeer peer = new StoragePeer(DatabaseProvider.getInstance(this.contextRef.get()));
            List<StorageEntry> allEntries = StorageConverter.toEntries(storage);
            List<StorageItem> rejectedItems = new ArrayList<>();

            // The results are read as index-aligned with allEntries: result i belongs to entry i.
            List<Long> storageItemSaveResults = peer.saveAll2(allEntries);

            // For example, results [5, -1, 7] mark only the second entry as rejected, and it is
            // converted back into a StorageItem.
            for (int i = 0; i < storageItemSaveResults.size(); i++) {
                if (storageItemSaveResults.get(i) == -1) {
                    rejectedItems.add(StorageConverter.toStorageItem(allEntries.get(i)));
                }
            }
            return rejectedItems;
        }

        @Override
        protected void onPostExecute(List<StorageItem> rejectedItems) {
            super.onPostExecute(rejectedItems);

            // Partial success still counts as a rejection: the saved items stay written, but the
            // callback lists only the refused ones.
            if (rejectedItems.isEmpty()) {
                callback.onSaved();
            } else {
                callback.onRejected(rejectedItems, null, "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
            }
        }
    }

    /**
     * Flattens several storages into one entry list, saves them in a single call, and groups the
     * refused entries by storage name.
     */
    static final class SaveStorageMapTask extends AsyncTask<Void, Void, HashMap<String, List<StorageItem>>> {
        private List<Storage> storages;
        private WeakReference<Context> contextRef;
        private SaveStorageCallback<HashMap<String, List<StorageItem>>> callback;

        SaveStorageMapTask(List<Storage> storages, SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context) {
            this.storages = storages;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected HashMap<String, List<StorageItem>> doInBackground(Void[] params) {
            StoragePeer peer = new StoragePeer(DatabaseProvider.getInstance(this.contextRef.get()));
            List<StorageEntry> allEntries = new ArrayList<>();
            for (Storage storage : storages) {
                allEntries.addAll(StorageConverter.toEntries(storage));
            }
            HashMap<String, List<StorageItem>> oldStorages = new HashMap<>();

            List<Long> storageItemSaveResults = peer.saveAll2(allEntries);

            // Uses the same index pairing as SaveStorageTask. Refused entries ("a", k1), ("a", k2)
            // and ("b", k3) become {a: [k1, k2], b: [k3]}.
            for (int i = 0; i < storageItemSaveResults.size(); i++) {
                if (storageItemSaveResults.get(i) == -1) {
                    if (!oldStorages.containsKey(allEntries.get(i).getStorage())) {
                        List<StorageItem> storageItemList = new ArrayList<>();
                        storageItemList.add(StorageConverter.toStorageItem(allEntries.get(i)));
                        oldStorages.put(allEntries.get(i).getStorage(), storageItemList);
                    } else {
                        oldStorages.get(allEntries.get(i).getStorage()).add(StorageConverter.toStorageItem(allEntries.get(i)));
                    }
                }
            }

            return oldStorages;
        }

        @Override
        protected void onPostExecute(HashMap<String, List<StorageItem>> rejectedItems) {
            super.onPostExecute(rejectedItems);
            // A null callback makes the result silently dropped.
            if (callback != null) {

                // An empty map means every entry was accepted, which in syncStorage is the only
                // case that triggers the upload.
                if (rejectedItems.isEmpty()) {
                    callback.onSaved();
                } else {
                    callback.onRejected(rejectedItems, null, "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
                }

            }
        }
    }

    /* package */ static final class LoadAllStoragesTask extends AsyncTask<Void, Void, List<Storage>> {

        /**
         * Receives all storages; syncStorage passes a lambda here that runs putStorages.
         */
        private GetStorageCallback<List<Storage>> callback;
        private WeakReference<Context> contextRef;

        LoadAllStoragesTask(GetStorageCallback<List<Storage>> callback, Context context) {
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<Storage> doInBackground(Void[] params) {
            // Reads every entry in the table and regroups them by storage name into Storage
            // objects.
            List<StorageEntry> allEntries = new StoragePeer(DatabaseProvider.getInstance(contextRef.get())).findAll();
            List<Storage> allStorageList = new ArrayList<>();
            Map<String, List<StorageItem>> map = new HashMap<>();

            for (StorageEntry storageEntry : allEntries) {
                // A new list is started both when the name is absent and when it maps to null.
                // Items within one storage keep the order findAll returned.
                if (!map.containsKey(storageEntry.getStorage()) || map.get(storageEntry.getStorage()) == null) {
                    List<StorageItem> storageItems = new ArrayList<>();
                    storageItems.add(storageEntry.toStorageItem());
                    map.put(storageEntry.getStorage(), storageItems);
                } else {
                    map.get(storageEntry.getStorage()).add(storageEntry.toStorageItem());
                }
            }

            // The storage order comes from HashMap iteration, not from the database order.
            for (Map.Entry<String, List<StorageItem>> entry : map.entrySet()) {
                allStorageList.add(new Storage(entry.getKey(), entry.getValue()));
            }

            return allStorageList;

        }

        @Override
        protected void onPostExecute(List<Storage> result) {
            super.onPostExecute(result);
            // Passes the grouped storages on, on the main thread.
            callback.onLoaded(result);
        }

    }

    /**
     * Clears the entire storage table on a background thread.
     */
    private static final class ClearStorageTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<Context> contextRef;
        private DeleteStorageCallback callback;

        ClearStorageTask(Context context) {
            this.contextRef = new WeakReference<>(context);
            callback = null;
        }

        @Override
        protected Integer doInBackground(Void[] params) {
            // Returns whatever StoragePeer.clear reports, presumably the number of removed rows.
            return new StoragePeer(DatabaseProvider.getInstance(contextRef.get())).clear();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The delete callback is notified only when one is set.
            if (callback != null) {
                callback.onDeleted(result);
            }
        }

    }

}
