/*
 * Background task that loads a session's active messages from the database and hands them to a
 * listener on the UI thread. Null results become an empty list, and a cancelled task never calls
 * the listener.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.messages.Message;
import de.rendavia.mticket.peer.storage2.MessageDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class MessageListLoader extends AsyncTask {

    private MessageListListener listener;
    private String sessionId;
    private WeakReference<Context> contextRef;

    public MessageListLoader(MessageListListener listener, Context context, String sessionId) {
        this.listener = listener;
        this.contextRef = new WeakReference<Context>(context);
        this.sessionId = sessionId;
    }

    @Override
    protected List<Message> doInBackground(Object[] params) {
        // A task already cancelled returns an empty list without touching the database.
        if (!this.isCancelled()) {
            String currentId = this.sessionId;
            DatabaseProvider provider =
                    DatabaseProvider.getInstance(this.contextRef.get());
            MessageDao messageDao = new MessageDao(provider);
            // The session id passed to the constructor is the lookup key.
            return messageDao.findActiveByType(currentId);
        }
        List<Message> returnList = new ArrayList<Message>();
        return returnList;
    }

    @Override
    protected void onPostExecute(Object _messageList) {
        @SuppressWarnings("unchecked")
        List<Message> messageList = (List<Message>) _messageList;
        if (!this.isCancelled()) {
            if (messageList == null) {
                this.listener.onMessageListLoaded(new ArrayList<Message>());
            } else {
                this.listener.onMessageListLoaded(messageList);
            }
        }
    }
}
