/*
 * Holds a widget's id, type and size as read from one row by fromCursor; width and height can be
 * changed afterwards, but id and type cannot.
 */
package de.rendavia.mticket.model.widget;

import android.database.Cursor;

import de.rendavia.mticket.model.JsonModel;

public final class WidgetConfig extends JsonModel {
    private int mType;
    private int mWidgetId;
    private int mWidth;
    private int mHeight;

    /**
     * The parameter order is id, width, height, type, which is not the field order; fromCursor
     * passes them in this order.
     */
    public WidgetConfig(int widgetId, int width, int height, int type) {
        mWidgetId = widgetId;
        mWidth = width;
        mHeight = height;
        mType = type;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getType() {
        return mType;
    }

    /**
     * Takes the widget_id, width, height and type columns of the current row.
     */
    public static WidgetConfig fromCursor(final Cursor cursor) {
        int widgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));
        int width = cursor.getInt(cursor.getColumnIndex("width"));
        int height = cursor.getInt(cursor.getColumnIndex("height"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        return new WidgetConfig(widgetId, width, height, type);
    }
}
