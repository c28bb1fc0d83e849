/*
 * Lists identity providers as clickable rows showing a logo and a label. A click travels from the
 * row's view holder to this adapter through ServerSelectionCallback, and from here to the
 * OnServerClickListener given at construction. The adapter also registers itself as a library
 * resource listener and redraws all rows when a resource load finishes, so the logos are loaded
 * again.
 */
package de.rendavia.mticket.fragment.login;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.auth.IdentityProvider;
import de.rendavia.mticket.model.resource.Resource;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.List;

public final class TConnectServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FileCallback, ServerSelectionCallback {
  private final List<IdentityProvider> items;
  private final OnServerClickListener listener;

  public TConnectServerAdapter(List<IdentityProvider> items, OnServerClickListener listener) {
    this.items = items;
    this.listener = listener;
    // Registered once per adapter instance; onFinished then refreshes the list whenever the
    // library reports a finished resource load.
    TickeosLibraryFacade.addResourceListener(this);
  }

  @NonNull
  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tickeos_row_tconnect_server, parent, false);
    return new TConnectServerViewHolder(view);
  }

  @Override
  public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    final IdentityProvider item = items.get(position);

    // Only holders that implement ServerRowBinder are bound; the holders created in
    // onCreateViewHolder do implement it.
    if (holder instanceof ServerRowBinder) {
      ServerRowBinder vh = (ServerRowBinder) holder;
      vh.bind(this, item);
    }
  }

  @Override
  public final int getItemCount() {
    // A null list counts as empty, giving zero rows.
    if (items != null) {
      return items.size();
    }
    return 0;
  }

  @Override
  public final void onServerSelected(IdentityProvider item) {
    listener.onTConnectServerClick(item);
  }

  @Override
  public final void onFinished(boolean success) {
    // Rebinds every row whether or not the load succeeded, so bind calls loadDrawable again for
    // each shown logo.
    notifyDataSetChanged();
  }

  @Override
  public final void onFileSaved(Resource ressource, File file) { }

  public interface OnServerClickListener {
    void onTConnectServerClick(IdentityProvider provider);
  }

  interface ServerRowBinder {
    void bind(ServerSelectionCallback callback, IdentityProvider item);
  }

  public static final class TConnectServerViewHolder extends RecyclerView.ViewHolder implements TConnectServerAdapter.ServerRowBinder {
    private View itemView;
    private ImageView iconView;
    private TextView labelView;

    TConnectServerViewHolder(@NonNull View itemView) {
      super(itemView);

      this.itemView = itemView;
      this.iconView = this.itemView.findViewById(R.id.img_icon);
      this.labelView = this.itemView.findViewById(R.id.tv_label);
    }

    @Override
    public final void bind(final ServerSelectionCallback callback, final IdentityProvider item) {
      String logo = item.getLogoResourceIdentifier();

      iconView.setImageDrawable(TickeosLibraryFacade.loadDrawable(itemView.getContext(), logo));
      labelView.setText(item.getLabel());
      // A new listener is set on each bind because recycled holders show a different provider each
      // time; the captured item is the one bound last.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
          callback.onServerSelected(item);
        }
      });
    }
  }
}
