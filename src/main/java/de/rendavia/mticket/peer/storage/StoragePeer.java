/*
 * Persists storage entries in an SQLite table, one row per storage name and key, with the joined
 * name and key as the id, and reads them back as Storage or StorageItem objects. Rows are written
 * through toValues and insertValues. An insert that clashes on a constraint falls back to
 * updateById, which only overwrites a row whose stored time is not newer than the incoming one.
 * saveAll2 groups many inserts into one transaction. Reads query by storage name, and also by key
 * for a single item, and convert each row through readEntry.
 */
package de.rendavia.mticket.peer.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.util.ArrayList;
import java.util.List;

public final class StoragePeer extends SqlitePeer
{

    /**
     * Maps each entry field to its column name in the storage table.
     */
    public enum StorageColumn
    {
        /**
         * storage name and key joined by "_"
         */
        ID( "storage_name_and_key" ),
        STORAGE_NAME( "name" ),
        STORAGE_KEY( "key" ),
        STORAGE_VALUE( "value" ),
        STORAGE_UPDATED_AT( "updated_at" );

        public String columnName;

        StorageColumn( String columnName )
        {
            this.columnName = columnName;
        }
    }

    /**
     * Constructs a StoragePeer.
     *
     * @param databaseProvider A DatabaseProvider instance.
     */
    public StoragePeer( DatabaseProvider databaseProvider )
    {
        super( databaseProvider );
    }

    @Override
    protected final ContentValues toValues( ContentValues values, Object object )
    {
        // Only StorageEntry objects are accepted; any other type fails the cast with
        // ClassCastException.
        StorageEntry storageItem = (StorageEntry) object;
        // unique id
        values.put( StorageColumn.ID.columnName, storageItem.nameAndKey );
        // storage name
        values.put( StorageColumn.STORAGE_NAME.columnName, storageItem.storageName );
        // storage key
        values.put( StorageColumn.STORAGE_KEY.columnName, storageItem.key );
        // storage value
        values.put( StorageColumn.STORAGE_VALUE.columnName, storageItem.value );
        // storage updatedAt in milliseconds
        values.put( StorageColumn.STORAGE_UPDATED_AT.columnName, storageItem.updatedAt );

        return values;
    }

    @Override
    protected final Object fromCursor( Cursor cursor )
    {
        return StoragePeer.readEntry( cursor );
    }

    private static StorageEntry readEntry( Cursor cursor )
    {
        // The id column is not read; the StorageEntry constructor rebuilds the id from name and
        // key.
        String storageName = cursor.getString(
                cursor.getColumnIndex( StorageColumn.STORAGE_NAME.columnName ) );

        String key = cursor.getString(
                cursor.getColumnIndex( StorageColumn.STORAGE_KEY.columnName ) );

        String value = cursor.getString( cursor.getColumnIndex(
                StorageColumn.STORAGE_VALUE.columnName ) );

        long updatedAt = cursor.getLong( cursor.getColumnIndex(
                StorageColumn.STORAGE_UPDATED_AT.columnName ) );

        return new StorageEntry( storageName, key, value, updatedAt );
    }

    public final Storage loadStorage( String storageName )
    {
        Storage storage = new Storage( storageName, new ArrayList<>() );

        // IN with one placeholder matches the storage name exactly, and the name is bound as an
        // argument rather than spliced into the SQL.
        String selection = StorageColumn.STORAGE_NAME.columnName + " IN  (?)";
        String[] columns = new String[]{ storageName };

        try ( Cursor cursor = database
                .query( TABLE, null, selection, columns, null, null, null ) )
        {
            // With no matching rows the storage keeps its name and an empty item list; otherwise
            // each row adds one item whose time is formatted back to text.
            if ( cursor.moveToFirst() )
            {
                do
                {
                    final StorageEntry entry = readEntry( cursor );

                    List< StorageItem > items = new ArrayList<>();
                    items.add( new StorageItem( entry.key, entry.value,
                            StorageConverter.formatDate( entry.updatedAt ) ) );

                    final Storage part = new Storage( entry.storageName, items );

                    storage.getStorageItems().addAll( part.getStorageItems() );
                }
                while ( cursor.moveToNext() );
            }
        }

        return storage;
    }

    public final StorageItem loadItem( String storageName, String name )
    {
        String selection = StorageColumn.STORAGE_NAME.columnName + " IN  (?)" +
                " AND " + StorageColumn.STORAGE_KEY.columnName + " IN (?)";
        String[] columns = new String[]{ storageName, name };

        try ( Cursor cursor = database
                .query( TABLE, null, selection, columns, null, null, null ) )
        {
            // Returns the item from the first row the query yields, or null when no row matches
            // both name and key.
            if ( cursor.moveToFirst() )
            {
                List< StorageItem > items = new ArrayList<>();

                do
                {
                    final StorageEntry entry = readEntry( cursor );

                    items.add( entry.toStorageItem() );
                }
                while ( cursor.moveToNext() );

                return items.get( 0 );
            }
        }

        return null;
    }

    /**
     * All inserts share one transaction; on any exception it is not marked successful, so
     * endTransaction rolls every row back and no row id is returned.
     */
    public final List< Long > saveAll2( List< StorageEntry > objects )
    {
        List< Long > rows = new ArrayList<>();
        // A null or empty list opens no transaction and returns an empty list.
        if ( objects != null && objects.size() > 0 )
        {
            database.beginTransaction();

            try
            {
                for ( StorageEntry entry : objects )
                {
                    // Row ids are collected in the order of the input list.
                    rows.add( this.insert( entry ) );
                }

                database.setTransactionSuccessful();
            }
            catch ( Exception ex )
            {
                LogCat.e( "StoragePeer", ex.getClass().getSimpleName()
                        + " in save(List<T>): " + ex.getMessage() );
                rows.clear();
            }
            finally
            {
                database.endTransaction();
            }
        }

        return rows;
    }

    @Override
    protected final long insertValues( ContentValues values )
    {
        long returnValue;
        // CONFLICT_ABORT makes a constraint clash, such as a duplicate id, throw
        // SQLiteConstraintException instead of replacing the row, which sends the entry to the
        // update path below.
        try
        {
            // Insert data into database.
            returnValue = database.insertWithOnConflict( TABLE, null, values,
                    SQLiteDatabase.CONFLICT_ABORT );
        }
        catch ( SQLiteConstraintException ex )
        {
            // A constraint clash on the id turns the insert into a conditional update; when the
            // stored row is newer nothing changes and -1 reports the entry as not stored.
            if ( !values.getAsString( StorageColumn.ID.columnName ).equals( "" ) )
            {
                // Example: an incoming time of 2000 over a stored 1000 updates one row and returns
                // 1; an incoming 500 matches no row and returns -1. The 1 is a flag, not a row id.
                returnValue = updateById( values, values.getAsString( StorageColumn.ID.columnName ) ) > 0 ? 1 : -1;
            }
            else
            {
                // An empty id leaves nothing to match, so the clash is reported as -1.
                returnValue = -1;
            }
        }

        return returnValue;
    }

    @Override
    protected final int updateById( final ContentValues values,
                                    final String id )
    {
        // The id is removed from the passed values so the update never rewrites the key column;
        // the caller's ContentValues is changed by this.
        values.remove( StorageColumn.ID.columnName );

        final String whereClause =
                // where clause
                StorageColumn.ID.columnName + " = ?"
                        // only update if value of database is smaller than or equal to "last updated time"
                        + " AND " + StorageColumn.STORAGE_UPDATED_AT.columnName + " <= ?";
        // The incoming time is bound as text taken from the values; equal times still match, so
        // saving the same entry again rewrites its value.
        final String[] whereArgs = new String[]{ id,
                String.valueOf( values.get( StorageColumn.STORAGE_UPDATED_AT.columnName ) ) };

        // Returns the number of rows changed, which is 0 when the id is absent or the stored row
        // is newer.
        return database
                .updateWithOnConflict( TABLE, values, whereClause, whereArgs,
                        SQLiteDatabase.CONFLICT_ABORT );
    }

    @Override
    protected final String getTableName()
    {
        return TABLE;
    }

    @Override
    protected final String getIdColumn()
    {
        return StorageColumn.ID.columnName;
    }

    /**
     * Table name used by every query, insert and update here.
     */
    private static final String TABLE = "storage";
}
