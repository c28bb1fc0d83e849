package de.rendavia.mticket.view.field;

import android.text.InputType;
import android.view.View;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date typed in digits as dd.MM.yyyy, such as a birth date. The value is kept and sent as
 * yyyy-MM-dd, the form the date validators read.
 */
public final class DateNumberField extends TextInputField {

    /**
     * The value is kept and sent in this form and shown in the readable one. A new
     * SimpleDateFormat is made per call, and Locale.ENGLISH keeps the digits ASCII on any device
     * locale.
     */
    private static final String STORED_FORMAT = "yyyy-MM-dd";
    private static final String READABLE_FORMAT = "dd.MM.yyyy";

    public DateNumberField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected void bindInput(final TextInputFieldView textField, FormField field) {
        bindText(textField, field);

        configureInput(textField);

        textField.getValue().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The typed date is stored in the sent form when the field is left.
                if (!hasFocus) {
                    // For example, "24.12.1990" becomes "1990-12-24". Text that is not a full date
                    // is stored unchanged.
                    String str = toStored(textField.getValue().getText().toString().trim());
                    // The value is set only when it changed, so leaving an untouched field does
                    // not call setValueWithValidation.
                    if (!str.equals(getValue())) {
                        setValueWithValidation(str, false);
                    }
                }
            }
        });
    }

    @Override
    protected void configureInput(TextInputFieldView textField) {
        super.configureInput(textField);

        textField.getValue().setMaxLines(1);
        textField.setValueInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    }

    @Override
    public void setValue(String value) {
        // A stored "1990-12-24" fails the readable parse and stays as it is, so a value may arrive
        // in either form.
        super.setValue(value == null ? null : toStored(value.trim()));
    }

    @Override
    protected void updateHolder(FieldView holder, String value, int state) {
        // 1: the stored value is shown in readable form
        super.updateHolder(holder, state == 1 ? getReadableDate(value) : value, state);
    }

    /**
     * @return the stored date (yyyy-MM-dd, a time after it is ignored) as dd.MM.yyyy; any other
     * text as it is
     */
    public String getReadableDate(String value) {
        Date date = parse(STORED_FORMAT, value);
        return date != null ? new SimpleDateFormat(READABLE_FORMAT, Locale.ENGLISH).format(date) : value;
    }

    /**
     * A typed dd.MM.yyyy date becomes yyyy-MM-dd; other text stays as it is, for the validators to
     * judge.
     */
    private static String toStored(String text) {
        Date date = parse(READABLE_FORMAT, text);
        return date != null ? new SimpleDateFormat(STORED_FORMAT, Locale.ENGLISH).format(date) : text;
    }

    private static Date parse(String pattern, String text) {
        // Text shorter than the pattern cannot hold a full date. Longer text is cut to the
        // pattern's length, so "2000-01-31T10:00" parses as its date.
        if (text == null || text.length() < pattern.length()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Strict parsing rejects "31.02.2000" instead of rolling it over into March.
        format.setLenient(false);
        try {
            return format.parse(text.substring(0, pattern.length()));
        } catch (ParseException e) {
            return null;
        }
    }
}
