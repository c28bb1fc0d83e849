package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * An image moved by a linear or circular animation ("animated_image").
 */
public class TicketHeaderContentAnimatedImage extends TicketHeaderContentImage {
    /**
     * Declared as the abstract Animation2, so Gson cannot build it without a deserializer that
     * picks the subclass.
     */
    @SerializedName("animation")
    private Animation2 animation;

    public final Animation2 getAnimation() {
        return animation;
    }
}
