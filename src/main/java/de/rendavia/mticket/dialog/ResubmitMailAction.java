/*
 * Asks the registration service to send a new confirmation mail for the current user when the
 * dialog button is clicked. DialogAction.create builds this action for the identifier
 * resubmit-registration-mail, since the constructor is package-private. execute reads the session
 * username, wraps it in a SubmitRequest and runs the request on an HttpRequestTask.
 */
package de.rendavia.mticket.dialog;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.user.Username;
import de.rendavia.mticket.request.submit.SubmitRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;

/**
 * This action for the dialog shown when a user's mail address has not been confirmed yet calls the
 * registration service to resubmit a new mail with the confirmation link.
 *
 */
public final class ResubmitMailAction extends DialogAction {

    ResubmitMailAction(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        try {
            // Throws NoUsernameException when no user is stored; the catch below then only logs,
            // and no request is sent.
            String username = SessionManager.getUsername(getContext());
            Username userObject = new Username(username);

            SubmitRequest request = new SubmitRequest(getContext(), userObject);

            HttpRequestTask<Void> async = new HttpRequestTask<Void>(
                    new HttpRequestTask.ResultListener<Void>() {

                        // The response needs no handling; a failure is only logged, so the user
                        // gets no feedback from this action either way.
                        @Override
                        public void onSuccess(Result2<Void> result) {
                        }

                        @Override
                        public void onFailure() {
                            LogCat.e("ResubmitMailAction", "onAuthRequired");
                        }
                    });
            async.execute(request);
        } catch (NoUsernameException e) {
            LogCat.e("ResubmitMailAction", "onClick: no username");
        }
    }

}
