/*
 * Base type for entries in an option group. type, text, info, icon and requiredBackend are read
 * from JSON. The transient fields hold the context, the owning fragment and the localized strings;
 * Gson leaves them alone and they must be set after parsing. Subclasses decide the tap action and
 * the licence check, and may override visibility, checkbox state and update. Equality and hashing
 * use only the five JSON fields plus the exact runtime class.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.util.ResourceUtils;
import de.tickeos.mobile.android.R;

import java.util.Objects;

public abstract class BaseOptionItem
{
    /**
     * CHECK_NONE is the default from getCheckboxState; subclasses with a toggle return
     * CHECK_UNCHECKED or CHECK_CHECKED.
     */
    public static final int CHECK_NONE = 0;
    public static final int CHECK_UNCHECKED = 1;
    public static final int CHECK_CHECKED = 2;

    protected String type;
    protected String text;
    protected String info;
    protected String icon;
    protected String requiredBackend;

    private transient CharSequence mResolvedText;
    private transient CharSequence mResolvedInfo;
    private transient Context mContext;
    private transient BaseOptionFragment mFragment;

    public void setOptionFragment(BaseOptionFragment fragment)
    {
        mFragment = fragment;
    }

    public BaseOptionFragment getOptionFragment()
    {
        return mFragment;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equals symmetric across
        // subclasses. A CustomerDataOptionItem never equals a CredentialsChangeOptionItem, even
        // with identical fields.
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
        final BaseOptionItem that = (BaseOptionItem) obj;
        return Objects.equals(type, that.type) &&
                Objects.equals(text, that.text) &&
                Objects.equals(info, that.info) &&
                Objects.equals(icon, that.icon) &&
                Objects.equals(requiredBackend, that.requiredBackend);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, text, info, icon, requiredBackend);
    }


    public void setContext(final Context context)
    {
        mContext = context;
    }

    public Context getContext()
    {
        return mContext;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Both strings are looked up through ResourceUtils. A null result leaves getText or getInfo
     * returning the raw JSON value.
     */
    public void resolveTextAndInfo(final Resources resources)
    {
        mResolvedText = ResourceUtils.getLocalizedString(resources, text);
        mResolvedInfo = ResourceUtils.getLocalizedString(resources, info);
    }

    public CharSequence getText()
    {
        return mResolvedText != null ? mResolvedText : text;
    }

    public CharSequence getInfo()
    {
        return mResolvedInfo != null ? mResolvedInfo : info;
    }

    public String getRequiredBackend()
    {
        return requiredBackend;
    }

    public void setRequiredBackend(final String requiredBackend)
    {
        this.requiredBackend = requiredBackend;
    }

    public void setIcon(final String icon)
    {
        this.icon = icon;
    }

    /**
     * An empty icon string counts as no icon.
     */
    public boolean hasIcon()
    {
        return ((icon != null) && (icon.length() > 0));
    }

    public String getIcon()
    {
        return icon;
    }

    /**
     * Requires setContext to have been called first. The drawable is looked up by name in the
     * package that owns R.raw.info_options, not in the context's own package. An unknown name logs
     * an error and returns null.
     */
    public Drawable getIconDrawable()
    {
        final Context context = mContext;
        final String name = this.icon;

        final String resPackageName = context.getResources()
                .getResourcePackageName(R.raw.info_options);
        final int drawableId = context.getResources()
                .getIdentifier(name,
                        "drawable",
                        resPackageName);
        if (drawableId == 0)
        {
            LogCat.e("EosViewUtils",
                    "getDrawableByName(): No drawable found with the name \"" + name + "\"");
            return null;
        }

        return context.getResources()
                .getDrawable(drawableId);
    }


    /**
     * By default the item is shown for every auth type; subclasses narrow this.
     */
    public boolean isVisible(final MobileShopAuthType authtype)
    {
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("BaseOptionItem{");
        sb.append(", text=")
                .append(text);
        sb.append(", info=")
                .append(info);
        sb.append(", icon='")
                .append(icon)
                .append('\'');
        sb.append('}');
        return sb.toString();
    }

    public int getCheckboxState()
    {
        // Default return value
        return CHECK_NONE;
    }

    public abstract void onAction(BaseOptionFragment optionFragment);

    /**
     * Hook for refreshing runtime state. The default does nothing; FingerprintOptionItem overrides
     * it to reload its checkbox state.
     */
    public void update()
    {
    }

    /**
     * Each subclass decides from the active backend whether its feature is available.
     */
    public abstract boolean isRequiredLicenceActive(final Backend activeBackend);
}
