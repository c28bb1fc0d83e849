/*
 * Base for option items that carry a url read from JSON; toString appends it to the base
 * description.
 */
package de.rendavia.mticket.options.items;

public abstract class BaseOptionItemUrl extends BaseOptionItem
{
    protected String url;

    public String getUrl()
    {
        return url;
    }

    @Override
    public String toString()
    {
        return super.toString() +
                "  url: " + url;
    }
}
