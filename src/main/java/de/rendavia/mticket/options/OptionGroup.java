/*
 * Holds one titled group of option items as read from JSON. Gson fills name and items, while the
 * transient fields carry runtime state that Gson leaves alone. getItems is the access path for the
 * other methods: until setItems is called it repairs the list on each call by replacing a null
 * list and dropping null entries. After setItems, the list is returned as given. Visibility for an
 * auth type is decided by asking each item.
 */
package de.rendavia.mticket.options;

import android.content.res.Resources;

import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OptionGroup
{
    private static final String TAG = "OptionGroup";

    private String name;
    private List<BaseOptionItem> items;
    /**
     * Set by setItems; once true, getItems stops creating or cleaning the list.
     */
    private transient boolean mtFiltered = false;
    private transient CharSequence mtResolvedName;

    public OptionGroup()
    {
        items = new ArrayList<>();
    }

    /**
     * Must run before getName can return a localized value. Until then, or if the lookup gives
     * null, getName falls back to the raw name.
     */
    public void resolveName(final Resources resources)
    {
        mtResolvedName = ResourceUtils.getLocalizedString(resources, name);
    }

    public CharSequence getName()
    {
        return mtResolvedName != null ? mtResolvedName : name;
    }

    public List<BaseOptionItem> getItems()
    {
        // Runs on every call while unfiltered, so nulls added later through addItem are also
        // dropped on the next read.
        if (!mtFiltered)
        {
            if (items == null)
            {
                items = new ArrayList<>();
            }
            else
            {
                final Iterator<BaseOptionItem> iterator = items.iterator();
                while (iterator.hasNext())
                {
                    if (iterator.next() == null)
                    {
                        iterator.remove();
                    }
                }
            }
        }

        return items;
    }

    /**
     * Example: with three items, index 2 returns the third and index 3 returns null. The list
     * comes from getItems, so null entries are already gone and the index counts only real items.
     */
    public BaseOptionItem getItem(int index)
    {
        final List<BaseOptionItem> items = getItems();

        if (items.size() > index)
        {
            return items.get(index);
        }
        else
        {
            return null;
        }
    }

    public int getItemCount()
    {
        return getItems().size();
    }

    /**
     * Keeps a reference to the caller's list, so later changes the caller makes show through here.
     * Null entries in that list are no longer removed by getItems.
     */
    public void setItems(final List<BaseOptionItem> items)
    {
        this.items = items;
        mtFiltered = true;
    }

    public void addItem(BaseOptionItem option)
    {
        items.add(option);
    }

    public void addItems(BaseOptionItem... moreItems)
    {
        for (BaseOptionItem item : moreItems)
        {
            addItem(item);
        }
    }

    /**
     * Returns true as soon as one item is visible; a group with no items returns false.
     */
    public boolean isVisible(final MobileShopAuthType authtype)
    {
        for (BaseOptionItem baseOptionItem : getItems())
        {
            if (baseOptionItem.isVisible(authtype))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends matching items in list order to the caller's list, which may be typed to any
     * supertype of BaseOptionItem; nothing is cleared first.
     */
    public void putVisibleItems(final List<? super BaseOptionItem> visibles, final MobileShopAuthType authtype)
    {
        for (BaseOptionItem baseOptionItem : getItems())
        {
            if (baseOptionItem.isVisible(authtype))
            {
                visibles.add(baseOptionItem);
            }
        }
    }

    @Override
    public String toString()
    {
        return "OptionGroup{" +
                "header=" + name +
                " items=" + getItems() +
                '}';
    }
}
