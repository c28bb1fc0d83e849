/*
 * Stores one WidgetConfig row per home-screen widget in the appwidget table, keyed by widget id.
 * It supplies the table, columns and key hooks that the generic SQLite peer base class needs. It
 * also offers lookups by single id, by id list and by type, plus a delete by id list that can
 * either remove or keep the listed ids. The id-list helpers build an SQL IN clause as text from
 * integers, and each caller returns early on an empty array so an empty list is never built.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.WidgetConfig;
import de.rendavia.mticket.peer.AbstractSqlitePeer;

import java.util.Collections;
import java.util.List;

public class AppWidgetPeer extends AbstractSqlitePeer<WidgetConfig> {
    public static final String TABLE_NAME = "appwidget";
    public static final String COLUMN_WIDGET_ID = "widget_id";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_TYPE = "type";

    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_WIDGET_ID,
            COLUMN_WIDTH,
            COLUMN_HEIGHT,
            COLUMN_TYPE,
    };
    private static final String TAG = AppWidgetPeer.class.getSimpleName();

    public AppWidgetPeer(Context context) {
        super(context);
    }

    public AppWidgetPeer(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected void addItemValues(ContentValues values, WidgetConfig item) {
        // The widget id is an ordinary column and also the primary key, so each config is stored
        // under the id of its widget.
        values.put(COLUMN_WIDGET_ID, item.getWidgetId());
        values.put(COLUMN_WIDTH, item.getWidth());
        values.put(COLUMN_HEIGHT, item.getHeight());
        values.put(COLUMN_TYPE, item.getType());
    }

    @Override
    protected void addConstraints(ContentValues values) {
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return COLUMN_WIDGET_ID;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder stringBuilder, WidgetConfig item) {
        stringBuilder.append(item.getWidgetId());
        return null;
    }

    @Override
    protected WidgetConfig createItem(Cursor cursor) {
        return WidgetConfig.fromCursor(cursor);
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder stringBuilder, @NonNull List<WidgetConfig> items) {
        for (WidgetConfig item : items) {
            stringBuilder.append(item.getWidgetId());
            stringBuilder.append(",");
        }
        // Trims the final comma. An empty list would make this setLength(-1) and throw.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return null;
    }

    @Override
    protected String[] appendConstraints(StringBuilder stringBuilder) {
        return null;
    }

    /**
     * Returns the config for one widget, or null when no row matches.
     */
    public WidgetConfig queryById(int id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getDatabaseProvider().getReadableDatabase();
            String conditionId = "";
            conditionId += AppWidgetPeer.COLUMN_WIDGET_ID;
            conditionId += " == ";
            conditionId += String.valueOf(id);
            // For id 42 the condition is "widget_id == 42". The query is limited to one row
            // because the id is the key.
            cursor = db.query(AppWidgetPeer.TABLE_NAME,
                    AppWidgetPeer.ALL_COLUMNS,
                    conditionId,
                    null, null, null, null,
                    "1" /* limit */);

            if (!cursor.moveToFirst()) {
                return null;
            }

            return WidgetConfig.fromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<WidgetConfig> queryByIds(int[] ids) {
        // The early return matters: appendIdList on an empty array would trim the opening
        // parenthesis and produce broken SQL.
        if (ids.length <= 0) {
            return Collections.emptyList();
        }

        final StringBuilder conditionId = new StringBuilder();
        conditionId.append(AppWidgetPeer.COLUMN_WIDGET_ID);
        conditionId.append(" IN ");
        appendIdList(conditionId, ids);

        return queryList(conditionId.toString(), null, null);
    }

    /**
     * Returns every stored config whose type column equals the given value, for example "type ==
     * 2". The list is read through the base class's queryList.
     */
    public List<WidgetConfig> queryByType(int type) {
        String conditionId = "";
        conditionId += AppWidgetPeer.COLUMN_TYPE;
        conditionId += " == ";
        conditionId += String.valueOf(type);
        return queryList(conditionId, null, null);
    }

    /**
     * With inverse false the listed widgets are deleted. With inverse true every other row is
     * deleted and only the listed ones are kept. Returns the number of rows removed.
     */
    public int deleteByIds(int[] ids, boolean inverse) {
        // An empty array deletes nothing, even when inverse is true, instead of clearing the whole
        // table.
        if (ids.length <= 0) {
            return 0;
        }

        StringBuilder conditionId = new StringBuilder();
        conditionId.append(AppWidgetPeer.COLUMN_WIDGET_ID);
        if (inverse) {
            conditionId.append(" NOT IN ");
        } else {
            conditionId.append(" IN ");
        }
        appendIdList(conditionId, ids);

        SQLiteDatabase db = getDatabaseProvider().getWritableDatabase();
        return db.delete(TABLE_NAME, conditionId.toString(), null);
    }

    /**
     * Wraps the ids in parentheses: {3, 7} gives "(3,7," then "(3,7" and finally "(3,7)".
     */
    private void appendIdList(StringBuilder sb, int[] ids) {
        sb.append("(");
        for (int i = 0; i < ids.length; i++) {
            sb.append(ids[i]);
            sb.append(",");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
    }

}
