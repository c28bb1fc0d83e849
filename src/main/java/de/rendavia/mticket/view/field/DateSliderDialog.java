package de.rendavia.mticket.view.field;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.DateSliderController;

/**
 * Date field of the basic forms, chosen in the date slider dialog: with the slider rules of the
 * field content when it names an interval, else the plain month and year slider.
 */
public final class DateSliderDialog extends DateFieldView {

    public DateSliderDialog(LayoutFieldView layoutField) {
        super(layoutField);
    }

    @Override
    protected DateSliderController createSlider() {
        JsonObject content = getFieldDefinition().getContent();
        // With an "interval" entry, the field's own rules and changeability shape the slider.
        // Without one, the default month and year slider is used.
        DateSliderController slider = content.has("interval")
                ? DateSliderController.create(content, isChangeable())
                : DateSliderController.createDefault();
        slider.setTitleProvider(this);
        setupSlider(slider);
        // The ranges are rebuilt only after setupSlider has configured the slider.
        slider.rebuildRanges();
        slider.setDateListener(this);
        return slider;
    }
}
