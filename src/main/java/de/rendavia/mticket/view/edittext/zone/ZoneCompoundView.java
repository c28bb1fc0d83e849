package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.edittext.ValidatingAutoCompleteLayout;
import de.rendavia.mticket.view.field.DialogFieldView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Represents a compound-view to present multiple {@link ZoneEditText} values
 */
public final class ZoneCompoundView extends LinearLayout
    implements TextView.OnEditorActionListener, ValidatingAutoCompleteLayout.ValidationListener,
    DialogFieldView.DialogContent {

    private static final String TAG = "ZoneCompoundView";
    /**
     * Fields per horizontal row. Up to this many entries sit side by side, and more are split into
     * rows of this size.
     */
    private static final int MAX_FIELDS_PER_LAYOUT = 4;

    private int fieldCount = 0;
    private int enabledCount = 0;
    private int minLength = 0;
    private int maxLength = 0;
    private int pageCount = 0;
    private final List<ZoneEditText> entries = new ArrayList<>();
    private Callback callback;

    public ZoneCompoundView(Context context) {
        super(context);
        setWillNotDraw(false);
        final LayoutParams layoutParams = createChildLayoutParams();
        setLayoutParams(layoutParams);
        setOrientation(HORIZONTAL);
    }

    /**
     * Creates a {@link LayoutParams} with a layout weight of "1.0"
     */
    private static LayoutParams createChildLayoutParams() {
        final LayoutParams layoutParams = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        layoutParams.weight = 1.0f;
        return layoutParams;
    }

    /**
     * Sets a callback to report user interaction
     *
     * @param callback The callback to use or null
     */
    public void setCallback(final Callback callback) {
        this.callback = callback;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only in the paged (vertical) layout, since pageCount is set only there. It gives
        // the entries of the last row the width of the first entry, so a short last row does not
        // stretch across the full width. For example, 6 fields make 2 pages, and entries 4 and 5
        // get a fixed width.
        if (entries.size() > 0 && pageCount > 0) {
            final int entriesPerPage = MAX_FIELDS_PER_LAYOUT;
            final int entryWidth = entries.get(0).getWidth();
            final int startIndex = entriesPerPage * (pageCount - 1);
            final int endIndex = Math.min(entriesPerPage * (pageCount), fieldCount);
            for (int i = startIndex; i < endIndex; i++) {
                if (i >= 0 && i < entries.size()) {
                    final LayoutParams layoutParams = createChildLayoutParams();
                    layoutParams.width = entryWidth;
                    entries.get(i).setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Sets up the compound view to display a specified number of entries
     *
     * @param window The window to attach to
     * @param enabledCount Number of entries that should not show a hint
     * @param fieldCount The amount of entries overall
     * @param minLength Minimum length of valid entry
     * @param maxLength Maximum length of valid entry
     * @param charSet The preconfigured character set to limit the input against
     * @see ZoneEditText#configure(int, int, java.lang.String)
     */
    public void setup(final Window window, final int enabledCount, final int fieldCount,
        final int minLength, final int maxLength, final String charSet) {

        this.fieldCount = fieldCount;
        this.enabledCount = enabledCount;
        this.minLength = minLength;
        this.maxLength = maxLength;

        // Reports validity for the new counts before any entry exists, so a fieldCount of 0 or
        // less reports empty and invalid at once.
        notifyValidity();
        // Only the list is cleared and child views already added stay, so setup is expected to run
        // once per view.
        entries.clear();
        if (this.fieldCount <= MAX_FIELDS_PER_LAYOUT) {
            setOrientation(HORIZONTAL);

            for (int i = 0; i < this.fieldCount; ++i) {
                final LayoutParams layoutParams = createChildLayoutParams();

                ZoneEditText zoneEditText = new ZoneEditText(getContext());
                zoneEditText.setWindow(window);
                zoneEditText.setLayoutParams(layoutParams);
                zoneEditText.setListener(this);
                zoneEditText.getAutoCompleteView().setOnEditorActionListener(this);
                zoneEditText.configure(this.minLength, this.maxLength, charSet);

                if (i >= this.enabledCount) {
                    zoneEditText.showOptionalHint();
                }
                entries.add(i, zoneEditText);
                addView(zoneEditText, i);
            }
        } else {
            setOrientation(VERTICAL);
            // Rounds up so a partial last row gets its own page. For example, 9 fields give 3
            // pages.
            pageCount = (int) Math.ceil(this.fieldCount / (double) MAX_FIELDS_PER_LAYOUT);
            for (int i = 0; i < this.fieldCount; ++i) {
                final LayoutParams layoutParams = createChildLayoutParams();
                final ZoneEditText zoneEditText = new ZoneEditText(getContext());
                zoneEditText.setWindow(window);
                zoneEditText.setLayoutParams(layoutParams);
                zoneEditText.setListener(this);
                zoneEditText.getAutoCompleteView().setOnEditorActionListener(this);
                zoneEditText.configure(this.minLength, this.maxLength, charSet);
                zoneEditText.setGravity(Gravity.CENTER);
                if (i >= this.enabledCount) {
                    zoneEditText.showOptionalHint();
                }
                entries.add(i, zoneEditText);
            }
            // Each page is a horizontal row of at most MAX_FIELDS_PER_LAYOUT entries, centred
            // inside this vertical layout.
            for (int i = 0; i < pageCount; i++) {
                final LinearLayout linearLayout = new LinearLayout(getContext());
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                linearLayout.setLayoutParams(layoutParams);
                final int startIndex = MAX_FIELDS_PER_LAYOUT * (i);
                final int endIndex = Math.min(MAX_FIELDS_PER_LAYOUT * (i + 1), this.fieldCount);
                for (int j = startIndex; j < endIndex; j++) {
                    if (j >= 0 && j < entries.size()) {
                        linearLayout.addView(entries.get(j));
                    }
                }
                addView(linearLayout);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public View getView() {
        return this;
    }

    /**
     * Returns the current value of the view
     *
     * @return A list of zones, will be empty if no entries are filled
     */
    private List<String> collectValues() {
        // Empty entries are skipped, so the list holds only filled values in entry order, without
        // their positions.
        List<String> zones = new ArrayList<>();
        if (entries.size() > 0) {
            for (ZoneEditText entry : entries) {
                if (entry.getText().length() > 0) {
                    zones.add(entry.getText().toString());
                }
            }
        }
        return zones;
    }

    /**
     * Manipulates a specific entry to have a specific value
     *
     * @param index The index of the entry to manipulate
     * @param value The value to set
     */
    private void setEntryValue(final int index, final String value) {
        // Out-of-range indexes are ignored. The listener is detached while the text is set, so
        // filling entries from code does not trigger focus moves or validity callbacks.
        if (entries.size() > index) {
            entries.get(index).setListener(null);
            // setError on the entry is the call that puts the text in, and null clears it.
            entries.get(index).setError(value);
            entries.get(index).setListener(this);
        }
    }

    /**
     * Clears the value of all entries.
     */
    private void clearEntries() {
        for (int i = 0; i < entries.size(); i++) {
            setEntryValue(i, null);
        }
    }

    /**
     * Normalizes a list of zones to fit the backend specific
     * requirements regarding duplicates and sorting.
     *
     * @param values A list of values to normalize
     * @return A list of normalized values
     */
    public static List<String> normalizeValues(final List<String> values) {
        if (values == null) {
            return new ArrayList<>();
        }

        // With duplicates allowed and no sorting, the caller's list is returned itself, not a
        // copy.
        List<String> processedValues = values;
        if (!BackendManager.getActiveBackend().hasKeepDuplicateTarifZones()) {
            // LinkedHashSet keeps the first occurrence of each zone in its original order. For
            // example, [B, A, B] becomes [B, A].
            LinkedHashSet<String> zoneSet = new LinkedHashSet<>(values);
            processedValues = new ArrayList<>(zoneSet);
        }
        if (BackendManager.getActiveBackend().hasSortTicketZones()) {
            // Sorts in place, which also sorts the caller's list when no de-duplication copy was
            // made. Arrays.asList input supports this because sort only sets elements.
            Collections.sort(processedValues);
        }
        return processedValues;
    }

    /**
     * Sets the focus to the next entry that is still empty. If there is no one left,
     * the focus will remain unchanged
     *
     * @param value The value to check the length of
     */
    private void focusNextEmpty(String value) {
        // Moves on only when the edited value is exactly maxLength long. With maxLength 0, only an
        // empty value moves focus.
        if (value.length() == maxLength) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getText().length() == 0) {
                    entries.get(i).requestFocus();
                    return;
                }
            }
        }
    }

    /**
     * Notifies the callback about changes of the components validity
     */
    public void notifyValidity() {
        if (callback != null) {
            // A view without fields can never be valid.
            if (fieldCount <= 0) {
                callback.onEmpty();
                callback.onInvalid();
                return;
            }

            callback.onPending();
            int numberOfCorrectValues = 0;
            // Counts filled values whose length falls outside the min/max range. A single such
            // value makes the whole input invalid.
            int numberOfOctalValues = 0;
            for (String zone : collectValues()) {
                if (zone.length() <= maxLength && zone.length() >= minLength) {
                    ++numberOfCorrectValues;
                } else if (zone.length() > 0) {
                    ++numberOfOctalValues;
                }
            }
            // a maximum length of 0 accepts any input
            if (maxLength == 0 || (numberOfCorrectValues >= enabledCount && numberOfOctalValues == 0)) {
                callback.onValid();
            } else { // input is invalid
                callback.onInvalid();
            }
        }
    }

    /**
     * Updates the compound views entries with a given list of values
     *
     * @param values The values to set
     * @param processed Whether the list has already been normalized or not
     * @see ZoneCompoundView#normalizeValues(java.util.List)
     */
    public void setValues(List<String> values, final boolean processed) {
        clearEntries();
        if (!processed) {
            values = normalizeValues(values);
        }
        // With more values than entries, the extras are dropped. Two entries are a special case
        // where the second shows the last value, which suits a from/to pair of zones. For example,
        // [1,2,3] gives entries 1 and 3.
        if (this.entries.size() < values.size()) {
            for (int i = 0; i < this.entries.size(); ++i) {
                setEntryValue(i, values.get(i));
            }
            if (this.entries.size() == 2) { // with two entries the second one shows the last value
                setEntryValue(1, values.get(values.size() - 1));
            }
        } else {
            // Clears a second time. The first clear at the start of the method already emptied
            // every entry.
            clearEntries();
            for (int i = 0; i < this.entries.size(); ++i) {
                if (values.size() > i && values.get(i).length() > 0) {
                    setEntryValue(i, values.get(i));
                }
            }
        }
    }

    /**
     * The DialogContent value is a comma-separated string. Each part is trimmed and then
     * normalized before being placed into the entries.
     */
    @Override public void setError(final String value) {
        if (value == null) {
            setValues(new ArrayList<String>(), true);
            return;
        }
        final String[] entryStringValues = value.split(",");
        for (int i = 0; i < entryStringValues.length; i++) {
            entryStringValues[i] = entryStringValues[i].trim();
        }
        setValues(Arrays.asList(entryStringValues), false);
    }

    /**
     * Checks the current input and returns a String containing all correct and normalized
     * zones. The normalized zones are also set as the values for the compound views entries.
     *
     * @return A String containing all valid and normalized zones, concatenated by a comma
     */
    public String getValueString() {
        List<String> values = normalizeValues(collectValues());
        setValues(values, true);
        // Removes the brackets from List.toString. For example, [1, 2] becomes "1, 2", which joins
        // with ", " rather than a bare comma.
        return values.toString().substring(1, values.toString().length() - 1);
    }

    /**
     * Returns the values of all entries with a valid length
     *
     * @return A list of the valid entry values
     */
    public ArrayList<String> getValues() {
        final ArrayList<String> values = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            for (final ZoneEditText entry : entries) {
                String entryString = entry.getText().toString();
                // Values of the wrong length are kept only when maxLength is 0, which means any
                // length is accepted.
                if (entryString.length() > maxLength || entryString.length() < minLength) {
                    if (maxLength == 0) {
                        values.add(entry.getText().toString());
                    }
                } else {
                    values.add(entry.getText().toString());
                }

            }
        }
        return values;
    }

    @Override public void onValid(String value) {
        focusNextEmpty(value);
        notifyValidity();
    }

    @Override public void onInvalid(String value) {
        focusNextEmpty(value);
        notifyValidity();
    }

    @Override public void focus() {
        if (entries != null && entries.size() > 0) {
            entries.get(0).focus();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Identifier of the action. This will be either the identifier you supplied,
        // or IME_NULL if being called due to the enter key being pressed.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
            || actionId == EditorInfo.IME_ACTION_NEXT) {
            LogCat.v(TAG, "onEditorAction actionId " + actionId);
            // callback is null-checked here, as in notifyValidity, since setCallback allows null.
            if (callback != null) {
                callback.onSubmit();
            }
            return true;
        }
        return false;
    }

    public interface Callback {

        void onEmpty();

        void onPending();

        void onValid();

        void onInvalid();

        void onSubmit();
    }
}
