/*
 * Mutable pair of a GUID and its SeasonTicketConfig, with getters and setters.
 */
package de.rendavia.mticket.model.seasonticket;

public final class SeasonTicket
{
	private String guid;
	private SeasonTicketConfig config;

	public final String getGuid()
	{
		return guid;
	}

	public final void setGuid(String guid)
	{
		this.guid = guid;
	}

	public final SeasonTicketConfig getConfig()
	{
		return config;
	}

	public final void setConfig(SeasonTicketConfig config)
	{
		this.config = config;
	}

	@Override
	public final String toString()
	{
		// The config part comes from SeasonTicketConfig.toString, which prints it as JSON.
		return "SeasonTicket{" + "guid='" + guid + '\'' + ", config=" + config + '}';
	}
}
