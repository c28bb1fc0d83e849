/*
 * Backs a ListView of locations, optionally preceded by a header section, and shows for each
 * visible row the distance and a compass arrow from the current device position. With header items
 * present, rows run: selection title, header items, candidates title, then items, so getCount,
 * getItem and updateItemViews all shift by headerItems.size() + 2. Distance and bearing are
 * computed once per item into distanceCache and reused until the location or data set changes.
 * Accelerometer and magnetometer events recompute the device orientation and refresh visible rows;
 * callers drive setLocation, setVisibleRange and stopSensors from their lifecycle.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class LocationAdapter extends BaseAdapter implements SensorEventListener {

    private static final String TAG = "LocationAdapter";

    private final Context context;

    private final SpannableStringBuilder text = new SpannableStringBuilder();

    private final WindowManager windowManager;

    /**
     * Latest accelerometer reading, held until a magnetometer reading arrives to pair with it.
     */
    private final float[] gravity = new float[3];

    private final float[] geomagnetic = new float[3];

    /**
     * 3x3 matrix filled by getRotationMatrix; no inclination matrix is requested.
     */
    private final float[] rotationMatrix = new float[9];

    /**
     * Azimuth, pitch and roll in radians; only the azimuth at index 0 turns the arrow.
     */
    private final float[] orientation = new float[3];

    /**
     * Scratch output of Location.distanceBetween: index 0 is metres, index 1 the initial bearing
     * in degrees.
     */
    private final float[] distanceResults = new float[2];

    /**
     * Two floats per item, distance at 2*i and bearing at 2*i+1; a negative distance marks an
     * entry not yet computed. Example: item 3 uses slots 6 and 7.
     */
    private float[] distanceCache;

    /**
     * Display rotation in radians, subtracted from the bearing along with the azimuth.
     */
    private float rotationOffset;

    private int sensorState = 0; // 0: init, 1: no sensors, 2: sensor ready

    /**
     * Bit 1: accelerometer reading pending, bit 2: magnetometer reading pending, bit 4: an
     * orientation has been computed since the sensors last started.
     */
    private int sensorFlags = 0;

    /**
     * Elapsed realtime in ms of the last sensor-driven refresh, used for the 80 ms throttle.
     */
    private long lastUpdateTime = 0;

    private final ArrayList<Location2> items;

    private List<Location2> headerItems;

    private Location location = null;

    /**
     * Half-open range of item indices, not list positions; the defaults count every item as
     * visible until the caller reports a range.
     */
    private int firstVisible = 0;

    private int lastVisible = Integer.MAX_VALUE;

    private ListView listView = null;

    private CharSequence selectionHeader;

    private CharSequence candidatesHeader;

    private boolean compassEnabled = true;

    private final int layoutRes;

    private final ForegroundColorSpan accentSpan;

    /**
     * Both lists must be non-null; the cache gets two slots per initial item, all set to -1 so
     * nothing counts as computed.
     */
    public LocationAdapter(final Context context, final int layoutRes, final ArrayList<Location2> items, final ArrayList<Location2> headerItems) {
        super();
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = Objects.requireNonNull(items);
        this.headerItems = Objects.requireNonNull(headerItems);

        final int accentColor = ViewUtils.getThemeColor(context, R.attr.tickeos_text_color_description);
        accentSpan = new ForegroundColorSpan(accentColor);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        distanceCache = new float[items.size() << 1];
        selectionHeader = context.getText(R.string.tickeos_headline_selection_via);
        candidatesHeader = context.getText(R.string.tickeos_headline_search_candidates);
        Arrays.fill(distanceCache, -1);
    }

    /**
     * Clearing the flags hides arrows until fresh readings arrive, and state 0 lets startSensors
     * register again.
     */
    public void stopSensors() {
        final SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        manager.unregisterListener(this);
        sensorState = 0;
        sensorFlags = 0;
    }

    /**
     * Registers both sensors only when the visible range holds at least one item, a location is
     * known and the compass is enabled; otherwise running sensors are stopped. After state 1 (a
     * sensor missing) it does not retry until stopSensors resets the state.
     */
    public void startSensors() {
        final int first = Math.max(firstVisible, 0);
        final int last = Math.min(lastVisible, items.size());

        // Example: firstVisible 5 with lastVisible 3, or an empty item list, gives last <= first
        // and no sensors start.
        if (last <= first || location == null || !compassEnabled) {
            if (sensorState == 2) {
                stopSensors();
            }
            return;
        }

        if (sensorState == 0) {
            final SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

            if (sensors == null || sensors.size() <= 0) {
                sensorState = 1;
                LogCat.e(TAG, "initSensor: could not find compass");
                return;
            }

            manager.registerListener(this, sensors.get(0), 100000); // sampling period in microseconds

            sensors = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            if (sensors == null || sensors.size() <= 0) {
                sensorState = 1;
                LogCat.e(TAG, "initSensor: could not find accelerometer");
                // Removes the magnetometer registration made above so no half-set-up listener
                // stays active.
                manager.unregisterListener(this);
                return;
            }

            manager.registerListener(this, sensors.get(0), 100000); // sampling period in microseconds

            sensorState = 2;
        }
    }

    public void setLocation(final Location location) {
        this.location = location;
        // This resets every distance and bearing slot, so no entry keeps cached values from the
        // old location.
        Arrays.fill(distanceCache, -1.0f);
        startSensors();
        refreshVisibleItems();
    }

    public void setListView(final ListView listView) {
        this.listView = listView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Grows the cache when too small and reallocates it when longer than 32 and more than four
        // times the needed length. Example: 100 slots for 10 items is reallocated to 20; 60 slots
        // for 10 items is kept.
        final int cacheLength = distanceCache.length;
        final int itemsLength = items.size();
        final int newLength = itemsLength << 1;

        // shrink array if more than 75% is unused
        if (cacheLength < newLength || (cacheLength > 32 && cacheLength > (itemsLength * 8))) {
            distanceCache = new float[newLength];
        }

        // Only slots belonging to current items are reset; any tail past them is never read.
        Arrays.fill(distanceCache, 0, newLength, -1.0f);
        super.notifyDataSetChanged();
    }

    /**
     * Item indices; a range turning empty or non-empty may stop or start the sensors.
     */
    public void setVisibleRange(final int first, final int last) {
        this.firstVisible = first;
        this.lastVisible = last;
        startSensors();
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {

        final int type = event.sensor.getType();

        if (type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            sensorFlags |= 1;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            sensorFlags |= 2;
        } else {
            LogCat.e(TAG, "onSensorChanged: unknown sensor: " + type);
        }

        // Orientation is recomputed only after both sensors have reported since the last
        // computation; clearing bits 1 and 2 then waits for the next pair.
        if ((sensorFlags & 3) == 3) {
            sensorFlags &= ~3;
            final float[] R = rotationMatrix;
            // When no matrix can be derived, the previous orientation and bit 4 stay as they were.
            if (!SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) {
                return;
            }

            final int rotation = windowManager.getDefaultDisplay().getRotation();
            float screenRotation;

            // Example: ROTATION_90 gives π/2 radians, ROTATION_270 gives 3π/2.
            switch (rotation) {
                case Surface.ROTATION_0:
                    screenRotation = 0.0f;
                    break;
                case Surface.ROTATION_90:
                    screenRotation = (float) (Math.PI / 2);
                    break;
                case Surface.ROTATION_180:
                    screenRotation = (float) Math.PI;
                    break;
                case Surface.ROTATION_270:
                    screenRotation = (float) (3 * Math.PI / 2);
                    break;
                default:
                    LogCat.w(TAG, "screenRotationToAngle: invalid rotation: " + rotation);
                    screenRotation = 0.0f;
                    break;
            }

            rotationOffset = screenRotation;
            sensorFlags |= 4; // orientation valid

            SensorManager.getOrientation(R, orientation);

            final long time = SystemClock.elapsedRealtime();
            // Orientation updates on every pair, but rows are redrawn at most once per 80 ms and
            // only with a known location.
            if (time > lastUpdateTime + 80 && location != null) {
                refreshVisibleItems();
                lastUpdateTime = time;
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // ignore
    }

    /**
     * Updates the distance and arrow views of rows on screen without rebinding them; with no
     * ListView attached it falls back to the base-class notify, which skips the cache reset of the
     * override.
     */
    private void refreshVisibleItems() {
        final ListView listView = this.listView;
        if (listView == null) {
            super.notifyDataSetChanged();
            return;
        }
        final int firstVisible = listView.getFirstVisiblePosition();
        // Child i shows adapter position firstVisible + i; the cap stops at the adapter's last
        // position.
        final int visibleCount = Math.min(listView.getChildCount(), getCount() - firstVisible);
        for (int i = 0; i < visibleCount; i++) {
            final View child = listView.getChildAt(i);
            if (child == null) {
                continue;
            }
            final Object tag = child.getTag();
            if (tag instanceof ItemHolder) {
                // force is false, so the distance text is rewritten only for freshly computed
                // entries while the arrow always updates.
                updateItemViews(i + firstVisible, (ItemHolder) tag, false);
            }
        }
    }

    private void updateItemViews(final int position, final ItemHolder holder, boolean force) {
        int realPosition = position;
        // Example: with 3 header items, position 5 maps to item 0 and positions 0 to 4 go
        // negative.
        if (headerItems.size() > 0) {
            realPosition -= (headerItems.size() + 2);
        }
        boolean valid = false;

        final TextView distanceView = holder.distanceView;
        final BearingImageView directionView = holder.directionView;

        // Negative indices are header and title rows, which end with both views hidden.
        if (realPosition >= 0) {
            final Location2 cl = items.get(realPosition);
            final Location loc = location;

            // firstVisible here is the field in item index space, unlike the local of the same
            // name in refreshVisibleItems.
            if (realPosition >= firstVisible && realPosition < lastVisible && loc != null && cl.hasCoordinates()) {
                valid = true;
                distanceView.setVisibility(View.VISIBLE);

                float distance;
                float bearing;

                final float[] localDistanceCache = distanceCache;
                final int idx = realPosition << 1;

                if (localDistanceCache[idx] >= 0.0f) {
                    distance = localDistanceCache[idx];
                    bearing = localDistanceCache[idx + 1];
                } else {
                    final float[] results = distanceResults;
                    Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), cl.getLat(), cl.getLon(),
                            results);

                    // Clamping keeps a negative distance out of the cache, where it would read as
                    // not computed.
                    if (results[0] < 0) {
                        distance = 0.0f;
                    } else {
                        distance = results[0];
                    }
                    localDistanceCache[idx] = distance;
                    bearing = results[1];
                    localDistanceCache[idx + 1] = bearing;
                    // A fresh value forces the distance text to be written even during a
                    // sensor-driven refresh.
                    force |= true;
                }

                if (force) {
                    // Rounded to whole metres: 152.6 is shown as "153m".
                    distanceView.setText(Math.round(distance) + "m");
                }

                // Example: a position accuracy of 40 m hides the arrow for targets within 20 m.
                if ((sensorFlags & 4) != 0 && distance > loc.getAccuracy() / 2.0f) {
                    directionView.setVisibility(View.VISIBLE);
                    // Bearing is converted from degrees to radians before the azimuth and display
                    // rotation, both already radians, are subtracted.
                    directionView.setBearing((float) Math.toRadians(bearing) - orientation[0] - rotationOffset);
                } else {
                    directionView.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (!valid) {
            distanceView.setVisibility(View.GONE);
            directionView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        // Example: 3 header items and 10 items give 3 + 2 + 10 = 15 rows.
        int count = items.size();
        if (headerItems.size() > 0) {
            count += headerItems.size() + 2;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Example with 2 header items: position 0 is the selection title, 1 and 2 the header
        // items, 3 the candidates title, 4 is items[0].
        if (headerItems.size() > 0) {
            if (position == 0) {
                return selectionHeader;
            }
            position--;
            if (position < headerItems.size()) {
                return headerItems.get(position);
            }
            position -= headerItems.size();
            if (position == 0) {
                return candidatesHeader;
            }
            position--;
        }
        return items.get(position);
    }

    @Override
    public int getItemViewType(final int position) {
        // Two types match getViewTypeCount, so recycled rows come back with the holder their type
        // needs.
        return (getItem(position) instanceof Location2) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Title rows are not selectable.
        return getItem(position) instanceof Location2;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        final Object item = getItem(position);
        if (item instanceof Location2) {
            final Object tag = row != null ? row.getTag() : null;
            ItemHolder holder;
            if (!(tag instanceof ItemHolder)) {
                row = LayoutInflater.from(context).inflate(layoutRes, parent, false);
                holder = new ItemHolder(row);
                row.setTag(holder);
            } else {
                holder = (ItemHolder) tag;
            }

            final Location2 cl = (Location2) item;
            final TextView contentLabel = holder.contentView;
            final SpannableStringBuilder builder = HtmlTextFormatter.clearSpannable(text);
            builder.append(cl.getName());
            if (GraphicChecker.isPrintable(cl.getCompleteName())) {
                builder.append("\n");
                final int start = builder.length();
                builder.append(cl.getCompleteName());
                builder.setSpan(accentSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(HtmlTextFormatter.SMALL_SIZE, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentLabel.setText(builder);
            updateItemViews(position, holder, true);
        } else if (item instanceof CharSequence) {
            final Object tag = row != null ? row.getTag() : null;
            CategoryHolder holder;
            if (!(tag instanceof CategoryHolder)) {
                row = LayoutInflater.from(context).inflate(R.layout.fragment_productlist_category, parent, false);
                holder = new CategoryHolder(row);
                row.setTag(holder);
            } else {
                holder = (CategoryHolder) tag;
            }
            holder.textView.setText((CharSequence) item);
        } else {
            throw new IllegalStateException();
        }
        return row;
    }

    public void setCompassEnabled(final boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public void setSelectionHeader(final CharSequence header) {
        this.selectionHeader = header;
    }

    /**
     * True for header item rows, positions 1 to headerItems.size(); the selection title at 0 is
     * excluded.
     */
    public boolean isHeaderPosition(final int index) {
        return (headerItems.size() > 0 && index > 0 && index < headerItems.size() + 1);
    }

    /**
     * Counts the selection title and header items but not the candidates title.
     */
    public int getHeaderCount() {
        return headerItems.size() > 0 ? headerItems.size() + 1 : 0;
    }

    /**
     * Child views of a location row, kept as the row's tag so rows are not searched again.
     */
    private static final class ItemHolder {

        public final TextView contentView;

        public final TextView distanceView;

        public final BearingImageView directionView;

        public ItemHolder(final View row) {
            contentView = row.findViewById(R.id.tickeos_tv_content);
            distanceView = row.findViewById(R.id.tickeos_tv_distance);
            directionView = row.findViewById(R.id.tickeos_img_direction);
        }
    }

    /**
     * The title row's root view is itself the TextView.
     */
    private final class CategoryHolder {
        public final TextView textView;

        public CategoryHolder(final View row) {
            this.textView = (TextView) row;
        }
    }
}
