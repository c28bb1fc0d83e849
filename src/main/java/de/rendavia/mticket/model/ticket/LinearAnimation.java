package de.rendavia.mticket.model.ticket;

public class LinearAnimation extends Animation2 {
}
