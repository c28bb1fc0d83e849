/*
 * Date field whose slider, built from the field definition's content, also carries a semester type
 * and an interval. createSlider installs a DateSliderCallback as the date listener while ranges
 * are set up, then replaces it with this view. While the slider's semester check is disabled,
 * createDialog returns no dialog, setValue ignores its value and the field is disabled. Choosing a
 * position through onValue changes the semester type; when that succeeds, the selected date is
 * read again or an invalid-date error is applied.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.messages.Callbacks;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.DateSliderCallback;
import de.rendavia.mticket.view.dateslider.DateSliderController;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date field whose date is chosen with a {@link DateSliderController}.
 */
public final class InstantDateFieldView extends DateFieldView
        implements Callbacks.ValueListener {

    public InstantDateFieldView(LayoutFieldView layoutField) {
        super(layoutField);
    }

    @Override
    public final Dialog createDialog() {
        if (getSlider().isSemesterCheckEnabled()) {
            return super.createDialog();
        } else {
            setEnabledState(false);
            // getDialog does not cache a null dialog, so this branch runs again on later calls.
            return null;
        }
    }

    @Override
    protected final DateSliderController createSlider() {
        DateSliderController slider = DateSliderController.create(getFieldDefinition().getContent(), isChangeable());
        // The temporary listener is in place while setupSlider and rebuildRanges run, so any date
        // events raised then go to it, not to this view, before the slider has been assigned.
        slider.setDateListener(new DateSliderCallback(getContext()));
        slider.setTitleProvider(this);
        setupSlider(slider);
        slider.rebuildRanges();
        slider.setDateListener(this);
        return slider;
    }

    @Override
    public final void setValue(String value) {
        if (getSlider().isSemesterCheckEnabled()) {
            super.setValue(value);
            if (hasValue()) {
                setDate(value);
            }
        } else {
            setEnabledState(false);
        }
    }

    @Override
    protected final JsonElement getDefaultJson() {
        JsonElement e = super.getDefaultJson();
        // A string default is also parsed into calendar as a side effect; any other element is
        // only returned.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            setDate(e.getAsString());
        }
        return e;
    }

    @Override
    protected final String getDefaultValue() {
        DateSliderController slider = getSlider();
        // The slider's selected date replaces calendar. When the slider has none, an invalid-date
        // error is applied and null is returned.
        this.calendar = slider.getSelectedDate();
        String value = null;
        if (this.calendar != null) {
            updateCalendar(this.calendar);

            // Always in full date-time form, even at midnight, unlike the pattern updateCalendar
            // chooses.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            value = sf.format(this.calendar.getTime());
        } else {
            ValidationError error = new ValidationError(getContext().getString(R.string.validation_date_invalid));
            applyError(error);
        }

        setEnabledState(slider.isSemesterCheckEnabled());

        return value;
    }

    @Override
    public final void addToJson(JsonObject json, boolean transmitEmpty, boolean includeNull) {
        // Nothing is written while the interval is "Sofort". Otherwise, a missing calendar is
        // taken from the slider when its display state is non-zero, and the base class adds it if
        // one is then set.
        if (!"Sofort".equals(getSlider().getInterval())) {
            if (calendar == null && getSlider().getDisplayState() != 0) {
                calendar = getSlider().getSelectedDate();
            }
            super.addToJson(json, transmitEmpty, includeNull);
        }
    }

    @Override
    public final void onValue(int pos) {
        DateSliderController slider = getSlider();
        // A false result from setSemesterType leaves the field unchanged.
        if (slider.setSemesterType(pos)) {
            setEnabledState(slider.isSemesterCheckEnabled());

            calendar = slider.getSelectedDate();
            if (calendar != null) {
                updateCalendar(calendar);
            } else {
                ValidationError error = new ValidationError(getContext().getString(R.string.validation_date_invalid));
                applyError(error);
            }
        }
    }

}
