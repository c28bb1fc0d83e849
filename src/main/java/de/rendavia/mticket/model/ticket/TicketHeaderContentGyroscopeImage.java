package de.rendavia.mticket.model.ticket;

/**
 * An image moved sideways with the device's tilt ("gyroscope_image").
 */
public class TicketHeaderContentGyroscopeImage extends TicketHeaderContentImage {
}
