/*
 * Receives message button clicks: a cancel of an inline or fullscreen message, and store or web
 * links to open.
 */
package de.rendavia.mticket;

public interface MessageActionListener {

    void notifyMessageFullscreenDialogCancelClick();

    void notifyMessageInlineDialogCancelClick();

    void notifyMessageOpenStoreLinkClicked(String link);

    void notifyMessageOpenWebLinkClicked(String link);

}
