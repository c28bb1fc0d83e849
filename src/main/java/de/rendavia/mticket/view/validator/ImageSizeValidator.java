package de.rendavia.mticket.view.validator;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.mticket.view.field.ViewType;

/**
 * A validator on the width, height or file size of an
 * {@linkplain ProfileImageField image option field}.
 */
public final class ImageSizeValidator extends Validator {
    
    public static boolean isValidType(String type) {
        return parseSpec(type) != -1;
    }

    /**
     * Parses the validation type into constraint bits: 0x4 minimum, 0x8 maximum,
     * combined with 0x1 height, 0x2 width or 0x3 byte size.
     * 
     * @param type the validation type
     * @return the constraint bits, or -1 if the type is unknown
     */
    private static int parseSpec(String type) {
        // Example: "max_width" gives 0x8 | 0x2 = 0xA, and "min_size" gives 0x4 | 0x3 = 0x7.
        int spec;
        
        // The prefix is matched before the suffix; a type that lacks either part yields -1.
        if (type.startsWith("min_")) {
            spec = 0x4;
        } else if (type.startsWith("max_")) {
            spec = 0x8;
        } else {
            return -1;
        }
        
        if (type.endsWith("_width")) {
            spec |= 0x2;
        } else if (type.endsWith("_height")) {
            spec |= 0x1;
        } else if (type.endsWith("_size")) {
            spec |= 0x3;
        } else {
            return -1;
        }
        
        return spec;
    }

    /** The object containing the image. */
    private final ProfileImageField image;
    
    /** The constraint bits. */
    private final int constraint;
    
    /** The limit value. */
    private final int limit;

    /**
     * Instantiates a new image size validator.
     * 
     * @param image the image
     * @param type the validation type
     * @param spec the validation spec
     */
    public ImageSizeValidator(ProfileImageField image, String type,
            JsonObject spec) {
        // The type string is passed as the field name. The spec must hold a "message" entry and an
        // integer entry keyed by the type itself.
        super(type, image, spec.get("message").getAsString());
        this.image = image;
        
        final int constraint = parseSpec(type);
        if (constraint == -1) {
            throw new IllegalArgumentException("type == " + type);
        }
        this.constraint = constraint;
        this.limit = spec.get(type).getAsInt();
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // No image counts as valid, so the limits apply only after an image is set.
        if (!image.hasImage()) {
            return true;
        }
        
        int value;

        // The low two bits choose the measured quantity; the size case counts the bytes of the
        // JPEG encoding, not the bitmap.
        switch (constraint & 0x3) {
        case 0x1:
            value = image.getBitmap().getHeight();
            break;
        case 0x2:
            value = image.getBitmap().getWidth();
            break;
        case 0x3:
            value = image.getJpegBytes().length;
            break;
        default:
            throw new IllegalStateException("spec == 0x" + Integer.toHexString(constraint));
        }
        

        // Bits 0x4 and 0x8 choose an inclusive minimum or maximum. The constructor rejects other
        // specs, so the default cases throw only if that rule is broken.
        switch (constraint & 0xC) {
        case 0x4:
            return value >= limit;

        case 0x8:
            return value <= limit;

        default:
            throw new IllegalStateException("spec == 0x" + Integer.toHexString(constraint));
        }
    }
}
