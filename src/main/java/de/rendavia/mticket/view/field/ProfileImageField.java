/*
 * Implements a form field holding one profile picture, which can come from the camera, the
 * gallery, a contact photo or Base64 text. Images that arrive as a bitmap go through applyBitmap,
 * which rotates them by the EXIF orientation and scales them down to the field's configured size.
 * Text values from applyValue are kept as raw bytes with dataIsSource set, and getBitmap and
 * getJpegBytes each derive one representation from the other only when it is needed. Camera
 * capture writes to a cache file shared through a FileProvider URI that is granted before launch
 * and revoked when the result returns. Saved state keeps the image in a private SharedPreferences
 * file under a hash key, and restore reads it back and then clears that file.
 */
package de.rendavia.mticket.view.field;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.crypto.HashUtils;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.validator.ImageSizeValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rendavia.mticket.view.e.EmptyFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Field type whose value is the image; it counts as set whenever either imageData or bitmap is
 * non-null.
 */
public class ProfileImageField extends ViewType {

    private static final String TAG = "ViewTypeProfileImage";

    /**
     * The temporary camera URI and file path are saved so that a capture result arriving after
     * recreation can still be read and its file deleted.
     */
    private static final String BUNDLE_TEMP_URI = bundleKey(ProfileImageField.class, "TEMP_URI");
    private static final String BUNDLE_TEMP_FILE = bundleKey(ProfileImageField.class, "TEMP_FILE");

    /**
     * Tells onRestoreState whether an image entry was written to preferences at all.
     */
    private static final String BUNDLE_HAS_BITMAP = bundleKey(ProfileImageField.class, "HAS_BITMAP");

    /**
     * Only one of IMAGE_DATA and BITMAP is written, chosen by DATA_IS_SOURCE, and each holds the
     * preferences key of the encoded image rather than the image itself.
     */
    private static final String BUNDLE_DATA_IS_SOURCE = bundleKey(ProfileImageField.class, "DATA_IS_SOURCE");
    private static final String BUNDLE_IMAGE_DATA = bundleKey(ProfileImageField.class, "IMAGE_DATA");
    private static final String BUNDLE_BITMAP = bundleKey(ProfileImageField.class, "BITMAP");

    /**
     * pendingUri is saved too, so a gallery pick that is waiting for storage permission survives
     * recreation and is loaded in enable.
     */
    private static final String BUNDLE_USER_SET_VALUE = bundleKey(ProfileImageField.class, "USER_SET_VALUE");
    private static final String BUNDLE_VALUE_IS_MODIFIED = bundleKey(ProfileImageField.class, "VALUE_IS_MODIFIED");
    private static final String BUNDLE_SELECTED_URI = bundleKey(ProfileImageField.class, "SELECTED_URI");

    /**
     * Private preferences file that carries the encoded image from save to restore; every restore
     * that finds an image wipes it.
     */
    private static final String PREFERENCES_FILENAME = "viewTypeProfileImage";

    /**
     * addToJson sends this instead of image bytes when the value was not modified, and applyValue
     * ignores it.
     */
    private static final String KEEP_IMAGE_VALUE = "keep";

    /**
     * All three codes arrive through onActivityResult, including the camera permission result.
     */
    private static final int REQUEST_CAMERA = 10;
    private static final int REQUEST_GALLERY = 11;
    private static final int REQUEST_CAMERA_PERMISSION = 12;

    private ImageView imageView;
    private TextView hintView;

    /**
     * EXIF orientation that applyBitmap reads, so it must be set before decoding; loadContactPhoto
     * and enable do not reset it and reuse the last value.
     */
    private int orientation;

    /**
     * FileProvider URI of the camera target; while it is non-null, the camera app may hold read
     * and write access that revokeTempUri has to withdraw.
     */
    private Uri tempUri = null;

    /**
     * Absolute path of the same cache file, used to read EXIF, decode the image and delete the
     * file.
     */
    private String tempFilePath = null;

    /**
     * Encoded bytes, either the primary value taken from applyValue or a JPEG cache produced by
     * getJpegBytes.
     */
    @Nullable
    private byte[] imageData = null;
    /**
     * Decoded bitmap owned by this field; it is recycled whenever it is replaced or cleared.
     */
    @Nullable
    private Bitmap bitmap;

    /**
     * True when imageData is primary and bitmap is derived from it, false when bitmap is primary;
     * onSaveState uses it to pick which one to persist.
     */
    private boolean dataIsSource;

    /**
     * Set whenever the image changes, so that updateView pushes the bitmap to the ImageView once
     * and then resets the flag.
     */
    private boolean needsRedraw = true;
    private boolean userSetValue = false;
    /**
     * True once the image was changed here or differs from the default; only then does addToJson
     * send full bytes.
     */
    private boolean valueModified;

    /**
     * Cleared by disableValueSaving; while it is false, addToJson writes nothing.
     */
    private boolean saveAllowed = true;

    /**
     * Gallery URI that is waiting for storage permission; enable takes it and loads it.
     */
    private Uri pendingUri = null;

    public ProfileImageField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField formField) {
        // Inflated without attaching; the image and hint views are kept for updateView, and the
        // holder wraps the whole layout.
        View view = inflater.inflate(R.layout.tickeos_layoutfield_icon, getFieldView(), false);

        imageView = (ImageView) view.findViewById(R.id.img_icon);
        hintView = (TextView) view.findViewById(R.id.tv_hint);

        return new EmptyFieldView((ViewGroup) view);

    }

    @Override
    public final void onRestoreState(final Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        tempUri = savedInstanceState.getParcelable(BUNDLE_TEMP_URI);
        tempFilePath = savedInstanceState.getString(BUNDLE_TEMP_FILE);
        // getBoolean returns false for a missing key, so a bundle without image state restores
        // nothing here.
        if (savedInstanceState.getBoolean(BUNDLE_HAS_BITMAP)
                && getContext() != null) {
            final SharedPreferences preferences = getContext()
                    .getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

            dataIsSource = savedInstanceState.getBoolean(BUNDLE_DATA_IS_SOURCE);
            if (dataIsSource) {
                final String key = savedInstanceState.getString(BUNDLE_IMAGE_DATA);
                // If the key is absent from preferences, data is null and the field stays empty.
                final String data = preferences.getString(key, null);
                if (data != null) {
                    imageData = Base64.decode(data, Base64.NO_WRAP);
                }
            } else {
                final String key = savedInstanceState.getString(BUNDLE_BITMAP);
                final String data = preferences.getString(key, null);
                if (data != null) {
                    byte[] bitmapData = Base64.decode(data, Base64.NO_WRAP);
                    // decodeByteArray returns null for bytes it can't decode, which leaves bitmap
                    // null.
                    bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                }
            }
            // The whole file is wiped after one restore, so a second restore from the same bundle
            // finds no entry.
            preferences.edit().clear().apply();
        }
        userSetValue = savedInstanceState.getBoolean(BUNDLE_USER_SET_VALUE);
        valueModified = savedInstanceState.getBoolean(BUNDLE_VALUE_IS_MODIFIED);
        pendingUri = savedInstanceState.getParcelable(BUNDLE_SELECTED_URI);

        // Forces updateView to set the bitmap on the ImageView even if it was already shown before
        // saving.
        needsRedraw = true;
        updateView();
    }

    @Override
    public final void onSaveState(final Bundle outState) {
        super.onSaveState(outState);

        outState.putParcelable(BUNDLE_TEMP_URI, tempUri);
        outState.putString(BUNDLE_TEMP_FILE, tempFilePath);
        outState.putBoolean(BUNDLE_HAS_BITMAP, hasImage());
        if (hasImage() && getContext() != null) {
            final Context context = getContext();
            outState.putBoolean(BUNDLE_DATA_IS_SOURCE, dataIsSource);

            final SharedPreferences.Editor editor = context
                    .getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit();
            if (dataIsSource) {
                // While dataIsSource is true, imageData must be set; otherwise saving fails with
                // an exception instead of writing an empty entry.
                final byte[] imageData = this.imageData;
                if (imageData == null) {
                    throw new IllegalStateException("data == null");
                }
                final String encoded = Base64.encodeToString(imageData, Base64.NO_WRAP);
                // The key is a hash of the encoded text, so the same image always maps to the same
                // preferences entry.
                final String key = HashUtils.sha1(encoded);
                editor.putString(key, encoded);
                outState.putString(BUNDLE_IMAGE_DATA, key);
            } else {
                if (bitmap == null) {
                    throw new IllegalStateException("bitmap == null");
                }
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 100 keeps the restored bitmap as close to the original as JPEG allows,
                // whereas getJpegBytes uses 80 for the submitted value.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapData = bos.toByteArray();

                final String encoded = Base64.encodeToString(bitmapData, Base64.NO_WRAP);
                final String key = HashUtils.sha1(encoded);
                editor.putString(key, encoded);
                outState.putString(BUNDLE_BITMAP, key);
            }
            // The bundle carries only the key; the encoded image lives in the preferences file.
            editor.apply();
        }
        outState.putBoolean(BUNDLE_USER_SET_VALUE, userSetValue);
        outState.putBoolean(BUNDLE_VALUE_IS_MODIFIED, valueModified);
        outState.putParcelable(BUNDLE_SELECTED_URI, pendingUri);
    }

    @Override
    public final void enable() {
        super.enable();

        // Cleared before loading; because userAction is false, a new SecurityException only logs,
        // so the URI is dropped rather than kept.
        final Uri uri = pendingUri;
        pendingUri = null;
        if (uri != null) {
            tryLoadExternalImage(uri, false);
        }
    }

    @Override
    protected final void bindHolder(FieldView h) {
        // Binding shows a chooser dialog at once, offering gallery pick and camera capture, plus
        // delete only when an image exists.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(R.string.tickeos_msg_pick_or_capture_profileimage)
                .setNeutralButton(R.string.tickeos_btn_profileimage_pick, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked image comes back through onActivityResult under
                        // REQUEST_GALLERY.
                        final Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        try {
                            startActivityForResult(intent, REQUEST_GALLERY);
                        } catch (ActivityNotFoundException e) {
                            ErrorDialog.createErrorBuilder(getContext())
                                    .setMessage(R.string.tickeos_msg_image_pick_activity_not_found)
                                    .show();
                            TrackerRegistry.getTracker().trackErrorEvent(
                                    "global",
                                    getContext().getString(R.string.tickeos_msg_image_pick_activity_not_found));
                        }
                    }
                })
                .setPositiveButton(R.string.tickeos_btn_profileimage_capture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchCamera();
                    }
                });

        if (hasImage()) {
            builder.setNegativeButton(R.string.tickeos_btn_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearImage();
                }
            });
        }
        builder.show();
    }

    /**
     * The permission result reuses this callback and relaunches the camera only once the
     * permission is granted.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (hasCameraPermission()) {
                launchCamera();
            }
        } else if (requestCode == REQUEST_CAMERA) {

            // Access is revoked on every camera result, OK or cancelled; after a cancel, the cache
            // file stays until the next prepareCaptureTarget deletes it.
            revokeTempUri();

            if (resultCode == Activity.RESULT_OK) {
                userSetValue = true;
                try {
                    // EXIF is read from the file before decoding because BitmapFactory ignores the
                    // orientation tag; if the read fails, orientation keeps its previous value.
                    ExifInterface exif = new ExifInterface(tempFilePath);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    LogCat.v(TAG, "mOrientation: " + orientation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap decodeFile = BitmapFactory.decodeFile(tempFilePath);
                if (decodeFile != null) {
                    // applyBitmap builds its own scaled copy, so the decoded bitmap can be
                    // recycled right afterward.
                    applyBitmap(decodeFile);
                    decodeFile.recycle();
                }
                // deleteTempFile calls revokeTempUri again, which does nothing now because tempUri
                // is already null.
                deleteTempFile();
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                userSetValue = true;
                final Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    // Reset to normal first, so a failed EXIF read does not reuse an older
                    // orientation.
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                    try {
                        // Only a URI whose path points at a real file gives EXIF data; otherwise
                        // the orientation stays normal.
                        ExifInterface exif = new ExifInterface(selectedImage.getPath());
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        LogCat.v(TAG, "mOrientation: " + orientation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // userAction true lets a permission failure prompt the user.
                    tryLoadExternalImage(selectedImage, true);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads and applies the image at imageUri, and only logs a missing file. On a
     * SecurityException, the outcome depends on PermissionUtils.hasPermission and the runtime
     * grant: if hasPermission is false, the failure is only logged; if it is true and the
     * permission is not granted, the user is asked, but only for a user action; if it is granted,
     * a toast reports the failure.
     */
    private void tryLoadExternalImage(Uri imageUri, boolean userAction) {
        try {
            loadFromUri(imageUri);
        } catch (FileNotFoundException e) {
            LogCat.stackTrace(TAG, e);
        } catch (SecurityException e) {
            LogCat.w(TAG, "tryLoadExternalImage: SecurityException");

            if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                LogCat.e(TAG, "tryLoadExternalImage: permission READ_EXTERNAL_STORAGE is not enabled");
            } else {
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (userAction) {
                        // With a rationale to show, a dialog explains the request first; otherwise
                        // the activity is asked directly and the URI waits in pendingUri for
                        // enable.
                        if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            requestStoragePermission(imageUri);
                        } else {
                            pendingUri = imageUri;
                            getActivity().notifyFieldPermissionRequired(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    LogCat.e(TAG, "tryLoadExternalImage: permission is enabled but load failed");
                    Toast.makeText(getContext(), R.string.tickeos_msg_image_pick_permission_denied, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    private void requestStoragePermission(final Uri imageUri) {
        // pendingUri stays null while the dialog is open, so cancelling drops the pick; only the
        // positive button stores it and asks the activity.
        pendingUri = null;

        final Context context = getContext();
        new AlertDialog.Builder(context)
                .setTitle(R.string.tickeos_title_need_permission_storage)
                .setMessage(R.string.tickeos_msg_permission_required_profilepicture)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingUri = imageUri;
                        getActivity().notifyFieldPermissionRequired(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                })
                .show();
    }

    @Override
    public final void addToJson(JsonObject target, boolean b, boolean withHiddenFields) {
        // Writes nothing when saving is disabled or the field is empty; a modified image goes out
        // as Base64 JPEG, and an unchanged one as the keep marker only.
        if (!saveAllowed) {
            return;
        }

        if (hasImage()) {
            if (valueModified) {
                addStringField(target, Base64.encodeToString(getJpegBytes(), Base64.NO_WRAP));
            } else {
                addStringField(target, KEEP_IMAGE_VALUE);
            }
        }
    }

    @Override
    public final void applyValue(String newValue) {
        hideMessage();

        clearValidation();

        // Null and the keep marker leave the image untouched; other text is decoded as Base64, and
        // bytes identical to the current imageData are ignored, so applying the same value again
        // does not notify listeners.
        if (newValue != null && !KEEP_IMAGE_VALUE.equals(newValue)) {
            byte[] oldData = imageData;
            final byte[] newData = Base64.decode(newValue, 0);
            if (oldData == null || !Arrays.equals(newData, oldData)) {
                JsonElement defaultValue = getDefaultJson();
                String defaultString = defaultValue instanceof JsonPrimitive ? defaultValue.getAsString() : "";
                // The value counts as modified only when it differs from a primitive default; a
                // missing or non-primitive default compares as the empty string, so any non-empty
                // value counts as modified.
                valueModified = !newValue.equals(defaultString);

                dataIsSource = true;
                imageData = newData;
                // bitmap is cleared so that getBitmap decodes it from the new bytes when it is
                // next needed.
                bitmap = null;
                needsRedraw = true;

                getFieldView().notifyListeners();
            }
        }
        updateView();
    }

    @Override
    protected final void updateHolder(FieldView h, String key, int value) {
        // Only value 1 triggers updateView; key is not examined here.
        if (value == 1) {
            updateView();
        }
        super.updateHolder(h, key, value);
    }

    /**
     * Asks for the contact's high-resolution photo (last argument true) and decodes it through the
     * same path as other sources; a null stream means the contact has no photo and is reported as
     * FileNotFoundException.
     */
    public final void loadContactPhoto(Uri lookupUri) throws FileNotFoundException {
        InputStream stream = null;
        try {
            stream = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), lookupUri, true);
            if (stream != null) {
                decodeStream(stream);
            } else {
                throw new FileNotFoundException();
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }
    }

    private void loadFromUri(Uri imageUri) throws FileNotFoundException {
        InputStream input = null;
        try {
            // openInputStream throws FileNotFoundException for an unreadable URI, and a
            // SecurityException passes straight through to tryLoadExternalImage.
            input = getContext().getContentResolver().openInputStream(imageUri);

            decodeStream(input);

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }
    }

    private void decodeStream(InputStream stream) {
        // If decoding fails, this only logs, and the current image stays as it was.
        final Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (bitmap != null) {
            applyBitmap(bitmap);
            bitmap.recycle();
        } else {
            LogCat.e(TAG, "loadImage: failed to decode image");
        }
    }

    private void applyBitmap(final Bitmap bitmap) {
        // The target size comes from the field definition: with both values missing it is 512 by
        // 512, and a single missing value copies the other, so width 300 with no height becomes
        // 300 by 300.
        final JsonElement widthElement = getFieldDefinition().getContent().get("width");
        int width = GsonHolder.isJsonEmpty(widthElement) ? 0 : widthElement.getAsInt();
        final JsonElement heightElement = getFieldDefinition().getContent().get("height");
        int height = GsonHolder.isJsonEmpty(heightElement) ? 0 : heightElement.getAsInt();

        if (width == 0 && height == 0) {
            width = 512;
            height = 512;
        } else if (width == 0) {
            width = height;
        } else if (height == 0) {
            height = width;
        }

        // drop data that is no longer needed
        dataIsSource = false;
        // Only the field's previous bitmap is recycled here; the incoming one belongs to the
        // caller, which recycles it after this returns.
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        imageData = null;

        Bitmap newBitmap = bitmap;

        try {
            // Rotation may return a new bitmap and recycle the input; on an exception, the
            // unrotated bitmap is used.
            newBitmap = applyExifOrientation(newBitmap, orientation);
        } catch (IOException e) {
            LogCat.stackTrace(TAG, e);
        }

        this.bitmap = scaleBitmap(newBitmap, width, height);
        needsRedraw = true;
        // Any applied bitmap counts as modified, so addToJson will send its bytes.
        valueModified = true;

        clearValidation();

        updateView();
        getFieldView().notifyListeners();
    }

    private void updateView() {
        // The placeholder shows whenever there is no image; the bitmap is set only when
        // needsRedraw is true, and getBitmap may decode imageData at this point.
        if (!hasImage()) {
            imageView.setImageResource(R.drawable.tickeos_default_user_image);
        } else if (needsRedraw) {
            imageView.setImageBitmap(getBitmap());
            needsRedraw = false;
        }

        // The model's label takes precedence over the default hint text.
        if (getFieldView() != null && getFieldView().getModel() != null
                && getFieldView().getModel().getLabel() != null) {
            hintView.setText(getFieldView().getModel().getLabel());
        } else {
            hintView.setText(R.string.tickeos_fieldhint_profileimage_edit);
        }
    }

    /**
     * Shrinks by a single factor that keeps the aspect ratio, using the larger of the two ratios
     * so the result covers the target box; for a 2000 by 1000 image and a 512 target, the ratios
     * are 0.256 and 0.512, so the result is 1024 by 512.
     */
    private static Bitmap scaleBitmap(@NonNull Bitmap bitmap, int width, int height) {
        int newWidth = Math.min(width, bitmap.getWidth());
        int newHeight = Math.min(height, bitmap.getWidth());

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        float scale = Math.max(newWidth / bitmapWidth, newHeight / bitmapHeight);
        // never scale up
        if (scale > 1) {
            scale = 1;
        }

        // Sizes are truncated to int; for example, 1001 times 0.512 is 512.512, which becomes 512.
        final Bitmap scaledBitmap = Bitmap.createBitmap((int) (bitmapWidth * scale),
                (int) (bitmapHeight * scale), Bitmap.Config.ARGB_8888);
        scaledBitmap.setDensity(bitmap.getDensity());

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawColor(0xFFFF0000);
        // Scaling the canvas makes drawBitmap at 0,0 draw the whole source shrunk into the new
        // bitmap.
        canvas.scale(scale, scale);

        canvas.drawBitmap(bitmap, 0, 0, null);
        return scaledBitmap;
    }

    public final void launchCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // prepareCaptureTarget deletes any earlier file and creates a fresh path and URI, which
        // the camera app writes to through EXTRA_OUTPUT.
        prepareCaptureTarget();
        final Uri uri = tempUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Resolving first lets the URI grant go to that exact package and pins the intent to it.
        final ComponentName componentName = intent.resolveActivity(getContext().getPackageManager());
        if (componentName != null) {
            // The runtime prompt is raised only when PermissionUtils.hasPermission reports CAMERA;
            // its result calls launchCamera again, which prepares a new target.
            if (PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                if (!hasCameraPermission()) {
                    getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);
                    return;
                }
            }
            // This explicit grant comes in addition to the intent flags, and revokeTempUri
            // withdraws it when the result returns.
            getContext().grantUriPermission(componentName.getPackageName(), uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            tempUri = uri;

            intent.setComponent(componentName);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            ErrorDialog.createErrorBuilder(getContext())
                    .setMessage(R.string.tickeos_msg_capture_activity_not_found)
                    .show();
            TrackerRegistry.getTracker().trackErrorEvent(
                    "global",
                    getContext().getString(R.string.tickeos_msg_capture_activity_not_found));
        }
    }

    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private static Bitmap applyExifOrientation(Bitmap bitmap, int mOrientation)
            throws IOException {
        // Only the three pure rotations are handled; normal, flipped, transposed and unknown
        // values return the bitmap unchanged.
        switch (mOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new rotated bitmap is created and the source is recycled, so callers must not use the
        // input afterward.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }

    @Override
    protected final ValidatorList createValidators() {
        // Each non-empty entry must be an object with a type string; only types that
        // ImageSizeValidator accepts become validators, and the inherited validators are appended
        // after them.
        final JsonElement validators = getFieldDefinition().getContent().get("validators");
        final ValidatorList list = new ValidatorList();

        if (!GsonHolder.isJsonEmpty(validators)) {
            for (JsonElement element : validators.getAsJsonArray()) {
                if (!GsonHolder.isJsonEmpty(element)) {
                    final JsonObject obj = element.getAsJsonObject();
                    final String type = obj.get("type").getAsString();
                    ImageSizeValidator validator = null;
                    if (ImageSizeValidator.isValidType(type)) {
                        validator = new ImageSizeValidator(this, type, obj);
                    }
                    if (validator != null) {
                        list.add(validator);
                    }
                }
            }
        }

        list.addAll(super.createValidators());

        return list;
    }

    public final byte[] getJpegBytes() {
        final Bitmap bitmap;
        // Encodes at quality 80 only when no bytes exist yet, then caches the result in imageData,
        // leaving dataIsSource unchanged; the method returns null when the field is empty.
        if (imageData == null && (bitmap = this.bitmap) != null) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            imageData = bos.toByteArray();
        }
        return imageData;
    }

    @Nullable
    public final Bitmap getBitmap() {
        final byte[] imageData = this.imageData;
        // Counterpart of getJpegBytes: it decodes imageData once and caches the bitmap, and
        // returns null when the field is empty or the bytes can't be decoded.
        if (bitmap == null && imageData != null) {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        return bitmap;
    }

    public final void setBitmap(@Nullable final Bitmap bitmap) {
        // Passing the current instance does nothing, so a bitmap in use is never recycled; unlike
        // applyBitmap, the bitmap is taken as given, without rotation or scaling, and listeners
        // are not notified.
        if (bitmap == this.bitmap) {
            return;
        }

        // recycle old bitmap
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        dataIsSource = false;
        imageData = null;
        valueModified = true;
        clearValidation();

        this.bitmap = bitmap;
        this.needsRedraw = true;

        updateView();
    }

    public final boolean hasImage() {
        return imageData != null || bitmap != null;
    }

    public final void clearImage() {
        // recycle old bitmap
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        // Both representations are dropped; valueModified becomes true, yet addToJson writes
        // nothing because the field is then empty.
        imageData = null;
        bitmap = null;

        needsRedraw = true;
        valueModified = true;
        clearValidation();

        updateView();
        getFieldView().notifyListeners();
    }

    private void prepareCaptureTarget() {
        deleteTempFile();

        // Files go into a subfolder of the cache directory; the authority must match a
        // FileProvider configured for that path, or getUriForFile throws.
        final File cacheDir = new File(getContext().getCacheDir(), "tickeos_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // A timestamp name gives each capture its own file, in the form profile_ followed by the
        // current milliseconds and .jpg.
        final String name = "profile_" + System.currentTimeMillis() + ".jpg";

        final File target = new File(cacheDir, name);

        tempFilePath = target.getAbsolutePath();
        tempUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".tickeos_fileprovider",
                target);
    }

    private void deleteTempFile() {
        // Access is revoked before the file is deleted; the result of delete is ignored.
        revokeTempUri();

        if (tempFilePath != null) {
            new File(tempFilePath).delete();
            tempFilePath = null;
        }
    }

    private void revokeTempUri() {
        if (tempUri != null) {
            getContext().revokeUriPermission(tempUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Setting tempUri to null means repeated calls revoke only once.
            tempUri = null;
        }
    }

    public final void disableValueSaving() {
        saveAllowed = false;
    }

    @Override
    public final boolean isEmpty(boolean usePendingValue) {
        // Empty exactly when neither bytes nor a bitmap exist.
        return !hasImage();
    }
}
