/*
 * Plain holder for a clipped item's identifiers and name. Its getters and setters pass values
 * straight through to the fields.
 */
package com.weltavia.servermodel;

public class ClientClippedItemDetails
{
	private String clippedItemId;
	/**
	 * The accessors keep this lower-case spelling (getSmartitemid), so any code that maps by
	 * property name must match it.
	 */
	private String smartitemid;
	private String smartItemName;
	/**
	 * This is a long, unlike the String ids around it, so it reads 0 when unset.
	 */
	private long smartAppId;
	private String smartAppGuid;

	public String getClippedItemId()
	{
		return clippedItemId;
	}

	public void setClippedItemId(String clippedItemId)
	{
		this.clippedItemId = clippedItemId;
	}

	public String getSmartitemid()
	{
		return smartitemid;
	}

	public void setSmartitemid(String smartitemid)
	{
		this.smartitemid = smartitemid;
	}

	public String getSmartItemName()
	{
		return smartItemName;
	}

	public void setSmartItemName(String smartItemName)
	{
		this.smartItemName = smartItemName;
	}

	public long getSmartAppId()
	{
		return smartAppId;
	}

	public void setSmartAppId(long smartAppId)
	{
		this.smartAppId = smartAppId;
	}

	public String getSmartAppGuid()
	{
		return smartAppGuid;
	}

	public void setSmartAppGuid(String smartAppGuid)
	{
		this.smartAppGuid = smartAppGuid;
	}
}
