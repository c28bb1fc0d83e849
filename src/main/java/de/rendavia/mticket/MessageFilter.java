/*
 * Decides which loaded messages are still due by comparing each message's history with the current
 * session and with the start of the current day, week and month in server time. It also starts the
 * asynchronous message load and reads the session id from shared preferences. Filtering removes
 * messages from the given list in place.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.messages.Message;
import de.rendavia.mticket.model.messages.MessageHistory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public final class MessageFilter {

    /**
     * Lazily created instance that holds no state; callers reach the static getSessionId through
     * it.
     */
    private static MessageFilter instance;

    private MessageFilter() {
        // do nothing
    }

    public static MessageFilter getInstance() {
        if (instance == null) {
            instance = new MessageFilter();
        }

        return instance;
    }

    /**
     * Starts the load only after the library reports the message download as done and a context
     * exists. Otherwise the listener is never called.
     */
    public static void loadMessages(MessageListListener listener, Context context,
                                    String sessionId) {
        if (TickeosLibraryFacade.isMessageDownloadDone() && context != null) {
            MessageListLoader loader = new MessageListLoader(listener,
                    context.getApplicationContext(), sessionId);
            loader.execute();
        }
    }

    /**
     * Messages without history are always kept. The removal rules are checked in this order:
     * cancelled in the current session, never-show-again, "once" after any recorded cancel, then
     * the daily, weekly and monthly windows. For example, with weeks starting on Monday, a weekly
     * message last shown on Tuesday is removed on Thursday of the same week but kept the following
     * Monday.
     */
    public static List<Message> filterMessages(Context context, List<Message> messages) {
        String sessionId = getSessionId(context);

        // get dates for checking of interval filter
        long now = ServerTime.getServerTimeMillis();
        Date today = new Date(now);
        Calendar myCal;

        // Day start is midnight of today in the default time zone and calendar.
        myCal = GregorianCalendar.getInstance();
        myCal.setTime(today);
        myCal.set(Calendar.SECOND, 0);
        myCal.set(Calendar.MINUTE, 0);
        myCal.set(Calendar.HOUR_OF_DAY, 0);

        Date dayStart = new Date(myCal.getTimeInMillis());

        Calendar weekCal = (Calendar) myCal.clone();
        // Moves to the locale's first day of the same week, starting from the truncated day start.
        weekCal.set(Calendar.DAY_OF_WEEK, weekCal.getFirstDayOfWeek());

        Date weekStart = new Date(weekCal.getTimeInMillis());

        // Derived from the already-truncated calendar, not from today.
        myCal.set(Calendar.DAY_OF_MONTH, 1);

        Date monthStart = new Date(myCal.getTimeInMillis());

        // check messages
        Iterator it = messages.iterator();

        while (it.hasNext()) {
            Boolean remove = false;
            Message message = (Message) it.next();
            MessageHistory history = message.getHistory();

            if (history != null) {
                Date lastShownDate = history.getLastShownDate();
                Date lastCancelDate = history.getLastCancelDate();

                if (sessionId.equals(history.getLastCancelSessionId())) {
                    remove = true;
                } else if (history.isNeverShowAgain()) {
                    remove = true;
                } else if (history.getLastCancelSessionId() != null &&
                        !history.getLastCancelSessionId().equals("") &&
                        message.getInterval().equals("once")) {
                    // A "once" message is dropped for good as soon as any session has recorded a
                    // non-empty cancel session id.
                    remove = true;
                } else if (lastShownDate != null &&
                        isOnOrAfter(lastShownDate, dayStart) &&
                        message.getInterval().equals("daily") &&
                        lastCancelDate != null) {
                    // A daily message is hidden only when it was shown since midnight and has a
                    // cancel date; shown without ever being cancelled, it stays.
                    remove = true;
                } else if (lastShownDate != null &&
                        isOnOrAfter(lastShownDate, weekStart) &&
                        message.getInterval().equals("weekly")) {
                    remove = true;
                } else if (lastShownDate != null &&
                        isOnOrAfter(lastShownDate, monthStart) &&
                        message.getInterval().equals("monthly")) {
                    remove = true;
                }

                if (remove) {
                    it.remove();
                }
            }
        }

        // Returns the same list object that was passed in, now shortened.
        return messages;
    }

    /**
     * Inclusive comparison, so a message shown exactly at a period start counts as shown in that
     * period.
     */
    private static boolean isOnOrAfter(Date x, Date y) {
        return x.getTime() >= y.getTime();
    }

    /**
     * Reads SESSION_ID from the private PREFERENCE store and never returns null; a null context or
     * a missing value gives the empty default.
     */
    public static String getSessionId(Context context) {
        String sessionId = "";

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("PREFERENCE",
                    Activity.MODE_PRIVATE);
            String preferenceId = settings.getString("SESSION_ID", "");
            sessionId = preferenceId;
        }

        return sessionId;
    }
}
