/*
 * Shows an image for a layout field and coordinates several image fields so that one of them
 * displays the image the others report. On enable, a field whose listener reports active only
 * broadcasts its resource identifier in an IMAGE_CHANGED event. Any other field becomes the
 * displayer: it registers for field events and resource downloads, keeps parallel lists of
 * reporting handlers and their identifiers, and loads the most recently reported image, falling
 * back to its own. Disabling undoes whichever role was taken, and the download callbacks retry
 * loading when the wanted resource arrives.
 */
package de.rendavia.mticket.view.field;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.view.FieldEvent;
import de.rendavia.mticket.view.FieldEventListener;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.EmptyFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class handles Image-Fields.
 */
public class ImageViewType extends ViewType implements FileCallback, FieldEventListener {

    /**
     * Action names and extras key for events between image fields; IDENT carries the resource
     * identifier.
     */
    public static final String IMAGE_CHANGED = ImageViewType.class.getName() + ".IMAGE_CHANGED";
    public static final String IMAGE_REMOVED = ImageViewType.class.getName() + ".IMAGE_REMOVED";
    public static final String IDENT = ImageViewType.class.getName() + ".IDENT";

    private ImageView imageView;

    /**
     * Identifier wanted for display; set from the field definition on enable and replaced in
     * loadImage by the latest reported one.
     */
    private String identifier;
    /**
     * Identifier of the image last shown; it stays null until showImage decodes a drawable, which
     * lets onFinished and loadImage tell whether anything is on screen.
     */
    private String loadedIdentifier;

    /**
     * Parallel lists where handlers.get(i) reported identifiers.get(i); both are created only when
     * this field takes the displaying role, so a null handlers list also records which role enable
     * chose.
     */
    private ArrayList<ViewType> handlers;
    private ArrayList<String> identifiers;

    public ImageViewType(final LayoutFieldView fieldView) {
        super(fieldView, false);
    }

    @Override protected FieldView createHolder(LayoutInflater layoutInflater, FormField field) {
        final View view = layoutInflater.inflate(R.layout.tickeos_layoutfield_image, getFieldView(), false);
        imageView = (ImageView) view.findViewById(R.id.imageview);
        return new EmptyFieldView((ViewGroup) view);
    }

    @Override protected void bindHolder(FieldView holder) {}

    @Override public void enable() {
        super.enable();
        identifier = getResourceIdentifier();
        // An active field only announces its identifier; the displaying field decides what is
        // shown.
        if (getListener().isActive()) {
            final FieldEvent changeEvent = new FieldEvent(IMAGE_CHANGED);
            changeEvent.ensureExtras().putString(IDENT, identifier);
            notifyListener(changeEvent);
        } else {
            getListener().register(this);
            TickeosLibraryFacade.addResourceListener(this);
            handlers = new ArrayList<>();
            identifiers = new ArrayList<>();
            loadImage();
        }

    }

    @Override public void disable() {
        // A null handlers list means this field took the announcing role, so it withdraws its
        // identifier from the displayer.
        if (handlers == null) {
            final FieldEvent removeEvent = new FieldEvent(IMAGE_REMOVED);
            removeEvent.ensureExtras().putString(IDENT, identifier);
            notifyListener(removeEvent);
        } else {
            TickeosLibraryFacade.removeResourceListener(this);
            getListener().unregister(this);
            handlers = null;
        }
        super.disable();
    }

    @Override public void addToJson(JsonObject result, boolean addAll, boolean includeDisabledFields) {
        // no values to add
    }

    @Override public void onFieldEvent(FieldEvent event) {
        // The sender's old entry is removed first, so each handler appears at most once and its
        // newest identifier moves to the end, where currentIdentifier picks it. Example: A reports
        // x, B reports y, then A reports z, giving [y, z], so z is shown.
        if (IMAGE_CHANGED.equals(event.getAction())) {
            removeHandler(event.getHandler());
            identifiers.add(event.getExtras().getString(IDENT));
            handlers.add(event.getHandler());
            if (isEnabled()) {
                loadImage();
            }
        } else
            if (IMAGE_REMOVED.equals(event.getAction())) {
                removeHandler(event.getHandler());
                if (isEnabled()) {
                    loadImage();
                }
            }
    }

    @Override public void onFileSaved(final Resource resource, final File destination) {
        LogCat.v("ViewTypeImage", "onResourceDownloaded resource=" + resource + " file=" + destination);
        // Only the download of the currently wanted image is shown; other resources are ignored.
        if (identifier != null && identifier.equals(resource.getIdentifier())) {
            if (destination != null) {
                InputStream istream;
                final String ident = identifier;
                try {
                    istream = new FileInputStream(destination);
                    showImage(ident, istream);
                    istream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override public void onFinished(boolean allResourcesAreDownloaded) {
        LogCat.v("ViewTypeImage", "onResourceDownloadFinished success=" + allResourcesAreDownloaded);
        // Retries once all downloads are done if no image has been shown yet, covering a resource
        // that could not be opened when loadImage first ran.
        if (allResourcesAreDownloaded && loadedIdentifier == null) {
            loadImage();
        }
    }

    private void removeHandler(ViewType handler) {
        final int index = handlers.indexOf(handler);

        if (index >= 0) {
            handlers.remove(index);
            identifiers.remove(index);
        }
    }

    @Nullable private String getResourceIdentifier() {
        final JsonObject content = getFieldDefinition().getContent();
        final JsonElement resourceElement = content.get("resource_identifier");

        if (resourceElement instanceof JsonPrimitive) {
            return resourceElement.getAsString();
        }

        return null;
    }

    private void loadImage() {
        identifier = currentIdentifier();
        // With no identifier, the view is cleared and hidden only if an image was shown before.
        if (identifier == null) {
            if (loadedIdentifier != null) {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }
            return;
        }

        InputStream inStream = TickeosLibraryFacade.openResourceStream(getContext(), identifier);
        // A null stream leaves the view and loadedIdentifier unchanged, so onFileSaved or
        // onFinished can still show the image later.
        if (inStream != null) {
            showImage(identifier, inStream);
            try {
                inStream.close();
            } catch (IOException e) {
                LogCat.e("ViewTypeImage", "IOException: " + e.getMessage());
            }
        }
    }

    private String currentIdentifier() {
        // The last reported identifier wins; with none reported, the field's own resource
        // identifier is used.
        return identifiers.size() > 0? identifiers.get(identifiers.size() - 1) : getResourceIdentifier();
    }

    private void showImage(final String ident, final InputStream stream) {
        LogCat.v("ViewTypeImage", "loadImageFromStream ident=" + ident + " stream=" + stream);
        final TypedValue val = new TypedValue();
        val.density = 0;
        Drawable drawable = Drawable.createFromResourceStream(null, val, stream, null);
        // createFromResourceStream can return null on undecodable data, which is skipped here.
        if (drawable == null) {
            return;
        }
        LogCat.v("ViewTypeImage", "drawable.getIntrinsicHeight()=" + drawable.getIntrinsicHeight());
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);

        // Recorded only after a successful decode, so a stream that fails to decode still counts
        // as nothing loaded.
        loadedIdentifier = ident;
    }

}
