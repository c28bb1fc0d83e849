/*
 * Shows a Passenger list that the caller owns and that the adapter changes in place. reloadUsers
 * starts a LoadTask whose onPostExecute swaps the list's contents through onUsersLoaded, and
 * removeUser drops an entry at once while DeleteTask removes it from UserTable off the main
 * thread. loadTask is also the loading flag that isLoading reads, so every path that ends a load
 * sets it back to null. getView decodes icons on first bind and caches them on the Passenger.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.peer.user.UserTable;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter showing the stored ticket users of the active backend. Users are loaded from UserTable
 * in the background; the selected user's row is shown activated, and a tap on a row's icon is
 * reported to the OnUserClickListener.
 */
public final class UserListAdapter extends BaseAdapter {

    /**
     * Told when the icon of a row is tapped.
     */
    public interface OnUserClickListener {
        void onUserClick(Passenger user);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Passenger> users;
    /**
     * -1 stands for no selection; getItemId also gives -1, but only for positions outside the
     * list.
     */
    private long selectedUserId = -1;
    @Nullable
    private OnUserClickListener onUserClickListener;
    @Nullable
    private LoadTask loadTask;

    public UserListAdapter(@NonNull final Context context, @NonNull final List<Passenger> users) {
        // Only the application context is kept, because the background tasks take it and may
        // outlive the screen.
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        // The list is not copied, so loads and removals change the caller's list too.
        this.users = users;
    }

    public final void setSelectedUserId(final long userId) {
        this.selectedUserId = userId;
        this.notifyDataSetChanged();
    }

    public final void setOnUserClickListener(@Nullable final OnUserClickListener listener) {
        this.onUserClickListener = listener;
    }

    public final boolean isLoading() {
        return this.loadTask != null;
    }

    /**
     * Loads the users again; a load still running is cancelled first.
     */
    public final void reloadUsers() {
        this.cancelLoading();
        this.loadTask = new LoadTask(this);
        // AsyncTask.execute queues the task on the shared serial executor, so it can wait behind
        // other tasks.
        this.loadTask.execute();
        // Notifying here lets views that show isLoading update at once.
        this.notifyDataSetChanged();
    }

    public final void cancelLoading() {
        if (this.loadTask != null) {
            // A cancelled AsyncTask never calls onPostExecute, so onUsersLoaded will not clear
            // loadTask; it is set to null here, or isLoading would stay true.
            this.loadTask.cancel(true);
            this.loadTask = null;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the user from the database in the background and drops it from the list.
     */
    public final void removeUser(@NonNull final Passenger user) {
        // The database delete runs even when the user is not in the list; the list removal depends
        // on Passenger.equals.
        new DeleteTask(this.context, user).execute();
        if (this.users.remove(user)) {
            this.notifyDataSetChanged();
        }
    }

    @Nullable
    public final Passenger getUser(final int position) {
        // Any position outside 0 to size - 1 gives null instead of throwing.
        return (position >= 0 && position < this.users.size()) ? this.users.get(position) : null;
    }

    @Override
    public final int getCount() {
        return this.users.size();
    }

    @Override
    public final Object getItem(final int position) {
        return this.getUser(position);
    }

    @Override
    public final long getItemId(final int position) {
        // A list still showing a removed row asks for its id before the next layout.
        final Passenger user = this.getUser(position);
        return user != null ? user.getId() : -1;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @NonNull
    @Override
    public final View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        final View row = convertView != null ? convertView
              : this.inflater.inflate(R.layout.tickeos_layoutfield_ticketuser, parent, false);
        // Unlike getUser this reads the list directly, so position must be in range.
        final Passenger user = this.users.get(position);

        final TextView nameView = (TextView) row.findViewById(R.id.tickeos_tv_name);
        nameView.setText(user.getDisplayName());

        final ImageView iconView = (ImageView) row.findViewById(R.id.tickeos_img_icon);
        Bitmap bitmap = user.getDecodedIcon();
        final byte[] bytes = user.getIcon();
        // Example: a user with icon bytes but no cached bitmap is decoded once and cropped, and
        // later binds reuse the cache; if the bytes do not decode, nothing is cached, so each bind
        // decodes again and shows the default image.
        if (bitmap == null && bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                bitmap = Passenger.cropToSquare(bitmap);
                user.setDecodedIcon(bitmap);
            }
        }
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else {
            iconView.setImageResource(R.drawable.tickeos_default_user_image);
        }
        // A recycled row gets a new listener on each bind, so the tap reports the user now shown;
        // the listener field is read at tap time.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserListAdapter.this.onUserClickListener != null) {
                    UserListAdapter.this.onUserClickListener.onUserClick(user);
                }
            }
        });

        // This is set to false as well as true, because a recycled row may still be activated from
        // an earlier user.
        row.setActivated(user.getId() == this.selectedUserId);
        return row;
    }

    private void onUsersLoaded(final List<Passenger> loadedUsers) {
        // Clearing the task before notifying means isLoading is already false when the list is
        // redrawn.
        this.loadTask = null;
        this.users.clear();
        this.users.addAll(loadedUsers);
        this.notifyDataSetChanged();
    }

    private static final class LoadTask extends AsyncTask<Void, Void, List<Passenger>> {

        private final UserListAdapter adapter;
        private final Context context;

        LoadTask(final UserListAdapter adapter) {
            this.adapter = adapter;
            this.context = adapter.context;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected List<Passenger> doInBackground(Void... voids) {
            // This is the only cancel check; a cancel during the query does not stop it, but its
            // result is dropped because onPostExecute does not run.
            if (isCancelled()) {
                return Collections.emptyList();
            }
            final UserTable userTable = new UserTable(this.context, DatabaseProvider.getInstance(this.context));
            return new ArrayList<Passenger>(userTable.queryAll(null, true, null));
        }

        @Override
        protected void onPostExecute(List<Passenger> loadedUsers) {
            this.adapter.onUsersLoaded(loadedUsers);
        }
    }

    /**
     * No adapter is held, so a failed delete is never reported and the list keeps the early
     * removal.
     */
    private static final class DeleteTask extends AsyncTask<Void, Void, Void> {

        private final Context context;
        private final Passenger user;

        DeleteTask(final Context context, final Passenger user) {
            this.context = context;
            this.user = user;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final UserTable userTable = new UserTable(this.context, DatabaseProvider.getInstance(this.context));
            userTable.deleteAll(Collections.singletonList(this.user), true);
            return null;
        }
    }
}
