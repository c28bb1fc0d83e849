/*
 * Base for cart screens that show at most one inline message card in an optional messages_panel
 * view. While started it listens to the library facade and ServerTime. On resume, after download
 * results and on message updates it asks MessageFilter to load messages for the subclass's
 * location. The loaded list is filtered and its first entry is bound into the panel by a
 * MessageDialogPresenter, which reports clicks back here. Panel visibility is the only UI state:
 * the panel is hidden until messages arrive and when the card is cancelled.
 */
package de.rendavia.mticket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.InlineMessageCallbacks;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.messages.Message;
import de.tickeos.mobile.android.R;

import java.util.List;

public abstract class BaseInlineMessageFragment extends BaseCartFragment implements InlineMessageCallbacks, MessageListListener, MessageActionListener, MessageDownloadListener {
    public static final String TAG = BaseInlineMessageFragment.class.getSimpleName();
    /**
     * Null when the layout has no messages_panel, in which case every refresh is skipped.
     */
    private ViewGroup messagesPanel;

    @Override // de.rendavia.mticket.MessageDownloadListener
    public void onMessageDownloadFailed() {
    }

    /**
     * Location key passed to MessageFilter when loading, so each subclass receives messages for
     * its own screen.
     */
    protected abstract String getMessageLocation();

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.messages_panel);
        this.messagesPanel = viewGroup;
        if (viewGroup != null) {
            // Starts as GONE so that an empty panel takes no space before the first load
            // completes.
            viewGroup.setVisibility(8);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so download and time callbacks arrive only
        // while the fragment is started.
        TickeosLibraryFacade.addMessageListener(this);
        ServerTime.addListener(this);
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        TickeosLibraryFacade.removeMessageListener(this);
        ServerTime.removeListener(this);
        super.onStop();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        refreshMessagePanel();
    }

    private void refreshMessagePanel() {
        if (this.messagesPanel != null) {
            MessageFilter.getInstance().loadMessages(this, getContext(), getMessageLocation());
        }
    }

    @Override // de.rendavia.mticket.MessageListListener
    public void onMessageListLoaded(List<Message> messages) {
        // Only the first filtered message is shown. A null or empty result hides the panel.
        List<Message> filteredMessages = MessageFilter.getInstance().filterMessages(getContext(), messages);
        if (filteredMessages == null || filteredMessages.isEmpty()) {
            this.messagesPanel.setVisibility(8);
            return;
        }
        this.messagesPanel.setVisibility(0);
        // A new presenter per load binds the card and routes its buttons back through this
        // fragment's MessageActionListener methods.
        MessageDialogPresenter messageDialogPresenter = new MessageDialogPresenter();
        messageDialogPresenter.setActionListener(this);
        messageDialogPresenter.bindInlineCard(getContext(), filteredMessages.get(0), this.messagesPanel);
    }

    @Override // de.rendavia.mticket.MessageDownloadListener
    public void onMessageDownloadSuccessful() {
        refreshMessagePanel();
    }

    @Override // de.rendavia.mticket.MessageDownloadListener
    public void onMessageDownloadNoChanges() {
        refreshMessagePanel();
    }

    @Override // de.rendavia.mticket.MessageActionListener
    public void notifyMessageInlineDialogCancelClick() {
        ViewGroup viewGroup = this.messagesPanel;
        if (viewGroup != null) {
            viewGroup.setVisibility(8);
        }
    }

    @Override // de.rendavia.mticket.MessageActionListener
    public void notifyMessageFullscreenDialogCancelClick() {
    }

    @Override // de.rendavia.mticket.MessageActionListener
    public void notifyMessageOpenWebLinkClicked(String hyperlink) {
        // Web links open inside the app in a ViewInformationFragment pushed onto the activity's
        // fragment stack. If the host is not a TickeosActivity, this throws instead. A null link
        // only shows a short toast.
        if (hyperlink != null) {
            if (getLifecycleActivity() instanceof TickeosActivity) {
                TickeosActivity tickeosActivity = (TickeosActivity) getLifecycleActivity();
                String title = tickeosActivity.getResources().getString(R.string.headline_information);
                ViewInformationFragment detailFragment = new ViewInformationFragment(hyperlink, title);
                tickeosActivity.getEosFragmentManager().showFragment(detailFragment, null, true, "ViewInformationFragment");
                return;
            }
            throw new IllegalStateException("Couldn't perform Action without TickeosActivity");
        }
        Toast.makeText(getContext(), "Link Uri ERROR", 0).show();
    }

    @Override // de.rendavia.mticket.MessageActionListener
    public void notifyMessageOpenStoreLinkClicked(String hyperlink) {
        if (hyperlink != null) {
            // Store links leave the app through an ACTION_VIEW intent that the system resolves.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(hyperlink));
            startActivity(intent);
            return;
        }
        Toast.makeText(getContext(), "Link Uri ERROR", 0).show();
    }

    @Override // de.rendavia.mticket.common.InlineMessageCallbacks
    public void onMessagesUpdated(long liveMessagesFetchedTime) {
        // Updates can arrive while the fragment is started but paused. Those are ignored here and
        // picked up by the refresh in onResume.
        if (isResumed()) {
            refreshMessagePanel();
        }
    }
}
