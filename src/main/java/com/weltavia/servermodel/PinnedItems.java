/*
 * Plain holder for a pinned item. It holds the pinned item's ids, its page, a default flag, a
 * smart app info object, and the clipped item and content page it refers to.
 */
package com.weltavia.servermodel;

import org.json.JSONObject;

public class PinnedItems
{
	private String id;
	private String smartitemid;
	private String parentid;
	private int page;
	/**
	 * This is an int here, while ClientClippedViewData keeps its isDefault flag as a boolean. It
	 * is stored without checks.
	 */
	private int isDefault;
	/**
	 * The info object is stored and returned by reference, so changes made through the getter show
	 * up in this holder.
	 */
	private JSONObject smartAppInfoObj;
	private String clippeditemid;
	private String contentPageUniqueId;
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getSmartitemid()
	{
		return smartitemid;
	}
	
	public void setSmartitemid(String smartitemid)
	{
		this.smartitemid = smartitemid;
	}
	
	public String getParentid()
	{
		return parentid;
	}
	
	public void setParentid(String parentid)
	{
		this.parentid = parentid;
	}
	
	public int getPage()
	{
		return page;
	}
	
	public void setPage(int page)
	{
		this.page = page;
	}

	public JSONObject getSmartAppInfoObj()
	{
		return smartAppInfoObj;
	}

	public void setSmartAppInfoObj(JSONObject smartAppInfoObj)
	{
		this.smartAppInfoObj = smartAppInfoObj;
	}

	/**
	 * The accessors are spelled with a capital I (ClippeditemId) but the field is not, so any code
	 * that maps by property name must use the accessor spelling.
	 */
	public void setClippeditemId(String clippeditemid)
	{
		
		this.clippeditemid = clippeditemid;
	}
	
	public String getClippeditemId()
	{
		
		return this.clippeditemid;
	}

	public int getIsDefault()
	{
		return isDefault;
	}

	public void setIsDefault(int isDefault)
	{
		this.isDefault = isDefault;
	}

	public String getContentPageUniqueId()
	{
		return contentPageUniqueId;
	}

	public void setContentPageUniqueId(String contentPageUniqueId)
	{
		this.contentPageUniqueId = contentPageUniqueId;
	}
	
	
}
