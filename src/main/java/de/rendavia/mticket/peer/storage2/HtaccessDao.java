/*
 * Persists ProtocolPort credential records in "htaccess_storage" and finds them either by host and
 * realm or by a URL's protocol, port and host. Username and password are encrypted with
 * StringCrypto on write and decrypted on read, each time with a ModelSecretProvider built from the
 * record itself. fromCursor and both finders all go through readRow, so every read path decrypts
 * the same way.
 */
package de.rendavia.mticket.peer.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.crypto.ModelSecretProvider;
import de.rendavia.mticket.crypto.StringCrypto;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.messages.ProtocolPort;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class HtaccessDao extends SqlitePeer {

    /**
     * Public alias for the id column name, used by readRow when restoring the record's id.
     */
    public static final String HTACCESS_ID_COLUMN = HtaccessColumn.HTACCESS_ID.columnName;

    public HtaccessDao(final DatabaseProvider provider) {
        super(provider);
    }

    public enum HtaccessColumn {
        HTACCESS_ID("htaccess_id"),
        PROTOCOL("protocol"),
        PORT("port"),
        HOST("host"),
        REALM("realm"),
        USERNAME("username"),
        PASSWORD("password");

        public String columnName;

        HtaccessColumn(String column) {
            columnName = column;
        }
    }

    @Override
    protected final String getTableName() {
        return "htaccess_storage";
    }

    @Override
    protected final String getIdColumn() {
        return HtaccessColumn.HTACCESS_ID.columnName;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readRow(cursor);
    }

    @Override
    protected final ContentValues toValues(ContentValues contentValues, Object entry) {
        ProtocolPort data = (ProtocolPort) entry;
        final int port = data.getPort();
        contentValues.put(HtaccessColumn.PROTOCOL.columnName, data.getProtocol());
        // findByUrl matches this column against the URL's explicit port or, failing that, its
        // default port, so a record saved with 443 is found for an https URL that names no port.
        contentValues.put(HtaccessColumn.PORT.columnName, port);
        contentValues.put(HtaccessColumn.HOST.columnName, data.getHost());
        contentValues.put(HtaccessColumn.REALM.columnName, data.getRealm());

        // readRow builds its provider only after restoring the plain fields, mirroring this order,
        // so on both paths the provider sees those fields already filled.
        ModelSecretProvider secretProvider = new ModelSecretProvider(data);
        contentValues.put(HtaccessColumn.USERNAME.columnName, StringCrypto.encrypt(data.getUsername(), secretProvider));
        contentValues.put(HtaccessColumn.PASSWORD.columnName, StringCrypto.encrypt(data.getPassword(), secretProvider));
        return contentValues;
    }

    private static ProtocolPort readRow(Cursor cursor) {
        ProtocolPort data = new ProtocolPort();
        // toValues never writes the id, so the value read here is the one held in the table.
        data.setHtaccessId(cursor.getInt(cursor.getColumnIndex(HTACCESS_ID_COLUMN)));
        data.setProtocol(cursor.getString(cursor.getColumnIndex(HtaccessColumn.PROTOCOL.columnName)));
        data.setPort(cursor.getInt(cursor.getColumnIndex(HtaccessColumn.PORT.columnName)));
        data.setHost(cursor.getString(cursor.getColumnIndex(HtaccessColumn.HOST.columnName)));
        data.setRealm(cursor.getString(cursor.getColumnIndex(HtaccessColumn.REALM.columnName)));

        ModelSecretProvider secretProvider = new ModelSecretProvider(data);
        data.setUsername(StringCrypto.decrypt(cursor.getString(cursor.getColumnIndex(HtaccessColumn.USERNAME.columnName)), secretProvider));
        data.setPassword(StringCrypto.decrypt(cursor.getString(cursor.getColumnIndex(HtaccessColumn.PASSWORD.columnName)), secretProvider));
        return data;
    }

    public final List<ProtocolPort> findByHostAndRealm(final String host, final String realm) {
        // The capacity of 4 only sizes the list. All matching rows are returned, and an empty list
        // when none match.
        final List<ProtocolPort> datas = new ArrayList<>(4);
        final String where = HtaccessColumn.HOST.columnName + " = ? AND " +
                HtaccessColumn.REALM.columnName + " = ?";
        final String[] whereArgs = new String[] { host, realm };

        // A null column list selects every column, which readRow needs. Host and realm are bound
        // as parameters rather than concatenated.
        final Cursor cursor = database.query(getTableName(), null,
                where, whereArgs, null, null, null);

        try {
            while (cursor.moveToNext()) {
                datas.add(readRow(cursor));
            }
        } finally {
            cursor.close();
        }

        return datas;
    }

    public final List<ProtocolPort> findByUrl(final URL url) {
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }

        final String urlProtocol = url.getProtocol();
        final String urlHost = url.getHost();

        final List<ProtocolPort> datas = new ArrayList<>(4);
        final String where = HtaccessColumn.PROTOCOL.columnName + " = ? AND " +
                HtaccessColumn.PORT.columnName + " = ? AND " +
                HtaccessColumn.HOST.columnName + " = ?";
        // Query arguments are strings, so the port is bound as its decimal text.
        final String[] whereArgs = new String[] { urlProtocol, String.valueOf(port), urlHost };

        final Cursor cursor = database.query(getTableName(), null,
                where, whereArgs, null, null, null);

        try {
            while (cursor.moveToNext()) {
                datas.add(readRow(cursor));
            }
        } finally {
            cursor.close();
        }

        return datas;
    }
}
