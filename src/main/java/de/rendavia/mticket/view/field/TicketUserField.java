/*
 * Ties one form field to a stored ticket user (a Passenger) and fills the other standard fields of
 * the same block from that user's data. Those related fields are found once by loadUserFields and
 * cached in userFields. Selecting a user from the list, creating one, restoring state, setValue or
 * findMatchingUser all set ticketUser and then call refreshFields. refreshFields fills and hides
 * the related fields, builds the name text and redraws name and icon. The field's stored value is
 * the user's id, or "-1" when no user is chosen, and only a chosen user's id is written to the
 * request JSON.
 */
package de.rendavia.mticket.view.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.consent.CustomerConsentKeys;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.ticketuser.TicketUserEditFragment;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListFragment;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.peer.user.UserTable;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.fieldtype.FieldTypeStandard;
import de.rendavia.mticket.view.e.EmptyFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TicketUserField extends ViewType implements TicketUserHolder
{
    // states
    private Passenger ticketUser = null;
    /**
     * Reused text for the name view: refreshFields rebuilds it from first name, last name and
     * birthday, and updateImage displays it.
     */
    private final SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
    // processing
    private UserTable userRepository;
    // view
    private TextView nameView;
    private ImageView iconView;
    // related fields
    private List<LayoutFieldView> userFields;
    /**
     * Suffix of the Bundle key, combined by buildKey, under which onSaveState stores the selected
     * Passenger and onRestoreState reads it back.
     */
    private static final String ticketUserTag = TicketUserField.class.getName() + ".TAG_TICKET_USER";


    public TicketUserField(final LayoutFieldView field)
    {
        super(field, true);

        // The repository is built on the application context rather than the view's own context.
        Context applicationContext = getContext().getApplicationContext();
        userRepository = new UserTable(applicationContext, DatabaseProvider.getInstance(applicationContext));
    }

    @Override
    public void refreshUserFields()
    {
        refreshFields();
    }

    @Override
    protected FieldView createHolder(final LayoutInflater inflater, final FormField formField)
    {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_ticketuser, getFieldView(), false);
        iconView = layout.findViewById(R.id.tickeos_img_icon);
        nameView = layout.findViewById(R.id.tickeos_tv_name);
        return new EmptyFieldView(layout);
    }

    /**
     * Collects the values of the related user fields and looks up a matching ticket user.
     * If none is found, the user is asked whether a new ticket user should be created.
     */
    public void findMatchingUser()
    {
        if (userFields == null)
        {
            // Lazy load: whichever of this method, validate or refreshFields runs first fills the
            // userFields cache.
            loadUserFields();
        }

        HashMap<String, String> values = new HashMap<>();
        boolean hasValues = false;
        for (LayoutFieldView field : userFields)
        {
            String value = field.getViewType().getValue();
            String role = field.getModel().getTicketRole();
            // Empty or null fields are skipped, so they neither enter the lookup map nor count
            // towards hasValues.
            if (value != null && value.length() > 0)
            {
                // Keys are roles with the customer prefix stripped, so "birthday" matches both
                // plain and prefixed roles.
                if (CustomerConsentKeys.stripCustomerPrefix(role).equals("birthday"))
                {
                    Locale locale = Locale.ENGLISH;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", locale);
                    try
                    {
                        Date date = format.parse(value);
                        // A birthday is widened to a date-time for the lookup, e.g. "1990-05-17"
                        // becomes "1990-05-17 00:00:00"; if parsing fails the raw text is used
                        // unchanged.
                        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(date);
                        values.put(CustomerConsentKeys.stripCustomerPrefix(role), dateTime);
                    }
                    catch (ParseException e)
                    {
                        LogCat.e("ViewTypeTicketUser",
                                 e.getClass().getSimpleName() + " in findMatchingUser():" + e.getMessage());
                        values.put(CustomerConsentKeys.stripCustomerPrefix(role), value);
                    }
                }
                else
                {
                    values.put(CustomerConsentKeys.stripCustomerPrefix(role), value);
                }
                hasValues = true;
            }
        }

        // When every related field is empty nothing happens and the current ticketUser is kept.
        if (hasValues)
        {
            final Passenger passenger = new Passenger(values);
            Passenger knownUser = userRepository.findDuplicate(passenger);
            if (knownUser == null)
            {
                // With no matching user the selection is cleared, which hides and empties all
                // related fields; the entered data survives only inside passenger, which the
                // positive button hands to the creation screen.
                ticketUser = null;
                refreshFields();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.tickeos_msg_unknownuser);
                // A null listener means the negative button only dismisses the dialog, leaving the
                // form reset.
                builder.setNegativeButton(R.string.tickeos_btn_unknownuser_reset, null);
                builder.setPositiveButton(R.string.tickeos_btn_unknownuser_create, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openUserCreation(passenger);
                    }
                });
                builder.show();
                return;
            }
            ticketUser = knownUser;
            refreshFields();
        }
    }

    @Override
    public void setValue(String value)
    {
        long userId;
        // Null, "true" or any text that is not a number all mean no user (-1); e.g. "42" looks up
        // user 42.
        if (value != null && !value.equals("true"))
        {
            try
            {
                userId = Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
                userId = -1L;
            }
        }
        else
        {
            userId = -1L;
        }

        if (userId == -1L)
        {
            ticketUser = null;
        }
        else
        {
            ticketUser = userRepository.findById(userId);
        }
        // The normalised id is stored, so the base field holds "-1" rather than the raw input when
        // no user applies.
        super.setValue(String.valueOf(userId));
        refreshFields();
    }

    @Override
    protected void updateHolder(final FieldView holder, final String message, final int type)
    {
        // Type 1 only refreshes the name and icon and skips the base handling; validate passes 1
        // when there is no error and 2 with the gathered messages.
        if (type == 1)
        {
            // only update the name and image
            updateImage();
        }
        else
        {
            super.updateHolder(holder, message, type);
        }
    }

    @Override
    protected void bindHolder(final FieldView holder)
    {
        // show ticket users list
        final Fragment fragment = new TicketUserListFragment(ticketUser != null ? ticketUser.getId() : -1);
        fragment.setTargetFragment(getActivity(), 11);

        startFragment(fragment, buildTrackingPath("USER_LIST"));
    }

    private void openUserCreation(final Passenger passenger)
    {
        final Fragment fragment = new TicketUserEditFragment(passenger);
        // Request code 12 routes the created user back to the matching branch of onActivityResult.
        fragment.setTargetFragment(getActivity(), 12);
        startFragment(fragment, buildTrackingPath("USER_CREATE"));
    }

    @Override
    public void addToJson(JsonObject json, boolean addEmpty, boolean addInvalid)
    {
        // Nothing is written when no user is chosen, whatever addEmpty and addInvalid say.
        if (ticketUser != null)
        {
            // store user id
            addField(json, new JsonPrimitive(ticketUser.getId()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled result leaves the current user and fields untouched.
        if (requestCode == 11)
        {
            // returning from TicketUserListFragment
            if (resultCode == Activity.RESULT_OK)
            {
                // a ticket user got selected
                Passenger passenger = data.getParcelableExtra(TicketUserListFragment.ticketUserExtraKey);
                setTicketUser(passenger);
                refreshFields();
            }
        }
        else if (requestCode == 12)
        {
            // returning from TicketUserEditFragment
            if (resultCode == Activity.RESULT_OK)
            {
                Passenger passenger = data.getParcelableExtra(TicketUserEditFragment.ticketUserArgKey);
                setTicketUser(passenger);
                refreshFields();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the stored value in step with ticketUser, using the same "-1" convention as setValue
     * for no user.
     */
    private void setTicketUser(Passenger passenger)
    {
        ticketUser = passenger;
        if (passenger != null)
        {
            applyValue(String.valueOf(passenger.getId()));
        }
        else
        {
            applyValue(String.valueOf(-1));
        }
    }


    @Override
    public boolean hasTicketUser()
    {
        return ticketUser != null;
    }


    @Override
    public boolean validate(final boolean showMessage, List<UnhandledError> unhandled)
    {
        if (userFields == null)
        {
            loadUserFields();
        }

        // Returns true when invalid; nested validate calls are read the same way.
        boolean invalid = false;
        StringBuilder message = null;
        for (LayoutFieldView field : userFields)
        {
            // Only related fields that are GONE are checked here, and their errors are gathered
            // into this field's own message, one per line.
            if (field.getVisibility() == View.GONE)
            {
                if (field.getViewType().validate(showMessage, unhandled))
                {
                    // field is invalid
                    if (showMessage)
                    {
                        if (message == null)
                        {
                            message = new StringBuilder();
                        }
                        else
                        {
                            message.append("\n");
                        }
                        message.append(field.getViewType().getValidationError());
                    }
                    invalid = true;
                }
            }
        }

        if (showMessage)
        {
            if (message != null)
            {
                updateHolder(getHolder(), message.toString(), 2);
            }
            else
            {
                updateHolder(getHolder(), "", 1);
            }
        }

        return invalid;
    }

    /**
     * Produce a tracking key for the ticket user editor fragment.
     *
     * @param fragmentName Tracking name of the fragment, e.g. "USER_LIST", appended as last path segment.
     * @return A tracking key.
     */
    final String buildTrackingPath(final String fragmentName)
    {
        // Example: settings S, block B and field name N with "USER_LIST" give
        // "field:S/B/N/USER_LIST".
        return "field:" + getFieldSettings() + "/" + getFieldDefinition().getRequestBlock() + "/" + getFieldDefinition().getName() + "/"
               + fragmentName;
    }

    private void refreshFields()
    {
        if (userFields == null)
        {
            loadUserFields();
        }

        // Without a user every related field is hidden and emptied.
        if (ticketUser == null)
        {
            for (LayoutFieldView field : userFields)
            {
                field.getViewType().setVisibleState(false);
                field.getViewType().applyValue(null);
            }
        }
        else
        {
            HashMap<String, String> userData = ticketUser.getData();
            // The name text is rebuilt from scratch on every refresh so old names do not pile up.
            SpannableStringBuilder builder = HtmlTextFormatter.clearSpannable(nameBuilder);
            // special treatment of first_name, last_name and birthday fields.
            // they are hidden here, so they don't appear twice (first in name, then as field again).

            // first_name and use for display
            LayoutFieldView nameField = findFieldByName("first_name");
            // First name goes first; with the builder still empty no separator is added even
            // though nameNewline is true.
            if (nameField != null)
            {
                fillField(nameField, userData, builder, true);
            }

            // last_name and use for display
            nameField = findFieldByName("last_name");
            if (nameField != null)
            {
                // Last name joins with a space, birthday below on a new line, e.g. "Anna Berg"
                // then the readable birthday on a second line.
                fillField(nameField, userData, builder, false);
            }
            // birthday and use for display
            LayoutFieldView viewField = findFieldByName("birthday");
            if (viewField != null)
            {
                fillField(viewField, userData, builder, true);
            }

            // remaining fields
            for (LayoutFieldView field : userFields)
            {
                // skip on first/last_name and birthday
                String fieldName = CustomerConsentKeys.stripCustomerPrefix(field.getModel().getTicketRole());
                // These three roles were already filled above; filling them again would append
                // them to the name text a second time.
                if (!"first_name".equals(fieldName)
                    && !"last_name".equals(fieldName)
                    && !"birthday".equals(fieldName))
                {
                    // Passing a null builder fills the field without adding it to the name text.
                    fillField(field, userData, null, false);
                }
            }
        }

        // Listeners are notified after the view is redrawn, since the related fields' values and
        // visibility may have changed.
        updateImage();
        getFieldView().notifyListeners();
    }

    private static void fillField(final LayoutFieldView field, final HashMap<String, String> userValues, SpannableStringBuilder builder,
                                  boolean nameNewline)
    {
        // The field's role, stripped of the customer prefix, is the key into the user's data.
        String value = userValues.get(CustomerConsentKeys.stripCustomerPrefix(field.getModel().getTicketRole()));
        final ViewType viewType = field.getViewType();
        // A known value is applied and its field hidden; a missing one clears the field and shows
        // it so it can still be entered by hand.
        if (value != null)
        {
            viewType.applyValue(value);
            viewType.setVisibleState(false);
            if (builder != null)
            {
                // The separator is written only between parts, never before the first one.
                if (builder.length() > 0)
                {
                    if (nameNewline)
                    {
                        builder.append("\n");
                    }
                    else
                    {
                        builder.append(" ");
                    }
                }

                // Date fields are shown in their readable form rather than the raw stored string.
                if (viewType instanceof DateNumberField)
                {
                    DateNumberField tmpViewType = (DateNumberField) viewType;
                    builder.append(tmpViewType.getReadableDate(value));
                }
                else
                {
                    builder.append(value);
                }
            }
        }
        else
        {
            viewType.applyValue(null);
            viewType.setVisibleState(true);
        }
    }

    private void updateImage()
    {
        // No user shows the "me" label together with the default image.
        if (ticketUser == null)
        {
            nameView.setText(R.string.tickeos_ticketuser_me);
        }
        else
        {
            nameView.setText(nameBuilder);

            Bitmap bitmap = ticketUser.getDecodedIcon();
            byte[] bytes = ticketUser.getIcon();
            // Bytes are decoded only while no cached bitmap exists; the square crop is stored on
            // the passenger so later refreshes skip decoding.
            if (bitmap == null && bytes != null)
            {
                // decode bitmap (could be expensive)
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null)
                {
                    // store a square version (could also be expensive)
                    ticketUser.setDecodedIcon(Passenger.cropToSquare(bitmap));
                }
            }

            // If there are no icon bytes or decoding fails, control falls through to the default
            // image.
            if (bitmap != null)
            {
                iconView.setImageBitmap(bitmap);
                return;
            }
        }

        iconView.setImageResource(R.drawable.tickeos_default_user_image);
    }

    @Override
    protected String getRequestKey()
    {
        // Label and value used when this field is summarised outside the form; with no user the
        // value is the "me" text.
        return getContext().getString(R.string.tickeos_title_ticketuser);
    }

    @Override
    protected String getRequestValue()
    {
        return ticketUser != null ? ticketUser.getDisplayName().toString()
                                  : getContext().getString(R.string.tickeos_ticketuser_me);
    }

    @Override
    public void onSaveState(final Bundle state)
    {
        super.onSaveState(state);
        // Only a selected user is saved; with none, nothing is written under this key.
        if (ticketUser != null)
        {
            state.putParcelable(buildKey(TicketUserField.class, ticketUserTag), ticketUser);
        }
    }

    @Override
    public void onRestoreState(final Bundle state)
    {
        super.onRestoreState(state);
        Passenger passenger = (Passenger) state.getParcelable(buildKey(TicketUserField.class, ticketUserTag));
        // A missing entry keeps whatever ticketUser is already set, and only a restored user
        // triggers a refresh.
        if (passenger != null)
        {
            ticketUser = passenger;
            refreshFields();
        }
    }


    /**
     * Find a field within {@link TicketUserField#userFields} by its name.
     * <em>This method assumes that {@link TicketUserField#userFields} was already loaded through {@link TicketUserField#refreshFields()}.</em>
     *
     * @param fieldName name of the field to find
     *
     * @return the desired field or null, if not found
     */
    private LayoutFieldView findFieldByName(String fieldName)
    {
        // The first field whose stripped role matches wins; the cache must be loaded beforehand or
        // the loop fails on null.
        for (LayoutFieldView field : userFields)
        {
            String fieldRole = CustomerConsentKeys.stripCustomerPrefix(field.getModel().getTicketRole());
            if (fieldName.equals(fieldRole))
            {
                return field;
            }
        }

        return null;
    }

    /**
     * Load ViewType fields into the cache at {@link TicketUserField#userFields}.
     */
    private void loadUserFields()
    {
        List<LayoutFieldView> fields = new ArrayList<>();
        List<LayoutFieldView> layoutFields = getFieldView().getBlock().getFields();
        for (LayoutFieldView field : layoutFields)
        {
            // Every other field of the same block whose type is FieldTypeStandard counts as a user
            // field; this field itself is left out.
            if (field != getFieldView() && field.getFieldType() instanceof FieldTypeStandard)
            {
                fields.add(field);
            }
        }
        // The list is stored once and never rebuilt here, so fields added to the block later are
        // not seen.
        userFields = fields;
    }
}
