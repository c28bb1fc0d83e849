/*
 * Lets the user create, edit or delete one stored passenger through a form whose fields come from
 * a JSON layout resource. onCreateView builds the fields and the shared fieldHandler, then fills
 * them from the passenger found in the saved state or the arguments. Because onResume, onPause,
 * the click handler and the result handlers all use fieldHandler, they depend on onCreateView
 * having run first. Apply turns the fields back into a Passenger and stores it with
 * TicketUserSaveTask. onSaved then delivers the stored passenger to the target fragment and pops
 * the back stack.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rendavia.gson.Gson;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonIOException;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.ContactDataLoader;
import de.rendavia.mticket.model.error.ValidationTarget;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.tickeos.mobile.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketUserEditFragment extends BaseFragment implements View.OnClickListener, TicketUserSaveTask.SaveCallback {

    // Constants
    private static final String ticketUserKey = TicketUserEditFragment.class.getName() + ".TICKET_USER";
    /**
     * Public alias of the same key, so the list fragment can read the saved passenger from the
     * result intent that onSaved delivers.
     */
    public static final String ticketUserArgKey = ticketUserKey;
    private static final String savedTicketUserKey = TicketUserEditFragment.class.getName() + ".SAVED_TICKETUSER";
    private static final String TAG = "TicketUserEditFragment";

    /**
     * The type token keeps the generic List<LayoutForm> type at runtime, so Gson can build
     * LayoutForm elements and not untyped maps.
     */
    private static final Type typeToken = new TypeToken<List<LayoutForm>>() {
    }.getType();

    /**
     * Locates the profile image field in the "personalization" block, both when the form is filled
     * and when it is read back. Local variables in onCreateView and buildTicketUser use the same
     * name and hide this constant.
     */
    private static final ValidationTarget profileImageField = new FieldIdentifier(null, "personalization", "_android_profileimage");

    // Members
    private TextView applyButton;
    private TextView deleteButton;
    private ViewGroup fieldContainer;
    private FieldHandler fieldHandler;
    private Passenger ticketUser;
    /**
     * Holds the last save so that a second apply cancels it; a cancelled AsyncTask skips
     * onPostExecute, so only the latest save calls onSaved.
     */
    private AsyncTask<?, ?, ?> saveTask;

    // Constructors
    public TicketUserEditFragment() {
    }

    /**
     * The passenger, which is null for a new entry, goes into the arguments so it is available
     * again when the framework rebuilds the fragment through the empty constructor.
     */
    public TicketUserEditFragment(Passenger ticketUser) {
        instantiateArguments();
        this.getArguments().putParcelable(ticketUserKey, ticketUser);
    }

    // Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.tickeos_headline_ticketuser_edit);

        View view = inflater.inflate(R.layout.tickeos_fragment_ticketuser_edit, container, false);

        fieldContainer = view.findViewById(R.id.grp_fields);

        // The contact-fill row is added only when the backend has an address book and contacts
        // permission is granted. It is added before the layout blocks, so it sits at the top of
        // the container.
        if (BackendManager.getActiveBackend().hasAddressBook() && PermissionUtils.hasContactsPermission(getLifecycleActivity())) {
            View fillWithContactView = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.tickeos_block_fillwithcontact, fieldContainer, false);
            ((TextView) fillWithContactView.findViewById(R.id.tickeos_fillwithcontact)).setText(R.string.tickeos_fillwithcontact_ticketuser);
            fillWithContactView.setOnClickListener(TicketUserEditFragment.this);
            fieldContainer.addView(fillWithContactView);
        }

        // If createBlocks fails, it returns an empty list and the form simply has no fields.
        LayoutBlockManager blockManager = new LayoutBlockManager(this, fieldContainer, false);
        blockManager.addBlocks(createBlocks());
        fieldHandler = new SimpleFieldHandler(getLifecycleActivity(), blockManager.getBlocks(), null);

        applyButton = (TextView) view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);

        this.deleteButton = view.findViewById(R.id.btn_delete);
        this.deleteButton.setOnClickListener(this);

        // Restore edited ticket user
        Passenger savedUser = null;
        // Saved state wins over the arguments, because onSaveInstanceState stores the passenger as
        // it was being edited, not as it was first passed in.
        if (savedInstanceState != null) {
            savedUser = savedInstanceState.getParcelable(savedTicketUserKey);
        }
        if (savedUser == null) {
            savedUser = this.getArguments().getParcelable(ticketUserKey);
        }
        ticketUser = savedUser;

        // Set existing ticket user data
        if (ticketUser != null) {
            // getField returns null when the layout has no profile image field; the image steps
            // are then skipped.
            LayoutFieldView _value = fieldHandler.getField(profileImageField);

            if (_value != null) {
                // The decoded bitmap is cached on the passenger, so the JPEG bytes are decoded at
                // most once.
                Bitmap bitmap = ticketUser.getDecodedIcon();
                if (bitmap == null && ticketUser.getIcon() != null) {
                    byte[] jpegBytes = ticketUser.getIcon();
                    bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
                    ticketUser.setDecodedIcon(bitmap);
                }

                ProfileImageField profileImageField = (ProfileImageField) _value.getViewType();
                profileImageField.disableValueSaving();
                profileImageField.setBitmap(bitmap);
            }

            // The passenger's data map becomes a JSON tree, and its members are written into the
            // "personalization" block.
            JsonElement personalizationData = GsonHolder.getGson().toJsonTree(ticketUser.getData());
            if (personalizationData != null) {
                fieldHandler.fillBlock(personalizationData.getAsJsonObject(), "personalization");
            }

            // Reached with an undecoded icon only when the form has no image field, because the
            // branch above would already have cached the bitmap.
            if (ticketUser.getIcon() != null && ticketUser.getDecodedIcon() == null) {
                byte[] jpegBytes = ticketUser.getIcon();
                ticketUser.setDecodedIcon(BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length));
            }
        } else {
            // A new passenger has nothing stored yet, so the delete button is hidden.
            this.deleteButton.setVisibility(View.GONE);
        }

        // Field state is restored after the fields are filled, so values the user typed override
        // the passenger's stored values.
        if (savedInstanceState != null) {
            fieldHandler.restoreState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results that arrived while the fragment was not resumed are handed over here, because
        // onActivityResult deferred them.
        replayDeferredActivityResults();
        fieldHandler.initializeFields();
    }

    @Override
    public void onPause() {
        // Fields are torn down on pause and rebuilt by initializeFields in onResume, so the two
        // calls must stay paired.
        fieldHandler.destroyFields();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // fieldHandler is null when the view was never created, and nothing is saved then.
        if (fieldHandler != null) {
            // Takes a snapshot of the current input as a passenger that keeps the existing id, so
            // a rebuilt fragment restores the edit and not the original.
            ticketUser = buildTicketUser();
            outState.putParcelable(savedTicketUserKey, ticketUser);

            fieldHandler.saveState(outState);
        }
    }

    @Override
    public void onClick(View view) {
        View focusedView = getLifecycleActivity().getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        int viewId = view.getId();
        // The save path runs when validate(true) returns false, which the comment inside treats as
        // valid input. When it returns true, nothing is saved and the method falls through.
        if (viewId == R.id.btn_apply) {
            // Validate passenger
            if (!fieldHandler.validate(true)) {

                // Passenger valid -> construct passenger object
                Passenger passenger = buildTicketUser();

                // Save passenger
                if (saveTask != null) saveTask.cancel(true);
                // The application context is passed so the task never holds this fragment's
                // activity. When the fragment is detached, getContext is null and no save starts.
                Context context = getContext();
                if (context != null) {
                    saveTask = new TicketUserSaveTask(context.getApplicationContext(), passenger, this).execute();
                }
                return;
            }
        } else if (viewId == R.id.tickeos_fillwithcontact) {
            // Show contact picker
            showContactPicker();
            return;
        } else if (viewId == R.id.btn_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            builder.setMessage(R.string.tickeos_msg_delete_ticketuser);
            builder.setTitle(R.string.tickeos_title_delete_ticketuser);
            // For deletion, an adapter with an empty list is made only to call removeUser. The
            // editor then closes without delivering a result.
            builder.setPositiveButton(getLifecycleActivity().getString(R.string.dialog_set), (dialog, which) -> {
                final UserListAdapter userListAdapter = new UserListAdapter(getLifecycleActivity(), new ArrayList<>());
                userListAdapter.removeUser(this.ticketUser);
                getFragmentManager().popBackStack();
            });
            builder.setNegativeButton(getLifecycleActivity().getString(R.string.dialog_cancel), null);
            builder.create().show();
        }
    }

    @Override
    protected void onContactDataReceived(final HashMap<String, String> contactData) {
        if (fieldHandler != null) {
            // The contact's picture is applied first, then the contact map is converted to a JSON
            // object that fills the customer fields.
            ContactDataLoader.setPicture(contactData, fieldHandler, profileImageField);

            JsonElement contactDataJsonObject = GsonHolder.getGson().toJsonTree(contactData);
            fieldHandler.fillCustomerFields(contactDataJsonObject.getAsJsonObject());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fields are destroyed in onPause, so results that arrive before resume are queued rather
        // than sent to fields that do not exist.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier identifier, int requestCode, int resultCode, Intent data) {
        if (fieldHandler != null) {
            // Results that belong to a specific field, such as the image picker, are routed by the
            // field identifier.
            fieldHandler.handleActivityResult(identifier, requestCode, resultCode, data);
        } else {
            LogCat.e(TAG, "onFieldActivityResult: field handler not initializied");
        }
    }

    @NonNull
    private Passenger buildTicketUser() {
        // imageBytes stays null when the form has no image field. The id is -1 for a passenger
        // that has not been stored yet.
        LayoutFieldView _value = fieldHandler.getField(profileImageField);
        byte[] imageBytes = null;
        if (_value != null) {
            ProfileImageField profileImageField = (ProfileImageField) _value.getViewType();
            imageBytes = profileImageField.getJpegBytes();
        }

        long id = ticketUser == null ? -1 : ticketUser.getId();
        return new Passenger(id, buildPersonalization(), imageBytes);
    }

    private HashMap<String, String> buildPersonalization() {
        JsonObject personalizationJson = new JsonObject();
        // writeFields puts each block under its own name. Only the "personalization" member is
        // converted into the string map through Passenger.mapType.
        fieldHandler.writeFields(personalizationJson, true, false);

        final Gson gson = GsonHolder.getGson();
        return gson.fromJson(personalizationJson.get("personalization"), Passenger.mapType);
    }

    private List<LayoutForm> createBlocks() {
        InputStreamReader reader = null;
        InputStream inputStream = null;
        // A backend-specific file is used first. getResourceId returning 0, Android's "no
        // resource" value, selects the default "tickeos_ticketuser_fields".
        String file = BackendManager.getActiveBackend().getTicketUserFilename();
        int rawId = ResourceUtils.getResourceId(getResources(), file, "raw");
        if (rawId == 0) {
            rawId = ResourceUtils.getResourceId(getResources(), "tickeos_ticketuser_fields", "raw");
        }

        try {
            // If the fallback is also missing, openRawResource throws NotFoundException, which is
            // logged, and the method returns an empty list.
            inputStream = getResources().openRawResource(rawId);
            reader = new InputStreamReader(inputStream);
            // The finally block still runs after this return, so both streams are closed on
            // success too.
            return GsonHolder.getGson().fromJson(reader, typeToken);
        } catch (Resources.NotFoundException notFoundException) {
            LogCat.w(TAG, "createBlocks() file \"" + file + "\" not found");
        } catch (JsonIOException | JsonSyntaxException e1) {
            LogCat.w(TAG, "createBlocks() " + e1.getMessage());
        } finally {

            // Closing the reader also closes the underlying stream, so the second close acts on a
            // stream that is already closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    LogCat.e(TAG, e1.getMessage());
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    LogCat.e(TAG, e1.getMessage());
                }
            }
        }

        return new ArrayList<>();
    }

    @Override
    public void notifyFieldPermissionRequired(String field) {
        super.notifyFieldPermissionRequired(field);

        // The permission request is made immediately only while the fragment is resumed.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    /**
     * The passenger passed in carries the id the database assigned, so later saves from this
     * fragment reuse that id.
     */
    @Override
    public final void onSaved(Passenger user) {
        // Promote the new user
        ticketUser = user;

        // Tell the caller about our success
        Intent result = new Intent();
        result.putExtra(ticketUserKey, user);
        // The result goes to the target fragment; the list fragment sets request code 24 for it.
        deliverResult(Activity.RESULT_OK, result);

        // Leave the editor
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
