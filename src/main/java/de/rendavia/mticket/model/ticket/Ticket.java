package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;

/**
 * A downloaded ticket as the backend sends it and the "ticket" table stores it: the meta and the
 * template as JSON strings, each with its signature, and the certificate they are signed with.
 */
public class Ticket {
    @SerializedName("ticket_id")
    private String ticketId;
    @SerializedName("purchase_id")
    private String purchaseId;
    /**
     * Transient, so Gson neither reads nor writes it; it stays null until setBackendKey is called.
     */
    private transient String backendKey;
    @SerializedName("meta")
    private String meta;
    @SerializedName("meta_signature")
    private String metaSignature;
    @SerializedName("template")
    private String template;
    @SerializedName("template_signature")
    private String templateSignature;
    @SerializedName("certificate")
    private String certificate;
    @SerializedName("aztec_content")
    private String aztecContent;

    public final String getTicketId() {
        return ticketId;
    }

    public final void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * The same value as getTicketId.
     */
    public final String getUid() {
        return ticketId;
    }

    public final String getPurchaseId() {
        return purchaseId;
    }

    public final void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public final String getBackendKey() {
        return backendKey;
    }

    public final void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    public final String getMeta() {
        return meta;
    }

    public final void setMeta(String meta) {
        this.meta = meta;
    }

    /**
     * Returns the stored string itself; a re-serialized copy of the parsed meta could differ from
     * what metaSignature was made for.
     */
    public final String getSignedMetaContent() {
        return meta;
    }

    public final String getMetaSignature() {
        return metaSignature;
    }

    public final void setMetaSignature(String metaSignature) {
        this.metaSignature = metaSignature;
    }

    public final String getTemplate() {
        return template;
    }

    public final void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Returns the stored string itself, the text that templateSignature belongs to.
     */
    public final String getSignedTemplateContent() {
        return template;
    }

    public final String getTemplateSignature() {
        return templateSignature;
    }

    public final void setTemplateSignature(String templateSignature) {
        this.templateSignature = templateSignature;
    }

    public final String getCertificate() {
        return certificate;
    }

    public final void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public final String getAztecContent() {
        return aztecContent;
    }

    public final void setAztecContent(String aztecContent) {
        this.aztecContent = aztecContent;
    }

    /**
     * The meta parsed from its JSON string, or null when there is none or it does not parse.
     */
    public final BaseTicketMeta getParsedMeta() {
        // Parses again on every call; nothing is cached.
        return parse(meta, BaseTicketMeta.class);
    }

    /**
     * Same as getParsedMeta, with a new parse on each call.
     */
    public final BaseTicketMeta getTicketMeta() {
        return getParsedMeta();
    }

    /**
     * The template parsed from its JSON string, or null when there is none or it does not parse.
     */
    public final TicketTemplate getParsedTemplate() {
        return parse(template, TicketTemplate.class);
    }

    private static <T> T parse(String json, Class<T> type) {
        // An empty string is treated like null and never reaches Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GsonHolder.getGson().fromJson(json, type);
        } catch (JsonParseException e) {
            LogCat.e("Ticket", "Unparseable " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
