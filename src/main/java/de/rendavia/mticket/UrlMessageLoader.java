/*
 * Background task that looks up stored entries matching a URL through HtaccessDao and hands them
 * to a MessageListCallback on the UI thread. The context is held weakly and resolved once when the
 * work starts. Null results become empty lists, and a cancelled task never calls back.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.messages.ProtocolPort;
import de.rendavia.mticket.peer.storage2.HtaccessDao;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loader for messages that match a given url.
 */
public final class UrlMessageLoader extends AsyncTask {

    private MessageListCallback listener;
    private URL url;
    private WeakReference<Context> contextRef;

    public UrlMessageLoader(MessageListCallback listener, Context context, URL url) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.url = url;
    }

    @Override
    protected List<ProtocolPort> doInBackground(Object[] params) {
        if (!this.isCancelled()) {
            URL webAddress = this.url;
            Context context = this.contextRef.get();
            // If the context has already been released, no lookup is made and the callback later
            // receives an empty list.
            if (context == null) {
                return new ArrayList<ProtocolPort>();
            }
            DatabaseProvider provider =
                    DatabaseProvider.getInstance(context.getApplicationContext());
            HtaccessDao messageDao = new HtaccessDao(provider);
            return messageDao.findByUrl(webAddress);
        }
        List<ProtocolPort> returnList = new ArrayList<ProtocolPort>();
        return returnList;
    }

    @Override
    protected void onPostExecute(Object _loadedMessageList) {
        @SuppressWarnings("unchecked")
        List<ProtocolPort> loadedMessageList = (List<ProtocolPort>) _loadedMessageList;
        // The callback always gets a non-null list, and it is not called at all once the task is
        // cancelled.
        if (!this.isCancelled()) {
            if (loadedMessageList == null) {
                this.listener.onLoaded(new ArrayList<ProtocolPort>());
            } else {
                this.listener.onLoaded(loadedMessageList);
            }
        }
    }

}
