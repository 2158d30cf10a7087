/*
 * Plain holder for a clipped item's view settings: its ids, its name, whether it is the default,
 * and its page.
 */
package com.weltavia.servermodel;

public class ClientClippedViewData
{
	/**
	 * The fields are package-private, so other classes in this package can read or write them
	 * directly without going through the setters.
	 */
	String	clippedItemId;
	/**
	 * This is a boolean here, with accessors named isDefault and setDefault; it is false until
	 * set.
	 */
	boolean	isDefault;
	/**
	 * The page defaults to 0, and any int is accepted.
	 */
	int		page;
	String	itemName;
	String	smartItemId;
	String	smartappUniqueId;

	public String getSmartItemId()
	{
		return smartItemId;
	}

	public void setSmartItemId(String smartItemId)
	{
		this.smartItemId = smartItemId;
	}

	public String getItemName()
	{
		return itemName;
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public String getSmartappUniqueId()
	{
		return smartappUniqueId;
	}

	public void setSmartappUniqueId(String smartappUniqueId)
	{
		this.smartappUniqueId = smartappUniqueId;
	}

	public String getClippedItemId()
	{
		return clippedItemId;
	}

	public void setClippedItemId(String clippedItemId)
	{
		this.clippedItemId = clippedItemId;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}
}
