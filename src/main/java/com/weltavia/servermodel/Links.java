/*
 * Plain holder for a link that goes from one item id to another.
 */
package com.weltavia.servermodel;

public class Links
{

	private String itemId;
	private String toId;

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public String getToId()
	{
		return toId;
	}

	public void setToId(String toId)
	{
		this.toId = toId;
	}


}
