/*
 * Models one message with an id, a validity window from/to, type, interval, title, content, a list
 * of MessageAction entries and a MessageHistory. Besides plain accessors, it splits its actions
 * into the one whose type is "cancel" and all the others, so callers can treat the cancel action
 * separately from the rest.
 */
package de.rendavia.mticket.model.messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Message {

    private String id;
    private Date   from;
    private Date   to;
    private String type;
    private String interval;
    private String title;
    private String content;
    private List<MessageAction> actions;

    private MessageHistory history;


    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }


    public final Date getFrom() {
        return from;
    }

    public final void setFrom(Date from) {
        this.from = from;
    }


    public final Date getTo() {
        return to;
    }

    public final void setTo(Date to) {
        this.to = to;
    }

    /**
     * Sets the end date to null, with the same effect as setTo(null).
     */
    public final void clearTo() {
        this.to = null;
    }


    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }


    public final String getInterval() {
        return interval;
    }

    public final void setInterval(String interval) {
        this.interval = interval;
    }


    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }


    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }


    public final List<MessageAction> getActions() {
        return actions;
    }

    /**
     * Returns the first action whose type equals "cancel", or null when there is none or the
     * action list is null. An action with a null type throws NullPointerException here.
     */
    public final MessageAction getCancelAction() {
        if (actions != null) {
            for (MessageAction action : actions) {
                if (action.getType()  .equals("cancel")) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new list of the actions whose type is not "cancel", keeping their order; actions of
     * types [cancel, ok, cancel] give [ok]. A null action list returns null, while an empty action
     * list returns an empty list.
     */
    public final List<MessageAction> getActionsWithoutCancel() {
        if (actions != null) {
            List<MessageAction> list = new ArrayList<>();
            for (MessageAction action : actions) {
                if (!action.getType().equals("cancel")) {
                    list.add(action);
                }
            }
            return list;
        }
        return null;
    }

    public final void setActions(List<MessageAction> actions) {
        this.actions = actions;
    }


    public final MessageHistory getHistory() {
        return history;
    }

    public final void setHistory(MessageHistory history) {
        this.history = history;
    }


    @Override
    public final String toString() {
        return "Message{" +
                "id='" + id + '\'' +
                ", from=" + from +
                ", to=" + to +
                ", type='" + type + '\'' +
                ", interval='" + interval + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", actions=" + actions +
                ", history=" + history +
                '}';
    }

}
