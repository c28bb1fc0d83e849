package de.rendavia.mticket;

/**
 * Told about the download of single tickets and the end of all downloads.
 */
public interface TickeosLibraryTicketDownloadEventListener {

    /**
     * Per-ticket calls carry the ticket id; this end-of-all call carries none.
     */
    void onAllTicketDownloadsFinished();

    /**
     * @param errorCode the status code of the failed download, see HttpResponseStatus.
     */
    void onTicketDownloadFailed(String ticketId, int errorCode);

    void onTicketDownloadFinished(String ticketId);

    void onTicketDownloadStarted(String ticketId);
}
