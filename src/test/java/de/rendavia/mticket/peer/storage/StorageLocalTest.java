/*
 * Checks that StoragePeer keeps the newer value of a storage item. An insert for an existing key
 * that carries an older date is refused with -1, so loading the storage still gives the first
 * value.
 */
package de.rendavia.mticket.peer.storage;

import static org.junit.Assert.*;

import android.content.Context;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class StorageLocalTest {
    @Test
    public void storageKeptLocally() {
        Context context = RuntimeEnvironment.getApplication();
        BackendManager.initialize(context);
        StoragePeer peer = new StoragePeer(DatabaseProvider.getInstance(context));
        // A first insert returns a row id, which is anything but -1.
        assertNotEquals(-1L, peer.insert(new StorageEntry("season", new StorageItem("k1x", "v1", "2020-01-02 03:04:05"))));
        // Same key with an older date: -1 means nothing was written, so the newer value "v1"
        // survives.
        assertEquals(-1L, peer.insert(new StorageEntry("season", new StorageItem("k1x", "old", "2019-01-02 03:04:05"))));
        Storage storage = peer.loadStorage("season");
        assertEquals("v1", storage.getStorageItems().get(0).getValue());
    }
}
