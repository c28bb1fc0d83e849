package de.rendavia.mticket;

import de.rendavia.mticket.model.product.FormField;

import java.util.ArrayList;
import java.util.List;

/**
 * Visibility of the form fields of a layout block.
 */
public final class FieldController {
    private FieldController() {
    }

    /**
     * The fields that are shown: all but those whose visibleIf type is "never". A field without a
     * visibleIf counts as shown.
     */
    public static List<FormField> filterVisible(List<FormField> fields) {
        final List<FormField> visible = new ArrayList<>();
        // Null input gives an empty list, never null.
        if (fields != null) {
            for (final FormField field : fields) {
                // The constant comes first, so a null visibleIf type counts as shown.
                if (!"never".equals(field.getVisibleIfType())) {
                    visible.add(field);
                }
            }
        }
        return visible;
    }
}
