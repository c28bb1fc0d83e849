package de.rendavia.mticket.model.ticket;

public class CircularAnimation extends Animation2 {
}
