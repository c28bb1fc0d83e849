/*
 * Shared base for the widget list factories: it turns a stored widget configuration into one of
 * three row layouts chosen by widget width. onDataSetChanged reloads the configuration by widget
 * id, replacing the one given to the constructor. It also rebuilds the theme-coloured description
 * span and recomputes the size mode. Subclasses must call it before they use mSpanTextDesc or
 * mSizeMode.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.model.widget.WidgetConfig;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

public abstract class BaseRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "BaseRemoteViewsFactory";

    private static final int WIDTH_LARGE_DP = 350;
    private static final int WIDTH_MEDIUM_DP = 250;

    static final int SIZE_LARGE = 3;
    static final int SIZE_MEDIUM = 2;
    static final int SIZE_SMALL = 1;
    final Context mContext;

    int mSizeMode;
    /**
     * One static span shared by every description row; it scales text to 78% of its normal size.
     */
    public static final RelativeSizeSpan SPAN_DESC = new RelativeSizeSpan((float) 0.78);
    ForegroundColorSpan mSpanTextDesc;
    private final int mWidgetId;
    private final AppWidgetPeer mWidgetPeer;
    private WidgetConfig mWidgetData;

    @Override
    public void onCreate() {
        // do nothing
    }

    @Override
    public void onDataSetChanged() {
        mWidgetData = mWidgetPeer.queryById(mWidgetId);

        int descColor = ViewUtils.getThemeColor(mContext, R.attr.tickeos_text_color_description);
        mSpanTextDesc = new ForegroundColorSpan(descColor);
        mSizeMode = getSizeMode(mWidgetData.getWidth());
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Size mode picks the layout: 3 keeps the large row, 2 the medium row and 1 the small row.
        // The second check overrides the first, so mode 0, as before any onDataSetChanged call,
        // also ends on the small row.
        int layout = R.layout.tickeos_row_widget;
        if (mSizeMode <= 2) {
            layout = R.layout.tickeos_row_widget_medium;
        }
        if (mSizeMode <= 1) {
            layout = R.layout.tickeos_row_widget_small;
        }

        RemoteViews views = new RemoteViews(mContext.getPackageName(), layout);
        int backgroundResId = ViewUtils.getThemeResourceId(mContext, R.attr.tickeos_widget_button_background);
        // Zero means the theme gives no button background, so the layout's own background is kept.
        if (backgroundResId != 0) {
            views.setInt(R.id.btn_buy, "setBackgroundResource", backgroundResId);
        }
        return views;
    }

    public BaseRemoteViewsFactory(Context context, AppWidgetPeer widgetPeeer, WidgetConfig data) {
        mContext = context;
        mWidgetId = data.getWidgetId();
        mWidgetPeer = widgetPeeer;
        mWidgetData = data;
    }


    /**
     * Widths from 0 to 249 give SIZE_SMALL and 250 to 349 give SIZE_MEDIUM. Widths of 350 and
     * above, and any negative width, give SIZE_LARGE. For example, 300 passes the first test,
     * fails neither bound and reaches the medium branch.
     */
    public static int getSizeMode(int widgetWidht) {
        if (widgetWidht >= 0 && widgetWidht < WIDTH_LARGE_DP) {
            if (widgetWidht >= WIDTH_MEDIUM_DP) {
                return SIZE_MEDIUM;
            }
            return SIZE_SMALL;
        }
        return SIZE_LARGE;
    }
}
