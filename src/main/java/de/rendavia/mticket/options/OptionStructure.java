/*
 * Root object of a parsed option file. Gson fills vu, instance, language and groups by field name,
 * so the JSON keys must match these names; the setters and adders let code build one by hand. The
 * constructor's empty list is what callers see when the file is missing or the JSON has no groups
 * key.
 */
package de.rendavia.mticket.options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OptionStructure
{
    private String vu;
    private String instance;
    private String language;
    private List<OptionGroup> groups;

    public OptionStructure()
    {
        groups = new ArrayList<>();
    }

    public void setVU(String vu)
    {
        this.vu = vu;
    }

    public String getVU()
    {
        return vu;
    }

    public void setInstance(String instance)
    {
        this.instance = instance;
    }

    public String getInstance()
    {
        return instance;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter this structure.
     */
    public List<OptionGroup> getOptionGroups()
    {
        return groups;
    }

    public void addOptionGroup(OptionGroup group)
    {
        groups.add(group);
    }

    public void addAllOptionGroups(Collection<OptionGroup> optionGroups)
    {
        groups.addAll(optionGroups);
    }

    @Override
    public String toString()
    {
        return "OptionStructure{" +
                "vu='" + vu + '\'' +
                ", instance='" + instance + '\'' +
                ", language='" + language + '\'' +
                ", groups=" + groups +
                '}';
    }
}
