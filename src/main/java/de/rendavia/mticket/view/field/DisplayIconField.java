/*
 * Shows a display-only field whose icon loads asynchronously next to its text. createHolder reads
 * icon_resource_identifier from the field definition's content and, if it is present, starts
 * TickeosLibraryFacade.runAsync with this field as the callback. onStreamReady later decodes the
 * returned stream into iconView. onHidden passes this field to removePendingResource before the
 * inherited hide handling runs.
 */
package de.rendavia.mticket.view.field;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import de.rendavia.gson.JsonElement;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.library.TickeosLibraryFacade.StreamCallback;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

import java.io.InputStream;

public final class DisplayIconField extends DisplayTextField implements StreamCallback {

    private ImageView iconView;


    public DisplayIconField(LayoutFieldView view) {
        super(view);
    }

    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField fieldModel) {
        JsonElement resourceIdentifier = getFieldDefinition().getContent().get("icon_resource_identifier");
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_display_icon, getFieldView(), false);
        // iconView is assigned before the async load starts, because onStreamReady writes to it.
        iconView = (ImageView) view.findViewById(R.id.img_icon);
        if (!GsonHolder.isJsonEmpty(resourceIdentifier)) {
            String identifier = resourceIdentifier.getAsString();
            TickeosLibraryFacade.runAsync(getContext(), this, identifier, this);
        } else {
            // A missing or empty identifier shows no icon and starts no load.
            iconView.setImageDrawable(null);
        }

        TextInputFieldView holder = new TextInputFieldView(view);
        super.bindText((FieldView) holder, fieldModel);
        return holder;
    }

    @Override
    public final void onHidden() {
        TickeosLibraryFacade.removePendingResource(this);
        super.onHidden();
    }

    @Override
    public final void onStreamReady(@Nullable InputStream stream) {
        // A null stream leaves whatever image is currently shown.
        if (stream != null) {
            // Drawable.createFromStream returns null when the data cannot be decoded, and
            // setImageDrawable(null) then clears the icon.
            Drawable icon = Drawable.createFromStream(stream, "");
            iconView.setImageDrawable(icon);
        }
    }

}
