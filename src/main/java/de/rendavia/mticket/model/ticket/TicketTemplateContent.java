package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * What a ticket template shows: its kind ("vdv", "ipsi" or plain), the header, the HTML pages
 * with their placeholders, the CSS sections per ticket status ("global", "valid", "warn", ...),
 * the base64 images by key and the extra values such as "aztec_barcode".
 */
public class TicketTemplateContent {
    @SerializedName("type")
    private String type;
    @SerializedName("layout")
    private String layout;
    @SerializedName("header")
    private TicketContent2 header;
    @SerializedName("pages")
    private List<String> pages;
    /**
     * Read only through getSection, which turns a missing map or a missing section into "".
     */
    @SerializedName("css")
    private Map<String, String> sections;
    @SerializedName("images")
    private Map<String, String> images;
    @SerializedName("extras")
    private Map<String, String> extras;
    /**
     * Null when the template has no countdown.
     */
    @SerializedName("countdown")
    private Countdown countdown;
    @SerializedName("image_data")
    private String imageData;
    /**
     * Kept as the text sent; a caller that needs a number has to parse it.
     */
    @SerializedName("image_width")
    private String imageWidth;

    public final String getType() {
        return type;
    }

    public final String getLayout() {
        return layout;
    }

    public final TicketContent2 getHeader() {
        return header;
    }

    /**
     * May be null when the JSON lacks it; unlike getSection there is no fallback.
     */
    public final List<String> getPages() {
        return pages;
    }

    /**
     * The CSS section of that name, or an empty text when the template has none.
     */
    public final String getSection(String name) {
        // Example: with sections {"global": "..."}, getSection("warn") gives "" and
        // getSection("global") gives that text.
        String section = sections != null ? sections.get(name) : null;
        return section != null ? section : "";
    }

    /**
     * May be null when the JSON lacks it.
     */
    public final Map<String, String> getImages() {
        return images;
    }

    /**
     * May be null when the JSON lacks it.
     */
    public final Map<String, String> getExtras() {
        return extras;
    }

    public final Countdown getCountdown() {
        return countdown;
    }

    /**
     * The page background as base64 image data.
     */
    public final String getImageData() {
        return imageData;
    }

    /**
     * The width of an "ipsi" animation image, in px, as text.
     */
    public final String getImageWidth() {
        return imageWidth;
    }

    /**
     * The limit of a copy's count-up, in seconds.
     */
    public static class Countdown {
        /**
         * Stays 0 when the JSON has no "seconds".
         */
        @SerializedName("seconds")
        private int seconds;

        public final int getSeconds() {
            return seconds;
        }
    }
}
