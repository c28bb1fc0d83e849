/*
 * A Filter holding a start time and an end time in milliseconds; both are -1 until their setters
 * are called.
 */
package de.rendavia.mticket.model.rules;

public final class StartEndFilter extends Filter {

    private long mStart = -1;
    private long mEnd = -1;

    public final void setStart(final long timeinmillis) {
        mStart = timeinmillis;
    }

    public final void setEnd(final long timeinmillis) {
        mEnd = timeinmillis;
    }
}
