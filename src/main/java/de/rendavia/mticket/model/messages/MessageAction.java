/*
 * Holds one action offered by a message: its type, a title and a link; Message treats the type
 * "cancel" specially.
 */
package de.rendavia.mticket.model.messages;

public final class MessageAction {

    private String type;
    private String title;
    private String link;

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The link has a getter but no setter, so it stays null unless filled from outside this class.
     */
    public final String getLink() {
        return link;
    }

    @Override
    public final String toString() {
        return "MessageAction{" +
                "type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", link='" + link + '\'' +
                '}';
    }

}
