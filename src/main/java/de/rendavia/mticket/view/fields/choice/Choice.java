/*
 * Models one selectable option: a key, a display value, an optional Field describing extra input
 * (length, label, hint, pattern) and a semester type id. A selected value can be set after
 * construction; it is appended to both the composite key and the display text. Equality and
 * hashing cover every member, including that mutable selected value.
 */
package de.rendavia.mticket.view.fields.choice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Choice {

    /**
     * Describes an extra input attached to a choice. The constructor trims label, hint and pattern
     * and stores blank ones as null.
     */
    public static final class Field {

        private final int length;

        private final String label;

        private final String hint;

        private final String pattern;

        public Field(int length, String label, String hint, String pattern) {
            this.length = length;

            // For example, label "  Card no  " is stored as "Card no", while "   " becomes null,
            // which later makes Choice.hasField false.
            if (label != null) {
                label = label.trim();
                if (label.length() > 0) {
                    this.label = label;
                } else {
                    this.label = null;
                }
            } else {
                this.label = null;
            }

            if (hint != null) {
                hint = hint.trim();
                if (hint.length() > 0) {
                    this.hint = hint;
                } else {
                    this.hint = null;
                }
            } else {
                this.hint = null;
            }

            if (pattern != null) {
                pattern = pattern.trim();
                if (pattern.length() > 0) {
                    this.pattern = pattern;
                } else {
                    this.pattern = null;
                }
            } else {
                this.pattern = null;
            }
        }

        public String getHint() {
            return hint;
        }

        public String getLabel() {
            return label;
        }

        public int getLength() {
            return length;
        }

        public String getPattern() {
            return pattern;
        }

        @Override
        public String toString() {
            return "Field [field2_length=" + length + ", field2_label=" + label + ", field2_hint=" + hint + ", field2_pattern=" + pattern + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((hint == null) ? 0 : hint.hashCode());
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            result = prime * result + length;
            result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Field other = (Field) obj;
            if (hint == null) {
                if (other.hint != null)
                    return false;
            } else if (!hint.equals(other.hint))
                return false;
            if (label == null) {
                if (other.label != null)
                    return false;
            } else if (!label.equals(other.label))
                return false;
            if (length != other.length)
                return false;
            if (pattern == null) {
                if (other.pattern != null)
                    return false;
            } else if (!pattern.equals(other.pattern))
                return false;
            return true;
        }

    }

    private final String key;

    private final String value;

    private final Field field;

    private final int semesterTypeId;

    /**
     * The only mutable state. getCompositeKey, getDisplayValue, equals and hashCode all read it.
     */
    private String selectedValue;

    /**
     * Uses the value as its own key.
     */
    public Choice(@NonNull String value) {
        this(value, value);
    }

    public Choice(@NonNull String key, @NonNull String value) {
        // Creates a choice with no extra field and a semester type id of 0.
        this(key, value, null, 0);
    }

    public Choice(@NonNull String key, @NonNull String value, @Nullable Field field, int semesterTypeId) {
        super();
        this.key = key;
        this.value = value;
        this.field = field;
        this.semesterTypeId = semesterTypeId;
    }

    public void setSelectedValue(@NonNull String selectedFieldValue) {
        this.selectedValue = selectedFieldValue;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public boolean hasField() {
        // A Field whose label was blank counts as no field, even if it has a hint or pattern.
        return field != null && field.label != null;
    }

    @Nullable
    public Field getField() {
        return field;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getSemesterTypeId() {
        return semesterTypeId;
    }

    public String getCompositeKey() {
        // For example, key "A" with selected value "123" gives "A|123"; before any selection the
        // result is just "A".
        if (selectedValue != null) {
            return key + "|" + selectedValue;
        } else {
            return key;
        }
    }

    public String getDisplayValue() {
        // For example, value "Student" with selected value "123" gives "Student(123)", with no
        // space.
        if (selectedValue != null) {
            return value + "(" + selectedValue + ")";
        } else {
            return value;
        }
    }

    @Override
    public String toString() {
        return "Choice [key=" + key + ", value=" + value + ", mField=" + field + ", semester_type_id=" + semesterTypeId + ", mSelectedFieldValue="
                + selectedValue + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        result = prime * result + ((selectedValue == null) ? 0 : selectedValue.hashCode());
        result = prime * result + semesterTypeId;
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Choice other = (Choice) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (field == null) {
            if (other.field != null)
                return false;
        } else if (!field.equals(other.field))
            return false;
        if (selectedValue == null) {
            if (other.selectedValue != null)
                return false;
        } else if (!selectedValue.equals(other.selectedValue))
            return false;
        if (semesterTypeId != other.semesterTypeId)
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

}
