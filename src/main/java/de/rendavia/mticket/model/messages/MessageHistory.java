/*
 * Stores per-message tracking data kept by a Message: an id, a last shown date and session id, a
 * last cancel date and session id, and a neverShowAgain flag. Each field has its own getter and
 * setter, and no method here ties them together. Keeping a date paired with its session id is
 * therefore left to callers.
 */
package de.rendavia.mticket.model.messages;

import java.util.Date;

public final class MessageHistory {

    private String  id;
    /**
     * Dates are stored and returned by reference, so changing a Date object later also changes
     * this record.
     */
    private Date    lastShownDate;
    private String  lastShownSessionId;
    private Date    lastCancelDate;
    private String  lastCancelSessionId;
    /**
     * A primitive boolean, so it defaults to false and can never be null, unlike the Date and
     * String fields.
     */
    private boolean neverShowAgain;

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }


    public final Date getLastShownDate() {
        return lastShownDate;
    }

    public final void setLastShownDate(Date lastShownDate) {
        this.lastShownDate = lastShownDate;
    }


    public final String getLastShownSessionId() {
        return lastShownSessionId;
    }

    public final void setLastShownSessionId(String lastShownSessionId) {
        this.lastShownSessionId = lastShownSessionId;
    }


    public final Date getLastCancelDate() {
        return lastCancelDate;
    }

    public final void setLastCancelDate(Date lastCancelDate) {
        this.lastCancelDate = lastCancelDate;
    }


    public final String getLastCancelSessionId() {
        return lastCancelSessionId;
    }

    public final void setLastCancelSessionId(String lastCancelSessionId) {
        this.lastCancelSessionId = lastCancelSessionId;
    }


    public final boolean isNeverShowAgain() {
        return neverShowAgain;
    }

    public final void setNeverShowAgain(boolean neverShowAgain) {
        this.neverShowAgain = neverShowAgain;
    }


    @Override
    public final String toString() {
        return "MessageHistory{" +
                "id='" + id + '\'' +
                ", lastShownDate=" + lastShownDate +
                ", lastShownSessionId='" + lastShownSessionId + '\'' +
                ", lastCancelDate=" + lastCancelDate +
                ", lastCancelSessionId='" + lastCancelSessionId + '\'' +
                ", neverShowAgain=" + neverShowAgain +
                '}';
    }

}
