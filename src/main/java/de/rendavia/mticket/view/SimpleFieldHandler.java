/*
 * Concrete FieldHandler over a list of blocks: in its constructor it optionally gives one listener
 * to every field, then sets default values and enables the fields.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

public final class SimpleFieldHandler extends FieldHandler {

    public SimpleFieldHandler(Context context, @NonNull List<LayoutBlockView> blocks) {
        this(context, blocks, null);
    }

    public SimpleFieldHandler(Context context, @NonNull List<LayoutBlockView> blocks, LayoutFieldView.FieldListener listener) {
        super(context, blocks, null);
        if (listener != null) {
            dispatchAction(listener);
        }
        prepareFields();
    }

}
