/*
 * Loads an option menu definition from a raw JSON resource and turns it into an OptionStructure
 * through Gson. getOptionStructure picks a resource id (the primary name, else the fallback),
 * reads the text with readFile and parses it. The Gson it builds hands every BaseOptionItem to a
 * BaseOptionItemDeserializer created from the stored context and fragment. It then resolves each
 * group's localized name. A missing resource, a read error, empty text or a JSON syntax error each
 * give an empty OptionStructure instead of null.
 */
package de.rendavia.mticket.options;

import android.content.Context;
import android.content.res.Resources;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OptionFileReader
{
    private static final String TAG = "OptionFileReader";

    private static final String ENCODING = "UTF-8";

    private Context mContext;
    private String mFilename;
    private BaseOptionFragment mFragment;
    private String mFallbackFilename;

    /**
     * Only stores the arguments. No resource is touched until getOptionStructure runs, so the
     * context must still be usable at that point.
     */
    public OptionFileReader(Context context, String filename, String fallbackFilename, BaseOptionFragment optionFragment)
    {
        mContext = context;
        mFilename = filename;
        mFallbackFilename = fallbackFilename;
        mFragment = optionFragment;
    }

    /**
     * Reads the option-structure-json-file
     */
    private String readFile(int resourceId)
    {
        // Read the option-structure
        String json = "";
        try
        {
            String str;
            InputStream is = mContext.getResources()
                    .openRawResource(resourceId);
            InputStreamReader isr = new InputStreamReader(is, ENCODING);
            BufferedReader br = new BufferedReader(isr);
            // readLine strips line terminators, so lines are joined with nothing between them;
            // JSON treats those line breaks as insignificant whitespace between tokens.
            while ((str = br.readLine()) != null)
            {
                json += str;
            }
            br.close();
            isr.close();
            is.close();
        }
        catch (FileNotFoundException e)
        {
            // On a missing resource or a read error the exception is logged and whatever was read
            // so far is returned. That is often the empty string, which Gson parses to null in
            // getOptionStructure.
            LogCat.e(TAG, "ResourceId " + resourceId + " not found: " + e.getMessage());
        }
        catch (IOException e)
        {
            LogCat.e(TAG, "IOException: " + e.getMessage());
        }

        return json;
    }

    /**
     * Looks up mFilename among the raw resources; a result of 0 counts as not found, and then
     * mFallbackFilename is tried. It returns 0 when neither exists, and the caller then parses
     * "{}" instead of reading a file.
     */
    private int getResourceId()
    {
        Resources res = mContext.getResources();
        int resId = ResourceUtils.getResourceId(res, mFilename, "raw");

        if (resId == 0)
        {
            LogCat.e(TAG, "resource file " + mFilename + " not found");

            resId = ResourceUtils.getResourceId(res, mFallbackFilename, "raw");

            if (resId == 0)
            {
                LogCat.e(TAG, "fallback resource file " + mFallbackFilename + " found");
            }
            else
            {
                LogCat.e(TAG, "using fallback resource file " + mFallbackFilename);
            }
        }
        return resId;
    }

    /**
     * Used only for the debug log. An id with no entry, such as 0 when no file was found, gives
     * the placeholder "ResourceNotFound" instead of throwing.
     */
    private String getResourceName(int resId)
    {
        String name;
        try
        {
            name = mContext.getResources()
                    .getResourceEntryName(resId);
        }
        catch (Resources.NotFoundException e)
        {
            LogCat.e(TAG, "No Resource found machting the resid " + resId + ": " + e.getMessage());
            name = "ResourceNotFound";
        }

        return name;
    }

    /**
     * Builds a new Gson on every call, so the deserializer is created with the mContext and
     * mFragment held at that moment.
     */
    public OptionStructure getOptionStructure()
    {
        // The adapter is registered for the abstract BaseOptionItem type, which plain Gson cannot
        // instantiate. Every list element declared as BaseOptionItem goes through the
        // deserializer.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(BaseOptionItem.class, new BaseOptionItemDeserializer(mContext,
                        mFragment))
                .create();

        try
        {
            int resId = getResourceId();
            // Worked case: when no resource is found, "{}" parses to an OptionStructure made by
            // its no-arg constructor. Its groups list is empty, so the loop below does nothing and
            // the log names "ResourceNotFound".
            String json = "{}";
            if (resId != 0)
            {
                json = readFile(resId);
            }

            // fromJson returns null for empty input, which is what readFile gives after a read
            // failure; that is why the null check follows.
            OptionStructure optionStructure = gson.fromJson(json, OptionStructure.class);
            if (optionStructure != null)
            {
                LogCat.d(TAG, "Read option structure from \"" + getResourceName(resId)
                        + "\" VU: " + optionStructure.getVU() + " INSTANCE: " + optionStructure.getInstance()
                        + " LANG: " + optionStructure.getLanguage() + " finished");

                // Names are resolved after parsing because Gson does not fill the transient
                // resolved-name field. Null entries in the groups array are skipped.
                for (OptionGroup optionGroup : optionStructure.getOptionGroups())
                {
                    if (optionGroup != null)
                    {
                        optionGroup.resolveName(mContext.getResources());
                    }
                }
                return optionStructure;
            }
            else
            {
                return new OptionStructure();
            }
        }
        catch (JsonSyntaxException e)
        {
            // Only syntax errors are caught here. This path falls through to the empty structure
            // below, so the caller still gets a usable object.
            LogCat.e(TAG, "JsonSyntaxException while reading file " + mFilename + ": " + e.getMessage());
        }

        return new OptionStructure();
    }
}
