package de.rendavia.mticket;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * Told about a ticket sync: its end, and the download of the ticket metas it starts.
 */
public interface TickeosLibraryTicketSyncEventListener2 {

    /**
     * @param changed whether the sync brought new or changed tickets.
     */
    void onTicketSyncFinished(boolean changed);

    void onTicketSyncFailed(HttpResponseStatus status);

    /**
     * Gives only the count up front; the finished and failed calls give the ticket ids.
     */
    void onTicketMetaDownloadStarted(int ticketsCount);

    void onTicketMetaDownloadFinished(List<String> ticketIds);

    void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds);

    /**
     * Stopped is an end of its own, apart from finished and failed.
     */
    void onTicketMetaDownloadStopped();
}
