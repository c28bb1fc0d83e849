/*
 * Holds one key/value row of a named storage with its millisecond update time and the id that
 * joins the storage name and key.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.storage.StorageItem;

final class StorageEntry
{
    // storageName + "_" + key
    String nameAndKey = "";

    String storageName;
    String key;
    String value;
    /**
     * Milliseconds; the constructors taking text use current server time for null text and 0 for
     * text that does not parse.
     */
    long updatedAt;

    // public constructor
    public StorageEntry( final String storageName, final StorageItem item )
    {
        nameAndKey = StorageEntry.buildId( storageName, item.getKey() );
        this.storageName = storageName;
        this.key = item.getKey();
        this.value = item.getValue();
        if ( item.getUpdatedAt() == null )
        {
            this.updatedAt = ServerTime.currentServerTimeMillis();
        }
        else
        {
            this.updatedAt = StorageConverter.parseDate( item.getUpdatedAt() );
        }
    }

    // public constructor
    public StorageEntry( final String storageName, final String key, final String value,
                         long updatedAt )
    {
        nameAndKey = StorageEntry.buildId( storageName, key );
        this.storageName = storageName;
        this.key = key;
        this.value = value;
        this.updatedAt = updatedAt;
    }

    // public constructor with a precomputed id
    public StorageEntry( final String nameAndKey, final String storageName, final String key, final String value,
                         String updatedAt )
    {
        // The id is taken as given and not rebuilt from storageName and key, so it matches them
        // only if the caller built it with buildId.
        this.nameAndKey = nameAndKey;
        this.storageName = storageName;
        this.key = key;
        this.value = value;
        if ( updatedAt == null )
        {
            this.updatedAt = ServerTime.currentServerTimeMillis();
        }
        else
        {
            this.updatedAt = StorageConverter.parseDate( updatedAt );
        }
    }

    public final String getStorage()
    {
        return storageName;
    }

    public final StorageItem toStorageItem()
    {
        // The time goes out as text in whole seconds, so the millisecond part of updatedAt is
        // dropped.
        return new StorageItem( key, value, StorageConverter.formatDate( updatedAt ) );
    }

    public static String buildId( String name, String key )
    {
        // Example: name "tickets" and key "last" give "tickets_last", the value stored in the id
        // column.
        return name + "_" + key;
    }
}
