/*
 * Converts storage timestamps between milliseconds and "yyyy-MM-dd HH:mm:ss" text, and maps a
 * Storage's items to StorageEntry rows and a StorageEntry back to a StorageItem.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class StorageConverter
{
    /**
     * Reads the text in the default time zone; input that does not parse is logged and yields 0
     * instead of throwing.
     */
    public static long parseDate( String date )
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.GERMAN );

        try
        {
            return simpleDateFormat.parse( date ).getTime();
        }
        catch ( ParseException e )
        {
            e.printStackTrace();

            return 0;
        }
    }

    /**
     * Keeps whole seconds only: 1234 ms past the epoch formats to its full second and parses back
     * as 1000 in the same time zone.
     */
    public static String formatDate( long timeStamp )
    {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.GERMAN );

        return sdf.format( new Date( timeStamp ) );
    }

    public static List< StorageEntry > toEntries( Storage storage )
    {
        List< StorageEntry > storageEntries = new ArrayList<>();
        for ( StorageItem item : storage.getStorageItems() )
        {
            // Each item gets the id name plus "_" plus key, and its text time is parsed, with null
            // becoming the current server time.
            storageEntries.add( new StorageEntry(
                    StorageEntry.buildId( storage.getName(), item.getKey() ),
                    storage.getName(), item.getKey(), item.getValue(),
                    item.getUpdatedAt()
            ) );
        }

        return storageEntries;
    }

    public static StorageItem toStorageItem( StorageEntry storageEntry )
    {
        return new StorageItem( storageEntry.key,
                storageEntry.value,
                StorageConverter.formatDate( storageEntry.updatedAt ) );
    }
}
