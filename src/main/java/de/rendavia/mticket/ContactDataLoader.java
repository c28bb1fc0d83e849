package de.rendavia.mticket;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.error.ValidationTarget;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ProfileImageField;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Loader for contact data. Loads the following data:
 * <ul>
 * <li>Title of name</li>
 * <li>First name</li>
 * <li>Last name</li>
 * <li>Birthday</li>
 * <li>Company</li>
 * <li>Street and street number</li>
 * <li>Postal code and city</li>
 * <li>Country</li>
 * <li>Email</li>
 * <li>Preferred phone number</li>
 * <li>Mobile phone number</li>
 * <li>A picture</li>
 * </ul>
 * <p>
 * If there is no further postal address, getting the company
 * from the organization data is tried.
 * </p>
 * <p> It may occur that only a mobile phone number is contained in
 * the phone number data. In this case the method {@link
 * #fillPhoneField(HashMap, FieldHandler)} should be called after loading
 * to copy the number to the regular phone field.
 */
public class ContactDataLoader {
    /**
     * The key to pass the contact URI in the data map returned by
     * {@link #loadContact()}. It is needed as a hint for the profile field
     * to set a contact picture.
     */
    public static final String URI_KEY = ContactDataLoader.class.getName()
            + ".URI";

    /**
     * Identifier of the regular phone field, checked by fillPhoneField before the mobile number is
     * copied into it.
     */
    private static final ValidationTarget PHONE_FIELD = new FieldIdentifier(
            null, "customer", "phone");

    private static final ValidationTarget MOBILE_PHONE_FIELD = new FieldIdentifier(
            null, "customer", "mobile_phone");

    private final ContentResolver resolver;
    private final String contactId;
    private final String uriString;

    /**
     * Set if the contact has a further postal address after the first one.
     * If true, the company name from the organization will not be used.
     */
    private boolean hasPostalAddress = false;

    /**
     * Creates a contact loader. It is assumed that the given URI points to a
     * single contact.
     *
     * @param uri     URI of a contact
     * @param context Context object
     */
    public ContactDataLoader(final Uri uri, final Context context) {
        this.resolver = context.getContentResolver();
        // The last path segment is taken as the contact id and matched against CONTACT_ID in every
        // data query.
        this.contactId = uri.getLastPathSegment();
        this.uriString = uri.toString();
    }

    /**
     * Loads the contact with the URI used in the constructor.
     *
     * @return A map containing the loaded data. The keys match the keys
     * used on the server side. The URI is returned in the key
     * {@link #URI_KEY} for the picture field.
     */
    public final HashMap<String, String> loadContact() {
        final HashMap<String, String> map = new HashMap<>();

        Cursor cursor = null;
        try {
            // The last argument of queryData is used as the sort order, so rows whose DATA2
            // differs from TYPE_HOME sort as "1" and come after home rows, which sort as "0". The
            // first row is therefore a home address when one exists.
            cursor = queryData(
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    new String[]{CommonDataKinds.StructuredPostal.CITY, // data7
                            CommonDataKinds.StructuredPostal.STREET, // data4
                            CommonDataKinds.StructuredPostal.POSTCODE, // data9
                            CommonDataKinds.StructuredPostal.COUNTRY // data10
                    }, ContactsContract.Data.DATA2 + " != "
                            + CommonDataKinds.StructuredPostal.TYPE_HOME);
            if (cursor != null && cursor.moveToFirst()) {
                final String streetField = cursor
                        .getString(cursor
                                .getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
                if (streetField != null) {
                    String street = streetField.trim();
                    String streetNumber = "";
                    // Splits a trailing house number off the street, e.g. "Main Street 12a" gives
                    // street "Main Street" and number "12a".
                    int spacePos = street.lastIndexOf(' ');

                    if (spacePos >= 0) {
                        final String maybeNumber = street.substring(
                                spacePos + 1, street.length());
                        // A number with at most one letter directly attached, such as "12" or
                        // "12a".
                        if (maybeNumber.matches("[0-9]+[a-zA-Z]?")) {
                            streetNumber = maybeNumber;
                            street = street.substring(0, spacePos).trim();
                        } else if (maybeNumber.matches("[a-zA-Z]")) {
                            // The index comes from the trimmed prefix, but it is applied to the
                            // untrimmed street. This only lines up because the prefix is a leading
                            // substring of the street.
                            spacePos = street.substring(0, spacePos).trim().lastIndexOf(' ');
                            if (spacePos >= 0) {
                                final String spacedNumber = street.substring(
                                        spacePos + 1, street.length());
                                // Accepts "12 a" and stores it with its space. If this does not
                                // match, street and number stay unchanged.
                                if (spacedNumber.matches("[0-9]+\\s+[a-zA-Z]")) {
                                    street = street.substring(0, spacePos)
                                            .trim();
                                    streetNumber = spacedNumber;
                                }
                            }
                        }
                    }

                    // The street_number key is always written, even as an empty string, whenever a
                    // street is present.
                    map.put("street", street);
                    map.put("street_number", streetNumber);
                }

                final String postalCode = cursor
                        .getString(cursor
                                .getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
                if (postalCode != null) {
                    map.put("postal_code", postalCode);
                }

                final String city = cursor
                        .getString(cursor
                                .getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
                if (city != null) {
                    map.put("city", city);
                }

                final String country = cursor
                        .getString(cursor
                                .getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY));
                if (country != null) {
                    map.put("country", country);
                }

                // This is true only when a second postal row exists. It then stops the company
                // from being read from the organization data below.
                hasPostalAddress = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The company lookup runs only when hasPostalAddress is false, so calling loadContact
        // twice on the same instance can skip it.
        if (!hasPostalAddress) {
            /*
			 * No further address was found: try to get the current
			 * employer as the company.
			 */
            Cursor orgCursor = null;
            try {
                orgCursor = queryData(
                        CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        new String[]{CommonDataKinds.Organization.COMPANY}, // data1
                        null);
                if (orgCursor != null && orgCursor.moveToFirst()) {
                    final String company = orgCursor
                            .getString(orgCursor
                                    .getColumnIndex(CommonDataKinds.Organization.COMPANY));
                    if (company != null) {
                        map.put("company", company);
                    }
                }
            } finally {
                if (orgCursor != null) {
                    orgCursor.close();
                }
            }
        }

        addPhoneNumbers(map);

        Cursor emailCursor = null;
        try {
            // Sorting puts home addresses first. The same address fills both email and its
            // confirmation key email2.
            emailCursor = queryData(CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    new String[]{CommonDataKinds.Email.ADDRESS}, // data1
                    ContactsContract.Data.DATA2 + " != "
                            + CommonDataKinds.Email.TYPE_HOME);

            if (emailCursor != null && emailCursor.moveToFirst()) {
                final String mail = emailCursor
                        .getString(emailCursor
                                .getColumnIndex(CommonDataKinds.Email.ADDRESS));
                if (mail != null) {
                    map.put("email", mail);
                    map.put("email2", mail);
                }
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        Cursor nameCursor = null;
        try {
            nameCursor = queryData(
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    new String[]{CommonDataKinds.StructuredName.PREFIX, // data4
                            CommonDataKinds.StructuredName.FAMILY_NAME, // data3
                            CommonDataKinds.StructuredName.GIVEN_NAME // data2
                    }, null); // data1 == display name
            if (nameCursor != null && nameCursor.moveToFirst()) {
                final String prefix = nameCursor
                        .getString(nameCursor
                                .getColumnIndex(CommonDataKinds.StructuredName.PREFIX));
                if (prefix != null) {
                    map.put("title", prefix);
                }

                final String givenName = nameCursor
                        .getString(nameCursor
                                .getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                if (givenName != null) {
                    map.put("first_name", givenName);
                }

                final String familyName = nameCursor
                        .getString(nameCursor
                                .getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                if (familyName != null) {
                    map.put("last_name", familyName);
                }
            }
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }

        Cursor bdCursor = null;
        try {
            bdCursor = queryData(
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                    new String[]{CommonDataKinds.Event.START_DATE}, null); // data1
            if (bdCursor != null && bdCursor.moveToFirst()) {
                final String bdString = bdCursor
                        .getString(bdCursor
                                .getColumnIndex(CommonDataKinds.Event.START_DATE));
                if (bdString != null) {
                    // If the date cannot be parsed, the raw string is stored unchanged.
                    map.put("birthday", formatBirthday(bdString));
                }
            }
        } finally {
            if (bdCursor != null) {
                bdCursor.close();
            }
        }

        // This key is always present, so setPicture can find the contact URI.
        map.put(URI_KEY, uriString);

        return map;
    }

    // criteria is applied as the sort order of the query
    private Cursor queryData(final String dataType,
                             final String[] columns, final String criteria) {
        // The two parameters bind, in order, to the MIMETYPE and CONTACT_ID placeholders.
        final String[] params = {dataType, contactId};
        return resolver.query(ContactsContract.Data.CONTENT_URI, columns,
                ContactsContract.Data.MIMETYPE + " = ? AND "
                        + ContactsContract.Data.CONTACT_ID + " = ?", params,
                criteria);
    }

    private void addPhoneNumbers(final HashMap<String, String> map) {
        Cursor phoneCursor = null;
        try {
            // The expression sorts by whether TYPE is home or mobile, so home and mobile numbers
            // come first.
            phoneCursor = queryData(CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    new String[]{CommonDataKinds.Phone.TYPE, // data2
                            CommonDataKinds.Phone.NUMBER, // data1
                            CommonDataKinds.Phone.NORMALIZED_NUMBER // data4
                    }, CommonDataKinds.Phone.TYPE + " NOT IN ("
                            + CommonDataKinds.Phone.TYPE_HOME + ", "
                            + CommonDataKinds.Phone.TYPE_MOBILE + ")");
            if (phoneCursor != null) {
                int firstPhoneType = -1;
                // At most two rows are read: one number, plus a second one only if it has a
                // different mobile/landline kind.
                for (int i = 0; i < 2; ++i) {
                    if (!phoneCursor.moveToNext()) {
                        break;
                    }

                    // The normalized form is preferred. The raw number is the fallback when no
                    // normalized form is stored.
                    String number = phoneCursor
                            .getString(phoneCursor
                                    .getColumnIndex(CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    if (number == null) {
                        number = phoneCursor
                                .getString(phoneCursor
                                        .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                    }

                    if (number != null) {
                        int type = phoneCursor
                                .getInt(phoneCursor
                                        .getColumnIndex(CommonDataKinds.Phone.TYPE));

                        if (i > 0) {
                            boolean secondMobile = type == CommonDataKinds.Phone.TYPE_MOBILE;
                            boolean firstMobile = firstPhoneType == CommonDataKinds.Phone.TYPE_MOBILE;
                            // If the second number has the same kind as the first, it would
                            // overwrite the same map key, so reading stops.
                            if (firstMobile == secondMobile) {
                                /*
								 * If there's a mobile number and a landline number,
								 * both are preferred. Otherwise, the first number
								 * is enough (and we don't need the second one).
								 */
                                break;
                            }
                        }

                        // Mobile numbers go to mobile_phone and all other types go to phone.
                        map.put(type == CommonDataKinds.Phone.TYPE_MOBILE ? "mobile_phone"
                                : "phone", number);
                        firstPhoneType = type;
                    }
                }
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
    }

    private static String formatBirthday(final String birthday) {
        try {
            // Contact events are read as yyyy-MM-dd. Values in any other form are logged and
            // returned unchanged.
            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");

            Date date = parseFormat.parse(birthday);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // The output adds a zero time of day, e.g. "1980-05-17" becomes "1980-05-17 00:00:00".
            return String.format("%tY-%tm-%td %tT", calendar, calendar,
                    calendar, calendar);
        } catch (ParseException e) {
            LogCat.stackTrace("ContactDataLoader", e.getMessage(), e);
        }

        return birthday;
    }

    /**
     * Return the field used for storing the profile picture.
     *
     * @param fieldHandler The field handler
     * @param pictureField The target field definition of the picture field
     * @return The profile picture field, or null if we do not
     * have the picture field in the handler
     */
    public static ProfileImageField findPictureField(
            final FieldHandler fieldHandler, final ValidationTarget pictureField) {
        LayoutFieldView field = fieldHandler.getField(pictureField);
        if (field != null) {
            // The cast assumes that a field found under this target always has a ProfileImageField
            // view type.
            return (ProfileImageField) field.getViewType();
        }

        return null;
    }

    /**
     * Sets the picture if the profile picture field is defined in the layout.
     *
     * @param map          The map returned by #loadContact()
     * @param fieldHandler The field handler for the form
     * @param targetField  The target field definition of the picture field
     */
    public static void setPicture(final HashMap<String, String> map,
                                  final FieldHandler fieldHandler, final ValidationTarget targetField) {
        LayoutFieldView field = fieldHandler.getField(targetField);
        if (field != null) {
            final String uriString = map.get(URI_KEY);

            final ProfileImageField imageField = (ProfileImageField) field
                    .getViewType();
            if (uriString != null) {
                final Uri uri = Uri.parse(uriString);
                boolean loaded = true;
                try {
                    // A FileNotFoundException is treated as having no photo and leaves the field
                    // untouched.
                    imageField.loadContactPhoto(uri);
                } catch (FileNotFoundException e) {
                    loaded = false;
                }

                if (loaded) {
                    // The image is cleared when validate returns true after loading.
                    if (imageField.validate(false, null)) {
                        imageField.clearImage();
                    }
                }
            }
        }
    }

    /**
     * Fill the "phone" field with the mobile phone number if there is a
     * profile field with "customer.phone" identifier but none with
     * "customer.mobile_phone", no phone is set, but a mobile phone number
     * is available.
     *
     * @param map          The map returned by #loadContact().
     * @param fieldHandler The field handler for the phone field
     */
    public static void fillPhoneField(final HashMap<String, String> map,
                                      final FieldHandler fieldHandler) {
        String phone = map.get("phone");
        String mobilePhone = map.get("mobile_phone");

        // The mobile number is copied only when the form has a phone field but no mobile field.
        // Otherwise the mobile number would be shown twice or lost.
        if (phone == null && mobilePhone != null) {
            LayoutFieldView field = fieldHandler.getField(PHONE_FIELD);
            LayoutFieldView mobileField = fieldHandler
                    .getField(MOBILE_PHONE_FIELD);

            if (field != null && mobileField == null) {
                field.getViewType().setValue(mobilePhone);
            }
        }
    }
}
